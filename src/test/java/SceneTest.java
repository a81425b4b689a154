/*
 * Plays the story scenes key by key from a reset game and checks the pause screen's mode, story
 * flags, actor poses, level progress and the save record. Each test reaches a scene through
 * resetProgress and Phone.startScene, then Phone.play feeds a string of keys where each S advances
 * one script step and each D moves the choice down. Direct changes to GameState are made under its
 * lock, so they fall between two frames.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story scenes played by keys through SplashScene and LevelScreen; paths: make_data.py. */
public class SceneTest {
    // Scene 1's lines before its first choice list.
    private static final String OPENING = "SSS";

    @BeforeClass
    public static void start() {
        Phone.boot();
    }

    /**
     * Clears flags and progress first, so a scene's choices start from the same state in every
     * test.
     */
    private static LevelScreen newGameScene(int level) {
        synchronized (GameState.instance) {
            GameState.instance.resetProgress();
        }
        Phone.startScene(level);
        assertTrue(Phone.top() instanceof LevelScreen);
        return (LevelScreen) Phone.top();
    }

    /**
     * Reads the mode of the screen on top; the tests only call it once a PauseScreen is showing.
     */
    private static byte mode() {
        return ((Byte) Phone.get(Phone.top(), "currentMode")).byteValue();
    }

    /**
     * Opens the pause menu if it is hidden, then steps down until the item is selected; the item
     * must be in the menu, or the loop does not end.
     */
    private static void selectInPauseScreen(String item) {
        if (!((Boolean) Phone.get(Phone.top(), "menuVisible")).booleanValue()) {
            Phone.press(Phone.LEFT_SOFT);
        }
        Menu menu = (Menu) Phone.get(Phone.top(), "pauseMenu");
        while (!item.equals(menu.getSelectedData())) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void aWinThenContinueSavesRunsTheMinigameAndOpensTheSceneTheKeptFlagPicks() {
        newGameScene(1);
        // Six steps after the opening take the first choice, the winning path, and set flag 5 of
        // scene 1.
        Phone.play(OPENING + "SSSSSS");
        assertTrue(Phone.waitFor(PauseScreen.class, 3000));
        assertEquals(1, mode());
        assertTrue(GameState.instance.isFlagSet(1, 5));
        selectInPauseScreen("Continue");
        assertEquals(2, GameState.instance.currentLevel);
        // Continue moves on to level 2 and shows state 7 before the next scene can be opened.
        assertEquals(7, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(OptionsScene.class, 5000));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.top() instanceof SplashScene);
        assertEquals(2, GameState.instance.currentLevel);
        // Loading the save after forcing the level back to 1 must give 2, which shows Continue had
        // already saved level 2.
        synchronized (GameState.instance) {
            GameState.instance.currentLevel = 1;
            GameState.instance.loadSave();
        }
        assertEquals(2, GameState.instance.currentLevel);
    }

    @Test
    public void eachSceneRecordPlacesEricaLeftAndTheOthersRight() {
        LevelScreen scene = newGameScene(2);
        assertTrue(scene.actors[0].getLeft() < GameCanvas.screenWidth / 2);
        assertTrue(scene.actors[1].getLeft() > GameCanvas.screenWidth / 2);
    }

    @Test
    public void theOtherWinLeadsToSceneThree() {
        newGameScene(1);
        // The D picks the second option at the first choice, which also wins but leaves flag 5
        // unset.
        Phone.play(OPENING + "SSSDSSS");
        assertTrue(Phone.waitFor(PauseScreen.class, 3000));
        assertFalse(GameState.instance.isFlagSet(1, 5));
        synchronized (GameState.instance) {
            // Auto-save is switched off so this run does not overwrite the save, and the finally
            // block turns it back on.
            GameState.instance.autoSave = false;
        }
        try {
            selectInPauseScreen("Continue");
        } finally {
            GameState.instance.autoSave = true;
        }
        assertEquals(3, GameState.instance.currentLevel);
    }

