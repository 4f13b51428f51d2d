import static org.junit.Assert.*;

import org.junit.Test;

// The last level: Dracula, burnt with fireballs, then the end of the game
public class FinalFightTest {
	@Test
	public void defeatingDraculaEndsTheGameInTheHiscores() throws Exception {
		Game.start();
		Game.writeSave(13, 1000, 3, 1); // saved after the statistics of level 14
		DanD.canvas.loadStuff();
		Game.enterLevel(1); // CONTINUE
		assertEquals(Canvas3D.GAME_STATE_FINAL_FIGHT, Canvas3D.gameState);
		assertEquals(14, Canvas3D.iCurrentLevel);
		Enemy dracula = Canvas3D.enemies[0];
		assertTrue(dracula instanceof Dracula);

		long end = System.currentTimeMillis() + 30000;
		while (dracula.isAlive && System.currentTimeMillis() < end)
			if (Canvas3D.fireball.isReady())
				Game.press(Game.FIREBALL);
			else
				Game.sleep(20);
		assertFalse("burnt", dracula.isAlive);
		Game.waitState(Canvas3D.GAME_STATE_STATISTICS, 30000);
		Game.press(Game.RIGHT_SOFT); // SKIP
		assertTrue(Canvas3D.scores >= 1000 + 666);
		Game.press(Game.RIGHT_SOFT); // NEXT: the game is over
		Game.waitState(Canvas3D.GAME_STATE_INPUTNAME, 5000);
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
}
