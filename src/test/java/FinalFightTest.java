/*
 * Plays the last level through the real MIDlet. The setup writes a save record, loads it and
 * continues from it. One test burns Dracula with fireballs on the live game loop until the game
 * passes through the statistics and the name entry to the hiscores. The other holds the loop off
 * and drives process() by hand through two stomps and a bat. Both tests share the static game
 * state that Game.start leaves, so the setup first goes back to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The last level: Dracula, his flights and bats, and the end of the game
public class FinalFightTest {
	@Before
	public void inTheFinalFight() throws Exception {
		Game.start();
		Game.toMainMenu();
		Game.writeSave(13, 1000, 3, 1); // saved after the statistics of level 14
		// loadStuff reads the record just written, so CONTINUE below starts from it and not from
		// whatever an earlier test saved.
		DanD.canvas.loadStuff();
		Game.enterLevel(1); // CONTINUE
		assertEquals(14, Canvas3D.iCurrentLevel);
		assertEquals(Canvas3D.GAME_STATE_FINAL_FIGHT, Canvas3D.gameState);
	}

	@Test
	public void defeatingDraculaEndsTheGameInTheHiscores() throws Exception {
		Enemy dracula = Canvas3D.enemies[0];
		assertTrue(dracula instanceof Dracula);

		// The 30-second cap ends the loop even if Dracula never dies. A fireball is sent only when
		// it is ready; otherwise a 20 ms wait gives the loop time to recharge it.
		long end = System.currentTimeMillis() + 30000;
		while (dracula.isAlive && System.currentTimeMillis() < end)
			if (Canvas3D.fireball.isReady())
				Game.press(Game.FIREBALL);
			else
				Game.sleep(20);
		assertFalse("burnt", dracula.isAlive);
		Game.waitState(Canvas3D.GAME_STATE_STATISTICS, 30000);
		Game.press(Game.RIGHT_SOFT); // SKIP
		// The statistics add at least 666 to the 1000 points in the save.
		assertTrue(Canvas3D.scores >= 1000 + 666);
		Game.press(Game.RIGHT_SOFT); // NEXT: the game is over
		Game.waitState(Canvas3D.GAME_STATE_INPUTNAME, 5000);
		// The save from the setup holds zero for each of the eight hiscores, so a score of at
		// least 1666 takes slot 0.
		assertEquals(0, Canvas3D.currentHiscoresIndex);
		assertEquals(Canvas3D.scores, Canvas3D.iHiscores[0]);

		Game.press(Game.FIRE); // A
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE); // B
		Game.press(Game.DOWN);
		Game.press(Game.FIRE); // and one from the next row
		Game.press(Game.LEFT_SOFT); // CLEAR takes it back
		Game.press(Game.RIGHT_SOFT); // OK
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
		assertEquals("AB", Canvas3D.strHiscores[0]);
		Game.openMenuItem(3, Canvas3D.GAME_STATE_HISCORES);
		Game.press(Game.FIRE);
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	@Test
	public void aStompSendsDraculaToTheOtherEndThenHisBatsCome() throws Exception {
		// Holding the canvas lock stalls the loop's painting, and loopHeld waits until the loop
		// thread is blocked on that lock. From then on only the process() calls below move the
		// game, so each count of ticks is exact.
		synchronized (DanD.canvas) {
			Game.loopHeld();
			Platform[] platforms = Canvas3D.platforms;
			// The z of the first and the last platform are the two ends of the row, read before
			// the stomp swaps them.
			int heroSide = platforms[0].getZ(), draculaSide = platforms[platforms.length - 1].getZ();
			Dracula dracula = (Dracula) Canvas3D.enemies[0];
			// Putting the hero 200 above Dracula lets him fall onto him within the 60-tick cap,
			// which is a stomp.
			Canvas3D.hero.moveTo(dracula.x, dracula.y + 200, dracula.z);
			for (int i = 0; i < 60 && dracula.life == 10; i++)
				DanD.canvas.process();
			assertEquals(9, dracula.life);
			assertEquals("the hero's row comes under him", draculaSide, platforms[0].getZ());
			assertEquals(heroSide, platforms[platforms.length - 1].getZ());
			// Dracula gets up to 300 ticks to fly to the hero's old end and come down to y 0.
			for (int i = 0; i < 300 && (dracula.z != heroSide || dracula.y != 0); i++)
				DanD.canvas.process();
			assertEquals("risen at the other end", 0, dracula.y);

			// This wait runs in real time and not in ticks, so Dracula's waiting time passes on
			// the clock while the loop is held.
			Game.sleep(2 * Dracula.TIME_TO_WAIT + 800); // he waits, then sends a bat
			DanD.canvas.process();
			Enemy bat = Canvas3D.enemies[1];
			// The bat starts within one speedValue of heroSide, where Dracula now sits.
			assertTrue("sent from Dracula's side", bat.isAlive && bat.z - heroSide <= bat.speedValue);
			for (int i = 0; i < 10; i++)
				DanD.canvas.process();
			// One speedValue per tick over the first tick and ten more puts the bat 11 steps from
			// heroSide; with a speed of 5 it would be at heroSide + 55.
			assertEquals("flies at the hero", heroSide + 11 * bat.speedValue, bat.z);

			for (int i = 0; i < 40; i++) // the bat away from him
				DanD.canvas.process();
			Canvas3D.hero.moveTo(dracula.x, dracula.y + 200, dracula.z); // the next stomp sends him back
			for (int i = 0; i < 60 && dracula.life == 9; i++)
				DanD.canvas.process();
			assertEquals(8, dracula.life);
			// longestStep keeps the largest change in z over one tick of the flight back, so a
			// jump straight to the other end would fail the check against 15.
			int longestStep = 0;
			for (int i = 0; i < 300 && (dracula.z != draculaSide || dracula.y != 0); i++) {
				int z = dracula.z;
				DanD.canvas.process();
				longestStep = Math.max(longestStep, Math.abs(dracula.z - z));
			}
			assertEquals("risen at his first end", 0, dracula.y);
			assertTrue("flown all the way", longestStep <= 15);
			assertEquals("facing the hero's row", 2048, dracula.currentAngle);
		}
	}
}
