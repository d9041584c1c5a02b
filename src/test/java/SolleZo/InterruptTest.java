package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.GameCanvas;

/** Job 13: when the phone hides the game, it asks for a key and counts down, then pauses play or shows the title again. */
public class InterruptTest {

    private static boolean countingDown() throws Exception {
        return ((Boolean) Phone.field(GameCanvas.class, "countdownStarted", null)).booleanValue();
    }

    /** The phone shows something else for a while, then the game again. */
    private static void interrupt() throws Exception {
        // Showing a Form hides the canvas, and the game must notice and go to state 15.
        MIDletGame.display.setCurrent(new Form("Incoming call"));
        Thread.sleep(500);
        assertEquals(15, Phone.state());
        MIDletGame.display.setCurrent(MIDletGame.canvas);
        Thread.sleep(500);
        // Once the canvas is back, the countdown waits for a key before it starts.
        assertFalse("it waits for a key", countingDown());
        Phone.press(Canvas.KEY_NUM5);
        assertTrue(countingDown());
    }

    @Test
    public void anInterruptionPausesPlayOrReturnsToTheTitle() throws Exception {
        Phone.start();
        Phone.awaitState(23);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        // Hidden on the title (5), the game comes back to the title. During play it comes back to
        // the pause menu (25).
        interrupt();
        Phone.awaitState(5);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitState(17);

        Phone.play();
        interrupt();
        Phone.awaitState(25);
        // Resume, the first item of the pause menu, goes back to play.
        Phone.choose(0);
        Phone.awaitState(1);
    }
}
