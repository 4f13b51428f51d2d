/*
 * Point-mass integrator for one body. Forces are summed with accumulateForce or overwritten with
 * setForce; applyForces then turns them into velocity and position and clears them, so it is meant
 * to run once per step after that step's forces are added. Positions and velocities are ints, and
 * mass stays 1 because nothing changes it.
 */
import com.mascotcapsule.micro3d.v3.Vector3D;

public class RigidBody {
	public int velocityX;
	public int velocityY;
	public int velocityZ;	

	private int mass;
	
	public static int FORCE_JUMPER 				= 15;
	public static int FORCE_JUMP 				= 15;
	public static int FORCE_JUMP_FROM_ENEMY_HEAD = 15;
	public static int FORCE_WALK   				= 10;
	public static int FORCE_WALK_ON_ICE   				= 6;
	public static int FORCE_GRAVITATION 		= -2;
	public static int FORCE_FIREBALL_FLY 		= 20;
	
	private int x;
	private int y;
	private int z;	

	private int xForceComponent;
	private int yForceComponent;
	private int zForceComponent;


	public RigidBody(int _x, int _y, int _z){
		x = _x;
		y = _y;
		z = _z;

		velocityX = 0;
		velocityY = 0;
		velocityZ = 0;		

		xForceComponent = 0;
		yForceComponent = 0;
		zForceComponent = 0;
		mass = 1;
	}


	public void accumulateForce(int xForce, int yForce, int zForce){
		xForceComponent += xForce;
		yForceComponent += yForce;
		zForceComponent += zForce;
	}

	public void applyForces(){
		velocityX = velocityX + xForceComponent/mass;

		// Vertical forces stop applying once velocityY is at -8 or lower; from rest with
		// FORCE_GRAVITATION -2 it goes 0, -2, -4, -6, -8 and then stays, which caps fall speed.
		if (velocityY  > (-8)) 
			velocityY = velocityY + yForceComponent/mass;
		velocityZ = velocityZ + zForceComponent/mass;

		x = x + velocityX;
		y = y + velocityY;
		z = z + velocityZ;

		xForceComponent = yForceComponent = zForceComponent = 0;
	}

	public int getVelocityY() {
		return velocityY;
	}
	
	public int getX(){
		return x;
	}

	public int getY(){
		return y;
	}

	public int getZ(){
		return z;
	}

	/**
	 * Clamps horizontal speed only. Vector3D.unit scales the vector to length 4096, so velocity
	 * (30, 40) with limit 10 ends near (6, 8), and integer truncation can leave each component one
	 * lower.
	 */
	public void limitSpeed(int limit){
		Vector3D vector;
		int value;
		value = velocityX * velocityX + velocityZ * velocityZ;

		if ( value > limit * limit){
			vector = new Vector3D(velocityX, 0, velocityZ);
			vector.unit();
			vector.x *= limit;
			vector.z *= limit;
			velocityX = vector.x / 4096;
			velocityZ = vector.z / 4096;
		}

	}

	public void moveTo(int x, int y, int z){
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Cancels downward velocity and any pending downward force but keeps upward ones.
	 */
	public void preventFromFalling(){
		if (velocityY < 0) velocityY = 0;
		if (yForceComponent < 0) yForceComponent = 0;
	}

	/**
	 * 0xffffff is a marker meaning "leave this component unchanged"; any other value replaces the
	 * pending force instead of adding to it.
	 */
	public void setForce(int xForce, int yForce, int zForce){
		if(xForce != 0xffffff) 
			xForceComponent = xForce;
		if(yForce != 0xffffff) 
			yForceComponent = yForce;
		if(zForce != 0xffffff) 
			zForceComponent = zForce;
	}
}
