/*
 * Lays out the characters of a string as a grid of selectable letters inside a rectangle, and lets
 * the player move a cursor over them and append the chosen letter to a text of bounded length.
 * process() handles one shared Keyboard flag per call, moving currentLetterI/currentLetterJ or
 * appending to currentText. draw() renders the typed text, scrolls the grid by dy so the cursor
 * row stays visible, and draws a blinking frame around the selected letter. The first grid letter
 * abcArray[0][0] anchors both the text position and the clip area.
 */
import javax.microedition.lcdui.Graphics;

public class InputText {
    Letter[][] abcArray;
    int currentLetterI;
    int currentLetterJ;
    long flashingCounter;
    int height_rect;
    final int maxTextLength;
    String currentText;
    int width_rect;
    int x_rect;
    int y_rect;
    int dy;

    /**
     * Row count is the string length divided by the letters per row, rounded up: width 120 and
     * spacing 9 give xStep 12 and 10 letters per row, so a 26-character string makes (26+9)/10 = 3
     * rows, the last with 6 letters and 4 null slots.
     */
    public InputText(String str, int spaceBetweenLetters, int maxTextLength, int x_rect, int y_rect, int width_rect, int height_rect){
        dy = 0;
        currentLetterI = 0;
        currentLetterJ = 0;
        flashingCounter = 0;
        currentText = "";
        this.x_rect = x_rect;
        this.y_rect = y_rect;
        this.width_rect = width_rect;
        this.height_rect = height_rect;
        this.maxTextLength = maxTextLength;
        int yPos_start = y_rect + ImageFont.getHeight() + 3;
        int xStep = spaceBetweenLetters + 3;
        int numOfLettersInRow = width_rect/xStep;
        abcArray = new Letter[(str.length() + numOfLettersInRow - 1) / numOfLettersInRow][];
        // When all rows take less height than is left below yPos_start, the grid start moves so
        // its last row ends at height_rect.
        if(abcArray.length * (ImageFont.getHeight() + 3) < (height_rect - yPos_start)){
            yPos_start = height_rect - abcArray.length * (ImageFont.getHeight() + 3);
        }
        int j = 0;
        // k counts rows while j walks the string; the inner loop fills at most one row, then the
        // row y advances by one line height (font height plus 3).
        for(int k = 0; j < str.length(); k++){
            int l = 0;
            abcArray[k] = new Letter[numOfLettersInRow];
            for(; l < numOfLettersInRow && j < str.length(); j++){
                try {
                    abcArray[k][l] = new Letter("" + str.charAt(j), x_rect + l * xStep, yPos_start);
                } catch(Exception e) {
                    System.out.println("j = " + j + ", i = " + l + ", s = " + str.charAt(j));
                }
                l++;
            }
            yPos_start += ImageFont.getHeight() + 3;
        }

    }

    /**
     * Rebuilds the text without its last character; an empty text is left unchanged.
     */
    public void deleteLastChar(){
        if(currentText.length() == 0) {
            return;
        }
        String str = "";
        for(int i = 0; i < currentText.length() - 1; i++) {
            str = str + currentText.charAt(i);
        }
        currentText = str;
    }

