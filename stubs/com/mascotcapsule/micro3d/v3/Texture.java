// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Texture {
	// Takes the bitmap the game makes (an 8-bit BMP); none at all fails.
	public Texture(byte[] bitmap, boolean isForModel) {
		if (bitmap == null)
			throw new NullPointerException();
	}

	public void dispose() {
	}
}
