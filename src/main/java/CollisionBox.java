/*
 * Models an axis-aligned box centred on x,y,z, with length along X, width along Z and height along
 * Y. isBoxesCollided tests two boxes axis by axis, and getBottomCoords clips the box's XZ
 * footprint to given bounds to produce a four-corner quad. getDistTo measures squared horizontal
 * distance between centres, and renderBox draws the box only in physics debug mode.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class CollisionBox
{
	private int x;
	private int y;
	private int z;
	public int length;
	public int width;
	public int height;
	
	public CollisionBox(int _x, int _y, int _z, int _length, int _width, int _height)
	{
		x = _x;
		y = _y;
		z = _z;
		length = _length;
		width = _width;
		height = _height;
	}// end of CollisionBox

    /**
     * objectXZCoords is read as {xMin, zMin, xMax, zMax}, and array must hold at least 12 ints.
     * Example: x=0 and length=100 give -50..50, which xMin=-20 narrows to -20..50.
     */
    public boolean getBottomCoords(int objectXZCoords[], int[] array)
    {
        int currentXMin = x-length/2;
        int currentXMax = x+length/2;
        int currentZMin = z-width/2;
        int currentZMax = z+width/2;
        
        // Autofitting collision box
        currentXMin = ((currentXMin<objectXZCoords[0])?objectXZCoords[0]:currentXMin);
        currentZMin = ((currentZMin<objectXZCoords[1])?objectXZCoords[1]:currentZMin);
        currentXMax = ((currentXMax>objectXZCoords[2])?objectXZCoords[2]:currentXMax);
        currentZMax = ((currentZMax>objectXZCoords[3])?objectXZCoords[3]:currentZMax);
        if( (currentXMin>=currentXMax) || (currentZMin>=currentZMax))  // no rectangle left
                return false;
                
        // Corners run (xMin,zMin), (xMax,zMin), (xMax,zMax), (xMin,zMax), each as an x,y,z triple.
        int temp[] = new int[]{currentXMin, 0, currentZMin, currentXMax, 0, currentZMin, currentXMax, 0, currentZMax, currentXMin, 0, currentZMax };
        for(int i = 0; i < temp.length; i += 3)
        {
                array[i] = temp[i];
                // Every corner lies at y plus half the height.
                array[i + 1] = temp[i + 1] + (y + (height / 2));
                array[i + 2] = temp[i + 2];
        }
        return true;	
	} // end of getBottomCoords
	
	/**
	 * Ignores Y and skips the square root, so only comparisons between results are meaningful.
	 */
	public int getDistTo(CollisionBox c)
	{
		int xD = c.x-x;
		xD *= xD;
		int zD = c.z-z;
		zD *= zD;
		return xD+zD;
	}// end of getDistTo

	public int     getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getZ()
	{
		return z;
	}
	
	public static int isBoxesCollided(CollisionBox a, CollisionBox b)
	{
		// Doubling the centre gap avoids halving the sizes with integer truncation. Example:
		// centres 30 apart with lengths 24 and 24 gives 60 > 48, so the result is 1.
		if(2*Math.abs(a.x-b.x)<=a.length+b.length)
			if(2*Math.abs(a.z-b.z)<=a.width+b.width)
				if(2*Math.abs(a.y-b.y)<=a.height+b.height)
					return 0;
				else
					return 2;//on bottom
			else
				return 3;//on edge
		else
			return 1;//on side
	}// end of isBoxesCollided
	
	public void moveTo(int _x, int _y, int _z)
	{
		x = _x;
		y = _y;
		z = _z;
	}// end of moveTo

	public void renderBox(Graphics3D g3d, FigureLayout l)
	{
		if(!Canvas3D.DEBUG_PHISICS)
			return;
	  int colorsBox[]={0x00FF0000,0x0000FF00,0x000000FF,
			   0x00FFFF00,0x00FF00FF,0x0000FFFF};
	  // Six quads, four corners each, are built from a corner at the origin, then shifted below so
	  // the box is centred on the layout.
	  int vertexBox[]={0,0,0, length,0,0, length,height,0, 0,height,0,
		 	   0,0,width, length,0,width, length,height,width, 0,height,width,
		 	   0,0,0, length,0,0, length,0,width, 0,0,width,
		 	   0,height,0, length,height,0, length,height,width, 0,height,width,
		 	   0,0,0, 0,height,0, 0,height,width, 0,0,width,
		 	   length,0,0, length,height,0, length,height,width, length,0,width};
	  // One normal of magnitude 4096 per face, in the face order -Z, +Z, -Y, +Y, -X, +X.
	  int normalsBox[]={0,0,-1<<12, 0,0,1<<12,
			    0,-1<<12,0, 0,1<<12,0,
			    -1<<12,0,0, 1<<12,0,0};

	  for(int i=0;i<vertexBox.length;i+=3)
	  {
	    vertexBox[i]-=length/2;
	    vertexBox[i+1]-=height/2;
	    vertexBox[i+2]-=width/2;
	  }
	  int[] texturesCoords = {};
	  // quads with one normal and one colour per face
	  g3d.renderPrimitives(null	, 0, 0 , l , Canvas3D.effect, 67111424, 6, vertexBox, normalsBox,	texturesCoords, colorsBox);
	 

	}// end of renderBox
}// end of CollisionBox
