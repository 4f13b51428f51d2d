/*
 * A box-shaped platform that can be drawn as ice or as a checkpoint, and that shakes and then
 * drops once the hero stands on it. processFalling runs the fall each tick. On first contact it
 * stores x and z, jitters randomly around them for TIME_BEFORE_FALLING ms, then sinks under
 * gravity and carries the hero along until it reaches DOWN_LIMIT, after which render skips it.
 * reset and resetAll return every platform in Canvas3D.platforms to its starting height and stop
 * the fall.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public class Platform extends Object3D
{
	private static final int TIME_BEFORE_FALLING = 2000;//ms of shaking before the fall

	public static final int DOWN_LIMIT = -2000;

	public int iTypeOfCollision;

	public boolean fallingStarted;
	public boolean isFalling;
	private int fallingPhase;

	public boolean bHeroOnMe;

	private long fallingStartedTime;

	private int oldX;
	private int oldZ;

	public int oldY;

	private int speedY;

	public int checkpointAngle;
	public int checkpointType;

	public boolean isIce;
	
	public Platform(int _x, int _y, int _z, int _length, int _width, int _height, boolean isIcePlatform) {
		super(_x, _y, _z, _length, _width, _height, 0, 0, 0, 2048, 2048, 2048);
		isIce = false;
		bHeroOnMe = false;
		iTypeOfCollision = 0;
		isFalling = false;
		fallingStarted = false;
		fallingPhase = 0;
		fallingStartedTime = 0;
		speedY = 0;
		isIce = isIcePlatform;
		oldY = _y;

		checkpointType = -1;
	}

	public boolean isCheckpoint()
	{
		// A checkpoint is active only when a type is set and it is at least the current
		// difficulty: type 1 counts on levels 0 and 1, not on 2.
		return checkpointType != -1 && checkpointType >= Canvas3D.difficultyLevel;
	}

	public boolean isPointInside(int xCoord, int yCoord, int zCoord)
	{
		// Bounds are inclusive; length runs along x, height along y and width along z.
		if (objectX<=xCoord && xCoord<=objectX+objectL
			&& objectY<=yCoord && yCoord<=objectY+objectH
			&& objectZ<=zCoord && zCoord<=objectZ+objectW)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Compares squared distances to squared maxDistance. Inside the x span it tests both z faces,
	 * else inside the z span both x faces; a point outside both spans gives false. With
	 * maxDistance 5 the limit is 25, so a point 3 beyond a face (9) is near.
	 */
	public boolean isPointNearSomeSide(int xCoord, int yCoord, int zCoord, int maxDistance)
	{
		int d;
		maxDistance *= maxDistance;
		if (objectX<=xCoord && xCoord<=objectX+objectL)
		{
			d = zCoord - objectZ;
			d *= d;
			if (d<=maxDistance)
			{
				return true;
			}
			
			d = zCoord - (objectZ + objectW);
			d *= d;
			if (d<=maxDistance)
			{
				return true;
			}
		}
		else if (objectZ<=zCoord && zCoord<=objectZ+objectW)
		{
			int dx = xCoord - objectX;
			dx *= dx;
			if (dx<=maxDistance)
			{
				return true;
			}
			dx = xCoord - (objectX + objectL);
			dx *= dx;
			if (dx<=maxDistance)
			{
				return true;
			}
		}
		return false;
	}

	public void processFalling()
	{
		if (bHeroOnMe & !(this.fallingStarted))
		{
			this.fallingStarted = true;
			this.fallingPhase = 0;
			this.fallingStartedTime = System.currentTimeMillis();
			oldX = objectX;
			oldZ = objectZ;
		}

		if (this.fallingStarted)
		{
			if (this.fallingPhase<2)
			{
				int deltaTime = (int)(System.currentTimeMillis() - this.fallingStartedTime);
				int maxDist = 10;//random displ
				// Jitter: the absolute random value mod 10, minus 5, gives an offset of -5..4
				// around the stored position, redrawn each tick.
				objectX = Canvas3D.randGen.nextInt();
				if (objectX<0)
				{
					objectX = -objectX;
				}
				objectX %= maxDist;
				objectX -= maxDist/2;
				objectX += oldX;
				objectZ = Canvas3D.randGen.nextInt();
				if (objectZ<0)
				{
					objectZ = -objectZ;
				}
				objectZ %= maxDist;
				objectZ -= maxDist/2;
				objectZ += oldZ;
				// After the shaking time the platform snaps back to its stored x and z and phase
				// 2, the drop, begins.
				if (deltaTime>=Platform.TIME_BEFORE_FALLING)
				{
					objectX = oldX;
					objectZ = oldZ;
					this.fallingPhase = 2;
				}
			}
			else
			{
				// The hero's height above the platform is taken before moving so the hero keeps
				// the same offset while carried.
				int dist = Hero.hero_y - objectY;
				// Gravity is added only while speedY is above -8.
				if (this.speedY>-8)
				{
					this.speedY += RigidBody.FORCE_GRAVITATION;
				}
				objectY += this.speedY;

				if (this.bHeroOnMe)
				{
					Canvas3D.hero.moveTo(Hero.hero_x, objectY + dist, Hero.hero_z);
				}

				// On reaching the limit the platform is clamped there and fallingStarted is
				// cleared, ending the updates.
				if (objectY < Platform.DOWN_LIMIT)
				{
					objectY = Platform.DOWN_LIMIT;
					this.fallingStarted = false;
				}
			}
			// calc runs on every active tick so the model matrix and collision box follow the
			// jitter and the drop.
			calc();
		}
	}

	public void render(Graphics3D g3d)
	{
		// Fallen platforms at DOWN_LIMIT are not drawn at all.
		if (objectY<=Platform.DOWN_LIMIT)
		{
			return;
		}
		super.render(g3d);
		// In physics debug mode the collision box is drawn instead of the model.
		if (!Canvas3D.DEBUG_PHISICS)
		{
			if (isIce)
			{
				g3d.renderFigure(RM.allFigures[RM.FIGURE_ICEPLATFORM], 0, 0, objectLayout, Canvas3D.effect);
			}
			else if (isCheckpoint())
			{
				g3d.renderFigure(RM.allFigures[RM.FIGURE_CHECKPOINT], 0, 0, objectLayout, Canvas3D.effect);
			}
			else
			{
				g3d.renderFigure(RM.allFigures[RM.FIGURE_PLATFORM], 0, 0, objectLayout, Canvas3D.effect);
			}
		}
		else
		{
			if (this.bHeroOnMe || Canvas3D.DEBUG_PHISICS)
			{
				this.objectBox.renderBox(g3d, objectLayout);
			}
		}
	}

	public void reset()
	{
		// Undoes any jitter left from an interrupted shake before the stored height is restored.
		if (this.fallingStarted)
		{
			objectX = oldX;//back from the shaking
			objectZ = oldZ;
		}
		this.fallingStarted = false;
		this.fallingPhase = 0;
		this.iTypeOfCollision = -1;
		this.speedY = 0;
		// moveTo puts the platform back at its starting height oldY and recomputes its matrix and
		// box.
		this.moveTo(objectX, oldY, objectZ);
	}

	public static void resetAll()
	{
		for (int i=0; i<Canvas3D.platforms.length; i++)
		{
			Canvas3D.platforms[i].reset();
		}
	}
}
