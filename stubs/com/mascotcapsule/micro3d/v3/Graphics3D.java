// Stand-in for the MascotCapsule Micro3D v3 library, which no registry serves; it draws nothing.
// A phone's renderer takes its time, and the game's pace rests on it: a frame binds
// no sooner than FRAME_TIME ms after the last one.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static final int FRAME_TIME = 50;

	private long lastFrame;

	public void bind(Graphics graphics) {
		long wait = lastFrame + FRAME_TIME - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		lastFrame = System.currentTimeMillis();
	}

	public void release(Graphics graphics) {
	}

	public void flush() {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
			int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords, int[] colors) {
	}
}
