/*
 * Checks what the start loads and each screen behind the main menu, using real key presses on the
 * running game loop. Every test begins at GAME_STATE_INTRO and returns there, so the next test
 * finds the menu again.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

// The start and the main menu's screens
public class MenuTest {
	@Before
	public void atTheMainMenu() throws Exception {
		Game.start();
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 10000);
	}

	@Test
	public void theStartLoadsTheStringsFontAndArt() {
		assertEquals("CONTINUE", DanD.MENU[1]); // the strings' values, not their keys
		assertEquals(8, DanD.MENU.length);
		// A positive width shows that the image font can measure the menu text.
		assertTrue(ImageFont.stringWidth(DanD.MENU[0]) > 0);
		// Images with indexes from IMAGE_FONT_SMALL to IMAGE_BACK_CEMETERY are left out. Every
		// other image must be loaded at the start, and the failure message for a missing one is
		// its name from strImages.
		for (int i = 0; i < RM.allImages.length; i++)
			if (i < RM.IMAGE_FONT_SMALL || i > RM.IMAGE_BACK_CEMETERY)
				assertNotNull(RM.strImages[i], RM.allImages[i]);
		for (int i = 0; i < RM.allActions.length; i++)
			assertNotNull(RM.allActions[i]);
		assertNotNull(RM.allFigures[RM.FIGURE_DRAGON]);
		assertNotNull(RM.allTextures[RM.TEXTURE_STUFF]);
	}

	@Test
	public void upAndDownMoveTheSelectionFireOpensIt() throws Exception {
		// Pressing DOWN reaches item 0 from any item, because the list wraps round.
		while (Game.menuItem() != 0)
			Game.press(Game.DOWN);
		Game.press(Game.UP);
		// UP from item 0 wraps round to 7, the last of the eight items.
		assertEquals("wraps round", 7, Game.menuItem());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		assertEquals(1, Game.menuItem());
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		// From item 1, two DOWNs reach item 3, and RIGHT_SOFT opens it.
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(Canvas3D.GAME_STATE_HISCORES, 5000); // the table
		Game.press(Game.FIRE);
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	@Test
	public void optionsChangeSoundVibrationAndDifficulty() throws Exception {
		Game.openMenuItem(4, Canvas3D.GAME_STATE_OPTIONS);
		// The starting values are read and not assumed, because earlier tests or the saved options
		// may have changed them.
		boolean sound = SoundManager.SoundIsOn, vibration = SoundManager.VibraIsOn;
		int difficulty = Canvas3D.difficultyLevel;
		Game.press(Game.RIGHT);
		assertEquals(!sound, SoundManager.SoundIsOn);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT);
		assertEquals(!vibration, SoundManager.VibraIsOn);
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		// Difficulty cycles through three levels, so RIGHT from 2 gives 0.
		assertEquals((difficulty + 1) % 3, Canvas3D.difficultyLevel);
		Game.press(Game.UP);
		Game.press(Game.UP);
		// Two UPs go back to the sound row, and a second toggle restores the sound as it was.
		Game.press(Game.RIGHT);
		assertEquals(sound, SoundManager.SoundIsOn);
		Game.press(Game.FIRE);
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	@Test
	public void helpTurnsItsEightPages() throws Exception {
		Game.openMenuItem(5, Canvas3D.GAME_STATE_HELP);
		// The page index is private, so it is read by reflection and compared as an Integer.
		assertEquals(0, Game.field(Canvas3D.class, "iCurrentHelpPage"));
		Game.sleep(300);
		assertTrue("the page's text runs in from the right", DanD.canvas.startCurrentPhaseTime > 0);
		Game.press(Game.LEFT);
		assertEquals("no page before the first", 0, Game.field(Canvas3D.class, "iCurrentHelpPage"));
		// Nine presses of RIGHT are more than the seven steps to the last page, so the extra ones
		// show that the index stops at 7.
		for (int i = 0; i < 9; i++)
			Game.press(Game.RIGHT);
		assertEquals("none after the last", 7, Game.field(Canvas3D.class, "iCurrentHelpPage"));
		assertTrue("the controls, a line each", Canvas3D.HelpLength >= 8);
		Game.press(Game.LEFT);
		assertEquals(6, Game.field(Canvas3D.class, "iCurrentHelpPage"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	@Test
	public void creditsScroll() throws Exception {
		Game.openMenuItem(6, Canvas3D.GAME_STATE_ABOUT);
		int y = Canvas3D.aboutYCounter;
		// Almost three seconds of scrolling must lower aboutYCounter.
		Game.sleep(2800);
		assertTrue(Canvas3D.aboutYCounter < y);
		Game.press(Game.FIRE);
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	@Test
	public void theCheatCodeTogglesCheatMode() throws Exception {
		boolean cheat = DanD.cheatMode;
		// Entering the code twice shows that it toggles: the first round flips cheatMode and the
		// second flips it back, so it is left as it was found for other tests.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < Canvas3D.cheatCode.length; i++)
				Game.press(Canvas3D.cheatCode[i]);
			Game.waitState(Canvas3D.GAME_STATE_CHEAT_MESSAGE, 2000);
			assertEquals(round == 0 ? !cheat : cheat, DanD.cheatMode);
			Game.waitState(Canvas3D.GAME_STATE_INTRO, 5000);
		}
	}
}
