// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
// A 3x4 matrix in fixed point: 4096 is 1.0 and an angle of 4096 is a full turn.
// The 3x3 part rotates and scales, m03, m13 and m23 translate.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		setIdentity();
	}

	public AffineTrans(AffineTrans a) {
		set(a);
	}

	public void setIdentity() {
		set(new int[] { 4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0 });
	}

	// Row by row: m00, m01, m02, m03, m10, ... m23.
	public void set(int[] a) {
		m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
		m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
		m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
	}

	public void set(AffineTrans a) {
		int[] values = new int[12];
		a.get(values);
		set(values);
	}

	public void get(int[] a) {
		a[0] = m00; a[1] = m01; a[2] = m02; a[3] = m03;
		a[4] = m10; a[5] = m11; a[6] = m12; a[7] = m13;
		a[8] = m20; a[9] = m21; a[10] = m22; a[11] = m23;
	}

	private static int cos(int angle) {
		return (int) Math.round(Math.cos(angle * Math.PI / 2048) * 4096);
	}

	private static int sin(int angle) {
		return (int) Math.round(Math.sin(angle * Math.PI / 2048) * 4096);
	}

	public void setRotationY(int angle) {
		set(new int[] { cos(angle), 0, sin(angle), 0, 0, 4096, 0, 0, -sin(angle), 0, cos(angle), 0 });
	}

	// this = this * rotation about X
	public void rotationX(int angle) {
		AffineTrans r = new AffineTrans();
		r.m11 = r.m22 = cos(angle);
		r.m12 = -sin(angle);
		r.m21 = sin(angle);
		mul(r);
	}

	// this = this * rotation about Y
	public void rotationY(int angle) {
		AffineTrans r = new AffineTrans();
		r.setRotationY(angle);
		mul(r);
	}

	// this = this * rotation about Z
	public void rotationZ(int angle) {
		AffineTrans r = new AffineTrans();
		r.m00 = r.m11 = cos(angle);
		r.m01 = -sin(angle);
		r.m10 = sin(angle);
		mul(r);
	}

	// this = this * a
	public void mul(AffineTrans a) {
		mul(this, a);
	}

	// this = a * b
	public void mul(AffineTrans a, AffineTrans b) {
		int[] l = new int[12];
		int[] r = new int[12];
		int[] result = new int[12];
		a.get(l);
		b.get(r);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				long sum = (long) l[row * 4] * r[col] + (long) l[row * 4 + 1] * r[4 + col]
						+ (long) l[row * 4 + 2] * r[8 + col];
				result[row * 4 + col] = (int) (sum / 4096) + (col == 3 ? l[row * 4 + 3] : 0);
			}
		}
		set(result);
	}

	// Turns a direction: the 3x3 part only.
	public Vector3D transform(Vector3D v) {
		return new Vector3D((int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) / 4096),
				(int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) / 4096),
				(int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) / 4096));
	}

	// Moves a point: the 3x3 part and the translation.
	public Vector3D transPoint(Vector3D v) {
		Vector3D result = transform(v);
		result.set(result.x + m03, result.y + m13, result.z + m23);
		return result;
	}

	// A view matrix: the camera at position, looking along look, with up above it.
	public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
		Vector3D f = new Vector3D(look);
		f.unit();
		Vector3D s = cross(f, up);
		s.unit();
		Vector3D u = cross(s, f);
		u.unit();
		set(new int[] { s.x, s.y, s.z, 0, u.x, u.y, u.z, 0, -f.x, -f.y, -f.z, 0 });
		Vector3D shift = transform(position);
		m03 = -shift.x;
		m13 = -shift.y;
		m23 = -shift.z;
	}

	private static Vector3D cross(Vector3D a, Vector3D b) {
		return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}
}
