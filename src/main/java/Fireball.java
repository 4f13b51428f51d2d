/*
 * Flies a projectile from the hero's position along a horizontal heading for 25 process calls.
 * isActive and angle are static, so every instance shares one flight state. launch starts it,
 * process moves it and tests hits, and render draws it only while it is active.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Fireball extends Object3D {
	
	private static final int TIME_TO_LIVE = 25;

	private static boolean isActive = false;
	private static int angle = 0;
	
	Fireball() {
		super(0, 0, 0, 10, 10, 10, 0, 0, 0, 4096, 4096, 4096);
	}
	float deltaX;
	float deltaZ;
	
	private void calcDeltas() {
		float cosTheta, sinTheta;
		// Folds the angle (degrees, 0 to 360) into the first quadrant because the tables are
		// indexed 0 to 90. For example, 120 uses -cos[60] and +sin[60].
		if(angle<=90) {
			cosTheta = (float)Constants.cos[angle];
			sinTheta = (float)Constants.sin[angle]; 
		} else if((90<angle) && (angle<=180)) {
			cosTheta = -(float)Constants.cos[180-angle];
			sinTheta = +(float)Constants.sin[180-angle]; 
		} else if((180<angle) && (angle<=270)) {
			cosTheta = -(float)Constants.cos[angle-180];
			sinTheta = -(float)Constants.sin[angle-180]; 
		} else {
			cosTheta = +(float)Constants.cos[360-angle];
			sinTheta = -(float)Constants.sin[360-angle]; 
		}
	    // At angle 0 the ball moves along -z, and at 90 along -x.
	    deltaX = -sinTheta * RigidBody.FORCE_FIREBALL_FLY;
	    deltaZ = -cosTheta * RigidBody.FORCE_FIREBALL_FLY;
	}
	
	public void checkForCollisions() {
		for(int i=0; i<Canvas3D.enemies.length; i++) {
			if(Canvas3D.enemies[i].isAlive) {
				int collType = CollisionBox.isBoxesCollided(objectBox, Canvas3D.enemies[i].collisionBox);
				// Collision type 0 counts as a hit. The loop keeps going, so several enemies can
				// be hit in the same step.
				if(collType == 0) {
					Canvas3D.collectedEnemies[Canvas3D.enemies[i].iType]++;
					Canvas3D.enemies[i].dieByFire();
					isActive = false;
				}	
			}
		}
	}
	
	public boolean isReady() {
		return !isActive;
	}
	
	public void launch(int GlobalWorldAngle) {
		moveTo(Hero.hero_x, Hero.hero_y, Hero.hero_z);
		angle = GlobalWorldAngle;
		calcDeltas();
		isActive = true;
		live = TIME_TO_LIVE;
	}
	
	int live;
	
	public void process() {
		if(isActive) {
			// The float deltas are truncated to int on every move.
			moveBy((int)deltaX, 0, (int)deltaZ);
			checkForCollisions();
			live--;
			if(live<=0) isActive = false;
		}
	}
	
	public void render(Graphics3D g3d) {
		if(isActive) {
			super.render(g3d);
			if(!Canvas3D.DEBUG_PHISICS) {
				g3d.renderFigure(RM.allFigures[RM.FIGURE_FIREBALL], 0, 0, objectLayout, Canvas3D.effect);
			} else {
				this.objectBox.renderBox(g3d, super.objectLayout);
			}
		}
	}

}
