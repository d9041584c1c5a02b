/*
 * Goes from the main menu to the level list and checks that a fresh record store lists only the
 * first level and a total. It then starts that level and checks the board: each cell of rows 1 to
 * 18 and columns 1 to 9 holds a value from 2 to 10, and rows 10 to 18 hold no run of three across
 * or down.
 */
package SolleZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameCanvas;

/** Job 2: New Game, the level list, and a level that starts with a full board and no ready-made match. */
public class NewGameTest {

    @Test
    public void newGameListsTheLevelsAndStartsWithAFullQuietBoard() throws Exception {
        Phone.startToMainMenu();
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(18);
        assertArrayEquals(new String[] {"Level 01 : 0", "Total : 0"}, (String[]) Phone.field(GameCanvas.class, "items", null));
        // After moving down, the left soft key still starts level 0, as checked below.
        Phone.pressAction(javax.microedition.lcdui.Canvas.DOWN); // the total cannot be chosen
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(1);

        assertEquals(0, Phone.engine().level[0]);
        assertEquals(120, Phone.engine().enemyHp[0]);
        assertTrue(Phone.engine().playerHp[0] > 115);
        int[] cells = Phone.engine().board.cells;
        for (int row = 1; row <= 18; row++) {
            for (int col = 1; col <= 9; col++) {
                // Cells are stored row by row, eleven per row, so row 12, column 3 is 12*11+3 =
                // 135.
                int value = cells[row * 11 + col];
                assertTrue("cell " + row + "," + col + " holds a crystal", value >= 2 && value <= 10);
                // col <= 7 keeps col+2 within column 9, and row <= 16 keeps row+2 within row 18,
                // so each run of three is looked at from its first cell.
                if (row >= 10 && col <= 7) assertFalse("a row of three", value == cells[row * 11 + col + 1] && value == cells[row * 11 + col + 2]);
                if (row >= 10 && row <= 16) assertFalse("a column of three", value == cells[(row + 1) * 11 + col] && value == cells[(row + 2) * 11 + col]);
            }
        }
    }
}
