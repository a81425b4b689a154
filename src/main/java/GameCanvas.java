import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one full-screen canvas. Its thread runs the frame loop: input and scene changes
 * (GameState.runFrame), then the scene's drawing, then the soft-key marks, then a flush. The
 * static helpers draw the pieces that every screen shares.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /**
     * Read again on every start, so a size change while paused is picked up.
     */
    public static int screenWidth;
    public static int screenHeight;
    // The one pixel that some devices' fillRect leaves out; this host fills the whole rectangle.
    public static int fillExtra;
    // Height of the strip at the bottom where the soft-key marks are drawn.
    public static int inset;
    public static Object tooltip;

    // The plain backdrop behind menus and messages; the white box texts need a dark one.
    private static final int BACKDROP = 0x3a0050;

    /**
     * Set by the constructor; flushFrame needs a canvas built first.
     */
    private static GameCanvas instance;
    private static byte leftMark;
    private static byte rightMark;
    private Graphics graphics;
    private volatile boolean running;
    // A key waits here for the next frame: keys come on the host's event thread, and one set in
    // the middle of a frame would be cleared with the input that frame handled.
    private volatile boolean keyWaiting;
    /**
     * A second key before the next frame overwrites the first, so a frame only ever sees the last
     * key pressed.
     */
    private int waitingKey;
    private int waitingAction;

    public GameCanvas() {
        // Keys still arrive through keyPressed, so the game actions are not suppressed.
        super(false);
        setFullScreenMode(true);
        instance = this;
        // One text line plus 2 pixels. Menu.lineHeight must already hold its value here.
        inset = Menu.lineHeight + 2;
    }

    /**
     * Called on every startApp. The size is read here, once the canvas is current in full-screen
     * mode; after a pause the loop that is already running goes on.
     */
    public final void start() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        if (running) {
            return;
        }
        // Taken once: the same off-screen graphics is drawn into every frame and pushed out by
        // flushGraphics.
        graphics = getGraphics();
        running = true;
        new Thread(this).start();
    }

    /**
     * Only asks the loop to end: stop is reached from inside a frame (Quit), so it must not wait.
     */
    public final void stop() {
        running = false;
    }

    public final void run() {
        while (running) {
            // A frame runs whole: another thread that changes the scene stack holds the same
            // lock, so no frame sees the stack half changed.
            synchronized (GameState.instance) {
                if (keyWaiting) {
                    keyWaiting = false;
                    // The key code travels with the action, so Debug Keys can show it.
                    GameState.instance.setPendingAction(waitingKey, waitingAction);
                }
                GameState.instance.runFrame();
                // Cleared before the scene draws, so only marks that this frame's draw asked for
                // are shown. A screen must ask again every frame.
                leftMark = 0;
                rightMark = 0;
                GameState.instance.updateScene(graphics);
                // Drawn after the scene so they sit on top of it.
                drawMark(graphics, leftMark, false);
                drawMark(graphics, rightMark, true);
                // Every frame is flushed: a false from a screen's draw only resets the frame
                // timer.
                flushGraphics();
            }
            // Outside the lock, so other threads can change the scene stack between frames. 20 ms
            // caps the loop at about 50 frames a second.
            sleep(20);
        }
    }

    protected final void keyPressed(int keyCode) {
        int action;
        switch (keyCode) {
            // The soft-key codes have no game action, so they are mapped by hand.
            case -6:
                // left soft key: select
                action = FIRE;
                break;
            case -7:
                // right soft key: back, pause
                action = 98;
                break;
            case KEY_STAR:
                // the debug menu
                action = 99;
                break;
            case KEY_POUND:
                // page down in text
                action = 100;
                break;
            default:
                // Keys with no game action give 0.
                action = getGameAction(keyCode);
                break;
        }
        // The code and action are stored before the flag, so a frame that sees the flag also sees
        // both values.
        waitingKey = keyCode;
        waitingAction = action;
        keyWaiting = true;
    }

    public static final void flushFrame() {
        instance.flushGraphics();
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static final void drawLeftSoftKey(byte mark) {
        // Only recorded here; run draws it after the scene and clears it on the next frame.
        leftMark = mark;
    }

    public static final void drawRightSoftKey(byte mark) {
        rightMark = mark;
    }

    /**
     * Left marks 1 and 2 say the left key selects, right marks 1 and 2 that the right key goes
     * back. Right mark 3 only tells that more text follows (# pages down), so it is the down cell
     * of the cursor image rather than a label.
     */
    private static void drawMark(Graphics g, byte mark, boolean right) {
        if (mark == 0) {
            return;
        }
        if (right && mark == 3) {
            // The cursor is centred in the strip; with inset 14 and height 220 it sits at y 213.
            Menu.drawCursor(g, screenWidth - Menu.cursorSize, screenHeight - (inset >> 1), (byte) 1);
            return;
        }
        // Left mark 1 reads "OK" and any other left mark "Select". Any right mark but 3 reads
        // "Back".
        char[] label = (right ? "Back" : mark == 1 ? "OK" : "Select").toCharArray();
        // Right labels end 2 pixels from the right edge; left labels start 2 pixels in.
        int x = right ? screenWidth - 2 - Menu.textWidth(label, 0, label.length, false) : 2;
        Menu.drawShadowedChars(g, label, 0, label.length, x, screenHeight - inset + 1, 0xffffff, false, true);
    }

    public static final void drawBackground(Graphics g, Image img, int x, int y, int w, int h) {
        if (img == null) {
            g.setColor(BACKDROP);
            g.fillRect(x, y, w, h);
            return;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
        // The clip goes back to the whole screen, not to any clip set before the call.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel: n of d parts of the second.
     */
    public static final int mix(int first, int second, int n, int d) {
        int result = 0;
        // Only the low three bytes are mixed; the top byte of both inputs is ignored and the
        // result's top byte is 0.
        for (int shift = 0; shift < 24; shift += 8) {
            int a = first >> shift & 255;
            int b = second >> shift & 255;
            // n must stay within 0..d, or a channel leaves 0..255 and spills into its neighbour.
            // Example: 0x00 to 0xff with n 1, d 2 gives 0x7f. Division rounds toward the first
            // colour.
            result |= (a + (b - a) * n / d) << shift;
        }
        return result;
    }

    public static final Image createGradient(int w, int h, int top, int bottom) {
        // Clamped so createRGBImage never gets an empty pixel array.
        if (w < 1) {
            w = 1;
        }
        if (h < 1) {
            h = 1;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Row y gets y of h parts of bottom, so the last row stops one step short. With h 4,
            // the rows take 0, 1/4, 2/4 and 3/4.
            int color = 0xff000000 | mix(top, bottom, y, h);
            for (int x = 0; x < w; x++) {
                rgb[y * w + x] = color;
            }
        }
        return Image.createRGBImage(rgb, w, h, false);
    }

    /**
     * Levels 16-31 fade to white and 0-15 to black; level & 15 is the opacity, 0 none, 15 full.
     */
    public static final void drawCurtain(Graphics g, int level, int top, int bottom) {
        // Example: level 31 gives alpha 255, level 8 gives 136. Levels 0 and 16 draw nothing.
        int alpha = (level & 15) * 255 / 15;
        if (alpha == 0) {
            return;
        }
        int[] row = new int[screenWidth];
        int color = alpha << 24 | (level >= 16 ? 0xffffff : 0);
        for (int x = 0; x < screenWidth; x++) {
            row[x] = color;
        }
        // An image, not drawRGB: this host's drawRGB draws translucent pixels opaque.
        Image line = Image.createRGBImage(row, screenWidth, 1, true);
        // Covers rows top up to but not including bottom.
        for (int y = top; y < bottom; y++) {
            g.drawImage(line, 0, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fills the band with color and centres img in it, anchored TOP, VCENTER or BOTTOM.
     */
    public static final void drawTitleArt(Graphics g, Image img, int top, int bottom, int color, int anchor) {
        g.setColor(color);
        g.fillRect(0, top, screenWidth, bottom - top);
        if (img == null) {
            return;
        }
        int y = top;
        if (anchor == Graphics.BOTTOM) {
            y = bottom;
        } else if (anchor == Graphics.VCENTER) {
            // + binds before >>, so this is the band's midpoint.
            y = top + bottom >> 1;
        }
        g.drawImage(img, screenWidth >> 1, y, Graphics.HCENTER | anchor);
    }
}