    @Test
    public void aLossOffersRestartWhichPutsFlagsAndPosesBackFromTheBackup() {
        LevelScreen scene = newGameScene(1);
        // The poses are copied before play so they can be compared after the restart.
        byte[] poses = (byte[]) scene.actors[0].poseTarget.clone();
        Phone.play(OPENING + "DSSSSSS");
        assertTrue(Phone.waitFor(PauseScreen.class, 3000));
        assertEquals(2, mode());
        synchronized (GameState.instance) {
            // Setting flag 9 after the loss checks that Restart Scene puts back the flags saved
            // when the scene began.
            GameState.instance.setFlag(1, 9, true);
        }
        selectInPauseScreen("Restart Scene");
        // Restart Scene leads to mode 4, where UP and then the left soft key confirm it.
        assertEquals(4, mode());
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT_SOFT);
        // The restart keeps the same LevelScreen object rather than building a new one.
        assertSame(scene, Phone.top());
        assertFalse(GameState.instance.isFlagSet(1, 9));
        assertArrayEquals(poses, scene.actors[0].poseTarget);
    }

    @Test
    public void aMoodThatFallsToMinusFiftyTakesTheArmedStep() {
        LevelScreen scene = newGameScene(1);
        // Two downs pick the third option, and the later D choice drives the mood down to -50,
        // which triggers the armed step.
        Phone.play(OPENING + "DDSSSDSS");
        assertTrue(scene.triggered);
        assertEquals(-50, scene.actors[0].poseTarget[0]);
        // Five more steps finish the triggered path, which ends in a loss (mode 2).
        Phone.play("SSSSS");
        assertTrue(Phone.waitFor(PauseScreen.class, 5000));
        assertEquals(2, mode());
    }

    @Test
    public void winningTheLastSceneRevealsTheNextPieceOfTheEnding() {
        newGameScene(3);
        synchronized (GameState.instance) {
            // Starting from zero revealed pieces means the win must raise the count to exactly 1.
            GameState.instance.piecesRevealed = 0;
        }
        // Scene 3 opens on a captioned backdrop change and two lines, then its win path.
        Phone.play("SSS" + "DSSSSSS");
        assertTrue(Phone.waitFor(PauseScreen.class, 3000));
        assertEquals(1, mode());
        selectInPauseScreen("Continue");
        assertTrue(Phone.waitFor(TitleScene.class, 3000));
        assertEquals(1, GameState.instance.piecesRevealed);
    }

    @Test
    public void eraseSaveRemovesContinue() {
        synchronized (GameState.instance) {
            GameState.instance.currentLevel = 2;
            GameState.instance.saveGame(true, true);
        }
        Phone.show(3, 19);
        // Two steps up in this menu selects the entry that erases the save and returns to the main
        // menu.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(17, Phone.state());
        // Without a save there is no Continue, so New Game is the item selected.
        assertEquals("New Game", ((Menu) Phone.get(Phone.top(), "menu")).getSelectedData());
    }

    @Test
    public void aSaveRestoresProgressAndARecordWithAWrongChecksumIsIgnored() throws Exception {
        GameState state = GameState.instance;
        synchronized (state) {
            state.currentLevel = 2;
            state.piecesRevealed = 1;
            state.setFlag(1, 5, true);
            state.getProfile("Lucas").poseTarget[2] = 17;
            assertTrue(state.saveGame(true, true));
            state.currentLevel = 3;
            state.piecesRevealed = 0;
            state.setFlag(1, 5, false);
            state.getProfile("Lucas").poseTarget[2] = 0;
            // Every value was changed after saving, so each assertion below only passes if
            // loadSave read it back from the record.
            state.loadSave();
        }
        assertEquals(2, state.currentLevel);
        assertEquals(1, state.piecesRevealed);
        assertTrue(state.isFlagSet(1, 5));
        assertEquals(17, state.getProfile("Lucas").poseTarget[2]);

        RecordStore store = RecordStore.openRecordStore("save", true);
        byte[] record = store.getRecord(1);
        // Changing one byte of the stored record makes it fail the check in loadSave.
        record[6] = 3;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        synchronized (state) {
            state.loadSave();
        }
        // currentLevel stays at 2, the value already in memory, so the altered record was not
        // applied.
        assertEquals(2, state.currentLevel);
    }
}
