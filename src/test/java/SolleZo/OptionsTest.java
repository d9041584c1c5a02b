/*
 * Follows the Options menu from the main menu and from the pause menu. Choosing Sound and
 * confirming writes 1 to records 8 and 9 and loads the two sounds. A matching swap must then be
 * heard as sound 1 playing before sound 0. Choosing Silence writes 0 to both records and empties
 * the sound slots, and declining the question writes 1 and 0.
 */
package SolleZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import unnamed.GameCanvas;

/** Job 8: Silence or Sound, saved and loaded again; with sound on, removing and dropping crystals play their sounds. */
public class OptionsTest {

    private static String[] items() throws Exception {
        return (String[]) Phone.field(GameCanvas.class, "items", null);
    }

    @Test
    public void theSoundChoiceIsSavedLoadedAndHeard() throws Exception {
        Phone.startToMainMenu();
        Sound[] sounds = Phone.engine().audioAssets.sounds;
        // The same array is read again below, so its slots show what the game loads and releases.
        assertNull(sounds[0]);

        Phone.choose(1); // Options
        Phone.awaitState(23);
        assertArrayEquals(new String[] {"Silence", "Sound"}, items());
        Phone.choose(1); // Sound asks "Sound On?"
        Phone.awaitState(24);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(23); // the sounds are loaded again, and the menu marks the choice
        assertArrayEquals(new String[] {"Silence", "Sound ON"}, items());
        assertEquals(1, Phone.record(8));
        assertEquals(1, Phone.record(9));
        assertNotNull(sounds[0]);
        assertNotNull(sounds[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(17);

        Phone.play(); // and a move that removes a run
        Phone.readyMatch();
        // Fire is pressed by hand rather than through swap, so the loop below can sample the sound
        // states while the run is removed and the crystals fall.
        Phone.pick(17, 3);
        Phone.moveCursor(18, 3);
        boolean removeHeard = false, dropHeard = false;
        Phone.canvas().keyPressed(Phone.canvas().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !dropHeard; Thread.sleep(5)) {
            // The held key is released as soon as the state leaves 1, that is, once the game has
            // taken the second pick. The loop polls every 5 ms for up to ten seconds.
            if (Phone.state() != 1) Phone.canvas().keyReleased(Phone.canvas().getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
            removeHeard |= sounds[1].getState() == Sound.SOUND_PLAYING;
            // dropHeard only counts once removeHeard is set, so hearing the remove sound and then
            // the drop sound is what ends the loop.
            dropHeard = removeHeard && sounds[0].getState() == Sound.SOUND_PLAYING;
        }
        assertTrue("E_REMOVE when the run vanishes", removeHeard);
        assertTrue("then E_DROP when the crystals fall", dropHeard);
        Phone.awaitState(1);

        Phone.press(Phone.RIGHT_SOFT); // from the pause menu: Silence
        Phone.awaitState(25);
        Phone.choose(1);
        Phone.awaitState(23);
        Phone.choose(0);
        Phone.awaitState(23);
        assertArrayEquals(new String[] {"Silence", "Sound"}, items());
        assertEquals(0, Phone.record(8));
        assertEquals(0, Phone.record(9));
        assertNull("the sounds are released", sounds[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(25);

        Phone.choose(1); // Sound, but not on
        Phone.awaitState(23);
        Phone.choose(1);
        Phone.awaitState(24);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(23);
        assertArrayEquals(new String[] {"Silence", "Sound OFF"}, items());
        assertEquals(1, Phone.record(8));
        assertEquals(0, Phone.record(9));
    }
}
