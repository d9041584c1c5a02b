package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: beating the enemy opens the next level; after the fifth, CONGRATULATIONS. Scores are saved. */
public class WinTest {

    /**
     * Plays one level to a win, then the last level to a win, and checks the level, health and
     * saved records after each. readyMatch sets the board so that swapping the gems at (17, 3) and
     * (18, 3) scores a combo. Setting the enemy's health to 1 first makes that combo the winning
     * blow.
     */
    @Test
    public void beatingTheEnemyOpensTheNextLevelAndSavesTheScores() throws Exception {
        Phone.newGame();
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3);
        // Record 2 and record 1 both hold the 3 points of the first combo.
        assertEquals("the first combo's points are level 1's best", 3, Phone.record(2));
        assertEquals(3, Phone.record(1));

        Phone.engine().enemyHp[0] = 1;
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3);
        assertEquals("the Wolf's level", 1, Phone.engine().level[0]);
        // The enemy and the player both start the new level at 120, the player within 2.
        assertEquals(120, Phone.engine().enemyHp[0]);
        assertEquals(120, Phone.engine().playerHp[0], 2);
        assertEquals("the highest level reached is saved", 1, Phone.record(10));
        // The winning combo's 3 points are added to the level's earlier 3, so both records reach
        // 6.
        assertEquals("the winning combo counts for the level's best", 6, Phone.record(2));
        assertEquals(6, Phone.record(1));

        // Level index 4 is the fifth level, so beating this enemy ends the game in state 12.
        Phone.engine().level[0] = 4;
        Phone.engine().enemyHp[0] = 1;
        Phone.readyMatch();
        // Two picks make the same swap as before without waiting for its result, so the test can
        // wait for state 12 instead.
        Phone.pick(17, 3);
        Phone.pick(18, 3);
        Phone.awaitState(12);
        assertTrue("CONGRATULATIONS: the player still has a life", Phone.engine().lives[0] > 0);
        assertEquals(4, Phone.record(10));
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(13);
    }
}
