/*
 * Boots the game once, then drives the running canvas through Phone: soft keys, '*' and '#' move
 * between GameScreen states, a pause and restart inside a scene must bring up the pause menu, and
 * the curtain and slap effect are drawn into off-screen images and read back pixel by pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CanvasTest {
    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    @Test
    public void keysReachTheScreenOnTop() {
        Phone.mainMenuWithoutSave();
        // No save: New Game, Extras, ... DOWN then the left soft key opens Extras.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, Phone.state());
        // The right soft key arrives as action 98, which leaves Extras for state 17.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, Phone.state());
        // '*' opens the debug menu from the title screens; Debug Keys shows the code pressed.
        Phone.press(Phone.STAR);
        assertEquals(19, Phone.state());
        Phone.press(Phone.UP, 4);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(22, Phone.state());
        // KEY_POUND's code is 35, so Debug Keys shows "35".
        Phone.press(Phone.POUND);
        assertEquals("35", new String((char[]) Phone.get(Phone.get(Phone.top(), "messageBox"), "textChars")));
    }

    @Test
    public void pauseThenStartDuringASceneOpensThePauseMenu() {
        Phone.startScene(1);
        SprungMIDP.instance.pauseApp();
        // start() finds the loop still running and only rereads the size; the pause menu comes
        // from the frame thread, so the test polls for it.
        SprungMIDP.instance.startApp();
        assertTrue(Phone.waitFor(PauseScreen.class, 3000));
        assertEquals((byte) 0, Phone.get(Phone.top(), "currentMode"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof LevelScreen);
    }

    @Test
    public void curtainCoversExactlyItsRows() {
        Image image = Image.createImage(GameCanvas.screenWidth, 6);
        Graphics g = image.getGraphics();
        g.setColor(0x808080);
        g.fillRect(0, 0, GameCanvas.screenWidth, 6);
        // Level 31 is full white over rows 1 and 2, level 15 full black over rows 3 and 4 (bottom
        // exclusive), so rows 0 and 5 keep their grey; reading the last column checks each line
        // spans the width.
        GameCanvas.drawCurtain(g, 31, 1, 3);
        GameCanvas.drawCurtain(g, 15, 3, 5);
        int[] column = new int[6];
        image.getRGB(column, 0, 1, GameCanvas.screenWidth - 1, 0, 1, 6);
        int[] expected = {0x808080, 0xffffff, 0xffffff, 0, 0, 0x808080};
        for (int y = 0; y < 6; y++) {
            assertEquals("row " + y, expected[y], column[y] & 0xffffff);
        }
    }

    @Test
    public void slapEffectShowsItsStackedFramesTopFirst() {
        // main.dat image 5: three stars, 24 pixels apart, pale, yellow, then orange at the centre.
        assertEquals(0xffffa0, slapCentreAfter(0));
        assertEquals(0xff8030, slapCentreAfter(400));
    }

    private static int slapCentreAfter(int ms) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        Effect slap = new Effect("slap", 20, 20, 20);
        // Backdating startTime makes both passes draw what is due ms into the effect.
        Phone.set(slap, "startTime", new Long(GameState.now() - ms));
        slap.draw(g, false);
        slap.draw(g, true);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 20, 20, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
