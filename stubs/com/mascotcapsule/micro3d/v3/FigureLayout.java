// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

/**
 * This stub stores nothing; the library keeps these settings for rendering.
 */
public class FigureLayout {
	public void setPerspective(int near, int far, int angle) {
	}

	public void setCenter(int x, int y) {
	}

	public void setAffineTrans(AffineTrans trans) {
	}
}