    public void draw(Graphics g){
        int yPos_start = y_rect;
        // If the grid starts more than three line heights below y_rect, the typed text moves
        // halfway down that gap: y_rect 0, grid at 60 and line height 13 give 60 > 39, so the text
        // is drawn at 30.
        if(abcArray[0][0] != null && abcArray[0][0].y - yPos_start > (ImageFont.getHeight() + 3) * 3) {
            yPos_start += abcArray[0][0].y - yPos_start >> 1;
        }
        if(currentText != null) {
            ImageFont.drawString(g, currentText, x_rect + (width_rect >> 1), yPos_start, Graphics.HCENTER | Graphics.TOP);
        }
        if(abcArray[0][0] != null) {
            yPos_start = abcArray[0][0].y - 5;
        }
        // Clips to the grid area, starting 5 pixels above the first row, so rows scrolled by dy
        // cannot draw over the typed text.
        g.setClip(x_rect - 5, yPos_start, width_rect + 10, height_rect - yPos_start);
        // dy moves one line height per frame when the selected letter falls below the bottom line
        // or above the grid top, so scrolling takes as many frames as rows are out of view.
        if(abcArray[currentLetterI][currentLetterJ] != null){
            if(abcArray[currentLetterI][currentLetterJ].y + dy > height_rect - (ImageFont.getHeight() + 3)){
                dy -= ImageFont.getHeight() + 3;
            }else if(abcArray[currentLetterI][currentLetterJ].y + dy < yPos_start){
                dy += ImageFont.getHeight() + 3;
            }
        }
        for(int i = 0; i < abcArray.length; i++){
            for(int j = 0; j < abcArray[i].length; j++) {
                if(abcArray[i][j] != null) {
                    abcArray[i][j].paint(g, dy);
                }
            }

        }

        // Restores the full rectangle as the clip so the cursor frame is not cut by the grid clip.
        g.setClip(x_rect - 5, y_rect, width_rect + 10, height_rect);
        int flashDelay = 500;
        // flashingCounter restarts every 500 ms; for the first 250 ms the frame is bright red and
        // for the rest dim red.
        if(System.currentTimeMillis() - flashingCounter > flashDelay) {
            flashingCounter = System.currentTimeMillis();
        }
        if(System.currentTimeMillis() - flashingCounter > flashDelay/2) {
            g.setColor(155, 0, 0);
        } else {
            g.setColor(255, 0, 0);
        }
        if(abcArray[currentLetterI][currentLetterJ] != null){
            int rectWidth = ImageFont.stringWidth(abcArray[currentLetterI][currentLetterJ].s);
            rectWidth += 4;
            // The frame is 2 pixels wider than the letter on each side, starts 3 pixels above it
            // and follows the same dy scroll.
            g.drawRect(abcArray[currentLetterI][currentLetterJ].x - 2, abcArray[currentLetterI][currentLetterJ].y + dy - 3, rectWidth, ImageFont.getHeight() + 3);
        }
    }

    public String getText(){
        return currentText;
    }

    public void process() {
    	// Only the first raised flag in the order left, up, right, down, fire is handled, and it
    	// is cleared, so one press gives one step.
    	if (Keyboard.KeyLeft) {
            Keyboard.KeyLeft = false;
            if(currentLetterJ - 1 >= 0) {
                currentLetterJ--;
            } else if(abcArray[currentLetterI][abcArray[currentLetterI].length - 1] != null) {
            	currentLetterJ = abcArray[currentLetterI].length - 1;
            } else {
                int temp = abcArray[currentLetterI].length - 1;
                while(abcArray[currentLetterI][temp] == null) {
                	temp--;
                }
                currentLetterJ = temp;
            }
            
    	} else if (Keyboard.KeyUp) {
            Keyboard.KeyUp = false;
            if(currentLetterI - 1 >= 0) {
                currentLetterI--;
            } else if(abcArray[abcArray.length - 1][currentLetterJ] != null) {
                currentLetterI = abcArray.length - 1;
            }
    	} else if (Keyboard.KeyRight) {
            Keyboard.KeyRight = false;
            // Moving right wraps to column 0 at the row end or at the first empty slot.
            if(currentLetterJ + 1 < abcArray[currentLetterI].length) {
                if(abcArray[currentLetterI][currentLetterJ + 1] != null) {
                    currentLetterJ++;
                } else {
                    currentLetterJ = 0;
                }
            } else {
                currentLetterJ = 0;
            }
    	} else if (Keyboard.KeyDown) {
            Keyboard.KeyDown = false;
            // Moving down goes to row 0 when the next row is missing or has no letter in this
            // column.
            if(currentLetterI + 1 < abcArray.length) {
                if(abcArray[currentLetterI + 1][currentLetterJ] != null) {
                    currentLetterI++;
                } else {
                    currentLetterI = 0;
                }
            } else {
                currentLetterI = 0;
            }
    	} else if (Keyboard.KeyFire) {
            Keyboard.KeyFire = false;
            // Fire is ignored once the text has reached maxTextLength characters.
            if(currentText.length() >= maxTextLength) {
                return;
            }
            if(abcArray[currentLetterI][currentLetterJ] != null) {
                currentText += abcArray[currentLetterI][currentLetterJ].s;
            }
    	}
    }

    /**
     * One selectable glyph at a fixed grid position; paint adds the scroll offset dy to its y.
     */
    class Letter {
        public String s;
        public int x;
        public int y;

        public Letter(String new_s, int new_x, int new_y){
            s = new_s;
            x = new_x;
            y = new_y;
        }

        public void paint(Graphics g, int dy){
            ImageFont.drawString(g, s, x, y + dy, Graphics.LEFT | Graphics.TOP);
        }


    }
}
