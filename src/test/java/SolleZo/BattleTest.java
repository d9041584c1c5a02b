package SolleZo;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: combos hurt the enemy, a move without a match lets the enemy strike, and the player loses a point a second. */
public class BattleTest {

    /**
     * Both tests share one game, so each one sets the level and the enemy's health itself before
     * it acts.
     */
    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    private static void assertWithin(String what, int low, int high, int value) {
        assertTrue(what + " " + value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    /** A swap that makes no run, with the player at full health just before the second pick (a second costs a point). */
    private static void missAtFullHealth() throws Exception {
        Phone.quietBoard();
        Phone.pick(14, 4);
        Phone.moveCursor(13, 5);
        Phone.engine().playerHp[0] = 120;
        Phone.pick(13, 5);
        Phone.awaitState(1);
    }

    @Test
    public void combosHurtTheEnemyMissesLetItStrikeAndTimeCostsThePlayer() throws Exception {
        Phone.engine().level[0] = 0; // the Snake
        Phone.engine().enemyHp[0] = 120;
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3);
        // The enemy starts at 120, so after one combo he is left with 104 to 110.
        assertWithin("enemy's loss after one combo", 10, 16, 120 - Phone.engine().enemyHp[0]);

        missAtFullHealth();
        assertWithin("player's loss after a miss", 5, 14, 120 - Phone.engine().playerHp[0]);

        int before = Phone.engine().playerHp[0];
        Thread.sleep(3000);
        // At a point a second, three seconds cost 3, with one either side for timing.
        assertWithin("player's loss over three seconds", 2, 4, before - Phone.engine().playerHp[0]);
    }

    @Test
    public void higherLevelsSoftenBothBlows() throws Exception {
        Phone.engine().level[0] = 4; // the Wizard: combos lose 60%, his strikes 8%
        Phone.engine().enemyHp[0] = 120;
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3);
        // This is the same combo as in the first test, so the drop from 10-16 to 4-7 comes from
        // the level alone.
        assertWithin("enemy's loss after one combo", 4, 7, 120 - Phone.engine().enemyHp[0]);

        missAtFullHealth();
        assertWithin("player's loss after a miss", 42, 50, 120 - Phone.engine().playerHp[0]);
    }
}
