package SolleZo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.GameCanvas;

/** Job 7: either soft key pauses play; Resume, Options, Help, Main Menu and Exit, with the questions they ask. */
public class PauseTest {

    @Test
    public void thePauseMenuLeadsToEachOfItsChoices() throws Exception {
        Phone.newGame();
        // The right soft key pauses here, and after Resume the left one pauses too, so both keys
        // are covered.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(25);
        Phone.choose(0); // Resume
        Phone.awaitState(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(25);

        Phone.choose(1); // Options, and back
        Phone.awaitState(23);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(25);
        Phone.choose(2); // Help, and back
        Phone.awaitState(20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(25);

        // Exit is asked and declined before Main Menu, because accepting Main Menu closes the
        // pause menu.
        Phone.choose(4); // Exit asks first
        Phone.awaitState(22);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(25);

        // State 26 is the "Are you sure?" question. No returns to the pause menu and Yes goes to
        // the main menu (17).
        Phone.choose(3); // Main Menu asks "Are you sure?"
        Phone.awaitState(26);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(25);
        Phone.choose(3);
        Phone.awaitState(26);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(17);
    }
}
