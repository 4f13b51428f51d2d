// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Light {
	/**
	 * This stub drops its arguments; the library's Light keeps them.
	 */
	public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
	}
}
