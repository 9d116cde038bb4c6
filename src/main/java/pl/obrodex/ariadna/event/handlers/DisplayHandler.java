/*
 * Owns the full-screen canvas that shows entered keypad codes, play and pause symbols, a Bluetooth
 * picture, a volume bar and a grid of file states. trigger stores an Integer or int[] in toDraw
 * and requests a repaint. paint later picks the picture from that value and compares the negative
 * Integer constants by identity. The canvas also turns raw key presses into button events and
 * offers an exit command that posts a shutdown event. The static encode and decode methods pack
 * one or two keys into one base-13 number, so a code travels as a single Integer.
 */
package pl.obrodex.ariadna.event.handlers;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import pl.obrodex.ariadna.GUI;
import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;
import pl.obrodex.ariadna.util.TextUtils;

public class DisplayHandler extends AbstractHandler {

    public DisplayHandler(EventHandler eventHandler) {
        super(eventHandler, null, Event.DISPLAY);
        // The canvas field initializer has already run, so canvas exists when the command is added
        // here.
        String quit = TextUtils.getLanguageVersion(eventHandler).startsWith("pl") ? "Koniec" : "Quit";
        canvas.addCommand(exitCommand = new Command(quit, Command.EXIT, 0));
        canvas.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Shutdown is posted only after a GUI event has set gui.
                if (gui != null) eventHandler.add(new Event(Event.SHUTDOWN, gui));
            }
        });
    }

    Canvas canvas = new Canvas() {

        Image digits;
        // keypad codes and the letter keys mapped onto them
        int keyCodes[][] = new int[][]{{0x2A, 0x75, 0x0B}/*u*/, {0x23, 0x6a, 0x08}/*j*/,
                {0x31, 0x72, 0x01}/*r*/, {0x32, 0x74, 0x00}/*t*/, {0x33, 0x79, 0x00}/*y*/,
                {0x34, 0x66, 0x00}/*f*/, {0x35, 0x67, 0x05}/*g*/,
                {0x36, 0x68, 0x09}/*h*/, {0x37, 0x76, 0x06}/*v*/, {0x38, 0x62, 0x00}/*b*/,
                {0x39, 0x6e, 0x09}/*n*/, {0x30, 0x6d, 0x0C}/*m*/,};

        {
            // digits.png is cut into DIGITS_COUNT equal-width, full-height cells. drawDigit,
            // drawPause and drawPlay take their sizes from one cell.
            try {
                digits = Image.createImage("/digits.png");
            } catch (IOException e) {
                Logger.error(e);
            }

        }

        protected void paint(Graphics g) {
            // A one-element int array is a volume bar drawn over the current screen, so the
            // background is kept; so it is when only the bar is cleared.
            boolean skipClear = toDraw == CLEAR_VOLUME || toDraw != null && toDraw instanceof int[] && ((int[])toDraw).length==1;            
            if(!skipClear || toDraw==CLEAR || toDraw==null) {
            	g.setGrayScale(255);
            	g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (toDraw == BLUETOOTH) {
                draw(g, "/bluetooth.png");
            } else if (toDraw == PAUSE) {
                drawPause(g);
            } else if (toDraw == PLAY) {
                drawPlay(g);
            } else if (toDraw == CLEAR_VOLUME) {
                drawVolume(g,CLEAR_VOLUME);
            }  else {
            	int input;
            	// Non-negative Integers are packed key codes. Other negative values, such as CLEAR
            	// or POINT, leave only the white background.
            	if (toDraw instanceof Integer && (input=((Integer) toDraw).intValue())>=0) {
                    drawDigits(g, input);
            	} else if (toDraw instanceof int[]){
            		int[] arr = (int[])toDraw;
            		if(arr.length==1) drawVolume(g, arr[0]);
            		else drawFiles(g,arr);            		
            	}
            }
        }

        // True only for codes in column 0, the keypad codes.
        private boolean isValidKeyCode(int keyCode) {
            boolean found = false;
            for (int i = 0; !found && i < keyCodes.length; i++) {
                found = keyCodes[i][0] == keyCode;
            }
            return found;
        }

        // Maps a letter key from column 1 to its keypad code in column 0; for example, 0x75
        // becomes 0x2A. Codes with no match pass through unchanged.
        private int matchKeyCode(int keyCode) {
            int res = keyCode;
            for (int i = 0; i < keyCodes.length; i++) {
                if (keyCodes[i][1] == keyCode) {
                    res = keyCodes[i][0];
                    break;
                }
            }
            return res;
        }

        static final int REPEAT_TIME_TICK = 250;

        long lastRepeatTimeTick;

        protected void keyPressed(int keyCode) {
            try {
                int orgKeyCode = keyCode;
                int gameActionCode = getGameAction(keyCode);
                // Negative codes are device-specific keys, so they are replaced by their game
                // action, which ButtonHandler compares with UP, DOWN, LEFT and RIGHT. Positive
                // codes that are not keypad codes are tried as letter keys.
                if(keyCode < 0) {
                	keyCode = gameActionCode;
                } else if (!isValidKeyCode(orgKeyCode)) {
                	keyCode = matchKeyCode(orgKeyCode);
                }
                Logger.debug("OKC: "+orgKeyCode+" AC: "+gameActionCode+" NKC: "+keyCode);
                eventHandler.add(new Event(Event.BUTTON, new Integer(keyCode)));
            } catch (Throwable e) {
                Logger.error("keyPressed", e);
            }
        }

        protected void keyRepeated(int keyCode) {
            // A held key yields at most one press every 250 ms.
            if (System.currentTimeMillis() - lastRepeatTimeTick > REPEAT_TIME_TICK) {
                lastRepeatTimeTick = System.currentTimeMillis();
                keyPressed(keyCode);
            }
        }

        private void draw(Graphics g, String res) {
            Image image = null;
            try {
                image = Image.createImage(res);
                // Centers the image, which is loaded again on every paint.
                g.drawImage(image, getWidth() / 2 - image.getWidth() / 2,
                        getHeight() / 2 - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            } catch (IOException e) {
                Logger.error(e);
            } finally {
                image = null;
            }
        }

        private void drawDigits(Graphics g, int input) {
            // input is a base-13 pair. The low part goes right of center when a high part exists,
            // and in the middle otherwise. For example, 44 draws cell 5 on the right and cell 3 on
            // the left, while 7 draws cell 7 centered.
            drawDigit(g, input % DIGITS_COUNT, input >= DIGITS_COUNT ? ALIGN_RIGHT : ALIGN_CENTER);
            if ((input /= DIGITS_COUNT) > 0) drawDigit(g, input % DIGITS_COUNT, ALIGN_LEFT);
        }

        private void drawDigit(Graphics g, int digit, int align) {
            int digitWidth = digits.getWidth() / DIGITS_COUNT;
            int digitHeight = digits.getHeight() / 1;
            int y_src = 0;
            // The cell index is clamped to 0..12, so an out-of-range value shows the nearest end
            // cell. Each align step shifts the center by half a cell.
            int x_src = Math.min(DIGITS_COUNT - 1, Math.max(0, digit)) * digitWidth;

            g.drawRegion(digits, x_src, y_src, digitWidth, digitHeight,
                    Sprite.TRANS_NONE, getWidth() / 2 + align * digitWidth / 2,
                    getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }

        private void drawPause(Graphics g) {
            int digitWidth = digits.getWidth() / DIGITS_COUNT;
            // Draws a black block one cell wide and three quarters high, then paints its middle
            // third white, which leaves two bars.
            int digitHeight = (digits.getHeight() * 3) / 4;

            g.setColor(0x000000);
            g.fillRect((getWidth() - digitWidth) / 2, (getHeight() - digitHeight) / 2, digitWidth, digitHeight);
            digitWidth = digitWidth / 3;
            g.setColor(0xFFFFFF);
            g.fillRect((getWidth() - digitWidth) / 2, (getHeight() - digitHeight) / 2, digitWidth, digitHeight);
        }

        private void drawPlay(Graphics g) {
            int digitWidth = digits.getWidth() / DIGITS_COUNT;
            int digitHeight = digits.getHeight() / 1;

            g.setColor(0x000000);
            int offsetX = (getWidth() - digitWidth) / 2;
            int offsetY = (getHeight() - digitHeight) / 2;
            // Draws a centered, right-pointing triangle that is one cell wide and one cell tall.
            g.fillTriangle(offsetX,offsetY,offsetX,offsetY+digitHeight,offsetX+digitWidth,offsetY+digitHeight/2);
        }

        private static final int ALIGN_LEFT = -1;
        private static final int ALIGN_CENTER = 0;
        private static final int ALIGN_RIGHT = 1;

        private void drawFiles(Graphics g, int[] arr) {
        	final int MARGIN = 3;
        	final int PADDING = Math.min(9, getWidth()/10);
        	
        	// The root is cached by array length, because the grid size only changes when the file
        	// count does.
        	if(sqrtComputedForValue!=arr.length) {
	        	sqrtComputed = isqrt(arr.length);
	        	sqrtComputedForValue = arr.length;
        	}
        	int len = sqrtComputed;
        	
        	if(len==0) return;

        	g.setColor(0);
        	// len columns and len rows split the area inside the padding, where len is the ceiling
        	// of the square root of the count. For example, 10 files give len 4, so file 9 sits at
        	// column 1, row 2.
        	int boxWidth = (getWidth()-(PADDING+PADDING))/len;
        	int boxHeight = (getHeight()-(PADDING+PADDING))/len;
        	for(int i=0;i<arr.length;i++) {
        		int x = i%len;
        		int y = i/len;
        		int color = 0;
        		if(arr[i]==FILE_PROCESSED) {
        			color = 0x0000bb;
        		} else if (arr[i]==FILE_PRESENT) {
        			color = 0x555555;
        		}
        		g.setColor(color);
        		// Unknown and absent files are drawn as black outlines. Processed files are filled
        		// blue, present files grey, and any other value black.
        		if(arr[i]==FILE_UNKNOWN ||arr[i]==FILE_ABSENT)g.drawRect(PADDING+x*boxWidth+MARGIN,PADDING+y*boxHeight+MARGIN,boxWidth-2*MARGIN,boxHeight-2*MARGIN);
        		else g.fillRect(PADDING+x*boxWidth+MARGIN,PADDING+y*boxHeight+MARGIN,boxWidth-2*MARGIN,boxHeight-2*MARGIN);
        	}
        }
        
        int sqrtComputedForValue = 0;
        int sqrtComputed;
        // Newton iteration that starts from an estimate above the root and stops once the next
        // estimate no longer drops. For 10 the estimates are 6, 3, then 3 again, and since 3*3<10
        // the result is 4; for 9 the result is 3.
        public int isqrt(int num) {
            if (0 == num) { return 0; }  // Avoid zero divide
            int n = (num / 2) + 1;       // Initial estimate, never low
            int n1 = (n + (num / n)) / 2;
            while (n1 < n) {
                n = n1;
                n1 = (n + (num / n)) / 2;
            } // end while
            // round up to the integer ceiling of the root
            if (n * n < num) {
                n++;
            }
            return n;
        }

        // volume is a percentage of the bar width; for example, 50 on a 176-pixel screen fills 85
        // of 170 pixels. A negative value such as CLEAR_VOLUME only whitens the bar strip.
        private void drawVolume(Graphics g, int volume) {
        	final int MARGIN = 3;
        	int boxWidth = getWidth()-2*MARGIN;
        	int boxHeight=Math.min(3,getHeight()/20);
        	boolean clearOnly = volume<0; 
        	
    		g.setColor(0xffffff);
    		// The strip is whitened first so a lower volume does not leave the old fill behind.
    		g.fillRect(MARGIN,MARGIN,boxWidth,boxHeight);
    		
    		if(!clearOnly) {
    			g.setColor(0);
    			g.drawRect(MARGIN,MARGIN,boxWidth,boxHeight);
    			g.setColor(0x555555);
    			g.fillRect(MARGIN,MARGIN,boxWidth*volume/100,boxHeight);
    		}
        }
    };

    /**
     * The negative Integers are sentinels that paint and trigger compare by reference, so callers
     * must pass these exact objects. An equal new Integer would be stored as a plain negative
     * number and just blank the screen.
     */
    static final Integer CLEAR_VOLUME = new Integer(-6);
    public static final Integer REMOVE_EXIT = new Integer(-7);
	
    public static final Integer CLEAR = new Integer(-1);
    public static final Integer BLUETOOTH = new Integer(-2);
    public static final Integer POINT = new Integer(-3);
    public static final Integer PAUSE = new Integer(-4);
    public static final Integer PLAY = new Integer(-5);

    /**
     * Per-file states that drawFiles reads from each element of an int[] holding more than one
     * element.
     */
    public static final int FILE_UNKNOWN = 0;
    public static final int FILE_ABSENT = 1;
    public static final int FILE_PRESENT = 2;
    public static final int FILE_PROCESSED = 3;

    /**
     * Written by trigger and read later by paint when the canvas repaints.
     */
    Object toDraw;
    GUI gui;

    private final Command exitCommand;
    /**
     * Number of cells in digits.png and the base used to pack two keys. Values 0-9 are digits, 10
     * is star and 11 is pound.
     */
    private static final int DIGITS_COUNT = 13;

    protected void trigger(Object input) {
        if (input == null) return;
        if (input instanceof GUI) {
            gui = (GUI) input;
            gui.getDisplay().setCurrent(canvas);
        } else if(input == REMOVE_EXIT) {
            // Checked before the Integer branch, because REMOVE_EXIT is itself an Integer and
            // would otherwise be stored for drawing.
            canvas.removeCommand(exitCommand);
        } else if (input instanceof Integer || input instanceof int[]) {
            toDraw = input;
            canvas.repaint();
        }
    }

    public static int encode(int first) {
        if (first == Canvas.KEY_POUND) return 11;
        if (first == Canvas.KEY_STAR) return 10;
        if (first >= Canvas.KEY_NUM0 && first <= Canvas.KEY_NUM9) return first - Canvas.KEY_NUM0;
        // Keys other than digits, star and pound encode as 0.
        return 0;
    }

    public static int encode(int first, int second) {
        return encode(first) * DIGITS_COUNT + encode(second);
    }

    /**
     * Packs a two-digit exhibit number the same way as two keys. For example, 47 becomes
     * 4*13+7=59, which decode turns back into 47.
     */
    public static int encodeExhibit(int id) {
        return (id / 10) * DIGITS_COUNT + (id % 10);
    }

    public static String decode(int input) {
        // A high part of 0 is dropped, so 7 decodes to 7 and 133 (star then 3) decodes to *3.
        int first = input / DIGITS_COUNT;
        int second = input % DIGITS_COUNT;
        return decode(first, true) + decode(second, false);
    }

    private static String decode(int first, boolean skipZero) {
        if (first == 11) return "#";
        if (first == 10) return "*";
        if (first == 0 && skipZero) return "";
        return String.valueOf(first);
    }
}
