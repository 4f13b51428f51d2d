/**
 * Moves a platform through a flat list of x,y,z waypoint triples, one axis at a time: X first,
 * then Y, then Z, each by at most speedValue per step. If the last triple repeats the first, the
 * path is a loop whose duplicated end is dropped and whose index wraps to 0; otherwise the cloud
 * goes back and forth, reversing at either end. Movement begins once the hero stands on it, or at
 * reset for clouds that are not triggered. While the hero is aboard, each step's velocity is
 * passed to the hero's rigid body.
 */
public class Cloud extends Platform
{
	public int iTypeOfCollision = 0;
	public boolean isStarted=false;
	public boolean isTriggered=false;
	
	public int speedValue;
	private boolean isCycle = false;
	
	public int xSpeedDirection;
	public int ySpeedDirection;
	public int zSpeedDirection;

	public boolean bHeroOnMe = false;
	
	private int waypoints[];
	private int numberOfWaypoints;
	private int currentWaypoint;
	private int waypointIndexDelta;
	
	public Cloud(int _waypoints[], int _length, int _width, int _height)
	{
		super(_waypoints[0], _waypoints[1], _waypoints[2], _length, _width, _height, false);

		// Example: {0,0,0, 100,0,0, 0,0,0} ends where it starts, so it is a loop and is stored as
		// {0,0,0, 100,0,0}, which is two waypoints.
		if(_waypoints[0]==_waypoints[_waypoints.length-3])
			if(_waypoints[1]==_waypoints[_waypoints.length-2])
				if(_waypoints[2]==_waypoints[_waypoints.length-1])
					isCycle = true;
		// The cloud is built at waypoint 0, so its first target is waypoint 1.
		currentWaypoint = 1;
		waypointIndexDelta = 1;
		speedValue=4;
		
		if(!isCycle)
			waypoints = _waypoints;
		else
		{
			waypoints = new int[_waypoints.length-3];
			System.arraycopy(_waypoints, 0, waypoints, 0, _waypoints.length-3);
		}
		
		// With a single waypoint no direction is set, and makeMove returns before moving.
		numberOfWaypoints = waypoints.length/3;
		if(numberOfWaypoints>1)
			calculateSpeedDirection();
	}// end of Cloud
	
	/**
	 * At most one axis gets a nonzero sign (+1 or -1), chosen in X, Y, Z order. All three stay
	 * zero once the cloud sits on the target.
	 */
	private void calculateSpeedDirection()
	{
		int waypointIndex = currentWaypoint*3;
		zSpeedDirection=0;
		ySpeedDirection=0;
		xSpeedDirection=0;
		if(objectX!=waypoints[waypointIndex])
		{
			xSpeedDirection = objectX>waypoints[waypointIndex]?-1:1;
		}
		else
			if(objectY!=waypoints[waypointIndex+1])
			{
				ySpeedDirection = objectY>waypoints[waypointIndex+1]?-1:1;
			}
			else
				if(objectZ!=waypoints[waypointIndex+2])
				{
					zSpeedDirection = objectZ>waypoints[waypointIndex+2]?-1:1;
				}
	}// end of calculateSpeedDirection
	
	/**
	 * Clamps so the step never passes the target. Example: start 98, target 100, speed 4 gives
	 * 102, which becomes 100.
	 */
	private int correctMoving(int startCoord, int desiredCoord, int speed)
	{
		int result=(startCoord+speed);
		if(startCoord<desiredCoord)
			if((result>desiredCoord))
				result = desiredCoord;
		if(startCoord>desiredCoord)
			if((result<desiredCoord))
				result = desiredCoord;
		return result;
	}
	
	public void makeMove()
	{
		if (bHeroOnMe)
		{
			isStarted=true;
		}
		if(!isStarted)
			return;
		
		if(numberOfWaypoints<2)
			return;
		int waypointIndex;
		waypointIndex = currentWaypoint*3;
		// Reaching the target exactly is what advances the index, and correctMoving's clamping
		// makes an exact hit possible.
		if( (objectX == waypoints[waypointIndex]) &&
			(objectY == waypoints[waypointIndex+1]) &&
			(objectZ == waypoints[waypointIndex+2]) )
		{
			if(!isCycle)
				if( ((currentWaypoint==0)&&(waypointIndexDelta<0)) ||
					((currentWaypoint == numberOfWaypoints-1)&&(waypointIndexDelta>0)) )
					waypointIndexDelta=-waypointIndexDelta;
			currentWaypoint += waypointIndexDelta;
			if(isCycle)
				if(currentWaypoint >= numberOfWaypoints)
					currentWaypoint=0;
			calculateSpeedDirection();
		}
		moveToWaypoint();
	}// end of makeMove
	
	private void moveToWaypoint()
	{
		int waypointIndex;
		waypointIndex = currentWaypoint*3;
		calculateSpeedDirection(); // the next axis, once this one is reached
		if(xSpeedDirection!=0)
		{
			     objectX=correctMoving(objectX, waypoints[waypointIndex], (speedValue*xSpeedDirection));
		}
		if(ySpeedDirection!=0)
		{
		    	objectY=correctMoving(objectY, waypoints[waypointIndex+1], (speedValue*ySpeedDirection));
		}
		if(zSpeedDirection!=0)
		{
		    	objectZ=correctMoving(objectZ, waypoints[waypointIndex+2], (speedValue*zSpeedDirection));
		}
		calc();
		// The force is the same speed-times-direction vector applied to the cloud this step.
		if(bHeroOnMe)
		{
			Canvas3D.hero.rigidBody.
				accumulateForce((speedValue*xSpeedDirection), (speedValue*ySpeedDirection), (speedValue*zSpeedDirection));
		}
	}// end of moveToWaypoint
	
	public static void resetAll()
	{
		for(int i=0;i<Canvas3D.clouds.length;i++)
    		{
    			Canvas3D.clouds[i].resetToFirstWayp();
    			// Triggered clouds wait for the hero again, and all the others resume moving at
    			// once.
    			Canvas3D.clouds[i].isStarted=!(Canvas3D.clouds[i].isTriggered);
    		}
	}// end of resetAll
	
	public void resetToFirstWayp()
	{
		// Matches the constructor's starting state so a reset replays the path from waypoint 0.
		currentWaypoint = 1;
		waypointIndexDelta = 1;
		if(numberOfWaypoints>0)
		{
	    		moveTo(waypoints[0], waypoints[1], waypoints[2]);
	    		if(numberOfWaypoints>1)
	    			calculateSpeedDirection();
		}
	}// end of resetToFirstWayp
	
	public void setVelocity(int speed)
	{
		speedValue = speed;
	}// end of setVelocity
	
}// end of Cloud class
