// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class ActionTable {
	// Every action lasts as many frames; the gates animation needs at least 32.
	private static final int NUMBER_OF_FRAMES = 32;

	// Reads the action's resource; a missing one fails as the library's loader does.
	public ActionTable(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException(name);
		in.close();
	}

	public int getNumFrames(int action) {
		return NUMBER_OF_FRAMES;
	}

	public void dispose() {
	}
}
