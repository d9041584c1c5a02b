package SolleZo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: at 0 points the game is over; "Play again?" leads to the level list or the main menu. */
public class LoseTest {

    private static void loseTheLevel() throws Exception {
        Phone.engine().playerHp[0] = 1; // the next second costs the last point
        // State 12 is GAME OVER. The left soft key moves on to the "Play again?" question (13).
        Phone.awaitState(12);
        assertEquals("GAME OVER: no lives left", 0, Phone.engine().lives[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(13);
    }

    @Test
    public void losingOffersToPlayAgain() throws Exception {
        Phone.newGame();
        loseTheLevel();
        Phone.press(Phone.LEFT_SOFT); // yes
        Phone.awaitState(18);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(1);
        // Playing again starts the enemy over at his full 120.
        assertEquals(120, Phone.engine().enemyHp[0]);

        loseTheLevel();
        Phone.press(Phone.RIGHT_SOFT); // no
        Phone.awaitState(17);
    }
}
