/*
 * Drives the real game with key codes on the live game loop: PLAY with its fly-over, a first level
 * walked to the gates, the statistics with SAVE and CONTINUE, the pause, the sound option and the
 * cheat key. walkToTheGates holds UP and, every 10 ms, asks groundAhead whether a platform lies in
 * front of the hero, reading his static position and the level's platforms. Every test starts from
 * the main menu through Game.toMainMenu, because all of them share the one MIDlet that Game.start
 * launches.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import javax.microedition.media.Player;

import com.mascotcapsule.micro3d.v3.Vector3D;

// PLAY, the fly-over, a level played to the gates, the statistics, SAVE, NEXT and CONTINUE;
// the pause, the sound and the cheat in a level
public class LevelTest {
	// true when a platform at the hero's height stands under the point ahead of him
	static boolean groundAhead(int ahead) {
		// A platform counts when it is within 34 on x and z of the point ahead and less than 68
		// from the hero's y. With the hero at z 100 and ahead 40, it accepts a platform whose z
		// lies from 106 to 174.
		for (int i = 0; i < Canvas3D.platforms.length; i++) {
			Platform p = Canvas3D.platforms[i];
			if (Math.abs(p.getX() - Hero.hero_x) <= 34 && Math.abs(p.getZ() - (Hero.hero_z + ahead)) <= 34
					&& Math.abs(p.getY() - Hero.hero_y) < 68)
				return true;
		}
		return false;
	}

	// walks forward, jumping where the ground ends, until the game leaves the level
	static void walkToTheGates() throws Exception {
		Game.hold(Game.UP);
		// The 90-second cap ends the walk even if the level never ends. The loop stops as soon as
		// the state leaves GAME_STATE_GAME.
		long end = System.currentTimeMillis() + 90000;
		while (Canvas3D.gameState == Canvas3D.GAME_STATE_GAME && System.currentTimeMillis() < end) {
			if (Canvas3D.hero.isStanding() || Canvas3D.hero.isWalking())
				if (!groundAhead(40 + Math.abs(Canvas3D.hero.rigidBody.velocityZ)))
					Game.press(Game.FIRE);
			Game.sleep(10);
		}
		// UP is let go whether the level ended or the time ran out, so the key is not left
		// pressed.
		Game.release(Game.UP);
	}

	@Before
	public void atTheMainMenu() throws Exception {
		Game.start();
		Game.toMainMenu();
	}

	@Test
	public void levelOnePlayedToTheStatisticsThenSavedAndContinued() throws Exception {
		Game.enterLevel(0);
		assertEquals(0, Canvas3D.iCurrentLevel);
		// Game.field reads the private flag by reflection; it is true while the camera follows its
		// waypoints.
		assertTrue("the fly-over starts", (Boolean) Game.field(Canvas3D.class, "waypointsPhase"));
		Game.waitFor("the fly-over's second leg", 5000, new Game.Condition() {
			public boolean holds() {
				// Waiting for the second leg shows that the fly-over moves on by itself before
				// SKIP cuts it short.
				return Canvas3D.pointCounter == 1;
			}
		});
		Game.press(Game.LEFT_SOFT);
		assertFalse("SKIP ends the fly-over", (Boolean) Game.field(Canvas3D.class, "waypointsPhase"));

		walkToTheGates();
		assertEquals(Canvas3D.GAME_STATE_STATISTICS, Canvas3D.gameState);
		// The hero starts the level with five lives. Each heart adds one, so a walk with no fall
		// keeps exactly 5 plus the hearts.
		assertEquals("no life lost on the way, and a life for each heart",
				5 + Canvas3D.collectedBonuses[Bonus.BONUS_TYPE_HEART], Hero.numberOfLives);
		int bonusScore = Canvas3D.collectedScores;
		int lives = Hero.numberOfLives;
		assertTrue(bonusScore > 0);
		Game.press(Game.RIGHT_SOFT); // SKIP: the whole tally at once
		assertTrue(Canvas3D.isShowedAllBonuses);
		assertEquals(bonusScore, Canvas3D.scores);

		Game.press(Game.LEFT_SOFT); // SAVE, then on
		Game.waitState(Canvas3D.GAME_STATE_MAP_LOADED, 20000);
		assertEquals(1, Canvas3D.iCurrentLevel);
		// After NEXT the camera of the new level looks from the first three values of lookPoints.
		Vector3D look = (Vector3D) Game.field(Canvas3D.class, "currentCameraLookPoint");
		assertArrayEquals("the next fly-over looks from its start", new int[] { Canvas3D.lookPoints[0],
				Canvas3D.lookPoints[1], Canvas3D.lookPoints[2] }, new int[] { look.x, look.y, look.z });
		Game.press(Game.FIRE);
		Game.waitState(Canvas3D.GAME_STATE_GAME, 5000);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(Canvas3D.GAME_STATE_PAUSE, 5000);
		Game.press(Game.LEFT_SOFT); // EXIT to the main menu
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);

		// Difficulty, lives and score are zeroed before the reload and CONTINUE, so the asserts
		// below see only what the record store gives back.
		Canvas3D.difficultyLevel = 0;
		DanD.canvas.loadStuff(); // as at the next start
		assertEquals(1, Canvas3D.difficultyLevel);
		Hero.numberOfLives = 0;
		Canvas3D.scores = 0;
		Game.enterLevel(1); // CONTINUE
		assertEquals(1, Canvas3D.iCurrentLevel);
		assertEquals(bonusScore, Canvas3D.scores);
		assertEquals(lives, Hero.numberOfLives);
	}

	@Test
	public void theFlyOverEndsByItself() throws Exception {
		Game.enterLevel(0);
		assertTrue((Boolean) Game.field(Canvas3D.class, "waypointsPhase"));
		Game.waitFor("the fly-over's end", 10000, new Game.Condition() {
			public boolean holds() throws Exception {
				return !(Boolean) Game.field(Canvas3D.class, "waypointsPhase");
			}
		});
		assertEquals(Canvas3D.GAME_STATE_GAME, Canvas3D.gameState);
	}

	@Test
	public void pauseHoldsTheLevelTillItResumes() throws Exception {
		Game.enterLevel(0);
		// LEFT_SOFT skips the fly-over so the hero can walk at once.
		Game.press(Game.LEFT_SOFT);
		Game.hold(Game.UP);
		// UP is held 300 ms before the pause, so the hero has moved off z 0 and the check that z
		// stays frozen means something.
		Game.sleep(300);
		Game.press(Game.RIGHT_SOFT);
		Game.release(Game.UP);
		assertEquals(Canvas3D.GAME_STATE_PAUSE, Canvas3D.gameState);
		int z = Hero.hero_z;
		assertTrue(z > 0);
		Game.sleep(300);
		assertEquals(z, Hero.hero_z);
		Game.press(Game.RIGHT_SOFT); // BACK
		assertEquals(Canvas3D.GAME_STATE_GAME, Canvas3D.gameState);
		// hideNotify alone moves the game into the pause, as happens when the screen is hidden.
		DanD.canvas.hideNotify(); // the game hidden
		assertEquals(Canvas3D.GAME_STATE_PAUSE, Canvas3D.gameState);
	}

	@Test
	public void soundPlaysOnlyWhenSwitchedOn() throws Exception {
		Game.enterLevel(0);
		Game.press(Game.LEFT_SOFT);
		SoundManager sounds = DanD.soundManager;
		for (int on = 0; on < 2; on++) {
			Game.press(Game.RIGHT_SOFT); // the pause has the sound option
			// RIGHT is pressed only when the option differs from the wanted one, so the first
			// round turns the sound off and the second turns it on, whatever it was before.
			if (SoundManager.SoundIsOn != (on == 1))
				Game.press(Game.RIGHT);
			Game.press(Game.RIGHT_SOFT);
			sounds.stop();
			Game.press(Game.FIRE); // a jump
			Game.sleep(100);
			Player jump = sounds.Players[DanD.SOUND_JUMP];
			// The jump counts as played when its player is either the last sound or the melody.
			assertEquals(on == 1, sounds.LastSound == jump || sounds.SoundMelody == jump);
			// The one-second wait lets the hero land before the next round's jump.
			Game.sleep(1000); // lands
		}
	}

	@Test
	public void inCheatModePoundEndsTheLevelWithEverythingCollected() throws Exception {
		// Cheat mode is on only for entering the level and the POUND press, and is switched off
		// right after, so the other tests run without it.
		DanD.cheatMode = true;
		Game.enterLevel(0);
		Game.press(Game.POUND);
		DanD.cheatMode = false;
		assertEquals(Canvas3D.GAME_STATE_STATISTICS, Canvas3D.gameState);
		assertArrayEquals(Canvas3D.allBonusesOnLevel, Canvas3D.collectedBonuses);
		assertArrayEquals(Canvas3D.allEnemiesOnLevel, Canvas3D.collectedEnemies);
		// total starts from the score before the tally and adds, for each bonus type and each
		// enemy type, its count times its score; two of a type worth 25 add 50.
		int total = Canvas3D.scores;
		for (int i = 0; i < Bonus.BONUS_SCORES.length; i++)
			total += Canvas3D.allBonusesOnLevel[i] * Bonus.BONUS_SCORES[i];
		for (int i = 0; i < Enemy.ENEMY_SCORES.length; i++)
			total += Canvas3D.allEnemiesOnLevel[i] * Enemy.ENEMY_SCORES[i];
		// Without SKIP the tally counts up one item at a time, so the test waits up to 20 seconds
		// before it compares.
		Game.waitFor("the tally, one by one", 20000, new Game.Condition() {
			public boolean holds() {
				return Canvas3D.isShowedAllBonuses;
			}
		});
		assertEquals(total, Canvas3D.scores);
		Game.press(Game.RIGHT_SOFT); // NEXT
		Game.waitState(Canvas3D.GAME_STATE_MAP_LOADED, 20000);
	}
}
