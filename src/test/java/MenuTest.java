/*
 * Builds menus with Menu's constructor and factories and paints them into one 176x220 off-screen
 * image, then reads private fields through Phone to check how wrapped rows scroll and where the
 * first visible item lands.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu boxes and lists as LevelScreen and the yes/no boxes use them, drawn off screen. */
public class MenuTest {
    private static Graphics g;

    @BeforeClass
    public static void start() {
        Phone.boot();
        g = Image.createImage(176, 220).getGraphics();
    }

    private static int wrapOffset(Menu menu) {
        return ((Integer) Phone.get(menu, "wrapOffset")).intValue();
    }

    /**
     * Only drawBubble's return is checked, within the timeout; its y of 145 is five pixels above
     * the box's top at 150.
     */
    @Test(timeout = 10000)
    public void aThoughtBubbleJustAboveTheBoxIsDrawn() {
        Menu panel = Menu.createBox(150, 60, (byte) 0, (byte) 0, 2, false, false, false);
        panel.drawBubble(g, 40, 145);
    }

    @Test
    public void upStepsBackThroughTheRowsOfALongChoiceThatDownShowed() {
        // The choice list of LevelScreen: three rows, continuation rows indented.
        Menu list = new Menu((byte) 1, false, 0, 220, 176, Menu.heightForLines(3), 0, (byte) 1, (byte) 0, 0xd0ffff, 0, 0, 0xd0ffff, 0, false, "", true, true, false);
        // Short words fill each row to within a few pixels, so the indent moves every break.
        String item = "[Sing along]";
        // Sixty " la" make the item wrap over many more rows than the three shown.
        for (int i = 0; i < 60; i++) {
            item += " la";
        }
        list.setItems(new String[] {item, "No"}, new String[] {item, "No"});
        int[] rows = new int[4];
        list.paint(g);
        for (int i = 1; i < rows.length; i++) {
            list.handleKey(0, Canvas.DOWN);
            list.paint(g);
            rows[i] = wrapOffset(list);
        }
        // rows[0] stays 0 from the paint before any DOWN; each DOWN must carry the wrap further.
        assertTrue(rows[3] > rows[2] && rows[2] > rows[1] && rows[1] > 0);
        for (int i = rows.length - 1; i > 0; i--) {
            list.handleKey(0, Canvas.UP);
            list.paint(g);
            assertEquals(rows[i - 1], wrapOffset(list));
        }
    }

    @Test
    public void theInjectedJumpToTheEndScrollsTheLastItemIntoView() {
        // Eight items, three lines high: the jump action 97 with hasNext set selects "No", and
        // firstIndex 5 = 8 - 3 shows f, g and No.
        Menu list = Menu.createMenu(new String[] {"a", "b", "c", "d", "e", "f", "g", "No"}, (byte) 2, Menu.heightForLines(3), "", 0);
        list.hasNext = true;
        list.paint(g);
        list.handleKey(0, 97);
        list.paint(g);
        assertEquals("No", list.getSelectedData());
        assertEquals(5, list.firstIndex);
    }
}
