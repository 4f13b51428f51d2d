import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Starts the real MIDlet once in the test's JVM (MicroEmulator, no window, record store
// in memory) and plays it with the phone's key codes.
public class Game {
	/**
	 * Digit keys carry their character codes (KEY_NUM5 is 53), as do * and #. The negative soft
	 * key codes are the emulated phone's.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, UP = 50, DOWN = 56, LEFT = 52,
			RIGHT = 54, STRAFE_LEFT = 49, STRAFE_RIGHT = 51, FIREBALL = 57, STAR = 42, POUND = 35;

	/**
	 * The MIDlet runs once per JVM. Every test shares it and starts from whatever state the last
	 * one left.
	 */
	private static boolean started;

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static synchronized void start() throws Exception {
		if (!started) {
			// With the system class loader, the game's classes are the ones the tests load, so
			// their static fields are shared.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DanD" });
			started = true;
			waitState(Canvas3D.GAME_STATE_INTRO, 30000);
			waitFor("the game loop", 10000, new Condition() {
				public boolean holds() {
					return DanD.lastSecond != 0; // the loop's, so init has done with the record store
				}
			});
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void hold(int key) {
		DanD.canvas.keyPressed(key);
		sleep(40);
	}

	public static void release(int key) {
		DanD.canvas.keyReleased(key);
		sleep(40);
	}

	// a key pressed and let go, long enough for the game loop to see it
	public static void press(int key) {
		hold(key);
		sleep(60);
		release(key);
		sleep(60);
	}

	public static void waitFor(String what, long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			// The deadline is checked only after the condition fails, so a condition true at the
			// deadline still passes. The message carries the game state to help diagnose a hang.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (game state " + Canvas3D.gameState + ")");
			sleep(10);
		}
	}

	public static void waitState(final int state, long ms) throws Exception {
		waitFor("game state " + state, ms, new Condition() {
			public boolean holds() {
				return Canvas3D.gameState == state;
			}
		});
	}

	// Called with the canvas' lock held: waits until the game loop waits for that lock too
	// (its painting is synchronized on the canvas), so that only the test moves the game.
	public static void loopHeld() {
		Thread loop = thread("DanD", "run");
		// If the loop is not found, loop is null and getState throws.
		while (loop.getState() != Thread.State.BLOCKED)
			sleep(1);
	}

	// the live thread that runs owner.method, or null
	public static Thread thread(String owner, String method) {
		Thread found = null;
		// Any frame counts, not only the top one, so a thread deep inside owner.method is found.
		// With several matches, the last one iterated wins.
		for (java.util.Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext();) {
			Thread thread = (Thread) i.next();
			StackTraceElement[] trace = thread.getStackTrace();
			for (int j = 0; j < trace.length; j++)
				if (trace[j].getClassName().equals(owner) && trace[j].getMethodName().equals(method))
					found = thread;
		}
		return found;
	}

	// a private static field of the game's, read as the screen shows it
	public static Object field(Class owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		// Needed for private fields. get(null) means only static fields can be read.
		field.setAccessible(true);
		return field.get(null);
	}

	public static int menuItem() throws Exception {
		return ((Integer) field(Canvas3D.class, "iCurrentItem")).intValue();
	}

	// from the main menu: down to the item, then fire
	public static void openMenuItem(int item, int state) throws Exception {
		waitState(Canvas3D.GAME_STATE_INTRO, 10000);
		// The menu wraps around, so pressing DOWN always reaches the item.
		while (menuItem() != item)
			press(DOWN);
		press(FIRE);
		waitState(state, 10000);
	}

	// back to the main menu from a level or its loading: the pause's EXIT
	public static void toMainMenu() throws Exception {
		// Each check reads the state after the previous press, so one call walks from loaded map
		// to game, pause and menu in turn.
		if (Canvas3D.gameState == Canvas3D.GAME_STATE_MAP_LOADED)
			press(FIRE);
		if (Canvas3D.gameState == Canvas3D.GAME_STATE_GAME || Canvas3D.gameState == Canvas3D.GAME_STATE_FINAL_FIGHT)
			press(RIGHT_SOFT);
		if (Canvas3D.gameState == Canvas3D.GAME_STATE_PAUSE)
			press(LEFT_SOFT);
		waitState(Canvas3D.GAME_STATE_INTRO, 5000);
	}

	// PLAY or CONTINUE, the zone map while the level loads, then fire: the level with its fly-over
	public static void enterLevel(int menuItem) throws Exception {
		openMenuItem(menuItem, Canvas3D.GAME_STATE_MAP_LOADED);
		press(FIRE);
		waitFor("the level", 5000, new Condition() {
			public boolean holds() {
				return Canvas3D.gameState == Canvas3D.GAME_STATE_GAME
						|| Canvas3D.gameState == Canvas3D.GAME_STATE_FINAL_FIGHT;
			}
		});
	}

	// the game's own record as saveStuff writes it: hiscores, sound, vibration,
	// difficulty, saved level, score and lives
	public static void writeSave(int level, int score, int lives, int difficulty) throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
		// Eight score-and-name rows, written in the same order saveStuff writes and loadStuff
		// reads them.
		for (int i = 0; i < 8; i++) {
			dos.writeInt(0);
			dos.writeUTF("DRAGON");
		}
		dos.writeBoolean(false);
		dos.writeBoolean(false);
		dos.writeInt(difficulty);
		dos.writeInt(level);
		dos.writeInt(score);
		dos.writeInt(lives);
		byte[] data = bos.toByteArray();
		try {
			// Deleted first so the store holds only this record. A missing store throws, which is
			// ignored.
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
		RecordStore store = RecordStore.openRecordStore("save", true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}
}
