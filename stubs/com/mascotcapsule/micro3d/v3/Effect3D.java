// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	/**
	 * This stub drops the setting; the library keeps it for rendering.
	 */
	public void setShadingType(int shading) {
	}

	public void setLight(Light light) {
	}

	public void setTransparency(boolean isTransparent) {
	}
}
