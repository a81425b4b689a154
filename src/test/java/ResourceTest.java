/*
 * Checks game resources on the running device: the light font copy against the regular font, the
 * fixed-point sine table, and how sound names are looked up and played.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {
    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    @Test
    public void fontLightCopyIsWhiteWhereTheRegularGlyphsAreDark() {
        Image regular = (Image) Phone.get(Menu.class, "fontImage");
        Image light = (Image) Phone.get(Menu.class, "fontImageLight");
        int w = regular.getWidth(), h = regular.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        regular.getRGB(a, 0, w, 0, 0, w, h);
        light.getRGB(b, 0, w, 0, 0, w, h);
        int glyphPixels = 0;
        for (int i = 0; i < a.length; i++) {
            // Only pixels with nonzero alpha in the regular font count as glyph pixels;
            // transparent ones are skipped.
            if ((a[i] >>> 24) != 0) {
                glyphPixels++;
                assertTrue((a[i] & 0xffffff) != 0xffffff);
                assertEquals(0xffffff, b[i] & 0xffffff);
            }
        }
        // Requiring more than 100 glyph pixels means the per-pixel checks cannot pass on a blank
        // image.
        assertTrue(glyphPixels > 100);
    }

    @Test
    public void sineIsMirroredIntoAllFourQuadrants() {
        assertEquals(0, GameState.sinDegrees(0));
        // Results are fixed point with 16384 as one, so sin 30 degrees, one half, is 8192.
        assertEquals(8192, GameState.sinDegrees(30));
        assertEquals(16384, GameState.sinDegrees(90));
        // 150 degrees mirrors 30 across 90, and 210 and 330 are the negatives of that value.
        assertEquals(8192, GameState.sinDegrees(150));
        assertEquals(-8192, GameState.sinDegrees(210));
        assertEquals(-8192, GameState.sinDegrees(330));
        // Negative angles and angles past 360 are folded back, so -30 matches 330 and 405 matches
        // 45.
        assertEquals(-8192, GameState.sinDegrees(-30));
        assertEquals(GameState.sinDegrees(45), GameState.sinDegrees(405));
    }

    @Test
    public void soundNamesResolveWhateverTheirCaseAndBlankOrUnknownPlayNothing() throws Exception {
        // findSoundIndex is private, so it is opened by reflection and called as a static method.
        Method find = SoundPlayer.class.getDeclaredMethod("findSoundIndex", String.class);
        find.setAccessible(true);
        // Surrounding spaces and upper case still resolve to index 7; an unknown name gives -1.
        assertEquals(7, find.invoke(null, "  SLAP "));
        assertEquals(-1, find.invoke(null, "nope"));
        SoundPlayer.enableSound();
        try {
            SoundPlayer.playSound(" Bonk1", false);
            // A known name leaves a player in the static field, while "-" and an unknown name
            // leave it null.
            assertNotNull(Phone.get(SoundPlayer.class, "player"));
            SoundPlayer.playSound("-", false);
            assertNull(Phone.get(SoundPlayer.class, "player"));
            SoundPlayer.playSound("nope", false);
            assertNull(Phone.get(SoundPlayer.class, "player"));
        } finally {
            // Sound is turned off again even when an assertion fails, so it stays off for the
            // other tests.
            SoundPlayer.disableSound();
        }
    }
}
