/*
 * Opens the Mugged round from the debug menu before each test, then sets OptionsScene's private
 * fields through Phone under the frame lock to place figures and scores by hand, checking hits,
 * the end of the round and the saved best three.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MuggedTest {
    private Screen game;

    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    /** Debug -> Mugged, then fire past the intro. */
    @Before
    public void openRound() {
        Phone.show(3, 19);
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT_SOFT);
        game = Phone.top();
        assertTrue(game instanceof OptionsScene);
        Phone.press(Phone.FIRE);
        assertEquals((byte) 1, Phone.get(game, "state"));
    }

    /** Holds the random pops off and raises character c in spot s alone. */
    private void raiseOnly(int s, int c) {
        // The frame loop holds this lock for a whole frame, so tick cannot pop or sink a figure
        // between these writes.
        synchronized (GameState.instance) {
            long now = GameState.now();
            Phone.set(game, "nextPop", new Long(now + 60000));
            byte[] spots = (byte[]) Phone.get(game, "spots");
            spots[0] = spots[1] = spots[2] = -1;
            spots[s] = (byte) c;
            ((long[]) Phone.get(game, "upTime"))[s] = now;
            ((long[]) Phone.get(game, "downTime"))[s] = now + 60000;
            ((boolean[]) Phone.get(game, "hit"))[s] = false;
        }
    }

    @Test
    public void aHitOnARaisedCharacterScoresAndAPressOnAnEmptySpotDoesNot() {
        raiseOnly(1, 2);
        // LEFT hits spot 0, which is empty.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get(game, "score"));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(game, "score"));
        assertNotNull(((Object[]) Phone.get(game, "effects"))[1]);
        raiseOnly(2, 0);
        // Key code 54 is KEY_NUM6, the right spot.
        Phone.press(54);
        assertEquals(2, Phone.get(game, "score"));
    }

    @Test
    public void theRoundEndsAfterItsTimeAndANewBestEntersInOrderAndIsSaved() {
        synchronized (GameState.instance) {
            short[] best = GameState.instance.scores;
            best[0] = 5;
            best[1] = 3;
            best[2] = 1;
            Phone.set(game, "score", new Integer(4));
            // 4 is not above 5 but beats 3, so rank is 1: 3 moves down, 1 drops out, giving 5, 4,
            // 3.
            Phone.set(game, "endTime", new Long(GameState.now() + 300));
        }
        Phone.pause(500);
        assertEquals((byte) 2, Phone.get(game, "state"));
        synchronized (GameState.instance) {
            // Clearing a score before loadSave shows the array comes back from the save.
            GameState.instance.scores[0] = 0;
            GameState.instance.loadSave();
        }
        assertArrayEquals(new short[] {5, 4, 3}, GameState.instance.scores);
        // The first FIRE finishes the typed result, the second pops back to state 19.
        Phone.press(Phone.FIRE, 2);
        assertTrue(Phone.top() instanceof GameScreen);
        assertEquals(19, Phone.state());
    }
}
