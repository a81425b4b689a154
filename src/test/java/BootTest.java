import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void logosAndCopyrightLeadToTheSoundQuestionWithAssetsAndSaveLoaded() {
        Phone.boot();
        // GameScreen states: the two logo splashes (2, 3), the copyright (5), the sound question.
        assertEquals("[2, 3, 5, 15]", Phone.bootStates.toString());
        // Assets are loaded and a save buffer exists once the boot has run.
        assertTrue(GameState.instance.initialized);
        assertNotNull(Phone.get(GameState.instance, "saveBuffer"));
        // The sound question is shown as a Menu.
        assertEquals(Menu.class, Phone.get(Phone.top(), "menu").getClass());
    }
}
