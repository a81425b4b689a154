/*
 * Drives the game's text pages (the opening, About, an auto-closing page and the random jokes) by
 * key presses on the booted emulator, and checks which screen and page each key leads to. Each
 * test starts from a scene stack set directly through Phone, so the tests do not depend on the
 * order they run in.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    /** Fire pages through the text until the page leaves. */
    private static void fireThroughPage() {
        // Capped at 20 presses, so a page that never closes fails the later assertions instead of
        // hanging the test.
        for (int i = 0; i < 20 && Phone.top() instanceof LevelScene; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void newGameShowsTheOpeningThatBackLeavesAndFireFinishesIntoSceneOne() {
        // With no save, New Game is the first menu item, so the left soft key opens the opening
        // page.
        Phone.mainMenuWithoutSave();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof LevelScene);
        assertEquals(0, Phone.get(Phone.top(), "page"));
        // The right soft key backs out of the page to the main menu, state 17, which is the only
        // entry left on the scene stack.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.top() instanceof GameScreen);
        assertEquals(17, Phone.state());
        assertEquals(0, GameState.instance.stackTop);

        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof LevelScene);
        fireThroughPage();
        assertTrue(Phone.top() instanceof SplashScene);
        assertEquals(1, GameState.instance.currentLevel);
    }

    @Test
    public void aboutReturnsToTheMainMenu() {
        Phone.mainMenuWithoutSave();
        // Four steps down from New Game reaches the item that opens page 1.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.get(Phone.top(), "page"));
        fireThroughPage();
        assertEquals(17, Phone.state());
    }

    @Test
    public void aPageLeftAloneTurnsAndClosesByItself() {
        Phone.mainMenuWithoutSave();
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.get(Phone.top(), "page"));
        // No key is pressed here; the page must turn and close by itself within 60 seconds.
        assertTrue(Phone.waitFor(GameScreen.class, 60000));
        assertEquals(17, Phone.state());
    }

    @Test
    public void debugJokeShowsEveryJokeOnceBeforeAnyRepeats() {
        Phone.show(3, 19);
        Hashtable seen = new Hashtable();
        // The array reference is read once, before the loop, and each push's argument is read from
        // it at the new stack top.
        int[] args = (int[]) Phone.get(GameState.instance, "sceneArgs");
        // Holding the instance lock keeps game frames from running between a push and its pop, so
        // no joke scene is built or drawn.
        synchronized (GameState.instance) {
            for (int i = 0; i < 21; i++) {
                GameState.instance.pushRandomJoke();
                seen.put(new Integer(args[GameState.instance.stackTop]), "");
                GameState.instance.popScene(0);
            }
        }
        // Page numbers 3 through 23 make 21 jokes, so 21 distinct keys in 21 pushes means none
        // repeated.
        assertEquals(21, seen.size());
        for (int page = 3; page <= 23; page++) {
            assertTrue(seen.containsKey(new Integer(page)));
        }
        Phone.settle();
        // From this menu, six steps up picks the joke item, which must open one of the same joke
        // pages.
        Phone.press(Phone.UP, 6);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.top() instanceof LevelScene);
        int page = ((Integer) Phone.get(Phone.top(), "page")).intValue();
        assertTrue(page >= 3 && page <= 23);
    }
}
