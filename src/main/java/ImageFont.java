import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Bitmap fonts. Each font is one strip image with its glyphs side by side, plus a file listing
 * each glyph and its width.
 */
public final class ImageFont {

	private static Image[] pImageFont;
	private static String[] sFont;
	private static int[][] fontLetterOffsetX; // array, which storing current starting position of every font's symbol
	private static byte[][] fontLetterWidth; // array storing current (real) width of every font's symbol
	private static int fontArrayLength = 0; // how many elements do we have in font array (how many fonts we've loaded)
	
	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		// BASELINE is treated as vertical centre, using font 0's height.
		if((anchor&Graphics.HCENTER) == Graphics.HCENTER) { x -= stringWidth(s)>>1; }
		if((anchor&Graphics.RIGHT) == Graphics.RIGHT) { x -= stringWidth(s); }
		if((anchor&Graphics.BASELINE) == Graphics.BASELINE) { y -= getHeight()>>1; }
		if((anchor&Graphics.BOTTOM) == Graphics.BOTTOM) { y -= getHeight(); }
		int num = -1;
		int inc_x = x;
		s = s.toUpperCase(); // convert string symbols to upper case, becouse RARELY can we use lower case 
		for (int i=0; i<s.length(); i++) {
			if(s.charAt(i)!=' ') {
				for (int j=0; j<fontArrayLength; j++) {
			        // Fonts are searched in load order, and the first one that has the character
			        // wins.
			        num = sFont[j].indexOf(s.charAt(i));
			        if(num==-1) continue;
					// clipRect intersects with the caller's clip, so only this glyph's slot of the
					// strip shows. The clip is restored before the next glyph.
					g.clipRect(inc_x, y,
							fontLetterWidth[j][num],
							pImageFont[j].getHeight());
			        g.drawImage(pImageFont[j], inc_x-fontLetterOffsetX[j][num], y, Graphics.LEFT|Graphics.TOP);
			        g.setClip(oldX, oldY, oldW, oldH);
					inc_x += fontLetterWidth[j][num];
					break;
				}
		        // Characters found in no font are logged and take no width.
		        if(num==-1) System.out.println("Not_found: "+s.charAt(i));
			} else inc_x += fontLetterWidth[0][0]; // width of first font symbol (any will be, but via 1st for sure)
		} // for(i=0; i<s.length(); i++)
	}

	public static int getHeight() {
		return pImageFont[0].getHeight();
	}
	
	public static void init(MIDlet pMidlet, String dir) {
		// Up to three fonts are read, each from font_N.png plus font_N. A missing or broken one is
		// skipped silently.
		fontArrayLength = 0;
		sFont = new String[3];
	    pImageFont = new Image[3];
	    fontLetterOffsetX = new int[3][];
	    fontLetterWidth = new byte[3][];
		for (int i=0; i<pImageFont.length; i++) {
		    try
		    {
				pImageFont[i] = Image.createImage(dir+"font_"+i+".png");
				int length;
				String line = "";
				StringBuffer stringBuffer = new StringBuffer();
				DataInputStream r = new DataInputStream(pMidlet.getClass().getResourceAsStream(dir+"font_"+i));
				try
				{
	                	// The file holds a count byte, then for each glyph a UTF string and a
	                	// width byte. Bytes are signed, so values above 127 read as negative. Each
	                	// string must be one character, because its position in sFont is used as
	                	// the glyph index.
	                	length = r.readByte();
	                	fontLetterOffsetX[i] = new int[length + 1];
	                	fontLetterWidth[i] = new byte[length + 1];
	                	for (int j=0; j<length; j++) {
	                		line = r.readUTF();
	                		stringBuffer.append(line);
				    		fontLetterWidth[i][j] = r.readByte();
				    		// Offsets are running sums of the widths: widths 5, 7, 6 give offsets
				    		// 0, 5, 12, 18.
				    		fontLetterOffsetX[i][j+1] = fontLetterOffsetX[i][j] + fontLetterWidth[i][j];
				    	}	
	                	r.close();
	                	// Only fully read fonts are counted, and lookups use the first
	                	// fontArrayLength entries.
	                	fontArrayLength++;
				}
	            catch (Exception e) {}
				sFont[i] = stringBuffer.toString();
		    }
		    catch (Exception ex) {}
		} // for (i=0; i<pImageFont.length; i++)
	}
	
	/**
	 * This must match the glyph lookup in drawString so that anchored text lines up with what is
	 * drawn.
	 */
	public static int stringWidth(String s) {
		int width = 0;
		int num = 0;
		s = s.toUpperCase(); // convert string symbols to upper case, becouse RARELY can we use lower case 
		for (int i=0; i<s.length(); i++) {
			if(s.charAt(i)!=' ') {
				for (int j=0; j<fontArrayLength; j++) {
			        num = sFont[j].indexOf(s.charAt(i));
			        if(num!=-1) {
			        	width += fontLetterWidth[j][num];
			        	break;
			        }
				}
			} else width += fontLetterWidth[0][0]; // width of first font symbol (any will be, but via 1st for sure)
		} // for(i=0; i<s.length(); i++)
		return width;
	} // public static int stringWidth(String s)

} // public final class ImageFont
