/*
 * Draws a piece of static scenery. Its type picks both the figure, through ENV_FIGURES, and a
 * uniform scale from SCALES. It is tipped -1024 about X and turned by the given angle about Y.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Environment extends Object3D {
	
	public static final int ENVIRONMENT_FLOWER = 0;
	public static final int ENVIRONMENT_CLOUD = 1;
	public static final int ENVIRONMENT_VULCAN = 2;
	public static final int ENVIRONMENT_GRAVE = 3;
	public static final int ENVIRONMENT_OPEN_GRAVE = 4;
	public static final int ENVIRONMENT_GROB = 5;
	public static final int ENVIRONMENT_OAK = 6;
	public static final int ENVIRONMENT_ELKA = 7;

	public static final int[] ENV_FIGURES = new int[]{RM.FIGURE_FLOWER, RM.FIGURE_CLOUD, RM.FIGURE_VOLCANO, RM.FIGURE_GRAVE_CLOSED, RM.FIGURE_GRAVE_CLOSED, RM.FIGURE_GRAVE_CLOSED, RM.FIGURE_OAK, RM.FIGURE_OAK};
	/**
	 * These scales treat 4096 as 1.0, so 0x0c00 is three quarters, 0x1800 one and a half, 0x3000
	 * three times, and 0x1400 one and a quarter.
	 */
	public static final int[] SCALES = new int[]{0x0c00, 0x1800, 0x3000, 0x0c00, 0x0c00, 0x0c00, 0x1400, 0x1400};
	
	private int type;
	
	public Environment(int _x, int _y, int _z, int _type, int angle) {
		super(_x, _y, _z, 0, 0, 0, -1024, angle, 0, 
				SCALES[_type], 
				SCALES[_type], 
				SCALES[_type]);
		type = _type;
	}
	
	public void render(Graphics3D g3d) {
		
		super.render(g3d);
		try
		{
			g3d.renderFigure( RM.allFigures[ENV_FIGURES[type]], 0, 0, objectLayout, Canvas3D.effect);	
		}
		catch(Exception ex)
		{
			// A failed render prints the figure index instead of aborting the frame.
			System.out.println("ENV_FIGURES[" + type + "] = " + ENV_FIGURES[type]);
		}
	}
}
