/*
 * Keeps global key state as static flags that game code polls. keyPressed and keyReleased, fed
 * from a Canvas, pass each key code to setKey, which sets or clears the one matching flag; Key
 * holds the last pressed code. keyReleasedAll clears every flag and Key. Callers such as
 * InputText.process clear a flag after acting on it, so a single press is handled once.
 */
import javax.microedition.lcdui.Canvas;

public final class Keyboard {
	/**
	 * Each soft key matches either of two codes, and these are checked before any game action
	 * mapping.
	 */
	public static int KEY_LEFT_SOFT1 = -6;
	public static int KEY_LEFT_SOFT2 = 0;
	public static int KEY_RIGHT_SOFT1 = -7;
	public static int KEY_RIGHT_SOFT2 = 0;
	public static int Key=0;
	public static boolean KeyChange=false;
	public static boolean KeyFire=false;
	public static boolean KeyRight=false;
	public static boolean KeyLeft=false;
	public static boolean KeyUp=false;	
	public static boolean KeyDown=false;	
	public static boolean KeyUpRight=false;
	public static boolean KeyDownRight=false;
	public static boolean KeyUpLeft=false;
	public static boolean KeyDownLeft=false;
	public static boolean KeySoftRight=false;
	public static boolean KeySoftLeft=false;
	public static boolean KeyPressed=false;
	public static boolean KeyStar=false;
	public static boolean KeyPound=false;

	public static void keyPressed(int keyCode, Canvas canvas) {
	   Key=keyCode;
	   setKey(keyCode, canvas, true);
	}

	public static void keyReleased(int keyCode, Canvas canvas) {
		setKey(keyCode, canvas, false);
	}

	
	public static void keyReleasedAll() {
		Key=0;
		KeyStar=KeyPound=false;
		KeyFire=KeyRight=KeyChange = KeyLeft=KeyUp=KeyDown=KeyUpRight=KeyDownRight=KeyUpLeft=KeyDownLeft=KeySoftRight=KeySoftLeft=KeyPressed=false;
	}

	/**
	 * KeyPressed mirrors only the latest event, so releasing any key clears it even while another
	 * key is still held.
	 */
	protected static void setKey(int keyCode, Canvas canvas, boolean keyState) {
    KeyPressed=keyState;

	if (keyCode == KEY_LEFT_SOFT1 || keyCode == KEY_LEFT_SOFT2) {
	       KeySoftLeft= keyState;
       } else if (keyCode == KEY_RIGHT_SOFT1 || keyCode == KEY_RIGHT_SOFT2) {
	       KeySoftRight= keyState;
       } else  {
			// Directions and fire match either the canvas game action or the number keys 2, 4, 8,
			// 6 and 5; diagonals, 0, star and pound match by key code only, and only the first
			// matching branch is set.
			int gameAction = canvas.getGameAction(keyCode);
			if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
				KeyUp= keyState;
			} else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
				KeyLeft= keyState;
			} else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
				KeyRight= keyState;
			} else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
				KeyDown= keyState;
			} else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				KeyFire= keyState;
			} else if (keyCode == Canvas.KEY_NUM1) {
				KeyUpLeft= keyState;
		    } else if (keyCode == Canvas.KEY_NUM3) {
				KeyUpRight= keyState;
			} else if (keyCode == Canvas.KEY_NUM7) {
				KeyDownLeft= keyState;
			} else if (keyCode == Canvas.KEY_NUM9) {
				KeyDownRight= keyState;
			} else if (keyCode == Canvas.KEY_NUM0) {
				KeyChange= keyState;
			} else if (keyCode == Canvas.KEY_STAR) {
				KeyStar		= keyState;
			} else if (keyCode == Canvas.KEY_POUND) {
				KeyPound	= keyState;
			}
	  }
	}
}
