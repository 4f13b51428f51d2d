/*
 * Draws the gate figure at a point, tipped -1024 about X and turned 2048 about Y, at unit scale.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Gates extends Object3D {
	
	
	public Gates(int _x, int _y, int _z) {
		super(_x, _y, _z, 0, 0, 0, -1024, 2048, 0, 4096, 4096, 4096);
	}
	
	public void render(Graphics3D g3d) {
		super.render(g3d);
		g3d.renderFigure(RM.allFigures[RM.FIGURE_GATES], 0, 0, objectLayout, Canvas3D.effect);
	}
}
