// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
	// Reads the figure's resource; a missing one fails as the library's loader does.
	public Figure(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null)
			throw new IOException(name);
		in.close();
	}

	public void setTexture(Texture texture) {
	}

	public void setTexture(Texture[] textures) {
	}

	public void setPosture(ActionTable action, int actionIndex, int frame) {
	}

	public void dispose() {
	}
}
