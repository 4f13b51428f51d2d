import static org.junit.Assert.*;

import org.junit.Test;

// EXIT saves the options and the hiscores, and they come back at the next start;
// the sound thread ends with the MIDlet
public class ExitTest {
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Game.start();
		Game.openMenuItem(4, Canvas3D.GAME_STATE_OPTIONS);
		Game.press(Game.RIGHT); // sound on
		// Two rows down from sound is the difficulty row. RIGHT counts it up, and the test expects
		// it to land on 2.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT); // hard
		Game.press(Game.FIRE);
		Canvas3D.strHiscores[0] = "ACE";
		Canvas3D.iHiscores[0] = 900;

		Game.openMenuItem(7, Canvas3D.GAME_STATE_INTRO); // EXIT
		Game.waitFor("the MIDlet's end", 5000, new Game.Condition() {
			public boolean holds() {
				return RM.allImages[RM.IMAGE_MAP] == null; // destroyApp released everything
			}
		});
		Game.waitFor("the sound thread's end", 5000, new Game.Condition() {
			public boolean holds() {
				return Game.thread("SoundManager", "run") == null;
			}
		});

		// the next start reads the record store
		SoundManager.SoundIsOn = false;
		Canvas3D.difficultyLevel = 1;
		Canvas3D.strHiscores[0] = "DRAGON";
		Canvas3D.iHiscores[0] = 0;
		// Every value above was moved away from what EXIT saved, so each assert passes only if
		// loadStuff reads it back from the record store.
		DanD.canvas.loadStuff();
		assertTrue(SoundManager.SoundIsOn);
		assertEquals(2, Canvas3D.difficultyLevel);
		assertEquals("ACE", Canvas3D.strHiscores[0]);
		assertEquals(900, Canvas3D.iHiscores[0]);
	}
}
