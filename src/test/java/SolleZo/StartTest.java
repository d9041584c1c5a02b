package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 1: the host starts the MIDlet; sound choice, logo, title, main menu. */
public class StartTest {

    @Test
    public void startGoesThroughSoundChoiceLogoAndTitleToTheMainMenu() throws Exception {
        Phone.start();
        Phone.awaitState(23);
        // State 23 is where the sound choice is offered; the left soft key picks its first entry.
        Phone.press(Phone.LEFT_SOFT); // Silence, the first choice
        Phone.awaitState(5);
        // Choosing silence must leave sound mode 0 and load no sound at all.
        assertEquals(0, Phone.engine().soundMode[0]);
        assertNull("no sound is loaded", Phone.engine().audioAssets.sounds[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(17);
    }
}
