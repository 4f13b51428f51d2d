/*
 * Runs a 3D platform game on a full-screen MIDP game canvas, using gameState to pick which process
 * and paint methods apply. Key handlers, menus, level loading, the tutorial and the statistics
 * tally move the game from one state to the next. Almost all game data is static and shared: the
 * level arrays, the hero, the camera matrices and the score tables. loadLevel fills the level
 * arrays from a map resource and newGame places the hero. process then advances every object and
 * the camera each tick, and paint projects them through one cached Graphics3D. High scores,
 * settings and saved progress persist in a single record of the "save" record store.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

//Main drawing class
//Here is many static vategories, each of them describe an aspect of game.
// The most important among them is gameState.
public class Canvas3D extends GameCanvas {
	/**
	 * Passing false to GameCanvas keeps ordinary key events flowing to keyPressed and keyReleased.
	 * The screen size is read only after full-screen mode is set, so SCREEN_WIDTH and
	 * SCREEN_HEIGHT hold the full-screen size that every layout below relies on.
	 */
	Canvas3D() {
		super(false);
		this.setFullScreenMode(true);
		SCREEN_HEIGHT = this.getHeight();
		SCREEN_WIDTH = this.getWidth();
		// -1 stays in place unless loadStuff reads a saved level. The continue menu item then sets
		// iCurrentLevel to -1, and nextLevel advances that to level index 0.
		savedLevel = -1;
	}

	public void clearLevel() {
		// Drops the old level's arrays so they can be collected before loadLevel allocates the
		// next set. The fields stay null until refilled, so no paint or process method may run on
		// them in between.
		this.platforms = null;
		this.enemies = null;
		this.bonuses = null;
		this.clouds = null;
		this.trees = null;
		this.gates = null;
		System.gc();
	}

	private void drawCreditsStrings(Graphics g, int startY) {
		for (int i = 0; i < DanD.CREDITS.length; i++)
			ImageFont.drawString(g, DanD.CREDITS[i], SCREEN_WIDTH >> 1, startY + i
					* (ImageFont.getHeight() + 3), Graphics.TOP
					| Graphics.HCENTER);

	}

	// Debug output hook, left empty
	public void drawDebugs(String[] Strs) {
	}

	public void drawDebugs(String Str0, String Str1) {
		// Packs the two strings into an array for the array overload, which has an empty body.
		String[] Str = { Str0, Str1 };
		this.drawDebugs(Str);
	}

	public static int getCameraAngle() {
		return CAMERA_ANGLE;
	}

	public static int getCameraDistance() {
		return CAMERA_DISTANCE;
	}

	private Graphics3D getGraphics3D() {
		// Creates the Graphics3D once and reuses it. Every paint method binds it to the frame's
		// Graphics and releases it again before the next frame.
		if (cachedGraphics3D == null) {
			cachedGraphics3D = new Graphics3D();
		}
		return cachedGraphics3D;
	}

	private static Vector3D getPointOnBezier(Vector3D[] points, int t) {
		// Each axis is handled separately. The axis values of the four control points are copied
		// into the shared coordsForBez buffer and blended by multForBezier. points must hold at
		// least four vectors, and t runs from 0 to PRECISION. Because the buffer is a static
		// field, two calls must not overlap.
		Vector3D result = new Vector3D();
		// Bezier on coordinate x
		for (int i = 0; i < coordsForBez.length; i++) {
			coordsForBez[i] = points[i].getX();
		}
		result.setX(multForBezier(coordsForBez, t));
		// Bezier on coordinate y
		for (int i = 0; i < coordsForBez.length; i++) {
			coordsForBez[i] = points[i].getY();
		}
		result.setY(multForBezier(coordsForBez, t));
		// Bezier on coordinate z
		for (int i = 0; i < coordsForBez.length; i++) {
			coordsForBez[i] = points[i].getZ();
		}
		result.setZ(multForBezier(coordsForBez, t));

		return result;
	}

	// General function of reading data from map files
	public String getString(DataInputStream dis) throws Exception {
		// Reads one field of a map file. Bytes are collected up to the next ';', and carriage
		// returns and line feeds are dropped. For the bytes "12;\r\n5;" the first call returns
		// "12" and the second returns "5". Each byte is cast straight to a char, so only
		// single-byte text comes through unchanged. Reaching end of stream makes readByte throw.
		char c = '\0';
		String str = "";
		// The do-while always reads at least one byte, so an empty field ";" yields "".
		do {
			c = (char) dis.readByte();

			if (c != ';' && c != '\n' && c != '\r')
				str += c;
		} while (c != ';');

		return str;
	}

	public void hideNotify() {
		// When the application is hidden mid-level, it drops into the pause menu with its first
		// item selected and stops the sound. In any other state, nothing changes.
		if (gameState == GAME_STATE_GAME) {
			this.iCurrentOptionsItem = 0;
			gameState = GAME_STATE_PAUSE;
			DanD.stopSound();
		}
	}

	// Initialization at startup of application
	public void init() {

		// Sets up the shared objects before any paint. The hero starts at (0, 100, 0), and the
		// light, effect and camera matrix are created. loadStuff then restores saved scores and
		// settings before the intro music starts.
		gameState = GAME_STATE_INTRO;
		collectedScores = 0;
		scores = 0;
		hero = new Hero(0, 100, 0);
		fireball = new Fireball();
		bkgLight = new Light(lightDirVec, lightDir, lightAmbi);
		effect = new Effect3D();
		// The light must be attached to the Effect3D before any renderFigure call uses the effect.
		effect.setShadingType(0);
		effect.setLight(bkgLight);
		cameraMatrix = new AffineTrans();
		this.loadStuff();
		DanD.playSound(DanD.SOUND_INTRO, -1);
	}

	// Test if point is visible from let's say camera =)
	static boolean isVisible(int x1, int y1, int z1) {
		// Used only while the camera flies along the level's waypoints; outside that phase it
		// always answers false. The test ignores height. The point must lie in front of or beside
		// the view direction on the ground plane. Its squared horizontal distance from the flying
		// camera must be at most MAX_DISTANCE_FORWARD_CAM, which is 462400, a radius of 680 units
		// or ten platform widths.
		if (!waypointsPhase)
			return false;
		// The squared distance is taken before x1 and z1 are shifted. The shifted values then
		// become the vector from the camera to the point.
		int dist = (x1 - waypointCameraPosition.x) * (x1 - waypointCameraPosition.x) + (z1 - waypointCameraPosition.z) * (z1 - waypointCameraPosition.z);
		x1 -= waypointCameraPosition.x;
		z1 -= waypointCameraPosition.z;
		Vector3D vectDir = new Vector3D(currentCameraLookPoint.x - waypointCameraPosition.x,
				currentCameraLookPoint.y - waypointCameraPosition.y, currentCameraLookPoint.z
						- waypointCameraPosition.z);
		// A non-negative dot product with the horizontal look direction means the point is at most
		// 90 degrees off the view axis.
		if (vectDir.x * x1 + vectDir.z * z1 >= 0)
			return dist <= MAX_DISTANCE_FORWARD_CAM;
		else
			return false;
	}

	// Test if point (x1, y1, z1) is visible from point (x2, y2, z2)
	static boolean isVisible(int x1, int y1, int z1, int x2, int y2, int z2) {
		// Hero-centred culling for normal play, with height ignored. x1..z1 is the object and
		// x2..z2 is the hero. The squared horizontal distance is compared against one of two
		// limits, depending on which side of the hero the object lies along the camera direction.
		int dist = (x1 - x2) * (x1 - x2) + (z1 - z2) * (z1 - z2);
		// After the subtraction, (x2, z2) is the vector from the object to the hero.
		x2 -= x1;
		z2 -= z1;
		// A non-negative dot product means the object lies between the camera and the hero. Such
		// objects are kept within MAX_DISTANCE_BACKWARD: 41616, a radius of 204 units or three
		// platforms. Objects ahead of the hero are kept within MAX_DISTANCE_FORWARD: 295936, a
		// radius of 544 units or eight platforms.
		if (trueCameraDirection.x * x2 + trueCameraDirection.z * z2 >= 0)
			return dist <= MAX_DISTANCE_BACKWARD;
		else
			return dist <= MAX_DISTANCE_FORWARD;
	}

	// Pressing button handling
	protected void keyPressed(int i) {
		// Keyboard.keyPressed runs first, so the flags tested below already reflect this key.
		Keyboard.keyPressed(i, this);

		// Once the map screen shows the level as loaded, fire or the right soft key starts play.
		// Clearing mapThread makes the map-repaint thread started in processLoading leave its
		// loop. Level index 14 goes to the final fight instead of normal play.
		if (gameState == GAME_STATE_MAP_LOADED) {
			if (Keyboard.KeyFire | Keyboard.KeySoftRight) {
				Keyboard.KeySoftRight = false;
				Keyboard.KeyFire = false;
				this.mapThread = null;

				if (iCurrentLevel < 14)
					gameState = GAME_STATE_GAME;
				else {
					DanD.stopSound();
					gameState = GAME_STATE_FINAL_FIGHT;
				}

				this.iMapTicks = 0;
			}
		}
		// With cheat mode on, pound without star during play ends the level at once. The
		// statistics screen is entered as if every bonus and enemy on the level had been
		// collected.
		if (!Keyboard.KeyStar && Keyboard.KeyPound) {
			if (DanD.cheatMode && gameState == GAME_STATE_GAME) {
				Keyboard.KeyPound = false;
				DanD.stopSound();
				Hero.animationState = 0;
				this.hero.m_iWinState = -1;
				Hero.angleWin = 0;
				Hero.gatesCurrentFrame = 0;
				this.hero.resetFlags();
				// allBonusesOnLevel and allEnemiesOnLevel are the per-type totals counted in
				// loadLevel. Copying them into the collected counters makes the tally award
				// everything.
				System.arraycopy(Canvas3D.allBonusesOnLevel, 0,
						Canvas3D.collectedBonuses, 0,
						Canvas3D.allBonusesOnLevel.length);
				System.arraycopy(Canvas3D.allEnemiesOnLevel, 0,
						Canvas3D.collectedEnemies, 0,
						Canvas3D.allEnemiesOnLevel.length);
				// lstTime2 is the pacing clock for paintStatistics. Setting it here delays the
				// first reveal by 500 ms.
				lstTime2 = System.currentTimeMillis();
				gameState = GAME_STATE_STATISTICS;
				// The tally is skipped only if nothing collected has a positive score. Any
				// collected type worth points clears the flag, so paintStatistics animates the
				// count.
				isShowedAllBonuses = true;
				for (int iii = 0; iii < collectedBonuses.length; iii++)
					if (collectedBonuses[iii] > 0 && Bonus.BONUS_SCORES[iii] > 0) {
						isShowedAllBonuses = false;
						break;
					}
				for (int iii = 0; iii < collectedEnemies.length; iii++)
					if (collectedEnemies[iii] > 0 && Enemy.ENEMY_SCORES[iii] > 0) {
						isShowedAllBonuses = false;
						break;
					}
			}
		}
	}

	// Released button handling
	protected void keyReleased(int i) {
		Keyboard.keyReleased(i, this);
	}

	// Level data loading
	// Here is all enemies and bonuses which will be allocated
	// can be controlled from this function
	public void loadLevel(String strFile) {
		// Reads a level from /levels/<name>.map. The file holds ';'-terminated decimal fields in a
		// fixed order: background, four platform groups, clouds, enemies, hero start, gates,
		// trees, jumpers, bonuses and the waypoint count. Binary waypoint data follows. Every
		// field must be present in that order, because each read assumes the previous ones
		// consumed exactly their share. Grid coordinates are multiplied by PLATFORM_WIDTH (68),
		// except the hero start, which is used as read.
		this.clearLevel();
		// Resets the hero's checkpoint index before the new level's checkpoint platforms exist.
		Hero.currentCheckpoint = -1;
		try {
			DataInputStream dis = new DataInputStream(this.getClass()
					.getResourceAsStream(
							"/levels/" + strFile + ".map"));

			// The first field is a background offset added to RM.IMAGE_BACK_FOREST. A field of "2"
			// selects the image two places after it.
			RM.loadBackgrounds(Integer.valueOf(this.getString(dis)).intValue() + RM.IMAGE_BACK_FOREST);

			// The location constants start at LOCATION_FOREST (4), so this argument is 0 for the
			// forest.
			RM.loadEnv(iCurrentLocation - LOCATION_FOREST);
			int iNumOfPlatforms = 0;

			// Platform group 1 is a count, then x, y, z grid cells for each platform. Cell (2, 0,
			// 5) becomes (136, 0, 340).
			String str = this.getString(dis);

			iNumOfPlatforms = Integer.valueOf(str).intValue();

			Platform[] platforms1 = new Platform[iNumOfPlatforms];

			int[][] iPlatformsCoord = new int[iNumOfPlatforms][3];

			for (int i = 0; i < iNumOfPlatforms; i++) {
				for (int j = 0; j < 3; j++) {
					str = this.getString(dis);

					iPlatformsCoord[i][j] = Integer.valueOf(str).intValue();

				}

				platforms1[i] = new Platform(iPlatformsCoord[i][0]
						* PLATFORM_WIDTH, iPlatformsCoord[i][1]
						* PLATFORM_WIDTH, iPlatformsCoord[i][2]
						* PLATFORM_WIDTH, PLATFORM_WIDTH,
						PLATFORM_WIDTH, PLATFORM_HEIGHT, false);
			}

			str = this.getString(dis);

			iNumOfPlatforms = Integer.valueOf(str).intValue();

			Platform[] platforms2 = new Platform[iNumOfPlatforms];

			iPlatformsCoord = new int[iNumOfPlatforms][3];

			for (int i = 0; i < iNumOfPlatforms; i++) {
				for (int j = 0; j < 3; j++) {
					str = this.getString(dis);

					iPlatformsCoord[i][j] = Integer.valueOf(str).intValue();

				}

				// Group 2 has the same layout as group 1 but passes true as the last constructor
				// argument.
				platforms2[i] = new Platform(iPlatformsCoord[i][0]
						* PLATFORM_WIDTH, iPlatformsCoord[i][1]
						* PLATFORM_WIDTH, iPlatformsCoord[i][2]
						* PLATFORM_WIDTH, PLATFORM_WIDTH,
						PLATFORM_WIDTH, PLATFORM_HEIGHT, true);
			}

			str = this.getString(dis);

			iNumOfPlatforms = Integer.valueOf(str).intValue();

			Platform[] platforms3 = new Platform[iNumOfPlatforms];

			iPlatformsCoord = new int[iNumOfPlatforms][3];

			for (int i = 0; i < iNumOfPlatforms; i++) {
				for (int j = 0; j < 3; j++) {
					str = this.getString(dis);

					iPlatformsCoord[i][j] = Integer.valueOf(str).intValue();

				}

				// Group 3 has the same layout, and these platforms are flagged isFalling, so
				// process calls processFalling on them each tick.
				platforms3[i] = new Platform(iPlatformsCoord[i][0]
						* PLATFORM_WIDTH, iPlatformsCoord[i][1]
						* PLATFORM_WIDTH, iPlatformsCoord[i][2]
						* PLATFORM_WIDTH, PLATFORM_WIDTH,
						PLATFORM_WIDTH, PLATFORM_HEIGHT, false);
				platforms3[i].isFalling = true;
			}

			str = this.getString(dis);

			iNumOfPlatforms = Integer.valueOf(str).intValue();

			Platform[] platforms4 = new Platform[iNumOfPlatforms];

			// Group 4 has five fields per platform: x, y, z, a checkpoint type and a direction.
			iPlatformsCoord = new int[iNumOfPlatforms][5];

			for (int i = 0; i < iNumOfPlatforms; i++) {
				for (int j = 0; j < 5; j++) {
					str = this.getString(dis);

					iPlatformsCoord[i][j] = Integer.valueOf(str).intValue();

				}

				platforms4[i] = new Platform(iPlatformsCoord[i][0]
						* PLATFORM_WIDTH, iPlatformsCoord[i][1]
						* PLATFORM_WIDTH, iPlatformsCoord[i][2]
						* PLATFORM_WIDTH, PLATFORM_WIDTH,
						PLATFORM_WIDTH, PLATFORM_HEIGHT, false);
				platforms4[i].checkpointType = iPlatformsCoord[i][3];
				// Directions 1 and 3 swap before conversion. The angle is direction * 1024 + 2048,
				// so a stored 1 becomes 3 and yields 5120, a stored 0 yields 2048 and a stored 2
				// yields 4096.
				if (iPlatformsCoord[i][4] == 1)
					iPlatformsCoord[i][4] = 3;
				else if (iPlatformsCoord[i][4] == 3)
					iPlatformsCoord[i][4] = 1;
				platforms4[i].checkpointAngle = iPlatformsCoord[i][4] * 1024
						+ 2048;
			}

			// The four groups are merged into one array. The first platform of group 1 goes to
			// index 0, followed by groups 2, 3 and 4, and then the rest of group 1. newGame drops
			// the hero onto platforms[0], so the first listed group-1 platform is the start
			// position. With group sizes 3, 2, 1, 1 the order is g1[0], g2[0], g2[1], g3[0],
			// g4[0], g1[1], g1[2].
			platforms = new Platform[platforms1.length + platforms2.length
					+ platforms3.length + platforms4.length];
			int platIndex = 0;
			// platIndex is 1 only when group 1 has entries. With an empty group 1, the other
			// groups start at index 0 and the tail loop below never runs.
			if (platforms1.length > 0) {
				platIndex = 1;
				platforms[0] = platforms1[0];
			}

			for (int i = 0; i < platforms2.length; i++) {
				platforms[platIndex + i] = platforms2[i];
			}

			for (int i = 0; i < platforms3.length; i++) {
				platforms[platIndex + platforms2.length + i] = platforms3[i];
			}

			for (int i = 0; i < platforms4.length; i++) {
				platforms[platIndex + platforms2.length + platforms3.length + i] = platforms4[i];
			}
			
			// For i from 1, the index len2 + len3 + len4 + i equals 1 + len2 + len3 + len4 + (i -
			// 1). That is the first slot after group 4.
			for (int i = 1; i < platforms1.length; i++) {
				platforms[platforms2.length + platforms3.length
						+ platforms4.length + i] = platforms1[i];
			}
			
			// Clears the temporary arrays. Only the merged array keeps the Platform objects.
			platforms1 = null;
			platforms2 = null;
			platforms3 = null;
			platforms4 = null;

			int iNumOfClouds = 0;
			int iNumOfCloudsTrigger = 0;

			// Clouds come in two batches: clouds that move from the start and triggered clouds.
			// Each batch lists all velocities, then all waypoint counts, then the waypoints (three
			// grid values per point, scaled by PLATFORM_WIDTH). Both counts are read up front so
			// one array can hold both batches, with triggered clouds placed after the started
			// ones.
			str = this.getString(dis);

			iNumOfClouds = Integer.valueOf(str).intValue();

			str = this.getString(dis);

			iNumOfCloudsTrigger = Integer.valueOf(str).intValue();

			clouds = new Cloud[iNumOfClouds + iNumOfCloudsTrigger];

			int[] iVelocitiesOfClouds = new int[iNumOfClouds
					+ iNumOfCloudsTrigger];

			for (int i = 0; i < iNumOfClouds; i++) {
				str = this.getString(dis);

				iVelocitiesOfClouds[i] = Integer.valueOf(str).intValue();
			}

			int[] iNumOfCloudsWaypoints = new int[iNumOfClouds
					+ iNumOfCloudsTrigger];

			for (int i = 0; i < iNumOfClouds; i++) {
				str = this.getString(dis);

				iNumOfCloudsWaypoints[i] = Integer.valueOf(str).intValue();
			}

			int[][] iCloudsWaypoints = new int[iNumOfClouds
					+ iNumOfCloudsTrigger][];

			for (int i = 0; i < iNumOfClouds; i++) {
				iCloudsWaypoints[i] = new int[iNumOfCloudsWaypoints[i] * 3];
				for (int j = 0; j < iNumOfCloudsWaypoints[i] * 3; j++) {
					str = this.getString(dis);

					iCloudsWaypoints[i][j] = Integer.valueOf(str).intValue()
							* PLATFORM_WIDTH;
				}
			}

			// Triggered-cloud data is stored at offset iNumOfClouds, after the always-moving
			// clouds.
			for (int i = 0; i < iNumOfCloudsTrigger; i++) {
				str = this.getString(dis);

				iVelocitiesOfClouds[i + iNumOfClouds] = Integer.valueOf(str)
						.intValue();
			}

			for (int i = 0; i < iNumOfCloudsTrigger; i++) {
				str = this.getString(dis);

				iNumOfCloudsWaypoints[i + iNumOfClouds] = Integer.valueOf(str)
						.intValue();
			}

			for (int i = iNumOfClouds; i < iNumOfClouds + iNumOfCloudsTrigger; i++) {
				iCloudsWaypoints[i] = new int[iNumOfCloudsWaypoints[i] * 3];
				for (int j = 0; j < iNumOfCloudsWaypoints[i] * 3; j++) {
					str = this.getString(dis);

					iCloudsWaypoints[i][j] = Integer.valueOf(str).intValue()
							* PLATFORM_WIDTH;
				}
			}

			// Index decides the flag. Clouds below iNumOfClouds get isStarted, and the rest get
			// isTriggered.
			for (int i = 0; i < iNumOfClouds + iNumOfCloudsTrigger; i++) {
				clouds[i] = new Cloud(iCloudsWaypoints[i],
						CLOUD_WIDTH, CLOUD_WIDTH,
						CLOUD_HEIGHT);
				clouds[i].setVelocity(iVelocitiesOfClouds[i]);
				if (i < iNumOfClouds)
					clouds[i].isStarted = true;
				if (i >= iNumOfClouds)
					clouds[i].isTriggered = true;
			}

			// Enemies are listed field by field across all enemies: every velocity, every waypoint
			// count, all waypoints (scaled), and finally every type.
			int iNumOfEnemies = 0;
			str = this.getString(dis);

			iNumOfEnemies = Integer.valueOf(str).intValue();

			enemies = new Enemy[iNumOfEnemies];

			int[] iVelocitiesOfEnemies = new int[iNumOfEnemies];

			for (int i = 0; i < iNumOfEnemies; i++) {
				str = this.getString(dis);

				iVelocitiesOfEnemies[i] = Integer.valueOf(str).intValue();
			}

			int[] iNumOfEnemiesWaypoints = new int[iNumOfEnemies];

			for (int i = 0; i < iNumOfEnemies; i++) {
				str = this.getString(dis);

				iNumOfEnemiesWaypoints[i] = Integer.valueOf(str).intValue();
			}

			int[][] iEnemiesWaypoints = new int[iNumOfEnemies][];

			for (int i = 0; i < iNumOfEnemies; i++) {
				iEnemiesWaypoints[i] = new int[iNumOfEnemiesWaypoints[i] * 3];
				for (int j = 0; j < iNumOfEnemiesWaypoints[i] * 3; j++) {

					str = this.getString(dis);

					iEnemiesWaypoints[i][j] = Integer.valueOf(str).intValue()
							* PLATFORM_WIDTH;
				}
			}

			// Per-type totals are cleared before counting this level's enemies. The cheat key in
			// keyPressed copies these totals.
			for (int i = 0; i < allEnemiesOnLevel.length; i++) {
				allEnemiesOnLevel[i] = 0;
			}

			int[] iTypesOfEnemies = new int[iNumOfEnemies];

			for (int i = 0; i < iNumOfEnemies; i++) {
				str = this.getString(dis);

				iTypesOfEnemies[i] = Integer.valueOf(str).intValue();
			}

			for (int i = 0; i < iNumOfEnemies; i++) {
				// The stored type is shifted by one before use, both as the Enemy type and as the
				// index into allEnemiesOnLevel. A file type of 0 becomes type 1.
				enemies[i] = new Enemy(iEnemiesWaypoints[i],
						iTypesOfEnemies[i] + 1, iVelocitiesOfEnemies[i]);
				allEnemiesOnLevel[iTypesOfEnemies[i] + 1]++;
			}

			// The hero start is read as raw units, not grid cells. This replaces the hero created
			// in init.
			int iDragonCoords[] = new int[3];

			for (int j = 0; j < 3; j++) {
				str = this.getString(dis);

				iDragonCoords[j] = Integer.valueOf(str).intValue();
			}

			hero = new Hero(iDragonCoords[0], iDragonCoords[1],
					iDragonCoords[2]);

			int iGatesCoords[] = new int[3];

			for (int j = 0; j < 3; j++) {
				str = this.getString(dis);

				iGatesCoords[j] = Integer.valueOf(str).intValue();
			}

			// The gates position is in grid cells, scaled like the platforms.
			gates = new Gates(iGatesCoords[0] * PLATFORM_WIDTH,
					iGatesCoords[1] * PLATFORM_WIDTH,
					iGatesCoords[2] * PLATFORM_WIDTH);

			int iNumOfFlowers = 0;

			str = this.getString(dis);

			iNumOfFlowers = Integer.valueOf(str).intValue();

			trees = new Environment[iNumOfFlowers];

			// Gives each tree a random rotation. Math.abs of nextInt() % 4096 keeps it in 0..4095.
			Random r = new Random(System.currentTimeMillis());

			int[][] iFlowersCoord = new int[iNumOfFlowers][4];

			for (int i = 0; i < iNumOfFlowers; i++) {
				for (int j = 0; j < 4; j++) {
					str = this.getString(dis);

					iFlowersCoord[i][j] = Integer.valueOf(str).intValue();
				}

				// The fourth field is a 1-based kind, passed on as 0-based.
				trees[i] = new Environment(iFlowersCoord[i][0]
						* PLATFORM_WIDTH, iFlowersCoord[i][1]
						* PLATFORM_WIDTH, iFlowersCoord[i][2]
						* PLATFORM_WIDTH, iFlowersCoord[i][3] - 1,
						Math.abs(r.nextInt() % 4096));
			}

			// Jumper entries (three fields each) must still be consumed so that the bonus fields
			// after them are read from the right place.
			int iNumOfJumpers = 0;

			str = this.getString(dis);

			iNumOfJumpers = Integer.valueOf(str).intValue();

			int[][] iJumpersCoord = new int[iNumOfJumpers][3];

			for (int i = 0; i < iNumOfJumpers; i++) {
				for (int j = 0; j < 3; j++) {
					str = this.getString(dis);

					iJumpersCoord[i][j] = Integer.valueOf(str).intValue();
				}

			}

			int iNumOfBonuses = 0;

			str = this.getString(dis);

			iNumOfBonuses = Integer.valueOf(str).intValue();

			bonuses = new Bonus[iNumOfBonuses];

			// Bonus totals per type are reset, then each bonus's type (its fourth field) indexes
			// the count. A type outside Bonus.BONUS_SCORES' length throws and ends the load.
			for (int i = 0; i < allBonusesOnLevel.length; i++) {
				allBonusesOnLevel[i] = 0;
			}

			int[][] iBonusesCoord = new int[iNumOfBonuses][4];

			for (int i = 0; i < iNumOfBonuses; i++) {
				for (int j = 0; j < 4; j++) {
					str = this.getString(dis);

					iBonusesCoord[i][j] = Integer.valueOf(str).intValue();
				}

				bonuses[i] = new Bonus(iBonusesCoord[i][0]
						* PLATFORM_WIDTH, iBonusesCoord[i][1]
						* PLATFORM_WIDTH, iBonusesCoord[i][2]
						* PLATFORM_WIDTH, iBonusesCoord[i][3]);
				allBonusesOnLevel[iBonusesCoord[i][3]]++;
			}

			int iNumOfWaypoints = 0;

			str = this.getString(dis);

			// After the waypoint count, two bytes are skipped and the rest of the file is binary.
			// Each waypoint record holds six big-endian ints followed by three look-point ints.
			iNumOfWaypoints = Integer.valueOf(str).intValue();
			dis.readByte();
			dis.readByte();

			// waypoints stores two 3D points per record (six ints) and lookPoints stores one
			// (three ints). Three records give 18 and 9 ints.
			waypoints = new int[iNumOfWaypoints * 6];
			lookPoints = new int[iNumOfWaypoints * 3];

			for (int i = 0; i < iNumOfWaypoints; i++) {
				waypoints[i * 6 + 0] = dis.readInt();
				waypoints[i * 6 + 1] = dis.readInt();
				waypoints[i * 6 + 2] = dis.readInt();
				waypoints[i * 6 + 3] = dis.readInt();
				waypoints[i * 6 + 4] = dis.readInt();
				waypoints[i * 6 + 5] = dis.readInt();
				lookPoints[i * 3 + 0] = dis.readInt();
				lookPoints[i * 3 + 1] = dis.readInt();
				lookPoints[i * 3 + 2] = dis.readInt();
			}

			// The stream is closed only on success. Any parse or read failure jumps to the catch,
			// leaving whatever arrays were already built.
			dis.close();

		} catch (Exception e) {
			DanD.canvas.drawDebugs("ERROR loadingLevel()", e + "");
			e.printStackTrace();
		}
	}

	// Loading saved data from the record store
	public void loadStuff() {
		try {
			// Record layout: eight pairs of int score and UTF name, then the sound flag, the
			// vibration flag, the difficulty, the saved level, the saved score and the saved
			// lives. This order must match saveStuff exactly.
			RecordStore myStore = RecordStore.openRecordStore("save", true);
			if (myStore.getNumRecords() != 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(myStore
						.enumerateRecords(null, null, false).nextRecord());
				DataInputStream dis = new DataInputStream(bis);

				for (int i = 0; i < iHiscores.length; i++) {
					iHiscores[i] = dis.readInt();
					strHiscores[i] = dis.readUTF();
				}

				SoundManager.SoundIsOn = dis.readBoolean();
				SoundManager.VibraIsOn = dis.readBoolean();
				difficultyLevel = dis.readInt();
				savedLevel = dis.readInt();
				savedScores = dis.readInt();
				savedLives = dis.readInt();

				dis.close();
				dis = null;
				bis.close();
				bis = null;
				myStore.closeRecordStore();
				myStore = null;
			} else {
				// An empty store is closed and then seeded by saveStuff with the current in-memory
				// values.
				myStore.closeRecordStore();
				myStore = null;
				this.saveStuff();
			}
		} catch (Exception e) {
			System.out.println("Error: loading hiscores...");
			e.printStackTrace();
		}
	}

	private static int multForBezier(int[] coords, int t) {
		// Fixed-point cubic Bernstein blend with PRECISION = 128 as 1.0. The weights are (1-t)^3,
		// 3t(1-t)^2, 3t^2(1-t) and t^3. Each product is divided step by step, so intermediate
		// values stay small and truncate. For t = 64 and coords {0, 128, 256, 384}, the terms are
		// 0 + 48 + 96 + 48 = 192, the midpoint.
		int result = 0;
		int oneMinusT = Canvas3D.PRECISION - t;

		result = coords[0] * oneMinusT / PRECISION * oneMinusT / PRECISION
				* oneMinusT / PRECISION;
		result += 3 * coords[1] * t / PRECISION * oneMinusT / PRECISION
				* oneMinusT / PRECISION;
		result += 3 * coords[2] * t / PRECISION * t / PRECISION * oneMinusT
				/ PRECISION;
		result += coords[3] * t / PRECISION * t / PRECISION * t / PRECISION;

		return result;
	}

	// Starting a new game
	public static void newGame() {
		// Puts the loaded level into its starting state: the hero and every bonus are reset, and
		// the start time is recorded.
		hero.reset();
		for (int i = 0; i < bonuses.length; i++) {
			bonuses[i].reset();
		}
		gameStartTime = System.currentTimeMillis();
		// The hero starts ten platform heights (100 units) above platforms[0], the start platform
		// placed first by loadLevel.
		hero.moveTo(platforms[0].getX(),
				platforms[0].getY() + PLATFORM_HEIGHT * 10,
				platforms[0].getZ());
		// Restores the camera pitch and distance and points the player's rotation at 2048.
		resetCamera(2048);
	}

	// loading new level data (on levels counter change)
	public void nextLevel() {
		// nextLevel runs with iCurrentLevel == -1 only for a fresh game. The intro music is
		// restarted for every later level.
		if (iCurrentLevel != -1) {
			DanD.playSound(DanD.SOUND_INTRO, -1);
		}
		waypointsPhase = false;
		// Clears the per-type bonus counters before the next level.
		for (int i = 0; i < collectedBonuses.length; i++) {
			collectedBonuses[i] = 0;
		}
		// Incrementing past the last level index (NUMBER_OF_LEVELS = 15) ends the run. The hero
		// and camera are reset for the menu scenes, and the score is checked against the
		// high-score table.
		if (++iCurrentLevel == NUMBER_OF_LEVELS) {
			Hero.hero_x = 0;
			Hero.hero_y = 0;
			Hero.hero_z = 0;

			CAMERA_ANGLE = 40;
			CAMERA_DISTANCE = 220;

			// We reached end of all levels, now we can show hiscores
			iCurrentLevel = 0;

			for (int i = 0; i < iHiscores.length; i++) {
				// Finds the first slot whose score the run meets or beats. Lower entries move down
				// one place from the bottom up, so nothing is overwritten before it is copied.
				// With {500, 300, 100, ...} and a score of 300, the new entry lands at index 1,
				// and the old 300 and 100 move to indexes 2 and 3.
				if (scores >= iHiscores[i]) {
					// shift lower entries down, starting from the bottom
					for (int j = iHiscores.length - 1; j > i; j--) {
						iHiscores[j] = iHiscores[j - 1];
						strHiscores[j] = strHiscores[j - 1];
					}
					iHiscores[i] = scores;
					currentHiscoresIndex = i;
					// The name for the slot is typed on the input screen. processInputname writes
					// it to currentHiscoresIndex. Returning here keeps gameState at
					// GAME_STATE_INPUTNAME.
					this.prepareInputname();
					return;
				}
			}
			// The score made no table entry, so the run ends straight at the intro.
			RM.unloadFinal();
			gameState = GAME_STATE_INTRO;
			return;
		}

		Hero.setSize(iCurrentLevel);

		// Level index 14 is built from the "dracula" map and then rearranged by
		// prepareDraculaLevel. Emptying waypoints afterwards means no camera flyover on this
		// level.
		if (iCurrentLevel == 14) {
			this.loadLevel("dracula");
			this.prepareDraculaLevel();
			waypoints = new int[0];
		} else {
			RM.loadMonsters();
			// Other levels load from two-digit names. Index 0 loads "01", index 8 loads "09", and
			// index 9 loads "10".
			this.loadLevel(iCurrentLevel < 9 ? ("0" + (iCurrentLevel + 1))
					: (("" + (iCurrentLevel + 1))));
		}
		// A level with waypoint records starts with the camera flyover. Without them, play starts
		// directly from the hero camera.
		if (waypoints.length > 0) {
			this.prepareCameraWaypoints();
		}
		newGame();
		Hero.iBonusesEaten = 0;
	}

	public void nextTutorial() {
		// Builds the layout for the tutorial stage just finished, then advances tutorialStage. The
		// last nine platforms of the current layout are kept as the first nine of the new one, so
		// the hero stays on the ground it stands on.
		tutorialTickCounter = 0;

		Platform[] oldEndPlatforms = null;

		if (platforms != null && (platforms.length >= 9)) {
			oldEndPlatforms = new Platform[9];
			for (int i = 0; i < oldEndPlatforms.length; i++) {
				oldEndPlatforms[i] = platforms[platforms.length - 9 + i];
				// If the hero is on one of the carried-over platforms, its index is remapped into
				// 0..8 to match the new array.
				if (hero.m_iPlatformCollided == (platforms.length - 9 + i))
					hero.m_iPlatformCollided = i;
			}
		}

		// Any other platform index would be invalid in the new array, so it is cleared to -1.
		if (hero.m_iPlatformCollided >= 9)
			hero.m_iPlatformCollided = -1;

		// The case number is the stage being left. Stage 0 has no case, so leaving it keeps the
		// starting 3x3 area. Leaving stage 1 builds a 28-platform course ending in a 3x3 area at z
		// rows 18 to 20 (indices 19 to 27). processTutorial tests for that range in stage 2.
		switch (tutorialStage) {
		case 1:
			platforms = new Platform[28];
			
			this.preparePlatformsForTutorial(platforms, oldEndPlatforms);

			platforms[1].moveTo(-PLATFORM_WIDTH, 0, 0);
			platforms[2].moveTo(PLATFORM_WIDTH, 0, 0);
			platforms[3].moveTo(0, 0, PLATFORM_WIDTH);
			platforms[4].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH);
			platforms[5].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH);
			platforms[6].moveTo(0, 0, PLATFORM_WIDTH * 2);
			platforms[7].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 2);
			platforms[8].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 2);
			platforms[9].moveTo(0, 0, PLATFORM_WIDTH * 3);
			platforms[10].moveTo(0, 0, PLATFORM_WIDTH * 4);
			platforms[11].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 6);
			platforms[12].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 7);
			platforms[13].moveTo(0, 0, PLATFORM_WIDTH * 9);
			platforms[14].moveTo(0, 0, PLATFORM_WIDTH * 10);
			platforms[15].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 12);
			platforms[16].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 13);
			platforms[17].moveTo(0, 0, PLATFORM_WIDTH * 15);
			platforms[18].moveTo(0, 0, PLATFORM_WIDTH * 16);
			platforms[19].moveTo(0, 0, PLATFORM_WIDTH * 18);
			platforms[20].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 18);
			platforms[21].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 18);
			platforms[22].moveTo(0, 0, PLATFORM_WIDTH * 19);
			platforms[23].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 19);
			platforms[24].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 19);
			platforms[25].moveTo(0, 0, PLATFORM_WIDTH * 20);
			platforms[26].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 20);
			platforms[27].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 20);
			break;
		case 2:
			platforms = new Platform[18];

			this.preparePlatformsForTutorial(platforms, oldEndPlatforms);

			// Stage 2 keeps the 3x3 area at rows 18 to 20 as indices 0 to 8. It adds a second 3x3
			// area at x 9..11 and rows 36 to 38 (indices 9 to 17), which can only be reached by
			// the clouds below.
			platforms[0].moveTo(0, 0, PLATFORM_WIDTH * 18);
			platforms[1].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 18);
			platforms[2].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 18);
			platforms[3].moveTo(0, 0, PLATFORM_WIDTH * 19);
			platforms[4].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 19);
			platforms[5].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 19);
			platforms[6].moveTo(0, 0, PLATFORM_WIDTH * 20);
			platforms[7].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 20);
			platforms[8].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 20);
			platforms[9].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[10].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[11].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[12].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[13].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[14].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[15].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[16].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[17].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);

			
			clouds = new Cloud[4];

			// Each cloud path is a flat list of x, y, z triples. The first cloud moves between
			// rows 22 and 26 on the centre line.
			clouds[0] = new Cloud(new int[] { 0, 0, PLATFORM_WIDTH * 22,
					0, 0, PLATFORM_WIDTH * 26 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);

			clouds[1] = new Cloud(new int[] { 6 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 26, 2 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 26 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);

			clouds[2] = new Cloud(new int[] { 8 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 26, 8 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 30 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);

			clouds[3] = new Cloud(new int[] { 10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 34, 10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 30 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);
			break;
		case 3:
			// Stage 3 keeps only the far 3x3 area. Five rings hover two platform widths above it,
			// and stage 4 waits until five have been eaten.
			platforms = new Platform[9];
			clouds = new Cloud[0];
			this.preparePlatformsForTutorial(platforms, oldEndPlatforms);

			platforms[0].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[1].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[2].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[3].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[4].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[5].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[6].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[7].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[8].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);

			Hero.iBonusesEaten = 0;

			bonuses = new Bonus[5];

			bonuses[0] = new Bonus(9 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 36, Bonus.BONUS_TYPE_RING);
			bonuses[1] = new Bonus(11 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 36, Bonus.BONUS_TYPE_RING);
			bonuses[2] = new Bonus(10 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 37, Bonus.BONUS_TYPE_RING);
			bonuses[3] = new Bonus(9 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 38, Bonus.BONUS_TYPE_RING);
			bonuses[4] = new Bonus(11 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 38, Bonus.BONUS_TYPE_RING);
			break;
		case 4:
			
			// Stage 4 keeps the 3x3 area as indices 0 to 8 and adds three stepping platforms (9 to
			// 11). A target 3x3 area at rows 66 to 68 takes indices 12 to 20, the range stage 5
			// checks. Ten rings and three clouds mark the route.
			platforms = new Platform[21];
			
			this.preparePlatformsForTutorial(platforms, oldEndPlatforms);

			// White rect

			platforms[12].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 66);
			platforms[13].moveTo(0, 0, PLATFORM_WIDTH * 66);
			platforms[14].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 66);

			platforms[15].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 67);
			platforms[16].moveTo(0, 0, PLATFORM_WIDTH * 67);
			platforms[17].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 67);

			platforms[18].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 68);
			platforms[19].moveTo(0, 0, PLATFORM_WIDTH * 68);
			platforms[20].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 68);
			// Relief
			platforms[9].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 46);
			platforms[10].moveTo(8 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 48);
			platforms[11].moveTo(6 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 50);

			platforms[0].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[1].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[2].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 36);
			platforms[3].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[4].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[5].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 37);
			platforms[6].moveTo(9 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[7].moveTo(10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);
			platforms[8].moveTo(11 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 38);

			Hero.iBonusesEaten = 0;

			bonuses = new Bonus[10];

			bonuses[0] = new Bonus(10 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 40, Bonus.BONUS_TYPE_RING);
			bonuses[1] = new Bonus(10 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 44, Bonus.BONUS_TYPE_RING);
			bonuses[2] = new Bonus(8 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 48, Bonus.BONUS_TYPE_RING);
			bonuses[3] = new Bonus(6 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 52, Bonus.BONUS_TYPE_RING);
			bonuses[4] = new Bonus(6 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 56, Bonus.BONUS_TYPE_RING);
			bonuses[5] = new Bonus(6 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 60, Bonus.BONUS_TYPE_RING);
			bonuses[6] = new Bonus(0 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 60, Bonus.BONUS_TYPE_RING);
			bonuses[7] = new Bonus(0 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 64, Bonus.BONUS_TYPE_RING);
			bonuses[8] = new Bonus(4 * PLATFORM_WIDTH,
					PLATFORM_WIDTH * 2, PLATFORM_WIDTH * 60, Bonus.BONUS_TYPE_RING);
			bonuses[9] = new Bonus(0 * PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_WIDTH * 67, Bonus.BONUS_TYPE_RING);

			clouds = new Cloud[3];

			clouds[0] = new Cloud(new int[] { 10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 40, 10 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 44 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);

			clouds[1] = new Cloud(new int[] { 6 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 52, 6 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 60 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);

			// A path may hold more than two points; this cloud visits three.
			clouds[2] = new Cloud(new int[] { 0, 0,
					PLATFORM_WIDTH * 64, 0, 0,
					PLATFORM_WIDTH * 60, 4 * PLATFORM_WIDTH, 0, PLATFORM_WIDTH * 60 }, CLOUD_WIDTH,
					CLOUD_WIDTH, CLOUD_HEIGHT);
			break;
			
		case 5:
			
			// Stage 5 keeps the 3x3 area at rows 66 to 68. It adds a straight run, side platforms
			// and a final platform at row 84, along with three patrolling enemies and the gates.
			platforms = new Platform[33];
			
			this.preparePlatformsForTutorial(platforms, oldEndPlatforms);

			// White rect

			platforms[0].moveTo(0, 0, PLATFORM_WIDTH * 66);
			platforms[1].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 66);
			platforms[2].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 66);

			platforms[3].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 67);
			platforms[4].moveTo(0, 0, PLATFORM_WIDTH * 67);
			platforms[5].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 67);

			platforms[6].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 68);
			platforms[7].moveTo(0, 0, PLATFORM_WIDTH * 68);
			platforms[8].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 68);
			// Straight path
			for (int i = 0; i < 10; i++)
				platforms[i + 9].moveTo(0, 0, PLATFORM_WIDTH
						* (69 + i));

			// Side platforms

			platforms[19].moveTo(2 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 75);
			platforms[20].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 75);
			platforms[21].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 75);
			platforms[22].moveTo(-2 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 75);
			// Relief
			platforms[23].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 71);
			platforms[24].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 71);

			platforms[25].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 79);
			platforms[26].moveTo(0, 0, PLATFORM_WIDTH * 79);
			platforms[27].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 79);

			// Side platforms

			platforms[28].moveTo(-PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 80);
			platforms[29].moveTo(PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 80);
			platforms[30].moveTo(-2 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 82);
			platforms[31].moveTo(2 * PLATFORM_WIDTH, 0,
					PLATFORM_WIDTH * 82);
			platforms[32].moveTo(0, 0, PLATFORM_WIDTH * 84);

			Hero.iBonusesEaten = 0;

			bonuses = new Bonus[0];
			clouds = new Cloud[0];

			enemies = new Enemy[3];
			// Enemy z values are raw units. 4828 is 71 × 68 (the row of platforms 23 and 24), 5100
			// is row 75, and 5372 and 5440 are rows 79 and 80. The last constructor argument is
			// the velocity.
			enemies[0] = new Enemy(new int[] { PLATFORM_WIDTH, 0,
					4828, -PLATFORM_WIDTH, 0, 4828 }, Enemy.ENEMY_TYPE_ZOMBIE, 3);
			enemies[1] = new Enemy(new int[] { 2 * PLATFORM_WIDTH, 0,
					5100, -2 * PLATFORM_WIDTH, 0, 5100 }, Enemy.ENEMY_TYPE_BAT, 4);
			enemies[2] = new Enemy(new int[] { -PLATFORM_WIDTH, 0, 5440,
					-PLATFORM_WIDTH, 0, 5372, PLATFORM_WIDTH, 0,
					5372, PLATFORM_WIDTH ,0 ,5440 }, Enemy.ENEMY_TYPE_KNIGHT, 9);
			// 5916 is 87 × 68, placing the gates three rows past the last platform.
			gates = new Gates(0, -PLATFORM_WIDTH, 5916);
			break;

		default:
			break;
		}
		// Tutorial clouds move from the moment they are built. The null check covers stages where
		// clouds was never replaced.
		for (int i = 0; clouds != null && i < clouds.length; i++) {
			if (clouds[i] != null)
				clouds[i].isStarted = true;
		}
		// For prepareTutorial's start value of -1, the switch hits default and this makes the
		// stage 0.
		tutorialStage++;
		tutorialFlags = 0;
		// Restarts the scrolling instruction text for the new stage.
		startCurrentPhaseTime = System.currentTimeMillis();
	}

	// Render screen
	synchronized void paint() {
		// Renders one frame of play or flyover. The panorama background is drawn first, then
		// culled world objects, the hero, the fireball and finally the 2D overlay. Two camera
		// modes feed cameraMatrix: prepareWaypointCamera during the flyover and
		// prepareNormalCamera otherwise.
		Graphics g = this.getGraphics();
		Graphics3D g3d = this.getGraphics3D();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		int startBackgroundX = 0;

		if (waypointsPhase) {
			this.prepareWaypointCamera();
			// The flyover camera's heading is taken from cameraMatrix applied to Hero.LOOK,
			// flattened onto the ground plane and normalised. Its angle to Hero.LOOK then sets the
			// panorama offset.
			Vector3D direction = cameraMatrix.transform(Hero.LOOK);
			direction.y = 0;
			direction.unit();
			// A dot product in 4096-scaled fixed point, used as a cosine.
			int cosAlpha = direction.x * Hero.LOOK.x / 4096 + direction.y
					* Hero.LOOK.y / 4096 + direction.z * Hero.LOOK.z / 4096;
			int currAngle = 0;

			// Maps the cosine to an angle in 4096-per-turn units without a trig table. 4096 gives
			// sqrt(0) = 0, 0 gives sqrt(1048576) = 1024, and -4096 gives 2048 - 0 = 2048. A
			// negative x heading mirrors the angle into the other half-turn. The 2048 offset and
			// the wrap keep the result in 0..4095.
			if (cosAlpha >= 0)
				currAngle = Util3D.sqrt(1048576 - cosAlpha * 256);
			else
				currAngle = 2048 - Util3D.sqrt(1048576 + cosAlpha * 256);
			if (direction.x < 0)
				currAngle = 4096 - currAngle;
			currAngle += 2048;
			if (currAngle >= 4096)
				currAngle -= 4096;
			// The angle picks a pixel column of the panorama. An angle of 1024 on a 512-pixel
			// image starts the view at column 128.
			startBackgroundX = ((RM.allImages[iCurrentLocation]
					.getWidth() * currAngle) / 4096);
		} else {
			this.prepareNormalCamera();
			// In normal play the offset follows the smoothed camera rotation plus the winning spin
			// angle. A sum of 1024 on a 512-pixel image gives 384.
			startBackgroundX = RM.allImages[iCurrentLocation].getWidth()
					* (4096 - (cameraRotationAngle + Hero.angleWin))
					/ 4096;
		}
		// The panorama is tiled so the view wraps. One copy is drawn at -offset and one right
		// after it. A negative offset, when the angles add up past 4096, needs a third copy on the
		// left.
		g.drawImage(RM.allImages[iCurrentLocation], -startBackgroundX, 0, 0);
		g.drawImage(RM.allImages[iCurrentLocation],
				RM.allImages[iCurrentLocation].getWidth() - startBackgroundX,
				0, 0);
		if (startBackgroundX < 0)
			g.drawImage(RM.allImages[iCurrentLocation],
					-RM.allImages[iCurrentLocation].getWidth()
							- startBackgroundX, 0, 0);

		try {
			g3d.bind(g);

			// The two culling tests chain. Outside the flyover the hero-centred test decides; if
			// it fails, the camera test is tried, but that test always answers false outside the
			// flyover. During the flyover only the camera test applies. The same pattern repeats
			// for clouds, platforms, bonuses, trees and the gates.
			if (enemies.length != 0) {
				for (int i = 0; i < enemies.length; i++) {
					if (!waypointsPhase
							&& isVisible(enemies[i].x, enemies[i].y,
									enemies[i].z, Hero.hero_x, Hero.hero_y,
									Hero.hero_z))
						enemies[i].render(g3d);
					else if (isVisible(enemies[i].x, enemies[i].y, enemies[i].z))
						enemies[i].render(g3d);
				}
			}

			// Render opaque objects......
			if (clouds.length != 0) {
				for (int i = 0; i < clouds.length; i++) {
					if (!waypointsPhase
							&& isVisible(clouds[i].getX(), clouds[i].getY(),
									clouds[i].getZ(), Hero.hero_x, Hero.hero_y,
									Hero.hero_z))
						clouds[i].render(g3d);
					else if (isVisible(clouds[i].getX(), clouds[i].getY(),
							clouds[i].getZ()))
						clouds[i].render(g3d);
				}
			}

			for (int i = 0; i < platforms.length; i++) {
				if (!waypointsPhase
						&& isVisible(platforms[i].getX(), platforms[i].getY(),
								platforms[i].getZ(), Hero.hero_x, Hero.hero_y,
								Hero.hero_z))
					platforms[i].render(g3d);
				else if (isVisible(platforms[i].getX(), platforms[i].getY(),
						platforms[i].getZ()))
					platforms[i].render(g3d);
			}

			for (int i = 0; i < bonuses.length; i++) {
				if (!waypointsPhase
						&& isVisible(bonuses[i].getX(), bonuses[i].getY(),
								bonuses[i].getZ(), Hero.hero_x, Hero.hero_y,
								Hero.hero_z))
					bonuses[i].render(g3d);
				else if (isVisible(bonuses[i].getX(), bonuses[i].getY(),
						bonuses[i].getZ()))
					bonuses[i].render(g3d);
			}

			for (int i = 0; i < trees.length; i++) {
				if (!waypointsPhase
						&& isVisible(trees[i].getX(), trees[i].getY(),
								trees[i].getZ(), Hero.hero_x, Hero.hero_y,
								Hero.hero_z))
					trees[i].render(g3d);
				else if (isVisible(trees[i].getX(), trees[i].getY(),
						trees[i].getZ()))
					trees[i].render(g3d);
			}

			// Text message if level finished
			if (hero.m_iWinState == 0) {
				// Blinks the finish message. flashingCounter restarts every 500 ms, and the text
				// shows only in the second half of each period (250 to 500 ms).
				int flashDelay = 500;

				if (System.currentTimeMillis() - flashingCounter > flashDelay)
					flashingCounter = System.currentTimeMillis();
				if (System.currentTimeMillis() - flashingCounter > flashDelay / 2)
					ImageFont.drawString(g, DanD.WELL_DONE, SCREEN_WIDTH >> 1,
							15, Graphics.TOP | Graphics.HCENTER);
			}

			if (!waypointsPhase
					&& isVisible(gates.getX(), gates.getY(), gates.getZ(),
							Hero.hero_x, Hero.hero_y, Hero.hero_z))
				gates.render(g3d);
			else if (isVisible(gates.getX(), gates.getY(), gates.getZ()))
				gates.render(g3d);

			// Outside the flyover the hero is always drawn. During it, the hero is drawn only if
			// the camera test passes.
			if (!waypointsPhase
					|| isVisible(Hero.hero_x, Hero.hero_y, Hero.hero_z)) {
				hero.renderShadow(g3d);
				hero.render(g3d, true);
			}

			fireball.render(g3d);

			// The 3D scene is flushed before the 2D overlay. The map bar and skip label (flyover)
			// or hero.renderCounters (play) are drawn after it, and the second flush outputs
			// anything the overlay queued on g3d.
			g3d.flush();
			if (waypointsPhase) {
				g.drawImage(RM.allImages[RM.IMAGE_MAP_BAR], 0, SCREEN_HEIGHT
						- RM.allImages[RM.IMAGE_MAP_BAR].getHeight(), 0);
				paintSoftKeys(g, DanD.SKIP, null);
			} else
				hero.renderCounters(g3d, g);
			g3d.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releasing in finally unbinds g3d even when rendering throws, so the next frame can
			// bind it again.
			g3d.release(g);
		}
		this.flushGraphics();
	}

	synchronized void paintAbout() {
		// Scrolls the credits upward inside a clipped band between the title and the soft keys.
		// height is the full block of credit lines.
		int height = DanD.CREDITS.length * (ImageFont.getHeight() + 3);

		CREDITS_START_CLIP_Y = 20 + ImageFont.getHeight() + 3;
		CREDITS_END_CLIP_Y = SCREEN_HEIGHT - 30;

		// Every 300 ms the block moves up half a font height. processIntro sets birthTime 2000 ms
		// in the future, so the first step happens about 2300 ms after opening.
		if (System.currentTimeMillis() - this.birthTime > 300) {
			aboutYCounter -= ImageFont.getHeight() >> 1;
			this.birthTime = System.currentTimeMillis();
		}
		// Once the whole block has left the top, it restarts at the bottom of the clip band.
		if (aboutYCounter < -height)
			aboutYCounter = CREDITS_END_CLIP_Y - CREDITS_START_CLIP_Y;
		Graphics g = this.getGraphics();
		paintBackground(g);
		g.setColor(200, 0, 0);
		ImageFont.drawString(g, DanD.MENU[6], SCREEN_WIDTH >> 1, 20,
				Graphics.TOP | Graphics.HCENTER);
		// The clip keeps scrolled lines out of the title and soft-key areas. The full-screen clip
		// is restored before the soft keys are drawn.
		g.setClip(0, CREDITS_START_CLIP_Y, SCREEN_WIDTH, CREDITS_END_CLIP_Y
				- CREDITS_START_CLIP_Y);
		drawCreditsStrings(g, CREDITS_START_CLIP_Y + aboutYCounter
				+ (ImageFont.getHeight() >> 1));
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		paintSoftKeys(g, null, DanD.OK);
		this.flushGraphics();
	}

	private void paintBackground(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.drawImage(RM.allImages[RM.IMAGE_MAP], 0, 0, 0);
	}

	void paintCheatMessage() {
		// Shows the logo and the cheat on/off result on the menu background. After 3000 ms from
		// birthTime, which processIntro sets when the code completes, it returns to the intro.
		Graphics g = this.getGraphics();
		paintBackground(g);
		int yLogo = 20;
		int y3D = 40;

		// Screens 128 pixels tall or smaller move the logo and the 3D image up.
		if (SCREEN_HEIGHT <= 128) {
			yLogo = 5;
			y3D = 20;
		}
		g
				.drawImage(RM.allImages[RM.IMAGE_LOGO], (SCREEN_WIDTH - RM.allImages[RM.IMAGE_LOGO]
						.getWidth()) / 2, yLogo, 0);
		g
				.drawImage(RM.allImages[RM.IMAGE_3D], (SCREEN_WIDTH - RM.allImages[RM.IMAGE_3D]
						.getWidth()) / 2, y3D, 0);
		ImageFont.drawString(g, DanD.cheatMode ? DanD.CHEAT_ON
				: DanD.CHEAT_OFF, SCREEN_WIDTH >> 1,
				SCREEN_HEIGHT - 27, Graphics.BOTTOM | Graphics.HCENTER);
		this.flushGraphics();

		if (System.currentTimeMillis() - this.birthTime > 3000) {
			gameState = GAME_STATE_INTRO;
		}
	}

	public static void paintControlsString(Graphics g) {
		// Draws the visible window of the wrapped help lines, from topItem, at most itemsPerFrame
		// rows and never below StringsEndY. A null entry still takes a row, leaving a gap.
		int y = StringsStartY;

		for (int i = topItem; ((i - topItem) < itemsPerFrame) && (i < HelpLength)
				&& (y < StringsEndY); i++) {

			// nextPageString ends as the index of the last row drawn.
			nextPageString = i;
			if (HelpStrings[i] != null) {
				ImageFont.drawString(g, HelpStrings[i], 15, y, Graphics.LEFT
						| Graphics.TOP);
				y += StringsDeltaY;
			} else {
				y += StringsDeltaY;
			}
		}
		// A scrollbar appears only when the lines exceed one screen. The thumb length is H *
		// itemsPerFrame / HelpLength and its offset is (H - h) * topItem / (HelpLength -
		// itemsPerFrame). H = 200, 10 rows per screen and 40 lines give a 50-pixel thumb, which
		// sits 75 pixels down at topItem 15.
		if (HelpLength - itemsPerFrame > 0) {
			int H = StringsEndY - StringsStartY;
			int h = (H * itemsPerFrame) / (HelpLength);

			g.setColor(16710038);
			g.fillRect(SCREEN_WIDTH - 10, StringsStartY, 5, H);
			int i = ((H - h) * topItem) / (HelpLength - itemsPerFrame);

			g.setColor(3355443);
			g.fillRect(SCREEN_WIDTH - 9, i + StringsStartY, 3, h);

			g.setColor(0);
			g.drawRect(SCREEN_WIDTH - 10, i + StringsStartY, 4,
					h - 1);
		}
	}

	synchronized void paintHelp() {
		// Cycles the bonus figure on page 5 through four kinds, one step every 5000 ms.
		if (System.currentTimeMillis() - lastBonusUpdateTime > 5000) {
			currentHelpBonus++;
			currentHelpBonus %= 4;
			lastBonusUpdateTime = System.currentTimeMillis();
		}
		resetCamera(2048);
		rotationAngle = 2048;
		Graphics g = this.getGraphics();
		Graphics3D g3d = getGraphics3D();

		paintBackground(g);

		// Builds a fixed menu camera: direction Hero.LOOK, placed CAMERA_DISTANCE back from
		// stubCoordForDragon. The identity and zero-angle rotations leave the direction as
		// Hero.LOOK.
		cameraShift = new AffineTrans();
		cameraShift.setIdentity();
		cameraMatrix.setIdentity();
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();
		rotateTrans.rotationY(0);
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		trueCameraDirection.unit();
		cameraPosition = new Vector3D(stubCoordForDragon[0] - trueCameraDirection.getX()
				* CAMERA_DISTANCE / 4096, stubCoordForDragon[1]
				- trueCameraDirection.getY() * CAMERA_DISTANCE / 4096,
				stubCoordForDragon[2] - trueCameraDirection.getZ()
						* CAMERA_DISTANCE / 4096);

		cameraMatrix.lookAt(cameraPosition, trueCameraDirection, Hero.UP);
		AffineTrans tempXTrans = new AffineTrans();
		AffineTrans tempYTrans = new AffineTrans();
		AffineTrans tempZTrans = new AffineTrans();
		AffineTrans tempTrans = new AffineTrans();

		tempXTrans.setIdentity();
		tempYTrans.setIdentity();
		tempZTrans.setIdentity();
		tempTrans.setIdentity();

		// Add values to global angle to have more smooth rotation
		iCurrentHelpAngle += 32;
		iCurrentHelpAngle = (iCurrentHelpAngle >= 4096 ? 0 : iCurrentHelpAngle);

		// The figure is turned a quarter turn about X, then 2048 plus the spin about Y, then a
		// half turn about Z, and finally by the camera. mul composes right to left, so the X
		// rotation is applied first.
		tempXTrans.rotationX(1024);
		tempYTrans.rotationY(2048 + iCurrentHelpAngle);
		tempZTrans.rotationZ(2048);

		tempYTrans.mul(tempXTrans);
		tempZTrans.mul(tempYTrans);
		tempTrans.mul(cameraMatrix, tempZTrans);

		FigureLayout tempLayout = new FigureLayout();

		// The third perspective argument is the view angle in 4096-per-turn units; a smaller angle
		// draws the figure larger. Each page below overrides it per screen height.
		tempLayout.setPerspective(1, 4096, 512);
		tempLayout.setCenter(SCREEN_WIDTH / 2,
				SCREEN_HEIGHT / 2);
		tempLayout.setAffineTrans(tempTrans);

		try {
			g3d.bind(g);
			switch (iCurrentHelpPage) {
			case 0:
				int x = 0;
				int y = 0;
				int angle = 512;

				// Offsets and view angles are tuned per screen-height tier: up to 128, 160, 220
				// and 320 pixels. Taller screens keep the defaults of 0, 0 and 512.
				if (SCREEN_HEIGHT <= 128) {
					// character when rendered in menu on component of main menu
					// has set scale level bigger (by proportion )
					// than when it is rendered for example on screen helps like
					// this. that is why the separeted code is for each
					// resolution
					// and here is figure transformation applied
					x = 0;
					y = -45;
					angle = 640;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -45;
					angle = 640;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -85;
					angle = 352;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -130;
					angle = 352;
				}

				tempLayout.setPerspective(1, 4096, angle);
				// Advances by an eighth of the action's length per frame, so the loop takes about
				// eight frames. The frame restarts at 0 once it exceeds the frame count.
				iCurrentHelpFrame += RM.allActions[RM.ACTION_DRAGON_FLY].getNumFrames(0) / 8;
				if (iCurrentHelpFrame > RM.allActions[RM.ACTION_DRAGON_FLY].getNumFrames(0))
					iCurrentHelpFrame = 0;
				RM.allFigures[RM.FIGURE_DRAGON].setPosture(RM.allActions[RM.ACTION_DRAGON_FLY], 0,
						iCurrentHelpFrame);
				g3d.renderFigure(RM.allFigures[RM.FIGURE_DRAGON], x, y, tempLayout, effect);
				break;
			case 1:
				x = 0;
				y = 0;
				angle = 512;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -40;
					angle = 1024;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -45;
					angle = 768;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -70;
					angle = 576;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -120;
					angle = 512;
				}

				tempLayout.setPerspective(1, 4096, angle);
				iCurrentHelpFrame += RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0) / 8;
				if (iCurrentHelpFrame > RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0))
					iCurrentHelpFrame = 0;
				RM.allFigures[RM.FIGURE_ZOMBIE].setPosture(RM.allActions[RM.ACTION_ZOMBIE_WALK], 0,
						iCurrentHelpFrame);
				g3d.renderFigure(RM.allFigures[RM.FIGURE_ZOMBIE], x, y, tempLayout, effect);
				break;
			case 2:
				x = 0;
				y = 0;
				angle = 512;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -55;
					angle = 640;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -65;
					angle = 448;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -95;
					angle = 384;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -130;
					angle = 384;
				}

				tempLayout.setPerspective(1, 4096, angle);
				iCurrentHelpFrame += RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0) / 16;
				if (iCurrentHelpFrame > RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0))
					iCurrentHelpFrame = 0;
				RM.allFigures[RM.FIGURE_KNIGHT].setPosture(RM.allActions[RM.ACTION_KNIGHT_WALK], 0,
						iCurrentHelpFrame);
				g3d.renderFigure(RM.allFigures[RM.FIGURE_KNIGHT], x, y, tempLayout, effect);
				break;
			case 3:
				x = 0;
				y = 0;
				angle = 512;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -90;
					angle = 384;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -120;
					angle = 256;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -215;
					angle = 192;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -300;
					angle = 192;
				}

				tempLayout.setPerspective(1, 4096, angle);
				iCurrentHelpFrame += RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0) / 16;
				if (iCurrentHelpFrame > RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0))
					iCurrentHelpFrame = 0;
				RM.allFigures[RM.FIGURE_BAT].setPosture(RM.allActions[RM.ACTION_BAT_FLY], 0,
						iCurrentHelpFrame);
				g3d.renderFigure(RM.allFigures[RM.FIGURE_BAT], x, y, tempLayout, effect);
				break;
			case 4:
				x = 0;
				y = 0;
				angle = 512;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -35;
					angle = 768;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -40;
					angle = 512;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -60;
					angle = 384;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -110;
					angle = 320;
				}

				tempLayout.setPerspective(1, 4096, angle);
				// The Dracula figure is loaded only when this page is first shown. processHelp
				// unloads it when help closes.
				if (RM.allFigures[RM.FIGURE_DRACULA] == null)
					RM.loadFigure(RM.FIGURE_DRACULA, RM.TEXTURE_DRACULA);
				g3d.renderFigure(RM.allFigures[RM.FIGURE_DRACULA], x, y, tempLayout, effect);
				break;
			case 5:
				x = 0;
				y = 0;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -70;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -70;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -100;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -140;
				}
				switch (currentHelpBonus) {
				case 0:
					g3d.renderFigure(RM.allFigures[RM.FIGURE_RING], x, y, tempLayout,
							effect);
					break;
				case 1:
					g3d.renderFigure(RM.allFigures[RM.FIGURE_HAM], x, y, tempLayout,
							effect);
					break;
				case 2:
					g3d.renderFigure(RM.allFigures[RM.FIGURE_CRYSTAL], x, y, tempLayout,
							effect);
					break;
				case 3:
					g3d.renderFigure(RM.allFigures[RM.FIGURE_GOLDBRICK], x, y, tempLayout,
							effect);
					break;
				default:
					break;
				}
				break;
			case 6:
				x = 0;
				y = 0;
				if (SCREEN_HEIGHT <= 128) {
					x = 0;
					y = -70;
				} else if (SCREEN_HEIGHT <= 160) {
					x = 0;
					y = -70;
				} else if (SCREEN_HEIGHT <= 220) {
					x = 0;
					y = -105;
				} else if (SCREEN_HEIGHT <= 320) {
					x = 0;
					y = -150;
				}
				g3d.renderFigure(RM.allFigures[RM.FIGURE_HEART], x, y, tempLayout,
						effect);
				break;
			default:
				break;
			}
			g3d.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			g3d.release(g);
		}
		ImageFont.drawString(g, (iCurrentHelpPage + 1) + " " + DanD.OF + " "
				+ NUMBER_OF_HELP_PAGES, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 20,
				Graphics.BOTTOM | Graphics.HCENTER);

		int yTitles = 20;
		
		if (SCREEN_HEIGHT <= 128)
		{
			yTitles = 10;
		}		
		ImageFont.drawString(g, DanD.HELP_TITLES[iCurrentHelpPage],
				SCREEN_WIDTH >> 1, yTitles, Graphics.TOP
						| Graphics.HCENTER);
		// The last page shows the scrollable controls text prepared by prepareControlsString. The
		// other pages show a one-line ticker on a framed white band.
		if (iCurrentHelpPage == NUMBER_OF_HELP_PAGES - 1)
			paintControlsString(g);
		else {
			int stringHeight = ImageFont.getHeight();
			int yTextCoord = SCREEN_HEIGHT - 20 - (stringHeight << 1);

			g.setColor(0);
			g.fillRect(0, yTextCoord - 6 - (stringHeight / 2),
					SCREEN_WIDTH, stringHeight + 12);
			g.setColor(255, 255, 255);
			g.fillRect(0, yTextCoord - 2 - (stringHeight / 2),
					SCREEN_WIDTH, stringHeight + 4);

			// runningString returns true once the text has scrolled fully off the left edge.
			// Resetting the phase clock then starts the ticker again from the right.
			if (this.runningString(g, DanD.HELP[iCurrentHelpPage],
					28, yTextCoord, System.currentTimeMillis()
							- startCurrentPhaseTime))
				startCurrentPhaseTime = System.currentTimeMillis();
		}
		paintSoftKeys(g, null, DanD.OK);
		this.flushGraphics();
	}

	synchronized void paintHiscores() {
		// Names are drawn left-aligned and scores right-aligned, row i at (i + 3) * SCREEN_HEIGHT
		// / 14. On a 208-pixel screen, row 0 is at y 44 and row 1 at y 59.
		rotationAngle = 2048;
		Graphics g = this.getGraphics();

		paintBackground(g);
		int yTitles = 20;
		
		if (SCREEN_HEIGHT <= 128)
		{
			yTitles = 10;
		}		
		ImageFont.drawString(g, DanD.MENU[3], SCREEN_WIDTH >> 1,
				yTitles, Graphics.TOP | Graphics.HCENTER);
		paintSoftKeys(g, null, DanD.OK);
		for (int i = 0; i < strHiscores.length; i++) {
			ImageFont.drawString(g, strHiscores[i], 14, (i + 3)
					* SCREEN_HEIGHT / 14, Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; i < iHiscores.length; i++) {
			ImageFont.drawString(g, iHiscores[i] + "", SCREEN_WIDTH - 14,
					(i + 3) * SCREEN_HEIGHT / 14, Graphics.RIGHT
							| Graphics.TOP);
		}
		this.flushGraphics();
	}

	synchronized void paintInputname() {
		// Draws the name prompt and the entry widget created by prepareInputname. pInputText must
		// be set before this is called.
		Graphics g = this.getGraphics();

		paintBackground(g);
		int y = 20;
		
		ImageFont.drawString(g, DanD.NAME, SCREEN_WIDTH >> 1, y, Graphics.TOP
				| Graphics.HCENTER);
		paintSoftKeys(g, DanD.CLEAR, DanD.OK);
		this.pInputText.draw(g);
		this.flushGraphics();
	}

	synchronized void paintIntro() {
		// Draws the main menu: the logo, the 3D image, the rotating castle figure and the selected
		// menu item. The hero and camera are reset each frame so the menu does not depend on the
		// last game.
		resetCamera(2048);
		hero.reset();
		rotationAngle = 2048;
		Graphics g = this.getGraphics();
		Graphics3D g3d = this.getGraphics3D();

		int x = 0;
		int y = 0;
		int angle = 512;
		int yLogo = 20;
		int y3D = 40;
		int yMenu = SCREEN_HEIGHT - 27;

		if (SCREEN_HEIGHT <= 128) {
			// here are changed values for resolution 128x128
			yLogo = 5;
			y3D = 20;
			y = -10;
			angle = 1024;
			yMenu = SCREEN_HEIGHT - 15;
		} else if (SCREEN_HEIGHT <= 160) {
			y = -10;
			angle = 768;
		} else if (SCREEN_HEIGHT <= 220) {
			y = -20;
			angle = 672;
		} else if (SCREEN_HEIGHT <= 320) {
			y = -20;
			angle = 672;
			yMenu = SCREEN_HEIGHT - 45;
		}

		paintBackground(g);
		g
				.drawImage(RM.allImages[RM.IMAGE_LOGO], (SCREEN_WIDTH - RM.allImages[RM.IMAGE_LOGO]
						.getWidth()) / 2, yLogo, 0);
		g
				.drawImage(RM.allImages[RM.IMAGE_3D], (SCREEN_WIDTH - RM.allImages[RM.IMAGE_3D]
						.getWidth()) / 2, y3D, 0);

		cameraShift = new AffineTrans();
		cameraShift.setIdentity();
		cameraMatrix.setIdentity();
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();
		rotateTrans.rotationY(0);
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		trueCameraDirection.unit();
		cameraPosition = new Vector3D(stubCoordForDragon[0] - trueCameraDirection.getX()
				* CAMERA_DISTANCE / 4096, stubCoordForDragon[1]
				- trueCameraDirection.getY() * CAMERA_DISTANCE / 4096,
				stubCoordForDragon[2] - trueCameraDirection.getZ()
						* CAMERA_DISTANCE / 4096);

		cameraMatrix.lookAt(cameraPosition, trueCameraDirection, Hero.UP);
		AffineTrans tempXTrans = new AffineTrans();
		AffineTrans tempYTrans = new AffineTrans();
		AffineTrans tempZTrans = new AffineTrans();
		AffineTrans tempTrans = new AffineTrans();

		tempXTrans.setIdentity();
		tempYTrans.setIdentity();
		tempZTrans.setIdentity();
		tempTrans.setIdentity();

		// Add values to global angle to have more smooth rotation
		iCurrentHelpAngle += 32;
		iCurrentHelpAngle = (iCurrentHelpAngle >= 4096 ? 0 : iCurrentHelpAngle);

		tempXTrans.rotationX(1024);
		tempYTrans.rotationY(2048 + iCurrentHelpAngle);
		tempZTrans.rotationZ(2048);

		tempYTrans.mul(tempXTrans);
		tempZTrans.mul(tempYTrans);
		tempTrans.mul(cameraMatrix, tempZTrans);

		FigureLayout tempLayout = new FigureLayout();

		tempLayout.setPerspective(1, 4096, angle);
		tempLayout.setCenter(SCREEN_WIDTH / 2,
				SCREEN_HEIGHT / 2);
		tempLayout.setAffineTrans(tempTrans);

		try {
			g3d.bind(g);
			g3d.renderFigure(RM.allFigures[RM.FIGURE_CASTLE], x, y, tempLayout, effect);
			g3d.flush();
			// g3d is released before ImageFont draws the menu text with the plain Graphics.
			g3d.release(g);
			ImageFont.drawString(g, DanD.MENU[iCurrentItem],
					SCREEN_WIDTH >> 1, yMenu, Graphics.BOTTOM
							| Graphics.HCENTER);
		} catch (Throwable h) {
			h.printStackTrace();
		}
		paintSoftKeys(g, DanD.EXIT, DanD.OK);
		this.flushGraphics();
	}

	synchronized void paintLoading() {
		// Draws a static "loading" panel: two nested filled rectangles, with the label on the
		// screen's centre line. It shows no progress.
		resetCamera(2048);
		hero.reset();
		rotationAngle = 2048;
		Graphics g = this.getGraphics();
		Graphics3D g3d = this.getGraphics3D();

		paintBackground(g);

		cameraShift = new AffineTrans();
		cameraShift.setIdentity();
		cameraMatrix.setIdentity();
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();
		rotateTrans.rotationY(0);
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		trueCameraDirection.unit();
		cameraPosition = new Vector3D(stubCoordForDragon[0] - trueCameraDirection.getX()
				* CAMERA_DISTANCE / 4096, stubCoordForDragon[1]
				- trueCameraDirection.getY() * CAMERA_DISTANCE / 4096,
				stubCoordForDragon[2] - trueCameraDirection.getZ()
						* CAMERA_DISTANCE / 4096);

		cameraMatrix.lookAt(cameraPosition, trueCameraDirection, Hero.UP);

		try {
			g3d.bind(g);
			g3d.flush();
			g3d.release(g);
		} catch (Throwable h) {
			h.printStackTrace();
		}

		ImageFont.drawString(g, DanD.LOADING, SCREEN_WIDTH >> 1,
				SCREEN_HEIGHT >> 1, Graphics.BASELINE | Graphics.HCENTER);
		int barWidth = 140;
		int barHeight = 16;

		g.setColor(160, 0, 160);
		g.fillRect((SCREEN_WIDTH - barWidth) / 2,
				(SCREEN_HEIGHT - barHeight) / 2, barWidth, barHeight);
		barWidth -= 6;
		barHeight -= 4;
		g.setColor(100, 0, 100);
		g.fillRect((SCREEN_WIDTH - barWidth) / 2,
				(SCREEN_HEIGHT - barHeight) / 2, barWidth, barHeight);
		this.flushGraphics();
	}

	synchronized void paintLocationsMap() {
		// Draws the journey map. The sepia images show every location, and colour images mark the
		// ones reached. The current location blinks on alternate ticks until the level has loaded,
		// and a three-frame star animates in the corner. The left soft label shows the zone
		// number.
		Graphics g = this.getGraphics();

		paintBackground(g);
		// While loading, iMapTicks advances once per 333 ms. After loading it stops and the
		// current location stays lit.
		if (gameState != GAME_STATE_MAP_LOADED)
			if (System.currentTimeMillis() - lstMapTime > 333) {
				lstMapTime = System.currentTimeMillis();
				iMapTicks++;
				// Keeps the tick count non-negative if the int wraps, so the modulo tests below
				// stay in range.
				if (iMapTicks < 0)
					iMapTicks = 0;
			}
		int x = 0;
		String rightSoft = null;

		if (gameState == GAME_STATE_MAP_LOADED)
			rightSoft = DanD.OK;

		g.drawImage(RM.allImages[RM.IMAGE_MAP_FOREST_SEPIA], SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 5,
				Graphics.BOTTOM | Graphics.HCENTER);
		g.drawImage(RM.allImages[RM.IMAGE_MAP_VOLCANOS_SEPIA], 7, SCREEN_HEIGHT >> 1,
				Graphics.LEFT | Graphics.VCENTER);
		g.drawImage(RM.allImages[RM.IMAGE_MAP_CEMETERY_SEPIA], SCREEN_WIDTH - 5, SCREEN_HEIGHT >> 1,
				Graphics.RIGHT | Graphics.VCENTER);

		if (iCurrentLocation == LOCATION_FOREST) {
			if (iMapTicks % 2 == 0 || gameState == GAME_STATE_MAP_LOADED)
				g.drawImage(RM.allImages[RM.IMAGE_MAP_FOREST_COLOR], SCREEN_WIDTH >> 1,
						SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.HCENTER);
		}

		if (iCurrentLocation == LOCATION_VOLCANOS) {
			if (iMapTicks % 2 == 0 || gameState == GAME_STATE_MAP_LOADED)
				g.drawImage(RM.allImages[RM.IMAGE_MAP_VOLCANOS_COLOR], 7, SCREEN_HEIGHT >> 1,
						Graphics.LEFT | Graphics.VCENTER);
			g.drawImage(RM.allImages[RM.IMAGE_MAP_FOREST_COLOR], SCREEN_WIDTH >> 1,
					SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.HCENTER);
		}

		g.drawImage(RM.allImages[RM.IMAGE_MAP_CASTLE_SEPIA], (SCREEN_WIDTH >> 1) - 5, 5,
				Graphics.TOP | Graphics.HCENTER);

		// On the cemetery location, level index 14 blinks the castle instead, and the cemetery is
		// drawn solid as already passed.
		if (iCurrentLocation == LOCATION_CEMETERY) {
			if (iCurrentLevel == 14) {
				if (iMapTicks % 2 == 0 || gameState == GAME_STATE_MAP_LOADED)
					g.drawImage(RM.allImages[RM.IMAGE_MAP_CASTLE_COLOR], (SCREEN_WIDTH >> 1) - 5,
							5, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(RM.allImages[RM.IMAGE_MAP_CEMETERY_COLOR], SCREEN_WIDTH - 5, SCREEN_HEIGHT >> 1,
						Graphics.RIGHT | Graphics.VCENTER);
			} else {
				if (iMapTicks % 2 == 0 || gameState == GAME_STATE_MAP_LOADED)
					g.drawImage(RM.allImages[RM.IMAGE_MAP_CEMETERY_COLOR], SCREEN_WIDTH - 5, SCREEN_HEIGHT >> 1,
							Graphics.RIGHT | Graphics.VCENTER);				
			}
			g.drawImage(RM.allImages[RM.IMAGE_MAP_FOREST_COLOR], SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 5,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(RM.allImages[RM.IMAGE_MAP_VOLCANOS_COLOR], 7, SCREEN_HEIGHT >> 1,
					Graphics.LEFT | Graphics.VCENTER);			
		}

		// The star image is a strip of three equal frames. The clip is one frame wide, and
		// shifting the image left by frameWidth * (iMapTicks % 3) shows frame 0, 1 or 2.
		x = SCREEN_WIDTH - ((RM.allImages[RM.IMAGE_STAR].getWidth() / 3) >> 1) - 10;
		g.drawImage(RM.allImages[RM.IMAGE_MAP_N], x - (RM.allImages[RM.IMAGE_MAP_N].getWidth() >> 1), 15,
				Graphics.LEFT | Graphics.TOP);
		x -= (RM.allImages[RM.IMAGE_STAR].getWidth() / 3) >> 1;
		g.setClip(x, 15 + RM.allImages[RM.IMAGE_MAP_N].getHeight() + 3,
				RM.allImages[RM.IMAGE_STAR].getWidth() / 3, RM.allImages[RM.IMAGE_STAR].getHeight());
		g.drawImage(RM.allImages[RM.IMAGE_STAR], x
				- (RM.allImages[RM.IMAGE_STAR].getWidth() / 3 * (iMapTicks % 3)), 15
				+ RM.allImages[RM.IMAGE_MAP_N].getHeight() + 3, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		paintSoftKeys(g, DanD.ZONE + " " + (iCurrentLevel + 1), rightSoft);
		// maxPath counts the path segments to draw: 0 in the forest, 1 in the volcanos and 2 in
		// the cemetery, plus one on level index 14.
		if (iCurrentLocation >= 0) {
			int maxPath = iCurrentLocation
					- LOCATION_FOREST;
			if (iCurrentLevel == 14) {
				maxPath++;
			}
			if (maxPath >= 1) {
				g.drawImage(RM.allImages[RM.IMAGE_PATH1], (SCREEN_WIDTH - RM.allImages[RM.IMAGE_MAP_FOREST_COLOR]
						.getWidth()) >> 1, SCREEN_HEIGHT
						- RM.allImages[RM.IMAGE_MAP_FOREST_COLOR].getHeight(), Graphics.RIGHT
						| Graphics.TOP);
			}
			if (maxPath >= 2) {
				g.drawImage(RM.allImages[RM.IMAGE_PATH2], SCREEN_WIDTH >> 1,
						(SCREEN_HEIGHT >> 1) + 10, Graphics.TOP
								| Graphics.HCENTER);
			}
			if (maxPath >= 3) {
				g.drawImage(RM.allImages[RM.IMAGE_PATH3], SCREEN_WIDTH >> 1,
						RM.allImages[RM.IMAGE_MAP_CASTLE_COLOR].getHeight() + 10, Graphics.TOP
								| Graphics.HCENTER);
			}
		}
		this.flushGraphics();
	}

	// Draw a logo centred on a solid background
	synchronized void paintLogo(Image logo, int color) {
		// Fills the whole screen with one colour and centres the given image on it. The clip is
		// reset first, so an earlier clip cannot cut the fill.
		Graphics g = this.getGraphics();
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(color);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(logo, (SCREEN_WIDTH - logo.getWidth()) / 2,
				(SCREEN_HEIGHT - logo.getHeight()) / 2, 0);
		this.flushGraphics();
	}

	synchronized void paintOptions(boolean isFromGame) {
		// Serves both the options menu and the in-game pause menu. The flag changes the title and
		// the soft keys. Three rows are listed: sound, vibration and difficulty.
		Graphics g = this.getGraphics();

		paintBackground(g);
		if (isFromGame) {
			ImageFont.drawString(g, DanD.PAUSE, SCREEN_WIDTH >> 1, 20,
					Graphics.TOP | Graphics.HCENTER);
			paintSoftKeys(g, DanD.EXIT, DanD.BACK);
		} else {
			ImageFont.drawString(g, DanD.MENU[4], SCREEN_WIDTH >> 1, 20,
					Graphics.TOP | Graphics.HCENTER);
			paintSoftKeys(g, null, DanD.OK);
		}
		int shift = 30;
		int delta = ImageFont.getHeight() + 6;
		// Rows start three eighths down the screen, one font height plus 6 pixels apart.
		int globalShiftY = SCREEN_HEIGHT * 3 / 8;
		int shiftY = globalShiftY + iCurrentOptionsItem * delta;

		String[] strOptions = {
				SoundManager.SoundIsOn ? DanD.SOUND_ON : DanD.SOUND_OFF,
				SoundManager.VibraIsOn ? DanD.VIBRA_ON : DanD.VIBRA_OFF,
				DanD.DIFF[difficultyLevel] };

		for (int i = 0; i < strOptions.length; i++)
			ImageFont.drawString(g, strOptions[i], SCREEN_WIDTH / 2,
					globalShiftY + delta * i, Graphics.BASELINE
							| Graphics.HCENTER);
		// The arrows flank the selected row, placed symmetrically around its text with 20 extra
		// pixels on each side. An 80-pixel label on a 176-pixel screen gives shift (176 - 80 - 40)
		// / 2 = 28.
		shift = (SCREEN_WIDTH - ImageFont
				.stringWidth(strOptions[iCurrentOptionsItem]) - 40) / 2;
		g.drawImage(RM.allImages[RM.IMAGE_ARROW_LEFT], shift, shiftY, Graphics.LEFT
				| Graphics.VCENTER);
		g.drawImage(RM.allImages[RM.IMAGE_ARROW_RIGHT], SCREEN_WIDTH - shift
				- RM.allImages[RM.IMAGE_ARROW_RIGHT].getWidth(), shiftY, Graphics.LEFT
				| Graphics.VCENTER);
		this.flushGraphics();
	}

	public static void paintSoftKeys(Graphics g, String left, String right) {
		// A null label leaves that corner empty.
		if (left != null)
			ImageFont.drawString(g, left, 7, SCREEN_HEIGHT - 3,
					Graphics.LEFT | Graphics.BOTTOM);
		if (right != null) {
			ImageFont
					.drawString(g, right, SCREEN_WIDTH - 7,
							SCREEN_HEIGHT - 3, Graphics.RIGHT
									| Graphics.BOTTOM);
		}
	}

	synchronized void paintStartuping() {
		// Draws the startup progress bar. Its fill is RM.itemsLoaded * (barWidth - 4) /
		// RM.itemsNumber. With 5 of 20 items and an inner width of 60, the fill is 14 pixels.
		Graphics g = this.getGraphics();
		paintBackground(g);
		int barWidth = ImageFont.stringWidth(DanD.LOADING) + 6;
		int barHeight = 10;
		g.setColor(160, 0, 160);
		g.fillRect((SCREEN_WIDTH - barWidth) / 2,
				(SCREEN_HEIGHT - barHeight) / 2, barWidth, barHeight);
		barWidth -= 6;
		barHeight -= 4;
		int currentProcent = RM.itemsLoaded * (barWidth - 4)
				/ RM.itemsNumber;
		ImageFont.drawString(g, DanD.LOADING, SCREEN_WIDTH >> 1,
				(SCREEN_HEIGHT >> 1) - barHeight, Graphics.BOTTOM
						| Graphics.HCENTER);
		g.setColor(100, 0, 100);
		g.fillRect((SCREEN_WIDTH - barWidth) / 2,
				(SCREEN_HEIGHT - barHeight) / 2, currentProcent,
				barHeight);
		this.flushGraphics();
	}

	// Render for statistics screen (after each level and if game is finished
	// succesfully)
	synchronized void paintStatistics() {
		// Layout values per screen-height tier. A tier that leaves a field unset keeps the
		// instance field's current value, starting with its declared default.
		if (SCREEN_HEIGHT <= 128) {
			enemiesXPos = -35;
			enemiesYPos = -115;
			enemiesYDist = 20;
			enemiesScoresX = 44;
			enemiesScoresY = 8;
			bonusXPos = 20;
			bonusYPos = -98;
			bonusYDist = 15;
			scoresX = 103;
			scoresY = 25;
		} else if (SCREEN_HEIGHT <= 160) {
			bonusXPos = 20;
			bonusYPos = -102;
			enemiesXPos = -35;
			enemiesYPos = -130;
			scoresX = 103;
			scoresY = 35;
			enemiesScoresX = 44;
			enemiesScoresY = 10;
		} else if (SCREEN_HEIGHT <= 220) {
			bonusXPos = 25;
			bonusYPos = -145;
			enemiesYPos = -170;
			scoresX = 135;
			scoresY = 50;
			enemiesScoresX = 65;
			enemiesScoresY = 23;
		} else if (SCREEN_HEIGHT <= 320) {
			enemiesXPos = -65;
			enemiesYPos = -230;
			enemiesYDist = 50;
			enemiesScoresX = 85;
			enemiesScoresY = 40;
			bonusXPos = 35;
			bonusYPos = -195;
			bonusYDist = 43;
			scoresX = 190;
			scoresY = 70;
		}
		resetCamera(2048);
		hero.reset();
		rotationAngle = 2048;
		Graphics g = this.getGraphics();
		Graphics3D g3d = this.getGraphics3D();

		paintBackground(g);

		cameraShift = new AffineTrans();
		cameraShift.setIdentity();
		cameraMatrix.setIdentity();
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();
		rotateTrans.rotationY(0);
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		trueCameraDirection.unit();
		cameraPosition = new Vector3D(stubCoordForDragon[0] - trueCameraDirection.getX()
				* CAMERA_DISTANCE / 4096, stubCoordForDragon[1]
				- trueCameraDirection.getY() * CAMERA_DISTANCE / 4096,
				stubCoordForDragon[2] - trueCameraDirection.getZ()
						* CAMERA_DISTANCE / 4096);

		cameraMatrix.lookAt(cameraPosition, trueCameraDirection, Hero.UP);
		AffineTrans tempXTrans = new AffineTrans();
		AffineTrans tempYTrans = new AffineTrans();
		AffineTrans tempZTrans = new AffineTrans();
		AffineTrans tempTrans = new AffineTrans();
		AffineTrans scaleTrans = new AffineTrans();

		tempXTrans.setIdentity();
		tempYTrans.setIdentity();
		tempZTrans.setIdentity();
		tempTrans.setIdentity();

		// Add values to global angle to have more smooth rotation
		iCurrentHelpAngle += 32;
		if (iCurrentHelpAngle >= 4096)
			iCurrentHelpAngle = 0;

		tempXTrans.rotationX(1024);
		tempYTrans.rotationY(2048);
		tempZTrans.rotationZ(2048);

		tempYTrans.mul(tempXTrans);
		tempZTrans.mul(tempYTrans);
		tempTrans.mul(cameraMatrix, tempZTrans);

		FigureLayout tempLayout = new FigureLayout();

		tempLayout.setPerspective(1, 4096, 384);
		tempLayout.setCenter(SCREEN_WIDTH / 2,
				SCREEN_HEIGHT / 2);
		tempLayout.setAffineTrans(tempTrans);
		// Animated tally, stepped once per frame. When lstTime2 is over 500 ms old and lstTime
		// over 50 ms old, the next step runs. Enemy rows are revealed one by one first, then bonus
		// rows, and then each step moves one of every remaining collected item into scores. When a
		// step finds nothing left, the tally is done.
		if (!isShowedAllBonuses
				&& (System.currentTimeMillis() - lstTime2) > 500
				&& (System.currentTimeMillis() - lstTime) > 50) {
			if (showedEnemies < collectedEnemies.length) {
				lstTime2 = System.currentTimeMillis();
				// Enemy types with no positive score are skipped. showedEnemies ends one past the
				// revealed type, and the render loop draws rows 0..showedEnemies-1.
				while (showedEnemies < collectedEnemies.length
						&& Enemy.ENEMY_SCORES[showedEnemies] <= 0)
					showedEnemies++;
				if (showedEnemies < collectedEnemies.length)
					showedEnemies++;
			} else if (statisticsState >= collectedBonuses.length) {
				lstTime = System.currentTimeMillis();
				boolean testShowedAll = true;

				// Counting phase: each pass takes one item of every shown bonus type and every
				// enemy type, adds its score and decrements the count. testShowedAll stays true
				// only when every count was already zero.
				for (int j = 0; j < bonusesToShow.length; j++) {
					if (collectedBonuses[bonusesToShow[j]] > 0) {
						testShowedAll = false;
						scores += Bonus.BONUS_SCORES[bonusesToShow[j]];
						collectedBonuses[bonusesToShow[j]]--;
					}
				}

				for (int j = 0; j < collectedEnemies.length; j++) {
					if (collectedEnemies[j] > 0) {
						testShowedAll = false;
						scores += Enemy.ENEMY_SCORES[j];
						collectedEnemies[j]--;
					}
				}

				isShowedAllBonuses = testShowedAll;
			} else {
				lstTime2 = System.currentTimeMillis();
				// Bonus reveal phase: skips types worth nothing and appends the next scoring type
				// to bonusesToShow.
				while (statisticsState < collectedBonuses.length
						&& Bonus.BONUS_SCORES[statisticsState] <= 0)
					statisticsState++;
				if (statisticsState < collectedBonuses.length) {
					bonusesToShow[numOfShowedBonuses] = statisticsState;
					numOfShowedBonuses++;
					statisticsState++;
				}
			}
		}
		// Once the tally is finished or skipped (the right soft key sets the flag), every
		// remaining bonus row is revealed. All remaining counts are then paid at once as count *
		// score and zeroed, and all enemy rows are marked shown.
		if (isShowedAllBonuses) {
			while (statisticsState < collectedBonuses.length) {
				lstTime2 = System.currentTimeMillis();
				while (statisticsState < collectedBonuses.length
						&& Bonus.BONUS_SCORES[statisticsState] <= 0)
					statisticsState++;
				if (statisticsState < collectedBonuses.length) {
					bonusesToShow[numOfShowedBonuses] = statisticsState;
					numOfShowedBonuses++;
					statisticsState++;
				}
			}
			for (int j = 0; j < bonusesToShow.length; j++) {
				if (collectedBonuses[bonusesToShow[j]] > 0) {
					scores += collectedBonuses[bonusesToShow[j]]
							* Bonus.BONUS_SCORES[bonusesToShow[j]];
					collectedBonuses[bonusesToShow[j]] = 0;
				}
			}

			for (int j = 0; j < Enemy.ENEMY_SCORES.length; j++) {
				if (collectedEnemies[j] > 0) {
					scores += collectedEnemies[j] * Enemy.ENEMY_SCORES[j];
					collectedEnemies[j] = 0;
				}
			}
			showedEnemies = Enemy.ENEMY_SCORES.length;
		}

		try {
			g3d.bind(g);

			tempXTrans.rotationX(1024);
			tempYTrans.rotationY(2048 + iCurrentHelpAngle);
			tempZTrans.rotationZ(2048);

			tempYTrans.mul(tempXTrans);
			tempZTrans.mul(tempYTrans);
			tempTrans.mul(cameraMatrix, tempZTrans);

			scaleTrans.setIdentity();
			// Scales the bonus figures uniformly by 1600/4096, about 0.39, since 4096 is 1.0 in
			// these matrices.
			scaleTrans.m22 = 1600;
			scaleTrans.m11 = 1600;
			scaleTrans.m00 = 1600;

			// Keeps the unscaled camera-and-spin transform so that each enemy below starts from it
			// with its own scale.
			AffineTrans savedTrans = new AffineTrans(tempTrans);

			tempTrans.mul(scaleTrans);

			tempLayout = new FigureLayout();
			tempLayout.setPerspective(1, 4096, 384);
			tempLayout.setCenter(SCREEN_WIDTH / 2,
					SCREEN_HEIGHT / 2);
			tempLayout.setAffineTrans(tempTrans);

			for (int i = 0; i < numOfShowedBonuses; i++) {
				Figure currBonus = null;

				// Maps a bonus type to its figure. A type with no case leaves currBonus null.
				switch (bonusesToShow[i]) {
				case Bonus.BONUS_TYPE_HEART:
					currBonus = RM.allFigures[RM.FIGURE_HEART];
					break;
				case Bonus.BONUS_TYPE_RING:
					currBonus = RM.allFigures[RM.FIGURE_RING];
					break;
				case Bonus.BONUS_TYPE_HAM:
					currBonus = RM.allFigures[RM.FIGURE_HAM];
					break;
				case Bonus.BONUS_TYPE_CRYSTAL_GREEN:
					currBonus = RM.allFigures[RM.FIGURE_CRYSTAL];
					break;
				case Bonus.BONUS_TYPE_GOLD:
					currBonus = RM.allFigures[RM.FIGURE_GOLDBRICK];
					break;
				default:
					break;
				}
				g3d.renderFigure(currBonus, bonusXPos, bonusYPos
						+ (i * bonusYDist), tempLayout, effect);
				ImageFont.drawString(g, collectedBonuses[bonusesToShow[i]] + "",
						scoresX, scoresY + (i * bonusYDist), Graphics.LEFT
								| Graphics.TOP);
			}

			for (int i = 0; i < showedEnemies; i++) {
				Figure currEnemy = null;

				scaleTrans.setIdentity();

				// The row index is the enemy type. The zombie is scaled 800/4096 and the bat and
				// knight 1600/4096, and each keeps its own walk or fly frame counter.
				switch (i) {
				case Enemy.ENEMY_TYPE_ZOMBIE:
					scaleTrans.m22 = 800;
					scaleTrans.m11 = 800;
					scaleTrans.m00 = 800;
					currEnemy = RM.allFigures[RM.FIGURE_ZOMBIE];
					statisticsZombieAnim += RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0) / 8;
					if (statisticsZombieAnim > RM.allActions[RM.ACTION_ZOMBIE_WALK].getNumFrames(0))
						statisticsZombieAnim = 0;
					currEnemy.setPosture(RM.allActions[RM.ACTION_ZOMBIE_WALK], 0,
							statisticsZombieAnim);
					break;
				case Enemy.ENEMY_TYPE_BAT:
					scaleTrans.m22 = 1600;
					scaleTrans.m11 = 1600;
					scaleTrans.m00 = 1600;

					currEnemy = RM.allFigures[RM.FIGURE_BAT];

					statisticsBatAnim += RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0) / 16;
					if (statisticsBatAnim > RM.allActions[RM.ACTION_BAT_FLY].getNumFrames(0))
						statisticsBatAnim = 0;
					currEnemy.setPosture(RM.allActions[RM.ACTION_BAT_FLY], 0,
							statisticsBatAnim);
					break;
				case Enemy.ENEMY_TYPE_KNIGHT:
					scaleTrans.m22 = 1600;
					scaleTrans.m11 = 1600;
					scaleTrans.m00 = 1600;

					currEnemy = RM.allFigures[RM.FIGURE_KNIGHT];

					statisticsKnightAnim += RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0) / 16;
					if (statisticsKnightAnim > RM.allActions[RM.ACTION_KNIGHT_WALK].getNumFrames(0))
						statisticsKnightAnim = 0;
					currEnemy.setPosture(RM.allActions[RM.ACTION_KNIGHT_WALK], 0,
							statisticsKnightAnim);
					break;
				default:
					break;
				}
				if (currEnemy != null) {
					tempTrans.set(savedTrans);
					tempTrans.mul(scaleTrans);
					tempLayout.setAffineTrans(tempTrans);
					g3d.renderFigure(currEnemy, enemiesXPos, enemiesYPos
							+ (i * enemiesYDist), tempLayout, effect);
					ImageFont.drawString(g,
							collectedEnemies[i] + "", enemiesScoresX,
							enemiesScoresY + (i * enemiesYDist), Graphics.LEFT
									| Graphics.TOP);
				}
			}
			g3d.flush();
			g3d.release(g);
		} catch (Throwable h) {
			h.printStackTrace();
		}
		int y_scores = SCREEN_HEIGHT - 25;
		
		// Screens 320 or more pixels tall lift the score line higher.
		if (SCREEN_HEIGHT >= 320) {
			y_scores = SCREEN_HEIGHT - 40;
		}
		
		ImageFont.drawString(g, DanD.SCORES + " " + scores,
				SCREEN_WIDTH >> 1, y_scores, 
				Graphics.BOTTOM | Graphics.HCENTER);
		
		ImageFont.drawString(g, DanD.LEVEL + " " + (iCurrentLevel + 1),
				SCREEN_WIDTH >> 1, 10, Graphics.TOP | Graphics.HCENTER);
		
		// Save and Next appear only after the tally completes. Until then, the only option is to
		// skip.
		if (isShowedAllBonuses)
			paintSoftKeys(g, DanD.SAVE, DanD.NEXT);
		else
			paintSoftKeys(g, null, DanD.SKIP);
		this.flushGraphics();
	}

	synchronized void paintTutorial() {
		// Renders a tutorial frame. The panorama is offset by rotationAngle directly, with no
		// smoothing. Objects are drawn with hero-centred culling only. The gates are drawn
		// whenever they exist, and the stage's instruction text scrolls on a band along the
		// bottom.
		Graphics g = null;
		Graphics3D g3d = null;

		try {
			g = this.getGraphics();
			g3d = getGraphics3D();

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			int startBackgroundX = 0;

			// An angle of 1024 on a 512-pixel panorama gives an offset of 384 pixels.
			startBackgroundX = RM.allImages[iCurrentLocation].getWidth()
					* (4096 - rotationAngle) / 4096;
			g.drawImage(RM.allImages[iCurrentLocation], -startBackgroundX, 0, 0);
			g.drawImage(RM.allImages[iCurrentLocation],
					RM.allImages[iCurrentLocation].getWidth() - startBackgroundX,
					0, 0);
			this.prepareNormalCamera();
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			g3d.bind(g);
			for (int i = 0; i < enemies.length; i++) {
				if (isVisible(enemies[i].x, enemies[i].y, enemies[i].z,
						Hero.hero_x, Hero.hero_y, Hero.hero_z))
					enemies[i].render(g3d);
			}

			// Render opaque objects......
			for (int i = 0; i < clouds.length; i++) {
				if (isVisible(clouds[i].getX(), clouds[i].getY(), clouds[i]
						.getZ(), Hero.hero_x, Hero.hero_y, Hero.hero_z))
					clouds[i].render(g3d);
			}

			for (int i = 0; i < platforms.length; i++) {
				if (isVisible(platforms[i].getX(), platforms[i].getY(),
						platforms[i].getZ(), Hero.hero_x, Hero.hero_y,
						Hero.hero_z))
					platforms[i].render(g3d);
			}

			for (int i = 0; i < bonuses.length; i++) {
				if (isVisible(bonuses[i].getX(), bonuses[i].getY(), bonuses[i]
						.getZ(), Hero.hero_x, Hero.hero_y, Hero.hero_z))
					bonuses[i].render(g3d);
			}

			for (int i = 0; i < trees.length; i++) {
				if (isVisible(trees[i].getX(), trees[i].getY(), trees[i].getZ(),
						Hero.hero_x, Hero.hero_y, Hero.hero_z))
					trees[i].render(g3d);
			}

			hero.renderShadow(g3d);
			hero.render(g3d, true);

			// gates is null until the last tutorial layout creates it.
			if (gates != null)
				gates.render(g3d);

			g3d.flush();
			g3d.release(g);
		} catch (Throwable h) {
			h.printStackTrace();
		}

		int stringHeight = ImageFont.getHeight();
		// The instruction band is centred one and a half font heights above the bottom edge.
		int yTextCoord = SCREEN_HEIGHT - 3 * stringHeight / 2;

		g.setColor(91, 87, 166);
		g.fillRect(0, yTextCoord - 6 - (stringHeight / 2), SCREEN_WIDTH,
				stringHeight + 12);
		g.setColor(255, 255, 255);
		g.fillRect(0, yTextCoord - 2 - (stringHeight / 2), SCREEN_WIDTH,
				stringHeight + 4);
		if (this.runningString(g, DanD.TUTORIAL[tutorialStage],
				28, yTextCoord, System.currentTimeMillis()
						- startCurrentPhaseTime))
			startCurrentPhaseTime = System.currentTimeMillis();
		this.flushGraphics();
	}

	private static void prepareCameraWaypoints() {
		// Starts the flyover. The first look point becomes the camera target, and the segment and
		// tick counters return to 0 so process and prepareWaypointCamera begin at the first curve.
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		// CAMERA_ANGLE is in degrees. 4096 * 40 / 360 = 455 units of a 4096-unit turn tilt the
		// view down.
		rotateTrans.rotationX(-(4096 * CAMERA_ANGLE / 360));
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();

		Vector3D camDir = new Vector3D(Hero.LOOK);

		rotateTrans.setIdentity();
		rotateTrans.rotationX(-(4096 * CAMERA_ANGLE / 360));
		camDir = rotateTrans.transPoint(camDir);
		rotateTrans.rotationY(rotationAngle);
		camDir = rotateTrans.transform(camDir);
		camDir.unit();
		currentCameraLookPoint.set(lookPoints[0], lookPoints[1], lookPoints[2]);
		oldtCameraLookPoint.set(currentCameraLookPoint);

		waypointsPhase = true;
		tickCounter = 0;
		pointCounter = 0;
	}

	void prepareControlsString(String Text) {
		// Splits Text into lines that fit the help screen and stores them in HelpStrings (100
		// slots) for paintControlsString. HelpLength is set to the number of lines. The added
		// trailing newline makes the last line end like the others.
		Text += '\n';
		StringsEndY = SCREEN_HEIGHT - 20 - ImageFont.getHeight();
		CharsInString = (SCREEN_WIDTH - 45) / ImageFont.stringWidth("W");
		StringsStartY = 20 + ImageFont.getHeight();
		StringsDeltaY = ImageFont.getHeight() + 3;
		// Rows per screen. With a 10-pixel font on a 208-pixel screen, StringsStartY is 30,
		// StringsEndY 178 and StringsDeltaY 13, giving (178 - 30) / 13 = 11 rows.
		itemsPerFrame = (StringsEndY - StringsStartY) / StringsDeltaY;
		topItem = 0;
		HelpStrings = new String[100];

		int StartPos = 0;
		int StartPosOld = 0;
		int EndPos = 0;
		int PreviousSpace = 0;
		int StringCounter = 0;
		int textW = SCREEN_WIDTH - 30;

		for (int i = 0; i < Text.length(); i++) {
			String str = Text.substring(StartPos, i);
			int str_width = ImageFont.stringWidth(str);

			// A line breaks at a space only when it is both longer than CharsInString characters
			// and wider than textW pixels. The break goes at the previous space if there is one on
			// the line; otherwise it cuts at CharsInString characters.
			if (Text.charAt(i) == ' ' && i - StartPos > CharsInString
					&& str_width > textW) {
				if (StartPos < PreviousSpace - 1) {
					EndPos = PreviousSpace - 1;
					StartPosOld = StartPos;
					StartPos = PreviousSpace + 1;
				} else {
					EndPos = StartPos + CharsInString - 1;
					StartPosOld = StartPos;
					StartPos += CharsInString;
				}
				i = StartPos;
			} else if (Text.charAt(i) == '\n') {
				if (StartPos != i - 1) {
					EndPos = i - 1;
					StartPosOld = StartPos;
				} else {
					StringCounter++;
				}
				StartPos = i + 1;
			}
			if (Text.charAt(i) == ' ') {
				PreviousSpace = i;
			}
			// EndPos == 0 means no line is pending. A stored line runs from StartPosOld to EndPos
			// inclusive.
			if (EndPos != 0) {
				HelpStrings[StringCounter] = Text.substring(StartPosOld,
						EndPos + 1);
				StringCounter++;
				EndPos = 0;
			}
		}
		HelpLength = StringCounter;
	}

	private void prepareDraculaLevel() {
		// Rebuilds the loaded "dracula" map into the boss fight. Dracula waits on the last
		// platform, and four bats patrol between the last and first platforms' z values. The gates
		// and the bats are moved far off. It relies on platforms and gates from loadLevel, and it
		// sets the final-fight state itself.
		RM.loadFinal();
		Enemy[] dracBats = new Enemy[4];
		for (int i = 0; i < dracBats.length; i++) {
			dracBats[i] = new Enemy(new int[] { 0, 0,
					this.platforms[this.platforms.length - 1].getZ(), 0, 0,
					this.platforms[0].getZ() }, Enemy.ENEMY_TYPE_BAT, 4);
		}
		// The Dracula enemy receives the hero and its bats. It sits at enemies[0] with the bats
		// after it, so process moves them all each tick.
		Enemy drac = new Dracula(hero, dracBats);

		this.enemies = new Enemy[1 + dracBats.length];
		this.enemies[0] = drac;
		for (int i = 1; i < this.enemies.length; i++) {
			this.enemies[i] = dracBats[i - 1];
		}

		// Moves the gates to (-1000, -1000, -1000), off the playing area.
		this.gates.moveTo(-1000, -1000, -1000);
		for (int i = 0; i < dracBats.length; i++) {
			// The bats start parked at (10000, 10000, 10000).
			dracBats[i].moveToWithWayp(10 * 1000, 10 * 1000, 10 * 1000);
		}

		this.enemies[0].moveTo(
				this.platforms[this.platforms.length - 1].getX(),
				this.platforms[this.platforms.length - 1].getY(),
				this.platforms[this.platforms.length - 1].getZ());
		this.gameState = GAME_STATE_FINAL_FIGHT;
	}

	void prepareInputname() {
		// Switches to name entry and creates the text widget. It offers the listed characters, up
		// to MAX_LENGTH_OF_NICKNAME (8), in a box 20 pixels from the left and three font heights
		// down. Taller screens (320 or more) get a box ending 50 pixels above the bottom instead
		// of 25.
		gameState = GAME_STATE_INPUTNAME;
		int height = SCREEN_HEIGHT - 25;
		
		if (SCREEN_HEIGHT >= 320) {
			height = SCREEN_HEIGHT - 50;
		}
		
		this.pInputText = new InputText("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:-!?",
				ImageFont.stringWidth("W"), MAX_LENGTH_OF_NICKNAME, 20, ImageFont
						.getHeight() * 3, SCREEN_WIDTH - 40,
				height);
	}

	private void prepareNormalCamera() {
		// Builds the follow camera. Hero.LOOK is pitched down by CAMERA_ANGLE, then turned by one
		// of three yaw rules. The camera is placed CAMERA_DISTANCE back along that direction from
		// the hero and aimed at the hero.
		cameraShift = new AffineTrans();
		cameraShift.setIdentity();
		cameraMatrix.setIdentity();
		trueCameraDirection = new Vector3D(Hero.LOOK);

		AffineTrans rotateTrans = new AffineTrans();

		rotateTrans.setIdentity();
		rotateTrans.rotationX(-(4096 * CAMERA_ANGLE / 360));
		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		rotateTrans.setIdentity();

		if (hero.m_iDeathState == -1) {
			// While the level-finish animation runs, the yaw snaps to rotationAngle plus the
			// winning spin. In normal play the smoothed yaw eases toward rotationAngle.
			if (hero.m_iWinState == 0) {
				rotateTrans.rotationY(rotationAngle + Hero.angleWin);
			} else {
				// Each frame closes one sixth of the shortest gap, going the short way across the
				// 0/4096 seam. With rotationAngle 100 and cameraRotationAngle 4000, the step is
				// (100 - 4000 + 4096) / 6 = 32, giving 4032.
				if (Math.abs(rotationAngle - cameraRotationAngle) > 2048) {
					if (rotationAngle > cameraRotationAngle)
						cameraRotationAngle += (rotationAngle
								- cameraRotationAngle - 4096) / 6;
					else
						cameraRotationAngle += (rotationAngle
								- cameraRotationAngle + 4096) / 6;
				} else
					cameraRotationAngle += (rotationAngle - cameraRotationAngle) / 6;
				if (cameraRotationAngle < 0)
					cameraRotationAngle += 4096;
				if (cameraRotationAngle >= 4096)
					cameraRotationAngle -= 4096;
				rotateTrans.rotationY(cameraRotationAngle);
			}
		} else if (currentAfterDeatCameraRotationTime < AFTER_DEATH_CAMERA_ROTATION_IN_TICKS) {

			AffineTrans temp = new AffineTrans();
			int[] temp1 = new int[12];
			int[] temp2 = new int[12];

			temp.setRotationY(2048);
			if (hero.numberOfAfterDeathMatrix > 1) {
				if (currentAfterDeatCameraRotationTime >= AFTER_DEATH_CAMERA_ROTATION_IN_TICKS / 2) {
					temp.mul(hero.afterdeathRotation2, temp);
					temp.get(temp1);
					temp.setRotationY(2048);
					temp.mul(hero.afterdeathRotation, temp);
					temp.get(temp2);
				} else {
					hero.beforeDeathCameraMatrix.get(temp1);
					temp.mul(hero.afterdeathRotation2, temp);
					temp.get(temp2);
				}
			} else {
				hero.beforeDeathCameraMatrix.get(temp1);
				temp.mul(hero.afterdeathRotation, temp);
				temp.get(temp2);
			}
			int rotationTicks = currentAfterDeatCameraRotationTime;

			// With two legs, the tick is remapped to cover 0..10 within each half. Tick 7 becomes
			// (7 - 5) * 2 = 4, giving weights 6/10 and 4/10.
			if (hero.numberOfAfterDeathMatrix > 1) {
				if (rotationTicks >= AFTER_DEATH_CAMERA_ROTATION_IN_TICKS / 2)
					rotationTicks -= AFTER_DEATH_CAMERA_ROTATION_IN_TICKS / 2;
				rotationTicks *= 2;
			}

			// Each element is interpolated as (a * (10 - t) + b * t) / 10.
			for (int i = 0; i < 12; i++) {
				temp1[i] *= AFTER_DEATH_CAMERA_ROTATION_IN_TICKS - rotationTicks;
				temp1[i] += temp2[i] * rotationTicks;
				temp1[i] /= AFTER_DEATH_CAMERA_ROTATION_IN_TICKS;
			}
			rotateTrans.set(temp1);
		} else {
			// After the blend, the camera holds the final after-death rotation.
			rotateTrans.setRotationY(2048);
			rotateTrans.mul(hero.afterdeathRotation, rotateTrans);
		}

		trueCameraDirection = rotateTrans.transform(trueCameraDirection);
		trueCameraDirection.unit();
		// The direction is a 4096-length unit vector, so scaling by CAMERA_DISTANCE / 4096 puts
		// the camera that many units behind the hero. At 320 along +z, the camera sits 320 units
		// short of the hero in z.
		cameraPosition = new Vector3D(Hero.hero_x - trueCameraDirection.getX()
				* CAMERA_DISTANCE / 4096, Hero.hero_y
				- trueCameraDirection.getY() * CAMERA_DISTANCE / 4096,
				Hero.hero_z - trueCameraDirection.getZ() * CAMERA_DISTANCE / 4096);

		cameraMatrix.lookAt(cameraPosition, trueCameraDirection, Hero.UP);
	}

	private void preparePlatformsForTutorial(Platform[] newPlatforms,
			Platform[] oldPlatforms) {
		// Copies the kept platforms into the front slots and fills every remaining slot with a
		// fresh platform at the origin. The caller then places the new ones with moveTo. A null
		// oldPlatforms means none are kept.
		int numberOfOldPlatforms = (oldPlatforms == null ? 0
				: oldPlatforms.length);

		for (int i = 0; i < numberOfOldPlatforms; i++) {
			newPlatforms[i] = oldPlatforms[i];
		}

		for (int i = numberOfOldPlatforms; i < newPlatforms.length; i++) {
			newPlatforms[i] = new Platform(0, 0, 0, PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_HEIGHT, false);
		}
	}

	private void prepareTutorial() {		
		// Sets up the tutorial's starting area: a 3x3 grid of platforms with the hero dropped onto
		// its centre-front platform. All other object arrays are emptied and gates is null, so the
		// tutorial paint and process loops see empty arrays.
		RM.loadBackgrounds(RM.IMAGE_BACK_FOREST);

		Keyboard.keyReleasedAll();
		tutorialStage = -1;
		tutorialFlags = 0;
		tutorialTickCounter = 0;
		if (hero == null)
			hero = new Hero(0, 0, 0);
		hero.reset();

		// The tutorial uses size index 15, just past the last level index.
		Hero.setSize(15);

		gameStartTime = System.currentTimeMillis();
		// starting area of the tutorial
		platforms = new Platform[9];
		for (int i = 0; i < platforms.length; i++)
			platforms[i] = new Platform(0, 0, 0, PLATFORM_WIDTH,
					PLATFORM_WIDTH, PLATFORM_HEIGHT, false);
		platforms[0].moveTo(0, 0, 0);
		platforms[1].moveTo(-PLATFORM_WIDTH, 0, 0);
		platforms[2].moveTo(PLATFORM_WIDTH, 0, 0);
		platforms[3].moveTo(0, 0, PLATFORM_WIDTH);
		platforms[4].moveTo(-PLATFORM_WIDTH, 0, PLATFORM_WIDTH);
		platforms[5].moveTo(PLATFORM_WIDTH, 0, PLATFORM_WIDTH);
		platforms[6].moveTo(0, 0, PLATFORM_WIDTH * 2);
		platforms[7].moveTo(-PLATFORM_WIDTH, 0, PLATFORM_WIDTH * 2);
		platforms[8].moveTo(PLATFORM_WIDTH, 0, PLATFORM_WIDTH * 2);

		hero.moveTo(platforms[0].getX(), platforms[0].getY() + PLATFORM_HEIGHT
				* 10, platforms[0].getZ());
		resetCamera(2048);

		bonuses = new Bonus[0];
		enemies = new Enemy[0];
		clouds = new Cloud[0];
		trees = new Environment[0];
		gates = null;
		// tutorialStage is -1 here, so nextTutorial builds nothing and moves to stage 0.
		this.nextTutorial();
	}

	private void prepareWaypointCamera() {
		// Places the flyover camera on a cubic Bezier segment. Each waypoints record holds an
		// anchor point and a handle point. Segment pointCounter runs from anchor 2p with handle
		// 2p+1 to anchor 2p+2, and its second control point is the mirror of handle 2p+3 through
		// that anchor. tickCounter gives the position along the segment.
		try {
			Vector3D[] wayp = new Vector3D[4];

			if (pointCounter < waypoints.length / 6 - 1) {
				for (int i = 0; i < wayp.length; i++) {
					wayp[i] = new Vector3D();
					wayp[i].setX(waypoints[(i + pointCounter * 2) * 3]);
					wayp[i].setY(waypoints[(i + pointCounter * 2) * 3 + 1]);
					wayp[i].setZ(waypoints[(i + pointCounter * 2) * 3 + 2]);
				}
			} else {
				for (int i = 0; i < 2; i++) {
					wayp[i] = new Vector3D();
					wayp[i].setX(waypoints[(i + pointCounter * 2) * 3]);
					wayp[i].setY(waypoints[(i + pointCounter * 2) * 3 + 1]);
					wayp[i].setZ(waypoints[(i + pointCounter * 2) * 3 + 2]);
				}
				for (int i = 0; i < 2; i++) {
					wayp[i + 2] = new Vector3D();
					wayp[i + 2].setX(waypoints[i * 3]);
					wayp[i + 2].setY(waypoints[i * 3 + 1]);
					wayp[i + 2].setZ(waypoints[i * 3 + 2]);
				}
			}
			// Swapping and then reflecting gives control point 2 = 2 * anchor - nextHandle. With
			// an anchor at x 100 and its handle at x 110, the control point lands at x 90, so
			// consecutive segments join smoothly.
			Vector3D exch = new Vector3D(wayp[2]);
			wayp[2].set(wayp[3]);
			wayp[3].set(exch);

			wayp[2].setX(wayp[3].getX() * 2 - wayp[2].getX());
			wayp[2].setY(wayp[3].getY() * 2 - wayp[2].getY());
			wayp[2].setZ(wayp[3].getZ() * 2 - wayp[2].getZ());
			waypointCameraPosition = getPointOnBezier(wayp, tickCounter);
			// The camera looks from the curve point toward the current look point, which process
			// interpolates.
			oldtCameraLookPoint.set(currentCameraLookPoint);
			cameraMatrix.lookAt(waypointCameraPosition, new Vector3D(currentCameraLookPoint.x
					- waypointCameraPosition.x, currentCameraLookPoint.y - waypointCameraPosition.y,
					currentCameraLookPoint.z - waypointCameraPosition.z), Hero.UP);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	// Main screen handling
	// Here is mostly processing of camera rotation
	public synchronized void process() {
		// Advances one tick of play. Death and win states release the keys. The flyover counters
		// advance, and every enemy, cloud, falling platform, bonus, the fireball and the hero
		// move. Then the player's yaw and the camera distance follow the keys and the hero's
		// motion, and the soft keys skip the flyover or open the pause menu.
		if (hero.m_iDeathState != -1) {
			Keyboard.keyReleasedAll();
			// Counts ticks since death; prepareNormalCamera uses the count for the after-death
			// camera blend.
			currentAfterDeatCameraRotationTime++;
		}
		if (waypointsPhase) {
			// Four of PRECISION (128) per tick means each flyover segment lasts 32 ticks.
			tickCounter += 4;
			if (tickCounter >= PRECISION) {
				tickCounter = 0;
				pointCounter++;
				currentCameraLookPoint.set(lookPoints[pointCounter * 3],
						lookPoints[pointCounter * 3 + 1],
						lookPoints[pointCounter * 3 + 2]);
				// After the last segment the flyover ends and control returns to the follow
				// camera.
				if (pointCounter >= waypoints.length / 6 - 1) {
					pointCounter = 0;
					waypointsPhase = false;
					DanD.stopSound();
				}
			}
			// The look point moves linearly from look point p to p+1. At tickCounter 32, each
			// coordinate is (next * 32 + current * 96) / 128, a quarter of the way.
			currentCameraLookPoint.set((lookPoints[(pointCounter + 1) * 3 + 0]
					* tickCounter + lookPoints[(pointCounter + 0) * 3 + 0]
					* (PRECISION - tickCounter))
					/ PRECISION, (lookPoints[(pointCounter + 1) * 3 + 1]
					* tickCounter + lookPoints[(pointCounter + 0) * 3 + 1]
					* (PRECISION - tickCounter))
					/ PRECISION, (lookPoints[(pointCounter + 1) * 3 + 2]
					* tickCounter + lookPoints[(pointCounter + 0) * 3 + 2]
					* (PRECISION - tickCounter))
					/ PRECISION);
		}
		if (hero.m_iWinState != -1)
			Keyboard.keyReleasedAll();
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].makeMove();
		}
		for (int i = 0; i < clouds.length; i++) {
			clouds[i].makeMove();
		}
		for (int i = 0; i < platforms.length; i++) {
			if (platforms[i].isFalling)
				platforms[i].processFalling();
		}
		for (int i = 0; i < bonuses.length; i++) {
			bonuses[i].rotateBy(0, 64, 0);
		}
		fireball.process();
		// The hero is processed after the world objects have moved this tick. Its argument is
		// false during the flyover.
		hero.process(!waypointsPhase);

		int MAX_STEP = 128;
		int STEP = 8;

		// Holding a turn key speeds the turn up by 8 per tick, from 64 to at most 136. Releasing
		// both keys resets the step to 64.
		if (Keyboard.KeyRight) {
			rotationAngle -= rotationStep;
			if (rotationStep < MAX_STEP)
				rotationStep += STEP;
		}
		if (Keyboard.KeyLeft) {
			rotationAngle += rotationStep;
			if (rotationStep < MAX_STEP)
				rotationStep += STEP;
		}
		if (!Keyboard.KeyLeft && !Keyboard.KeyRight) {
			rotationStep = MAX_STEP / 2;
		}
		// The while loop handles negative angles and the modulo handles overflow, so rotationAngle
		// stays in 0..4095.
		while (rotationAngle < 0)
			rotationAngle += 4096;
		rotationAngle = rotationAngle % 4096;

		// The camera eases in to 220 while the hero stands and out to 320 while it walks or jumps,
		// 4 units per tick.
		if (hero.isStanding() && CAMERA_DISTANCE > 220) {
			CAMERA_DISTANCE -= 4;
		}

		if ((hero.isWalking() || hero.isJumping()) && CAMERA_DISTANCE < 320) {
			CAMERA_DISTANCE += 4;
		}

		if (Keyboard.KeySoftLeft) {
			// The left soft key skips the flyover only while it is running. The right soft key
			// opens the pause menu with the intro music.
			if (waypointsPhase) {
				Keyboard.KeySoftLeft = false;
				waypointsPhase = false;
				DanD.stopSound();
			}
		} else if (Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			DanD.playSound(DanD.SOUND_INTRO, -1);
			this.iCurrentOptionsItem = 0;
			gameState = GAME_STATE_PAUSE;
		}
	}

	void processAbout() {
		// Leaving the credits resets the level index, camera distance and hero position before
		// returning to the intro.
		if (Keyboard.KeyFire | Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			Keyboard.KeyFire = false;
			iCurrentLevel = 0;
			CAMERA_DISTANCE = 220;
			Hero.hero_z = 0;
			Hero.hero_y = 0;
			Hero.hero_x = 0;
			gameState = GAME_STATE_INTRO;
		}
	}

	void processHelp() {
		// Left and right page through the help, clamped at the first and last page. Up and down
		// scroll the controls text only while more lines remain. Fire or the right soft key leaves
		// help and unloads the Dracula figure that the help page may have loaded.
		if (Keyboard.KeyLeft) {
			Keyboard.KeyLeft = false;
			iCurrentHelpPage--;

			if (iCurrentHelpPage < 0)
				iCurrentHelpPage = 0;
			topItem = 0;
			startCurrentPhaseTime = 0;
		} else if (Keyboard.KeyRight) {
			Keyboard.KeyRight = false;
			iCurrentHelpPage++;

			if (iCurrentHelpPage > NUMBER_OF_HELP_PAGES - 1)
				iCurrentHelpPage = NUMBER_OF_HELP_PAGES - 1;
			topItem = 0;
			startCurrentPhaseTime = 0;
		} else if (Keyboard.KeyDown) {
			Keyboard.KeyDown = false;
			if (topItem + itemsPerFrame < HelpLength) {
				topItem++;
			}
		} else if (Keyboard.KeyUp) {
			Keyboard.KeyUp = false;
			if (topItem > 0) {
				topItem--;
			}
		} else if (Keyboard.KeyFire | Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			Keyboard.KeyFire = false;
			topItem = 0;
			startCurrentPhaseTime = 0;
			gameState = GAME_STATE_INTRO;
			RM.unloadFigure(RM.FIGURE_DRACULA, RM.TEXTURE_DRACULA);
		}
	}

	/**
	 * Fire or the right soft key returns to the intro.
	 */
	void processHiscores() {
		if (Keyboard.KeyFire | Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			Keyboard.KeyFire = false;
			gameState = GAME_STATE_INTRO;
		}
	}

	void processInputname() {
		// The widget handles character entry first. The right soft key stores the typed name into
		// the slot that nextLevel reserved, and the left soft key deletes the last character.
		this.pInputText.process();
		if (Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			strHiscores[this.currentHiscoresIndex] = this.pInputText.getText();
			gameState = GAME_STATE_INTRO;
			this.pInputText = null;
			System.gc();
			DanD.playSound(DanD.SOUND_INTRO, -1);
		} else if (Keyboard.KeySoftLeft) {
			Keyboard.KeySoftLeft = false;
			this.pInputText.deleteLastChar();
		}
	}

	void processIntro() {
		// Matches each new key code against the next entry of cheatCode. A full match toggles
		// cheat mode and shows the confirmation screen. A wrong key restarts the match from the
		// beginning.
		if (Keyboard.Key != 0) {
			if (cheatCode[currentCodePos] == Keyboard.Key) {
				Keyboard.Key = 0;
				currentCodePos++;
				if (currentCodePos == cheatCode.length) {
					currentCodePos = 0;
					DanD.cheatMode = !DanD.cheatMode;
					birthTime = System.currentTimeMillis();
					gameState = GAME_STATE_CHEAT_MESSAGE;
					return;
				}
			} else {
				currentCodePos = 0;
			}
		}
		// Left/up and right/down step through the menu, wrapping at both ends.
		if (Keyboard.KeyLeft | Keyboard.KeyUp) {
			Keyboard.KeyUp = false;
			Keyboard.KeyLeft = false;
			iCurrentItem--;
			if (iCurrentItem < 0)
				iCurrentItem = DanD.MENU.length - 1;
		} else if (Keyboard.KeyRight | Keyboard.KeyDown) {
			Keyboard.KeyDown = false;
			Keyboard.KeyRight = false;
			iCurrentItem++;
			if (iCurrentItem > DanD.MENU.length - 1)
				iCurrentItem = 0;
		} else if (Keyboard.KeyFire || Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			Keyboard.KeyFire = false;
			// Item 0 starts from level index -1, which the loading step advances to the first
			// level, with 5 lives and a zero score. Item 1 resumes from the saved level, score and
			// lives. Item 2 builds the tutorial, item 5 prepares the help pages and item 7 saves
			// and requests exit.
			switch (iCurrentItem) {
			case 0:
				iCurrentLevel = -1;
				Hero.iBonusesEaten = 0;
				Hero.numberOfLives = 5;
				collectedScores = 0;
				scores = 0;
				gameState = GAME_STATE_LOCATIONS_MAP;
				break;
			case 1:
				iCurrentLevel = savedLevel;
				scores = savedScores;
				Hero.numberOfLives = savedLives;
				Hero.iBonusesEaten = 0;
				collectedScores = 0;
				gameState = GAME_STATE_LOCATIONS_MAP;
				break;
			case 2:
				this.prepareTutorial();
				collectedScores = 0;
				scores = 0;
				gameState = GAME_STATE_TUTORIAL;
				break;
			case 3:
				gameState = GAME_STATE_HISCORES;
				break;
			case 4:
				gameState = GAME_STATE_OPTIONS;
				break;
			case 5:
				gameState = GAME_STATE_HELP;
				currentHelpBonus = 0;
				iCurrentHelpPage = 0;
				lastBonusUpdateTime = System.currentTimeMillis();
				prepareControlsString(DanD.HELP[NUMBER_OF_HELP_PAGES - 1]);
				RM.loadMonsters();
				topItem = 0;
				startCurrentPhaseTime = 0;
				break;
			case 6:
				// Starting the clock 2000 ms ahead delays the first credits scroll.
				birthTime = System.currentTimeMillis() + 2000;
				aboutYCounter = 0;
				gameState = GAME_STATE_ABOUT;
				break;
			case 7:
				this.saveStuff();
				bWantToExit = true;
				break;
			default:
				break;
			}
		} else if (Keyboard.KeySoftLeft) {
			Keyboard.KeySoftLeft = false;
			this.saveStuff();
			bWantToExit = true;
		}
	}	

	public void processLoading() {
		// Loads the next level while the map screen animates. Past the last level, nextLevel runs
		// directly and the map is skipped.
		if (iCurrentLevel + 1 >= NUMBER_OF_LEVELS) {
			this.nextLevel();
			return;
		}
		// A helper thread repaints the map about once a second until mapThread stops pointing at
		// it. keyPressed clears the field when play starts. The wait is on the Runnable itself, so
		// it does not hold the canvas monitor that the paint methods take.
		this.mapThread = new Thread(new Runnable() {
			public void run() {
				while (Canvas3D.this.mapThread == Thread.currentThread()) {
					Canvas3D.this.paintLocationsMap();
					synchronized (this) {
						try {
							wait(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		this.mapThread.start();
		// The map stays up for at least 3000 ms in total. If loading took 1200 ms, the thread
		// waits a further 1800 ms, and a load that took longer waits no more.
		long startLoadingTime = System.currentTimeMillis();
		final int DELAY = 3000;
		this.nextLevel();
		startLoadingTime = System.currentTimeMillis() - startLoadingTime;
		if (startLoadingTime <= DELAY) {
			synchronized (this) {
				try {
					this.wait(DELAY - startLoadingTime);
				} catch (Exception e) {
				}
			}
		}
		// From here, fire or the right soft key in keyPressed starts play.
		gameState = GAME_STATE_MAP_LOADED;
		this.repaint();
	}

	void processOptions() {
		// Left or right changes the selected option. Sound toggles and starts or stops the intro
		// music, vibration toggles with a 1000 ms buzz as feedback, and difficulty cycles through
		// 0, 1, 2.
		if (Keyboard.KeyLeft || Keyboard.KeyRight) {
			Keyboard.KeyRight = false;
			Keyboard.KeyLeft = false;
			if (iCurrentOptionsItem == 0) {
				SoundManager.SoundIsOn = !SoundManager.SoundIsOn;
				if (!SoundManager.SoundIsOn)
					DanD.stopSound();
				else
					DanD.playSound(DanD.SOUND_INTRO, -1);
			} else if (iCurrentOptionsItem == 1) {
				SoundManager.VibraIsOn = !SoundManager.VibraIsOn;
				SoundManager.vibrate(1000);
			} else {
				difficultyLevel++;
				difficultyLevel = (difficultyLevel > 2 ? 0 : difficultyLevel);
			}
		} else if (Keyboard.KeyUp) {
			Keyboard.KeyUp = false;
			iCurrentOptionsItem--;
			// In the pause menu the difficulty row is skipped. Up from 0 wraps to 2 and lands on
			// 1, and down from 1 reaches 2 and wraps to 0.
			iCurrentOptionsItem = (iCurrentOptionsItem < 0 ? 2
					: iCurrentOptionsItem);
			if ((gameState == GAME_STATE_PAUSE) && (iCurrentOptionsItem == 2))
				iCurrentOptionsItem = 1;
		} else if (Keyboard.KeyDown) {
			Keyboard.KeyDown = false;
			iCurrentOptionsItem++;
			iCurrentOptionsItem = (iCurrentOptionsItem > 2 ? 0
					: iCurrentOptionsItem);
			if ((gameState == GAME_STATE_PAUSE) && (iCurrentOptionsItem == 2))
				iCurrentOptionsItem = 0;
		} else if (Keyboard.KeySoftLeft) {
			Keyboard.KeySoftLeft = false;
			// The left soft key quits only from the pause menu, resetting the level index, camera
			// distance and hero position.
			if (gameState == GAME_STATE_PAUSE) {
				iCurrentLevel = 0;
				CAMERA_DISTANCE = 220;
				Hero.hero_z = 0;
				Hero.hero_x = 0;
				Hero.hero_y = 100;
				gameState = GAME_STATE_INTRO;
			}
		} else if (Keyboard.KeySoftRight | Keyboard.KeyFire) {
			Keyboard.KeyFire = false;
			Keyboard.KeySoftRight = false;
			if (gameState == GAME_STATE_OPTIONS) {
				gameState = GAME_STATE_INTRO;
			} else {
				// Resuming from pause returns to the final fight on level index 14 and to normal
				// play otherwise. The menu music stops.
				if (iCurrentLevel < 14)
					gameState = GAME_STATE_GAME;
				else
					gameState = GAME_STATE_FINAL_FIGHT;
				DanD.stopSound();
			}
		}
	}

	void processStatistics() {
		if (isShowedAllBonuses) {
			// After the tally, the left soft key saves the current level index, score and lives.
			// The continue item later restarts from that index, and loading advances it to the
			// next level.
			if (Keyboard.KeySoftLeft) {
				Keyboard.KeySoftLeft = false;
				savedLevel = iCurrentLevel;
				savedScores = scores;
				savedLives = Hero.numberOfLives;
				this.saveStuff();
				// Setting KeyFire makes the continue branch below run in the same call, so saving
				// also moves on to the map.
				Keyboard.KeyFire = true;
			}
			if (Keyboard.KeySoftRight | Keyboard.KeyFire) {
				Keyboard.KeyFire = false;
				Keyboard.KeySoftRight = false;
				gameState = GAME_STATE_LOCATIONS_MAP;
				// Resets the tally counters so the next level's statistics start from their first
				// row.
				statisticsState = 0;
				numOfShowedBonuses = 0;
				showedEnemies = 0;
			}
		} else {
			if (Keyboard.KeySoftRight) {
				Keyboard.KeySoftRight = false;
				// During the tally, the right soft key only skips to the end. paintStatistics then
				// pays out the remainder at once.
				isShowedAllBonuses = true;
			}
		}
	}

	public synchronized void processTutorial() {
		// Each tick, keeps lives at 5 or more. It then checks the current stage's goal, moves
		// enemies, clouds and the hero, applies turning and camera easing, and advances the stage
		// once its goal flags are met. The right soft key leaves to the intro.
		if (Hero.numberOfLives < 5)
			Hero.numberOfLives = 5;
		tutorialTickCounter++;
		if (hero.m_iDeathState != -1) {
			Keyboard.keyReleasedAll();
			currentAfterDeatCameraRotationTime++;
		}
		switch (tutorialStage) {
		// Stage 0 sets one bit per direction key. All four pressed gives 1 | 2 | 4 | 8 = 15.
		case 0:
			if (Keyboard.KeyRight)
				tutorialFlags |= 1;
			if (Keyboard.KeyLeft)
				tutorialFlags |= 2;
			if (Keyboard.KeyUp)
				tutorialFlags |= 4;
			if (Keyboard.KeyDown)
				tutorialFlags |= 8;
			break;
		case 1:
			// Stage 1 must see, in order, a jump, a landing, a double jump and another landing.
			// Each step requires the previous flag value, and the sequence ends at 4.
			if (hero.isJumping() && tutorialFlags == 0) {
				tutorialFlags = 1;
			}

			if ((hero.isStanding() || hero.isWalking()) && tutorialFlags == 1) {
				tutorialFlags = 2;
			}

			if (hero.isDoubleJumping() && tutorialFlags == 2) {
				tutorialFlags = 3;
			}

			if ((hero.isStanding() || hero.isWalking())
					&& tutorialFlags == 3) {
				tutorialFlags = 4;
			}
			break;
		case 2:
			// Stage 2 is met on landing on platforms 19 to 27, the last 3x3 area of the first
			// course.
			if ((hero.isStanding() || hero.isWalking())
					&& Hero.currentPlatformIndex > 18
					&& Hero.currentPlatformIndex < 28) {
				tutorialFlags = 1;
			}
			break;
		case 3:
			// Stage 3 is met on landing on platforms 9 to 17, the far 3x3 area reached by the
			// clouds.
			if ((hero.isStanding() || hero.isWalking())
					&& Hero.currentPlatformIndex < 18
					&& Hero.currentPlatformIndex > 8) {
				tutorialFlags = 1;
			}
			break;
		case 4:
			// Stage 4 needs five rings eaten and the hero on the ground. Stage 5 needs ten rings
			// and a landing on platforms 12 to 20.
			if (Hero.iBonusesEaten >= 5
					&& (hero.isStanding() || hero.isWalking())) {
				tutorialFlags = 1;
			}
			break;
		case 5:
			if (Hero.iBonusesEaten >= 10
					&& (hero.isStanding() || hero.isWalking())
					&& Hero.currentPlatformIndex < 21
					&& Hero.currentPlatformIndex > 11) {
				tutorialFlags = 1;
			}
			break;
		default:
			break;
		}
		for (int i = 0; i < enemies.length; i++)
			enemies[i].makeMove();
		for (int i = 0; i < clouds.length; i++) {
			clouds[i].makeMove();
		}
		try {
			hero.process(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (hero.m_iWinState != -1)
			Keyboard.keyReleasedAll();
		// Turning here accelerates by 4 per tick up to 128, resetting to 32. The camera eases
		// between 220 and 320 by 2 per tick, half the in-game rates.
		if (Keyboard.KeyRight) {
			rotationAngle -= rotationStep;
			if (rotationStep < 128)
				rotationStep += 4;
		}
		if (Keyboard.KeyLeft) {
			rotationAngle += rotationStep;
			if (rotationStep < 128)
				rotationStep += 4;
		}
		if (!Keyboard.KeyLeft && !Keyboard.KeyRight) {
			rotationStep = 32;
		}
		while (rotationAngle < 0)
			rotationAngle += 4096;
		rotationAngle = rotationAngle % 4096;

		if (hero.isStanding() && CAMERA_DISTANCE > 220) {
			CAMERA_DISTANCE -= 2;
		}

		if ((hero.isWalking() || hero.isJumping()) && CAMERA_DISTANCE < 320) {
			CAMERA_DISTANCE += 2;
		}
		// Stages 0 and 1 finish on their full flag values and the middle stages on flag 1. Stage 6
		// finishes when the hero's win state changes, and only advances the stage so the final
		// text shows without rebuilding the course.
		switch (tutorialStage) {
		case 0:
			if (tutorialFlags == 15)
				this.nextTutorial();
			break;
		case 1:
			if (tutorialFlags == 4)
				this.nextTutorial();
			break;
		case 6:
			if (hero.m_iWinState != -1) {
				tutorialStage++;
				tutorialFlags = 0;
				startCurrentPhaseTime = System.currentTimeMillis();
			}
			break;
		default:
			if (tutorialFlags == 1)
				this.nextTutorial();
			break;
		}
		if (Keyboard.KeySoftRight) {
			Keyboard.KeySoftRight = false;
			gameState = GAME_STATE_INTRO;
		}
	}

	public static void resetCamera(int newAngle) {
		// Sets the pitch to 40 degrees, the distance to 320 and the player yaw to newAngle.
		// Starting the smoothed yaw a quarter turn (1024) off makes prepareNormalCamera swing the
		// view into place.
		CAMERA_ANGLE = 40;
		CAMERA_DISTANCE = 320;
		rotationAngle = newAngle;
		cameraRotationAngle = rotationAngle + 1024;
	}

	private boolean runningString(Graphics g, String str, int speed,
			int yCoord, long tick) {
		int widthOfStr = ImageFont.stringWidth(str);
		boolean result = false;
		// At 28 pixels per second on a 176-pixel screen, after 10000 ms x is 176 - 280 = -104. A
		// 300-pixel string is gone, and the method returns true, once x reaches -300, after 17000
		// ms.
		int xCoord = (int) Math.max(SCREEN_WIDTH - speed * tick / 1000, -widthOfStr);

		if (xCoord <= -widthOfStr) {
			result = true;
			xCoord = -widthOfStr;
		}
		ImageFont.drawString(g, str, xCoord, yCoord, Graphics.LEFT
				| Graphics.BASELINE);
		return result;
	}

	public void saveStuff() {
		// Rewrites the store from scratch so it always holds one record, in the layout loadStuff
		// reads. A failure to delete (for example, no store yet) is ignored.
		try {
			try {
				RecordStore.deleteRecordStore("save");
			} catch (Exception e) {
			}
			RecordStore myStore = RecordStore.openRecordStore("save", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < iHiscores.length; i++) {
				dos.writeInt(iHiscores[i]);
				dos.writeUTF(strHiscores[i]);
			}

			dos.writeBoolean(SoundManager.SoundIsOn);
			dos.writeBoolean(SoundManager.VibraIsOn);
			dos.writeInt(difficultyLevel);
			dos.writeInt(savedLevel);
			dos.writeInt(savedScores);
			dos.writeInt(savedLives);

			dos.flush();
			dos.close();
			bos.flush();
			bos.close();
			dos = null;
			byte[] data = bos.toByteArray();

			bos = null;
			myStore.addRecord(data, 0, data.length);
			data = null;
			myStore.closeRecordStore();
			myStore = null;
		} catch (Exception e) {
			System.out.println("Error: saving hiscores...");
		}
	}

	protected void showNotify() {
		// When the application returns while paused, the menu music resumes.
		if (gameState == GAME_STATE_PAUSE) {
			DanD.playSound(DanD.SOUND_INTRO, -1);
		}
	}

	/**
	 * Level indexes run 0..14. Index 14 is the Dracula level, and reaching 15 ends the run.
	 */
	public final static int NUMBER_OF_LEVELS = 15;

	public final static int CREDITS_INITIAL_DELAY = 2000;
	public static int CREDITS_START_CLIP_Y;
	public static int CREDITS_END_CLIP_Y;
	public static int aboutYCounter;

	/**
	 * Scratch buffer for one axis of the four Bezier control points, shared by getPointOnBezier
	 * and multForBezier.
	 */
	private static int[] coordsForBez = new int[4];
	public static Random randGen = new Random(System.currentTimeMillis());

	/**
	 * Current per-tick turning step; it grows while a turn key is held.
	 */
	private static int rotationStep = 64;

	/**
	 * Angles throughout use 4096 units per full turn, so 2048 is a half turn. rotationAngle is the
	 * player's chosen yaw, and cameraRotationAngle trails it in prepareNormalCamera.
	 */
	public static int rotationAngle = 2048;
	public static int cameraRotationAngle = 2048;
	public static int currentAfterDeatCameraRotationTime;
	public static int difficultyLevel = 1;
	/**
	 * The after-death camera blend lasts this many ticks, split into two halves when the hero has
	 * two rotations.
	 */
	public static final int AFTER_DEATH_CAMERA_ROTATION_IN_TICKS = 10;
	public static final int AFTER_DEATH_DRAGON_ROTATION_IN_TICKS = 4;
	public static final int CLOUD_HEIGHT = 10;
	public static final int CLOUD_WIDTH = 55;
	/**
	 * Size of one level grid cell in world units. Map coordinates are multiplied by it.
	 */
	public static final int PLATFORM_WIDTH = 68;
	public static final int PLATFORM_HEIGHT = 10;
	public static final int GAME_STATE_INTRO = 1;
	public static final int GAME_STATE_GAME = 2;
	public static final int GAME_STATE_ABOUT = 3;
	public static final int GAME_STATE_TUTORIAL = 4;
	public static final int GAME_STATE_STATISTICS = 5;
	public static final int GAME_STATE_HISCORES = 6;
	public static final int GAME_STATE_OPTIONS = 7;
	public final static int GAME_STATE_INPUTNAME = 8;
	public final static int GAME_STATE_HELP = 9;
	public final static int GAME_STATE_LOADING = 10;
	public final static int GAME_STATE_STARTUPING = 11;
	public final static int GAME_STATE_LOCATIONS_MAP = 12;
	public final static int GAME_STATE_HAPPY_END = 13;
	public final static int GAME_STATE_MAP_LOADED = 14;
	public final static int GAME_STATE_PAUSE = 15;
	public final static int GAME_STATE_FINAL_FIGHT = 16;
	public final static int GAME_STATE_CHEAT_MESSAGE = 17;
	/**
	 * The location constants also index RM.allImages for the panorama (paint uses iCurrentLocation
	 * directly), and subtracting LOCATION_FOREST gives 0-based location numbers.
	 */
	public final int LOCATION_FOREST = 4;
	public final int LOCATION_VOLCANOS = 5;
	public final int LOCATION_CEMETERY = 6;
	public final int LOCATION_DRACULA = 7;
	/**
	 * Squared horizontal distances, compared without a square root, for radii of 8, 10 and 3
	 * platform widths.
	 */
	public final static int MAX_DISTANCE_FORWARD = 64 * PLATFORM_WIDTH
			* PLATFORM_WIDTH;
	public final static int MAX_DISTANCE_FORWARD_CAM = 100 * PLATFORM_WIDTH
			* PLATFORM_WIDTH;
	public final static int MAX_DISTANCE_BACKWARD = 9 * PLATFORM_WIDTH
			* PLATFORM_WIDTH;
	/**
	 * The camera pitch in degrees. The distance starts at 4096 until resetCamera sets 320; play
	 * then keeps it between 220 and 320.
	 */
	public static int CAMERA_ANGLE = 40;
	public static int CAMERA_DISTANCE = 4096;
	public static int KEY_LEFT_SOFT1 = -6;
	public static int KEY_LEFT_SOFT2 = 0;
	public static int KEY_RIGHT_SOFT1 = -7;
	public static int KEY_RIGHT_SOFT2 = 0;
	public static boolean bWantToExit = false;
	public final static int MAX_LENGTH_OF_NICKNAME = 8;
	public static int StringsStartY;
	public static int StringsEndY;
	public static int StringsDeltaY;
	public static int CharsInString;
	public static int HelpLength;
	public static int topItem;
	public static int nextPageString;
	/**
	 * The help pages run 0..7. The last page holds the scrolling controls text.
	 */
	private final int NUMBER_OF_HELP_PAGES = 8;
	public static int itemsPerFrame;
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static long gameStartTime = 0;
	public static int iCurrentLevel = 0;
	public static int iCurrentLocation = 4;
	public static Platform[] platforms;
	public static Enemy[] enemies;
	public static Cloud[] clouds;
	public static Bonus[] bonuses;
	public static Environment[] trees;
	public static Gates gates;
	public static Hero hero;
	public static Fireball fireball;
	private static Light bkgLight;
	public static Effect3D effect;
	public static AffineTrans cameraMatrix;
	public static AffineTrans cameraShift;
	public static Vector3D cameraPosition;
	public static Vector3D trueCameraDirection;
	public InputText pInputText;
	private static int iCurrentHelpPage = 0;
	private static int iCurrentHelpAngle = 0;
	private static int iCurrentHelpFrame = 0;
	private static int iCurrentOptionsItem = 0;
	private static int iCurrentItem = 0;
	/**
	 * True while the camera flies along the level's waypoints; it switches both camera setup and
	 * culling.
	 */
	private static boolean waypointsPhase;
	public static boolean isShowedAllBonuses = false;
	/**
	 * Eight table entries, kept sorted from highest score down by nextLevel's insertion.
	 */
	public static int[] iHiscores = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public static String[] strHiscores;
	public static int currentHiscoresIndex = -1;
	/**
	 * Starts in the startup state until initialisation moves it on. init sets it to the intro.
	 */
	public static int gameState = GAME_STATE_STARTUPING;
	/**
	 * The map-repaint thread keeps running only while this field still refers to it.
	 */
	Thread mapThread;
	public static int iMapTicks = 0;
	/**
	 * waypoints holds six ints per record (anchor and handle points), and lookPoints holds three
	 * per record.
	 */
	public static int[] waypoints = new int[0];
	public static int[] lookPoints = new int[0];
	public static Constants constants = new Constants();
	/**
	 * Sequence of key codes that processIntro matches one at a time to toggle cheat mode.
	 */
	public static int[] cheatCode = { 55, 51, 51, 49, 48, 49 };

	// Items counters
	public static int[] collectedBonuses = new int[Bonus.BONUS_SCORES.length];
	/**
	 * All four counter arrays are indexed by type and sized to the score tables. loadLevel counts
	 * the totals, the cheat key copies the totals into the collected counters, and paintStatistics
	 * spends the collected counts.
	 */
	public static int[] collectedEnemies = new int[Enemy.ENEMY_SCORES.length];
	public static int[] allBonusesOnLevel = new int[Bonus.BONUS_SCORES.length];
	public static int[] allEnemiesOnLevel = new int[Enemy.ENEMY_SCORES.length];
	public static int collectedScores;
	/**
	 * The saved level is -1 when there is no saved progress. These three values are written only
	 * from the statistics screen's save key.
	 */
	private static int savedLevel = -1;
	private static int savedScores = 0;
	private static int savedLives = 5;

	public static boolean DEBUG_PHISICS = false;
	public static int tutorialStage;
	int tutorialFlags;

	public static int showedEnemies = 0;
	public static int numOfRingsToShow = 0;
	public static int numOfHeartsToShow = 0;
	public static int numOfBonusesToShow = 0;
	public static int bonusToShow = 0;
	int tutorialTickCounter;
	long startCurrentPhaseTime;

	public static int numOfShowedBonuses = 0;
	/**
	 * Bonus types revealed so far on the statistics screen, in order. numOfShowedBonuses is the
	 * number of valid entries.
	 */
	public static int[] bonusesToShow = new int[Bonus.BONUS_SCORES.length];
	public static int scores = 0;
	/**
	 * Next bonus type to examine in the statistics reveal. It reaches the table length when all
	 * are revealed.
	 */
	public static int statisticsState = 0;
	public final static int next_bomusDelay = 500;
	long flashingCounter;
	public static String[] HelpStrings;
	public static int statisticsZombieAnim = 0;
	public static int statisticsBatAnim = 0;
	public static int statisticsKnightAnim = 0;
	private long birthTime;
	/**
	 * Statistics layout offsets, used as they are for screens taller than 320 pixels and
	 * overridden per tier otherwise.
	 */
	int bonusXPos = 25;
	int bonusYDist = 23;
	int bonusYPos = -145;
	int enemiesXPos = -45;
	int enemiesYPos = -170;
	int enemiesYDist = 30;
	int enemiesScoresX = 65;
	int enemiesScoresY = 33;
	int scoresX = 135;
	int scoresY = 63;

	/**
	 * Statistics pacing clocks: lstTime gates counting steps at 50 ms, and lstTime2 gates reveals
	 * at 500 ms.
	 */
	public static long lstTime = 0, lstTime2 = 0;

	public static int currentCodePos = 0;
	/**
	 * Flyover progress. tickCounter runs 0..PRECISION within a segment, and pointCounter is the
	 * current segment.
	 */
	static int tickCounter = 0;
	static int pointCounter = 0;
	/**
	 * Fixed-point 1.0 for the Bezier parameter and the look-point interpolation.
	 */
	private final static int PRECISION = 128;

	/**
	 * The point the flyover camera aims at, interpolated between look points each tick.
	 */
	private static Vector3D currentCameraLookPoint = new Vector3D();
	private static Vector3D oldtCameraLookPoint = new Vector3D();

	public static long lstMapTime = 0;

	int oldCurrentLocation;

	/**
	 * The flyover camera's current position on the curve, shared with the camera culling test.
	 */
	private static Vector3D waypointCameraPosition = new Vector3D();

	private int lightAmbi = 2048;

	/**
	 * Light direction and intensities for the shared Effect3D. 4096 is full strength and 2048 is
	 * half for the ambient term.
	 */
	private Vector3D lightDirVec = new Vector3D(-146, 293, 439);

	private int lightDir = 4096;

	private Graphics3D cachedGraphics3D;

	/**
	 * Fixed target for the menu, help and statistics camera, matching the hero's start height of
	 * 100 in init.
	 */
	private static final int[] stubCoordForDragon = { 0, 100, 0 };

	static String[] currStrings;
	/**
	 * Which of the four bonus figures help page 5 shows. It advances every 5000 ms from
	 * lastBonusUpdateTime.
	 */
	static int currentHelpBonus = 0;
	static long lastBonusUpdateTime = 0;

}
