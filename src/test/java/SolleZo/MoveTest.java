package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameCanvas;

/** Job 3: the cursor, picking, swapping neighbours, and runs that vanish. */
public class MoveTest {

    private static boolean firstSelected() throws Exception {
        return ((Boolean) Phone.field(GameCanvas.class, "firstSelected", null)).booleanValue();
    }

    @Test
    public void aMoveSwapsNeighboursAndRemovesTheRunItMakes() throws Exception {
        Phone.newGame();
        // This is the live board array, so it sees the game's moves. Rows are 11 cells wide: a
        // cell is row * 11 + col.
        int[] cells = Phone.engine().board.cells;

        // the cursor stays in rows 10-18 and columns 1-9
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.LEFT);
        assertEquals(10, Phone.staticInt("cursorRow"));
        assertEquals(1, Phone.staticInt("cursorCol"));

        // a second pick that is no neighbour drops the selection
        Phone.quietBoard();
        Phone.pick(12, 2);
        assertTrue(firstSelected());
        Phone.pick(12, 5);
        assertFalse(firstSelected());
        assertEquals(1, Phone.state());

        // a swap of two neighbours that makes a row of three: the run vanishes, the column falls
        Phone.readyMatch();
        // On the ready board the cell above the run's start holds 2 + (17 + 2) % 5 = 6.
        int aboveRun = cells[17 * 11 + 1];
        Phone.swap(17, 3, 18, 3);
        assertEquals("the crystal above fell into the run's place", aboveRun, cells[18 * 11 + 1]);
        // (18,3) held 2 + 24 % 5 = 6 before the swap. That 6 went up to (17,3), then fell back
        // when the run vanished.
        assertEquals("the swapped crystal fell too", 2 + (18 + 6) % 5, cells[18 * 11 + 3]);
        // The three crystals of the run are worth a point each.
        assertEquals(3, Phone.engine().levelScore[0]);
        // Row 1, refilled after the fall, must hold crystals and no empty cells.
        for (int col = 1; col <= 9; col++) assertTrue(cells[11 + col] >= 2);

        // a diagonal swap without a match: the two values trade places
        Phone.quietBoard();
        int first = cells[14 * 11 + 4], second = cells[13 * 11 + 5];
        Phone.swap(14, 4, 13, 5);
        assertEquals(second, cells[14 * 11 + 4]);
        assertEquals(first, cells[13 * 11 + 5]);
    }
}
