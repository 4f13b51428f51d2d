// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
// Fixed point: 4096 is 1.0.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
	public int x;
	public int y;
	public int z;

	public Vector3D() {
	}

	public Vector3D(int x, int y, int z) {
		set(x, y, z);
	}

	public Vector3D(Vector3D v) {
		set(v);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3D v) {
		set(v.x, v.y, v.z);
	}

	// Scales this vector to the length 4096; a zero vector stays zero.
	public void unit() {
		long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
		if (length == 0)
			return;
		set((int) (x * 4096L / length), (int) (y * 4096L / length), (int) (z * 4096L / length));
	}
}
