/*
 * Moves an enemy along a path of waypoints, one axis at a time, and draws it with MascotCapsule
 * 3D. The constructor raises every waypoint y by 54, detects a closed loop, places the enemy on
 * the first point, and sets its collision box and lives by type. On each tick, makeMove either
 * steps toward the current waypoint or, on arrival, picks the next one; it may then spend several
 * ticks turning in STATE_ROTATING before moving again. render reads the x, y, z and currentAngle
 * values that makeMove maintains, while die and reset change life and isAlive, which both of them
 * check.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Enemy {
	
	/**
	 * These are the two phases of makeMove: stepping along the path, or turning in place toward
	 * requiredAngle.
	 */
	private static final int STATE_MOVING = 0;
	private static final int STATE_ROTATING = 1;
	
	//!!! ENEMY TYPES !!!
	public static final int ENEMY_TYPE_NONE = 0;
	public static final int ENEMY_TYPE_ZOMBIE = 1;
	public static final int ENEMY_TYPE_BAT = 2;
	public static final int ENEMY_TYPE_KNIGHT = 3;
	public static final int ENEMY_TYPE_DRACULA = 4;
	//!!! ENEMY TYPES !!!
	
	//!!! ENEMY SCORES (types and scores should equal) !!!
	public static final int[] ENEMY_SCORES = new int[]{0, 25, 50, 75, 666};
	//!!! ENEMY SCORES (types and scores should equal) !!!
	
	public static final int DOWN_LIMIT = -2000;

	public int x;
	public int y;
	public int z;
	public int speedValue;

	/**
	 * This is the step through the path, +1 or -1. On an open path it flips at either end, and on
	 * a loop it stays +1.
	 */
	private int waypointIndexDelta;
	/**
	 * A full turn runs from 0 to 4095, so 1024 is a quarter turn and 2048 a half turn.
	 */
	private int requiredAngle;
	/**
	 * This is the turn per makeMove call, set to 128 in moveToFirstWaypoint, so a quarter turn
	 * takes 8 calls and a half turn takes 16.
	 */
	private int absRotationSpeed;
	private int currentRotationSpeed;
	/**
	 * While the enemy travels, at most one of the three is -1 or +1 and the others are 0, because
	 * calculateSpeedDirection picks a single axis.
	 */
	private int xSpeedDirection;
	private int ySpeedDirection;
	private int zSpeedDirection;
	public int currentWaypoint;
	private int numberOfWaypoints;
	/**
	 * This is true when the path's last point repeats the first. The repeat is dropped, and the
	 * enemy wraps to waypoint 0 instead of turning back.
	 */
	private boolean isCycle = false;
	
	protected int currentState;
	protected int currentAngle;
	protected int life;
	
	/**
	 * This holds flat x, y, z triples. Unless a loop was trimmed into a copy, it is the same array
	 * the constructor was given, so the y offset and the moveToWithWayp shifts change the caller's
	 * array too.
	 */
	public int[] waypoints;
	public int iType = ENEMY_TYPE_NONE;
	public boolean isAlive; // initially alive
	public int typeOfCollision;
	
	private int currentFrame;
		
	public CollisionBox collisionBox;
	
	private AffineTrans enemyTrans;
	private AffineTrans enemyTransShift;
	private AffineTrans enemyXTrans;
	private AffineTrans enemyYTrans;
	private AffineTrans enemyZTrans;
	private AffineTrans scaleTrans;
	private FigureLayout layout;
			
	//!!! ENEMIES STARTING LIFES //According to Hero.currentSize
	private static final int[] ENEMIES_LIFES = new int[]{2, 1, 3, 2, 4, 3};
	//!!! ENEMIES STARTING LIFES //According to Hero.currentSize
	
	public Enemy(int[] waypoints, int type, int speed) {
		iType = type;
		isAlive = true;

		speedValue = speed;
		this.waypoints = waypoints;
		if(waypoints != null)
		{
			// Adds 54 to every y (indices 1, 4, 7, ...) before the loop check, so both ends of a
			// loop are shifted alike.
			for(int i = 1; i < this.waypoints.length; i += 3)
			{
				this.waypoints[i]+= 54;	
			}
			
			// For example, {0,0,0, 100,0,0, 0,0,0} ends on its start, so it becomes the two-point
			// loop {0,0,0, 100,0,0}.
			if(waypoints.length>3 && waypoints[0]==waypoints[waypoints.length-3] && waypoints[1]==waypoints[waypoints.length-2] && waypoints[2]==waypoints[waypoints.length-1])
				isCycle = true;
			if (isCycle) {
				
				this.waypoints = new int[waypoints.length-3];
				System.arraycopy(waypoints,0,this.waypoints,0,waypoints.length-3);
			}
			numberOfWaypoints = this.waypoints.length / 3;
			moveToFirstWaypoint();
		}
		else
		{
			numberOfWaypoints = 0;
			x=y=z = 0;
		}

		layout = new FigureLayout();
		layout.setPerspective(1, 4096, Hero.PERSPECTIVE);
		layout.setCenter(Canvas3D.SCREEN_WIDTH / 2, Canvas3D.SCREEN_HEIGHT / 2);
		
		switch(type) {
			case Enemy.ENEMY_TYPE_ZOMBIE: 
				collisionBox = new CollisionBox(x, y, z, 40, 40, 65);
				break;
			case Enemy.ENEMY_TYPE_BAT:
				collisionBox = new CollisionBox(x, y, z, 37, 37, 26);
				break;
			case Enemy.ENEMY_TYPE_KNIGHT:
				collisionBox = new CollisionBox(x, y, z, 50, 50, 75);
				break;
			case Enemy.ENEMY_TYPE_DRACULA:
				collisionBox = new CollisionBox(x, y, z, 50, 50, 75);
				break;
				
			// For any other type collisionBox stays null, yet moveTo, moveToWaypoint and render
			// all call it, so the type must be one of the four above.
			default:
				System.out.println("Enemy:Error");
				break;
		}
		
		//Setting lifes
		if(type>=ENEMY_TYPE_ZOMBIE && type<=ENEMY_TYPE_KNIGHT)
		{
			// There are two entries per type, picked by Hero.currentSize. A knight (3) with
			// currentSize 1 reads index 5 and gets 3 lives. Dracula is not covered and keeps life
			// 0, so its first die() call takes it to -1 and kills it.
			life = ENEMIES_LIFES[(type-1)*2+Hero.currentSize];
		}
			
		enemyXTrans = new AffineTrans();
		enemyYTrans = new AffineTrans();
		enemyZTrans = new AffineTrans();
		enemyTrans = new AffineTrans();
		enemyTransShift = new AffineTrans();
		
		scaleTrans = new AffineTrans();
		scaleTrans.setIdentity();
		// In these matrices 4096 stands for 1.0, so the zombie is drawn at half size and the other
		// types at full size.
		if(type==ENEMY_TYPE_ZOMBIE)
		{
			scaleTrans.m00 = 2048;
			scaleTrans.m11 = 2048;
			scaleTrans.m22 = 2048;
		}
		else
		{
			scaleTrans.m00 = 4096;
			scaleTrans.m11 = 4096;
			scaleTrans.m22 = 4096;
		}
	}
	
	/**
	 * Sets the movement direction along a single axis (x first, then y, then z)
	 * towards the current waypoint.
	 */
	private void calculateSpeedDirection() {
		int waypointIndex = currentWaypoint*3;
		xSpeedDirection = ySpeedDirection = zSpeedDirection = 0;
		// Only the first unmatched axis gets a direction, so each leg is walked as straight x,
		// then y, then z moves. All three stay 0 once the waypoint is reached.
		if(x != waypoints[waypointIndex]) xSpeedDirection = x > waypoints[waypointIndex] ? -1 : +1;
		else
			if(y != waypoints[waypointIndex+1]) ySpeedDirection = y > waypoints[waypointIndex + 1] ? -1 : +1;
			else
				if(z != waypoints[waypointIndex+2]) zSpeedDirection = z > waypoints[waypointIndex + 2] ? -1 : +1;
	}

	/**
	 * Tries to move one object coordinate to another object coordinate with specified speed.
	 * If desired coordinate finded correct to coordinates reached point.
	 * Obj coordinate should be within supposed direction.
	 * 
	 * @param startCoord Beginning point of object coordinate
	 * @param desiredCoord The coordinate to which we'd like to move
	 * @param speed Speed value
	 * @return The coordinate of the moved object
	 */
	private int correctMoving(int startCoord, int desiredCoord, int speed) {
		// The speed argument carries the sign. For example, start 90, target 100 and speed 20 give
		// 110, which is clamped to 100, so the enemy lands exactly on the waypoint as makeMove's
		// equality test needs.
		int result = startCoord + speed;
		// though result already new coordinate, but if we find endPoint corrections, then new cooods = endPoint
		if(startCoord < desiredCoord && result > desiredCoord) result = desiredCoord;
		if(startCoord > desiredCoord && result < desiredCoord) result = desiredCoord;
		return result;
	}
	
	/**
	 * Kills enemy
	 * (substract from enemy life 1)
	 */
	public void die()
	{
		--life;
		if(life<=0)
		{
			isAlive = false;
		}
	}	
	
	public void dieByFire()
	{
		die();		
	}
	
	public void makeMove() {
		
		if(!isAlive)
		{
			// A dead enemy sinks 20 units per call, down to DOWN_LIMIT, where render stops drawing
			// it. Meanwhile it keeps sliding along its last axis.
			y-= 20;
			y = ((y<DOWN_LIMIT)?DOWN_LIMIT:y);
		}
		if(numberOfWaypoints < 2) return;			   // if only initial waypoint - move to no one
		if(currentState == STATE_MOVING) {
			int waypointIndex = currentWaypoint*3;
			// Arrival needs exact equality on all three coordinates, which the clamping in
			// correctMoving guarantees.
			if(!((x==waypoints[waypointIndex]) && (y==waypoints[waypointIndex+1]) && (z==waypoints[waypointIndex+2])))
				 	moveToWaypoint();
			else {
				// On an open path the step flips at either end, so points 0, 1, 2 are visited as
				// 0, 1, 2, 1, 0, 1, and so on.
				if((!isCycle) && ((currentWaypoint==0 && waypointIndexDelta<0) || (currentWaypoint==numberOfWaypoints-1 && waypointIndexDelta>0)))
					waypointIndexDelta = -waypointIndexDelta;
				currentWaypoint += waypointIndexDelta;
				if(isCycle && currentWaypoint>=numberOfWaypoints) currentWaypoint = 0;
				// The old heading is encoded as x = ±1 or z = ∓2, and the new one as x = ±1 or z =
				// ±2; their product picks the turn. x after x gives 1 (straight on) or -1
				// (reverse). z after z gives -4 (straight on) or 4 (reverse). Mixed x and z give
				// ±2, a quarter turn. A y leg gives 0 and never turns.
				int lastDirectionSign = 0;
				if(xSpeedDirection!=0) lastDirectionSign = xSpeedDirection;
				if(zSpeedDirection!=0) lastDirectionSign = -2*zSpeedDirection;
				calculateSpeedDirection();
				int directionSign = 0;
				if(xSpeedDirection!=0) directionSign = xSpeedDirection;
				if(zSpeedDirection!=0) directionSign = 2*zSpeedDirection;
				directionSign *= lastDirectionSign;
				// For example, heading +x (angle 1024) and then +z gives 1*2 = 2, so requiredAngle
				// becomes 0, the same angle moveToFirstWaypoint uses for +z.
				if(directionSign==2 || directionSign==-2) {
					if(directionSign<0) {
						requiredAngle = currentAngle + 1024;
						currentRotationSpeed = +absRotationSpeed;
					} else {
						requiredAngle = currentAngle - 1024;
						currentRotationSpeed = -absRotationSpeed;
					}
				} else if(directionSign==-1 || directionSign==4) { // back the way it came
					requiredAngle = currentAngle + 2048;
					currentRotationSpeed = +absRotationSpeed;
				} else directionSign = 0; // on in the same direction
				if(directionSign!=0) {
					// Wrapping into 0..4095 lets the rotating branch, which wraps the same way,
					// meet requiredAngle exactly. The enemy does not move on this call.
					if(requiredAngle<0) requiredAngle += 4096;
					if(requiredAngle>=4096) requiredAngle -= 4096;
					currentState = STATE_ROTATING;
					return;
				}
				moveToWaypoint();
			}
		} else if(currentState == STATE_ROTATING) {
			currentAngle += currentRotationSpeed;
			if(currentAngle<0) currentAngle += 4096;
			if(currentAngle>=4096) currentAngle -= 4096;
			// Steps of 128 starting from a multiple of 1024 land exactly on a target that is also
			// a multiple of 1024.
			if(currentAngle==requiredAngle) currentState = STATE_MOVING;
		}
	}

	public void moveTo(int _x, int _y, int _z) {
		x = _x;
		y = _y;
		z = _z;
		collisionBox.moveTo(x, y, z);
	}

	/**
	 * Moves enemy to the starting waypoint
	 */
	private void moveToFirstWaypoint() {
		currentAngle = 0;
		// The enemy starts at point 0 heading for point 1 and faces its first leg: +x gives 1024,
		// -x 3072, +z 0 and -z 2048. A first leg along y only keeps angle 0.
		currentWaypoint = 1;
		waypointIndexDelta = +1;
		absRotationSpeed = 128;
		currentRotationSpeed = absRotationSpeed;
		requiredAngle = 0;
		currentState = STATE_MOVING;
		
		// This is reached from reset on an enemy built without waypoints, and leaves its position
		// unchanged.
		if(waypoints == null) return;
		x = waypoints[0];
		y = waypoints[1];
		z = waypoints[2];
		if (numberOfWaypoints>1) calculateSpeedDirection();
		if(xSpeedDirection>0) currentAngle = 1024;
		if(xSpeedDirection<0) currentAngle = 3072;
		if(zSpeedDirection>0) currentAngle = 0;
		if(zSpeedDirection<0) currentAngle = 2048;
	}
	
	private void moveToWaypoint() {
		int waypointIndex = currentWaypoint*3;
		if(isAlive) calculateSpeedDirection(); // the next axis, once this one is reached; a dead one sinks on its way
		if(xSpeedDirection!=0) x = correctMoving( x, waypoints[waypointIndex],   xSpeedDirection*speedValue);
		if(ySpeedDirection!=0) y = correctMoving( y, waypoints[waypointIndex+1], ySpeedDirection*speedValue);
		if(zSpeedDirection!=0) z = correctMoving( z, waypoints[waypointIndex+2], zSpeedDirection*speedValue);
		collisionBox.moveTo(x, y, z);
	}

	/**
	 *  Moves object to the new defined points (x, y, z) which change all of enemy coordinates
	 *  (both - main objects and waypoints)
	 *  
	 * @param _x New object x coordinate
	 * @param _y New object y coordinate
	 * @param _z New object z coordinate
	 */
	public void moveToWithWayp(int _x, int _y, int _z) {
		
		// Position and every waypoint move by the same delta, so the path keeps its shape. For
		// example, going from x 0 to x 100 adds 100 to each waypoint x.
		int dx = _x - x;
		int dy = _y - y;
		int dz = _z - z;
		
		moveTo(_x, _y, _z);

		if(waypoints != null) {
			for(int i=0; i<waypoints.length; i+=3) {
				waypoints[i] += dx;
				waypoints[i+1] += dy;
				waypoints[i+2] += dz;
			}
		}
	}
	
	public void render(Graphics3D g3d) {
		
		if(!isAlive && (y<=DOWN_LIMIT))
			return;
		
		// The matrix order is camera * translation * rotY(currentAngle) * rotX(-1024) * scale. The
		// model is scaled, tipped a quarter turn about X, turned to its heading, and then placed.
		enemyXTrans.setIdentity();
		enemyYTrans.setIdentity();
		enemyZTrans.setIdentity();
		enemyTrans.setIdentity();
		enemyTransShift.setIdentity();
		
		enemyTransShift.m03 = x;
		enemyTransShift.m13 = y;
		enemyTransShift.m23 = z;
		
		enemyXTrans.rotationX(-1024);
		enemyYTrans.rotationY(currentAngle);
		enemyZTrans.rotationZ(0);
		
		enemyYTrans.mul(enemyXTrans);
		enemyZTrans.mul(enemyTransShift,enemyYTrans);
		enemyTrans.mul(Canvas3D.cameraMatrix,enemyZTrans);
		enemyTrans.mul(scaleTrans);
		
		layout.setAffineTrans(enemyTrans);		
		switch(iType) {
			case Enemy.ENEMY_TYPE_ZOMBIE:
				// Each render advances a fifth of the action's frame count and wraps to 0 once
				// past the end. Dracula gets no posture here.
				currentFrame += RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0) / 5;
				if(currentFrame>RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0)) currentFrame = 0;
				RM.allFigures[RM.FIGURE_ZOMBIE].setPosture(RM.allActions[RM.ACTION_ZOMBIE_WALK], 0, currentFrame);
				break;
			case Enemy.ENEMY_TYPE_BAT:
				currentFrame += RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0) / 5;
				if(currentFrame>RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0)) currentFrame = 0;
				RM.allFigures[RM.FIGURE_BAT].setPosture(RM.allActions[RM.ACTION_BAT_FLY], 0, currentFrame);
				break;
			case Enemy.ENEMY_TYPE_KNIGHT:
				currentFrame += RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0) / 5;
				if(currentFrame>RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0)) currentFrame = 0;
				RM.allFigures[RM.FIGURE_KNIGHT].setPosture(RM.allActions[RM.ACTION_KNIGHT_WALK], 0, currentFrame);
				break;		
		}
		
		if(!Canvas3D.DEBUG_PHISICS)
			switch(iType) {
				case Enemy.ENEMY_TYPE_ZOMBIE:
					g3d.renderFigure( RM.allFigures[RM.FIGURE_ZOMBIE], 0, 0, layout, Canvas3D.effect);
					break;
				case Enemy.ENEMY_TYPE_BAT:
					g3d.renderFigure( RM.allFigures[RM.FIGURE_BAT], 0, 0, layout, Canvas3D.effect);
					break;
				case Enemy.ENEMY_TYPE_KNIGHT:
					g3d.renderFigure( RM.allFigures[RM.FIGURE_KNIGHT], 0, 0, layout, Canvas3D.effect);
					break;
				case Enemy.ENEMY_TYPE_DRACULA:
					g3d.renderFigure( RM.allFigures[RM.FIGURE_DRACULA], 0, 0, layout, Canvas3D.effect);
					break;
			}	
		
		// Render collision boxes //
		enemyTrans.mul(Canvas3D.cameraMatrix,enemyTransShift);	
		layout.setAffineTrans(enemyTrans);
		collisionBox.renderBox(g3d,layout);	
		// Render collision boxes // 
	}
	
	protected void reset() {
		isAlive = true;
		typeOfCollision = -1;
		moveToFirstWaypoint();
		
		//Setting lifes
		if(iType>=ENEMY_TYPE_ZOMBIE && iType<=ENEMY_TYPE_KNIGHT)
		{
			life = ENEMIES_LIFES[(iType-1)*2+Hero.currentSize];
		}

	}

	public static void resetAll() {
		// Also clears the per-type kill counts that Fireball increments.
		for(int i=0; i<Canvas3D.enemies.length; i++) Canvas3D.enemies[i].reset();
		for(int i=0; i<Canvas3D.collectedEnemies.length; i++) Canvas3D.collectedEnemies[i] = 0;
	}
}
