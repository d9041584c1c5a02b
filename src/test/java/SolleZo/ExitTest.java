/*
 * Checks the main menu's Exit through the emulated phone. Answering No at the question (state 22)
 * returns to the menu with the MIDlet alive. Answering Yes clears the static MIDlet instance, and
 * the emulator then runs a different MIDlet.
 */
package SolleZo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: Exit from the main menu asks first, then the MIDlet is destroyed. */
public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMIDlet() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(5);
        Phone.awaitState(22);
        Phone.press(Phone.RIGHT_SOFT); // No
        Phone.awaitState(17);
        assertNotNull(MIDletGame.instance);

        // Kept so the last check can tell the MIDlet running afterwards from this one.
        MIDletGame game = MIDletGame.instance;
        Phone.choose(5);
        Phone.awaitState(22);
        Phone.press(Phone.LEFT_SOFT); // Yes
        // Polls every 20 ms and gives up after five seconds, so a MIDlet that never exits fails
        // the assert below instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; MIDletGame.instance != null && System.currentTimeMillis() < end;) Thread.sleep(20);
        assertNull("the MIDlet has exited", MIDletGame.instance);
        Thread.sleep(500);
        assertTrue("the phone runs its launcher again", org.microemu.MIDletBridge.getCurrentMIDlet() != game);
    }
}
