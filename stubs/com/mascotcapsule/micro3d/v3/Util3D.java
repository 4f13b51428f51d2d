// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
	// Integer square root, rounded down.
	public static int sqrt(int value) {
		return value <= 0 ? 0 : (int) Math.sqrt(value);
	}
}
