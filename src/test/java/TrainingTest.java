import static org.junit.Assert.*;

import org.junit.Test;

// TRAINING: its stages, each passed by doing what its text asks, then back to the main menu
public class TrainingTest {
	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++)
			DanD.canvas.processTutorial();
	}

	static void key(int key, int ticks) {
		DanD.canvas.keyPressed(key);
		tick(ticks);
		DanD.canvas.keyReleased(key);
	}

	// the hero dropped onto a platform, or through a bonus onto the platform under it
	static void dropOnto(int x, int y, int z) {
		// Placed 60 above, so 30 ticks are enough to land.
		Canvas3D.hero.moveTo(x, y + 60, z);
		tick(30);
	}

	static void dropOnto(Object3D object) {
		dropOnto(object.getX(), object.getY(), object.getZ());
	}

	@Test
	public void theStagesAreTakenOneByOneThenTheTrainingEnds() throws Exception {
		Game.start();
		Game.openMenuItem(2, Canvas3D.GAME_STATE_TUTORIAL);
		// Only tick() moves the tutorial while the lock is held.
		synchronized (DanD.canvas) {
			Game.loopHeld();
			assertEquals(0, Canvas3D.tutorialStage);
			tick(20);
			key(Game.RIGHT, 2); // turn, walk
			key(Game.LEFT, 2);
			key(Game.UP, 2);
			// Stage 0 needs all four directions; DOWN is the last.
			assertEquals(0, Canvas3D.tutorialStage);
			key(Game.DOWN, 2);
			assertEquals(1, Canvas3D.tutorialStage);

			key(Game.FIRE, 2); // jump
			tick(40); // land
			// Held 12 ticks: a jump, then another at its top.
			key(Game.FIRE, 12); // jump, and again at the top
			tick(60);
			assertEquals(2, Canvas3D.tutorialStage);

			dropOnto(Canvas3D.platforms[20]); // over the gaps
			assertEquals(3, Canvas3D.tutorialStage);
			dropOnto(Canvas3D.clouds[0]);
			assertEquals("a cloud is not the end", 3, Canvas3D.tutorialStage);
			dropOnto(Canvas3D.platforms[13]); // over the clouds
			assertEquals(4, Canvas3D.tutorialStage);

			for (int i = 0; i < 4; i++)
				dropOnto(Canvas3D.bonuses[i]);
			assertEquals("five rings to take", 4, Canvas3D.tutorialStage);
			dropOnto(Canvas3D.bonuses[4]);
			assertEquals(5, Canvas3D.tutorialStage);

			// Put on each ring for one tick. The stage stays until the wide platforms.
			for (int i = 0; i < Canvas3D.bonuses.length; i++) { // the ten rings on the way
				Canvas3D.hero.moveTo(Canvas3D.bonuses[i].getX(), Canvas3D.bonuses[i].getY(), Canvas3D.bonuses[i].getZ());
				tick(1);
			}
			assertEquals(5, Canvas3D.tutorialStage);
			dropOnto(Canvas3D.platforms[16]); // then the wide platforms
			assertEquals(6, Canvas3D.tutorialStage);

			dropOnto(Canvas3D.platforms[Canvas3D.platforms.length - 1]); // the gates
			assertEquals(7, Canvas3D.tutorialStage);
		}
		// Once the lock is let go, the training returns to the menu by itself.
		Game.waitState(Canvas3D.GAME_STATE_INTRO, 30000);
	}
}
