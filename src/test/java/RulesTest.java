/*
 * Tests the rules of a level one tick at a time. Each test takes the canvas lock, and scene then
 * swaps the level's platforms, enemies, clouds and bonuses for a few built here and restarts
 * through newGame. After that, step and key call process() a set number of times. The game loop
 * stays blocked on the lock throughout, so positions after N ticks are exact and the asserts can
 * use fixed numbers. The setup enters level 0 only when the game is not already in a level, so
 * most tests reuse the level the last one left.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The rules of a level, played tick by tick: each test builds a small scene of the game's
// own objects and runs the game's process() while the game loop is held off.
public class RulesTest {
	/**
	 * Platforms here stand on a grid with this spacing, so platform(1, 0, 2) sits at x W and z 2W.
	 */
	static final int W = Canvas3D.PLATFORM_WIDTH;

	@Before
	public void inALevel() throws Exception {
		Game.start();
		if (Canvas3D.gameState != Canvas3D.GAME_STATE_GAME) {
			Canvas3D.gameState = Canvas3D.GAME_STATE_INTRO; // whatever the last test left
			Game.enterLevel(0);
			Game.press(Game.LEFT_SOFT); // no fly-over
		}
	}

	static Platform platform(int x, int y, int z) {
		// The last argument is false here; iceKeepsTheHeroSliding passes true for ice.
		return new Platform(x * W, y * W, z * W, W, W, Canvas3D.PLATFORM_HEIGHT, false);
	}

	// a row of platforms along z, from the hero's start on
	static Platform[] row(int length) {
		Platform[] row = new Platform[length];
		for (int i = 0; i < length; i++)
			row[i] = platform(0, 0, i);
		return row;
	}

	// the level's objects as loadLevel leaves them, with the goal far away (the last
	// platform), then newGame: the hero drops onto platforms[0]
	static void scene(Platform[] platforms, Enemy[] enemies, Cloud[] clouds, Bonus[] bonuses) {
		// The caller already holds the canvas lock. Waiting for the loop to block on it keeps the
		// swap below and every later tick out of the loop's hands.
		Game.loopHeld();
		Canvas3D.platforms = new Platform[platforms.length + 1];
		System.arraycopy(platforms, 0, Canvas3D.platforms, 0, platforms.length);
		// This extra platform is 100 grid steps out, beyond the reach of the few ticks any test
		// runs.
		Canvas3D.platforms[platforms.length] = platform(0, 0, 100);
		Canvas3D.enemies = enemies;
		Canvas3D.clouds = clouds;
		Canvas3D.bonuses = bonuses;
		// Resetting the checkpoint and releasing all keys keeps the previous test's checkpoint and
		// held keys out of this scene.
		Hero.currentCheckpoint = -1;
		Keyboard.keyReleasedAll();
		Canvas3D.hero = new Hero(0, 0, 0);
		Canvas3D.newGame();
		Canvas3D.collectedScores = 0;
		// Thirty ticks give the hero time to land on platforms[0] before the test starts.
		step(30);
		assertTrue("the hero stands", Canvas3D.hero.m_bIsOnThePlatform);
	}

	static void scene(Platform[] platforms) {
		scene(platforms, new Enemy[0], new Cloud[0], new Bonus[0]);
	}

	static void step(int ticks) {
		for (int i = 0; i < ticks; i++)
			DanD.canvas.process();
	}

	static void key(int key, int ticks) {
		// The key is down for exactly the given number of ticks and is released after the last
		// one, with no tick after the release.
		DanD.canvas.keyPressed(key);
		step(ticks);
		DanD.canvas.keyReleased(key);
	}

	@Test
	public void walkingTurningAndStrafing() {
		synchronized (DanD.canvas) {
			Platform[] field = new Platform[25];
			for (int i = 0; i < field.length; i++)
				field[i] = platform((i + 12) % 25 % 5 - 2, 0, (i + 12) % 25 / 5 - 2); // the middle first
			scene(field);
			int z = Hero.hero_z;
			key(Game.UP, 5);
			// Five ticks of UP move 50, which is 10 per tick; three ticks of strafing below give
			// 30 the same way.
			assertEquals("forward is +z at the start", z + 50, Hero.hero_z);
			key(Game.DOWN, 5);
			assertEquals(z, Hero.hero_z);
			key(Game.STRAFE_LEFT, 3);
			assertEquals(30, Hero.hero_x);
			key(Game.STRAFE_RIGHT, 3);
			assertEquals(0, Hero.hero_x);
			int angle = Canvas3D.rotationAngle;
			key(Game.LEFT, 4);
			assertTrue("4 turns left", Canvas3D.rotationAngle > angle);
			// Setting the angle directly to 3072 gives a known heading, and UP then moves along +x
			// only.
			Canvas3D.rotationAngle = 3072;
			key(Game.UP, 5);
			assertEquals("turned a quarter, forward is +x", 50, Hero.hero_x);
			assertEquals(z, Hero.hero_z);
		}
	}

	@Test
	public void onlyTheBigDragonJumpsTwice() {
		synchronized (DanD.canvas) {
			int[] top = new int[2];
			for (int size = 0; size < 2; size++) {
				// The test uses size 6 for the small dragon and 7 for the big one; size 0 is set
				// again afterwards for later tests.
				Hero.setSize(size == 0 ? 6 : 7);
				scene(row(1));
				int ground = Hero.hero_y;
				// FIRE stays down for 11 ticks (i from 0 to 10) and then 19 more ticks follow; the
				// highest hero_y over all 30 is kept.
				DanD.canvas.keyPressed(Game.FIRE); // held to the top of the first jump
				top[size] = ground;
				for (int i = 0; i < 30; i++) {
					step(1);
					top[size] = Math.max(top[size], Hero.hero_y);
					if (i == 10)
						DanD.canvas.keyReleased(Game.FIRE);
				}
				// The peak is measured from the ground, so the 64 asserted below is a jump height
				// and not a position.
				top[size] -= ground;
			}
			Hero.setSize(0);
			assertEquals("one jump of the small dragon", 64, top[0]);
			assertTrue("the big one jumps again in the air", top[1] > 100);
		}
	}

	@Test
	public void fallingCostsALifeAndRestartsAtTheLastCheckpoint() {
		synchronized (DanD.canvas) {
			for (int difficulty = 1; difficulty <= 2; difficulty++) {
				Canvas3D.difficultyLevel = difficulty;
				Platform[] platforms = row(3);
				platforms[1].checkpointType = 1; // a checkpoint up to normal difficulty
				platforms[1].checkpointAngle = 2048;
				scene(platforms);
				int lives = Hero.numberOfLives;
				DanD.canvas.keyPressed(Game.UP);
				// With only three platforms, walking forward ends in a fall off the far end; the
				// cap of 100 ticks stops the loop if no life is lost.
				for (int i = 0; i < 100 && Hero.numberOfLives == lives; i++)
					step(1);
				DanD.canvas.keyReleased(Game.UP);
				assertEquals(lives - 1, Hero.numberOfLives);
				// At difficulty 1 the checkpoint on platforms[1] counts and the hero restarts
				// there; at 2 it does not, and he goes back to platforms[0].
				int restart = difficulty == 1 ? 1 : 0;
				assertEquals(platforms[restart].getZ(), Hero.hero_z);
				// The restart is 100 above the platform, so the hero drops back onto it.
				assertEquals(platforms[restart].getY() + 100, Hero.hero_y);
			}
			// Difficulty is static and read by later tests, so it is set back to 1.
			Canvas3D.difficultyLevel = 1;
		}
	}

	@Test
	public void iceKeepsTheHeroSliding() {
		synchronized (DanD.canvas) {
			Platform[] platforms = new Platform[6];
			for (int i = 0; i < platforms.length; i++)
				platforms[i] = new Platform(0, 0, i * W, W, W, Canvas3D.PLATFORM_HEIGHT, true);
			scene(platforms);
			key(Game.UP, 3);
			int z = Hero.hero_z;
			// After UP is let go, three more ticks with no key must still carry the hero more than
			// 20 along z.
			step(3);
			assertTrue("slides on with no key", Hero.hero_z > z + 20);
		}
	}

	@Test
	public void cloudsCarryTheHeroAndTriggeredOnesWaitForHim() {
		synchronized (DanD.canvas) {
			// The six values are two waypoints of x, y and z: this cloud runs from (5W, 0, 0) to
			// (5W, 0, 4W), and the waiting cloud from (0, 0, W) to (0, 0, 4W).
			Cloud moving = new Cloud(new int[] { 5 * W, 0, 0, 5 * W, 0, 4 * W }, Canvas3D.CLOUD_WIDTH,
					Canvas3D.CLOUD_WIDTH, Canvas3D.CLOUD_HEIGHT);
			moving.isStarted = true;
			Cloud waiting = new Cloud(new int[] { 0, 0, W, 0, 0, 4 * W }, Canvas3D.CLOUD_WIDTH,
					Canvas3D.CLOUD_WIDTH, Canvas3D.CLOUD_HEIGHT);
			waiting.isTriggered = true;
			waiting.setVelocity(2);
			scene(row(1), new Enemy[0], new Cloud[] { moving, waiting }, new Bonus[0]);
			assertTrue(moving.getZ() > 0);
			// The triggered cloud still sits at its first waypoint, since the hero has not stood
			// on it yet.
			assertEquals(W, waiting.getZ());
			Canvas3D.hero.moveTo(0, 60, W);
			step(10);
			assertTrue("the hero stands on the cloud", waiting.bHeroOnMe);
			int z = Hero.hero_z;
			int cloudZ = waiting.getZ();
			step(20);
			// Twenty ticks at velocity 2 move the cloud 40, and the hero standing on it moves the
			// same 40.
			assertEquals(cloudZ + 40, waiting.getZ());
			assertEquals("carried along", z + 40, Hero.hero_z);
		}
	}

	// where each goes on a way of several axes: one at a time, x first
	@Test
	public void cloudsAndEnemiesReachAWaypointOnTwoAxes() {
		synchronized (DanD.canvas) {
			Cloud cloud = new Cloud(new int[] { 5 * W, 0, 0, 6 * W, 0, 2 * W }, Canvas3D.CLOUD_WIDTH,
					Canvas3D.CLOUD_WIDTH, Canvas3D.CLOUD_HEIGHT);
			cloud.isStarted = true;
			// The zombie's way goes from (-5W, 0, 0) to (-4W, 0, W), so both x and z must change.
			Enemy zombie = new Enemy(new int[] { -5 * W, 0, 0, -4 * W, 0, W }, Enemy.ENEMY_TYPE_ZOMBIE, 2);
			scene(row(1), new Enemy[] { zombie }, new Cloud[] { cloud }, new Bonus[0]);
			boolean cloudThere = false, zombieThere = false;
			// The flags are set if either object was at its waypoint in any of the 100 ticks, so
			// neither has to stay there.
			for (int i = 0; i < 100; i++) {
				step(1);
				cloudThere |= cloud.getX() == 6 * W && cloud.getZ() == 2 * W;
				zombieThere |= zombie.x == -4 * W && zombie.z == W;
			}
			assertTrue(cloudThere);
			assertTrue(zombieThere);
		}
	}

	@Test
	public void aFallingPlatformShakesThenDrops() {
		synchronized (DanD.canvas) {
			Platform[] platforms = row(1);
			platforms[0].isFalling = true;
			scene(platforms);
			// The hero standing on the falling platform during scene's settling ticks has already
			// started it.
			assertTrue(platforms[0].fallingStarted);
			step(5);
			assertEquals("shakes first", 0, platforms[0].getY());
			// The drop waits on the clock and not on ticks, so the 2.1-second sleep passes while
			// the loop is held and the next ticks see the time as over.
			Game.sleep(2100);
			step(10);
			assertTrue("then drops with the hero", platforms[0].getY() < 0);
			assertTrue(Hero.hero_y < 32);
		}
	}

	@Test
	public void bonusesScoreOnceAndHeartsGiveLives() {
		synchronized (DanD.canvas) {
			Bonus ring = new Bonus(0, W, W, Bonus.BONUS_TYPE_RING);
			Bonus heart = new Bonus(0, W, 2 * W, Bonus.BONUS_TYPE_HEART);
			scene(row(4), new Enemy[0], new Cloud[0], new Bonus[] { ring, heart });
			int lives = Hero.numberOfLives;
			// Clearing the counts first means the single ring counted below does not depend on
			// earlier tests.
			java.util.Arrays.fill(Canvas3D.collectedBonuses, 0);
			// Walking 25 ticks forward and 25 back passes over both bonuses. The ring's score
			// counted once and a single extra life show that each bonus is taken only once.
			key(Game.UP, 25);
			key(Game.DOWN, 25);
			assertTrue(ring.isEaten() && heart.isEaten());
			assertEquals(Bonus.BONUS_SCORES[Bonus.BONUS_TYPE_RING], Canvas3D.collectedScores);
			assertEquals(1, Canvas3D.collectedBonuses[Bonus.BONUS_TYPE_RING]);
			assertEquals(lives + 1, Hero.numberOfLives);
		}
	}

	// an enemy that stays where it is put: its only waypoint
	static Enemy standing(int type, int z) {
		// With a single waypoint at (0, 0, z), the enemy has nowhere to move.
		return new Enemy(new int[] { 0, 0, z }, type, 1);
	}

	@Test
	public void aStompKillsAndCountsByTypeForTheStatistics() {
		synchronized (DanD.canvas) {
			Hero.setSize(7); // the big dragon: one stomp kills a zombie
			Enemy zombie = standing(Enemy.ENEMY_TYPE_ZOMBIE, 2 * W);
			Enemy bat = standing(Enemy.ENEMY_TYPE_BAT, 4 * W);
			scene(row(6), new Enemy[] { zombie, bat }, new Cloud[0], new Bonus[0]);
			java.util.Arrays.fill(Canvas3D.collectedEnemies, 0);
			// In each tick, once the hero is on a platform again, he is put 200 above the next
			// living enemy, the zombie first and then the bat. This goes on until the bat dies or
			// 200 ticks pass.
			for (int i = 0; i < 200 && bat.isAlive; i++) {
				Enemy next = zombie.isAlive ? zombie : bat;
				if (Canvas3D.hero.m_bIsOnThePlatform)
					Canvas3D.hero.moveTo(next.x, next.y + 200, next.z);
				step(1);
			}
			Hero.setSize(0);
			assertFalse(zombie.isAlive);
			assertFalse(bat.isAlive);
			assertEquals(1, Canvas3D.collectedEnemies[Enemy.ENEMY_TYPE_ZOMBIE]);
			assertEquals(2, Canvas3D.collectedEnemies[Enemy.ENEMY_TYPE_BAT]); // a bat takes two
			// The test takes -1 in m_iDeathState to mean the hero is not dying.
			assertEquals(-1, Canvas3D.hero.m_iDeathState);

			// the statistics tally, all at once (SKIP)
			Canvas3D.scores = 0;
			// With isShowedAllBonuses set, one paintStatistics call adds the whole tally: 25 for
			// the zombie and 50 for each of the two bat counts, 125 in all.
			Canvas3D.isShowedAllBonuses = true;
			java.util.Arrays.fill(Canvas3D.collectedBonuses, 0);
			Canvas3D.gameState = Canvas3D.GAME_STATE_STATISTICS;
			DanD.canvas.paintStatistics();
			assertEquals(25 + 2 * 50, Canvas3D.scores);
		}
	}

	@Test
	public void aSideContactKillsTheHero() {
		synchronized (DanD.canvas) {
			// The knight runs from 3W back to 0, toward the hero standing at z 0.
			Enemy knight = new Enemy(new int[] { 0, 0, 3 * W, 0, 0, 0 }, Enemy.ENEMY_TYPE_KNIGHT, 4);
			scene(row(4), new Enemy[] { knight }, new Cloud[0], new Bonus[0]);
			int lives = Hero.numberOfLives;
			for (int i = 0; i < 200 && Hero.numberOfLives == lives; i++)
				step(1);
			assertEquals(lives - 1, Hero.numberOfLives);
			assertTrue(knight.isAlive);
			// With no checkpoint reached, the hero restarts on platforms[0], at z 0.
			assertEquals("back at the start", 0, Hero.hero_z);
		}
	}

	// the last life lost in a fall, with this score
	static void lastLifeLost(int score) {
		Canvas3D.gameState = Canvas3D.GAME_STATE_GAME;
		// The platforms stand at 0 and 5W. The hero is placed at 2W, over the gap between them, so
		// he falls within the 60 ticks.
		scene(new Platform[] { platform(0, 0, 0), platform(0, 0, 5) });
		// One life left means this fall ends the game.
		Hero.numberOfLives = 1;
		Canvas3D.scores = score;
		Canvas3D.hero.moveTo(0, 0, 2 * W);
		step(60);
	}

	@Test
	public void withNoLivesLeftTheGameIsOver() {
		synchronized (DanD.canvas) {
			// a score that makes the table goes to the name entry, in its place
			int[] table = { 800, 700, 600, 500, 400, 300, 200, 100 };
			// The table is in descending order, so 650 goes between 700 and 600 at index 2, and
			// 100 drops off the end.
			System.arraycopy(table, 0, Canvas3D.iHiscores, 0, 8);
			lastLifeLost(650);
			assertEquals(Canvas3D.GAME_STATE_INPUTNAME, Canvas3D.gameState);
			assertArrayEquals(new int[] { 800, 700, 650, 600, 500, 400, 300, 200 }, Canvas3D.iHiscores);
			assertEquals(2, Canvas3D.currentHiscoresIndex);

			// one that does not goes to the main menu
			lastLifeLost(50);
			assertEquals(Canvas3D.GAME_STATE_INTRO, Canvas3D.gameState);
			// 50 is below the last entry, 200, so the table stays as it was.
			assertEquals(200, Canvas3D.iHiscores[7]);
			// iHiscores is static and kept for later tests, so it is zeroed afterwards.
			java.util.Arrays.fill(Canvas3D.iHiscores, 0);
		}
	}

	@Test
	public void theNameTakesEightLettersAtMost() {
		synchronized (DanD.canvas) {
			// No scene is built here, so the test waits for the loop to block on the lock itself.
			Game.loopHeld();
			DanD.canvas.prepareInputname(); // as the game over does
			InputText box = DanD.canvas.pInputText;
			for (int i = 0; i < box.abcArray.length; i++)
				for (int j = 0; j < box.abcArray[i].length; j++)
					if (box.abcArray[i][j] != null)
						assertTrue("each letter's cell, as wide as a W, in the box", box.abcArray[i][j].x
								+ ImageFont.stringWidth("W") <= box.x_rect + box.width_rect);
			// Ten FIRE presses on the selected A, but the text stops at eight letters.
			for (int i = 0; i < 10; i++) {
				DanD.canvas.keyPressed(Game.FIRE);
				DanD.canvas.processInputname();
			}
			assertEquals("AAAAAAAA", DanD.canvas.pInputText.getText());
			for (int i = 0; i < 10; i++) {
				DanD.canvas.keyPressed(Game.LEFT_SOFT); // CLEAR, past the first letter too
				DanD.canvas.processInputname();
			}
			assertEquals("", DanD.canvas.pInputText.getText());
			// currentHiscoresIndex is set to the table's last index, 7, before RIGHT_SOFT (OK)
			// confirms the empty name.
			Canvas3D.currentHiscoresIndex = 7;
			DanD.canvas.keyPressed(Game.RIGHT_SOFT);
			DanD.canvas.processInputname();
			assertEquals(Canvas3D.GAME_STATE_INTRO, Canvas3D.gameState);
		}
	}
}
