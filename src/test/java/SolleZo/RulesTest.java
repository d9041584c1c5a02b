/*
 * Calls the canvas's board methods by reflection while a level is running, mostly on boards built
 * by quietBoard, where no neighbours match. Run detection is read back through the static
 * matchedCells and matchCount fields, and gravity is called until it reports no movement.
 * Refilling is checked against run detection. Records are written with saveRecord and read back by
 * a fresh ResourceLoader.
 */
package SolleZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.ResourceLoader;

/** The board's rules that a move rests on, run by the playing game on boards of known crystals. */
public class RulesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(Phone.canvas(), args);
    }

    /** The cells that findMatches marks on the board, sorted. */
    private static int[] matches(int[] board) throws Exception {
        // findMatches reports through this one-element array whether any run was found, and the
        // assert below ties that flag to a non-empty result.
        boolean[] found = new boolean[1];
        call("findMatches", new Class[] {boolean[].class, boolean.class, int[].class}, new Object[] {found, Boolean.FALSE, board});
        // Only the first matchCount entries of matchedCells belong to this call, so the copy is
        // cut to that length before sorting.
        int[] cells = Arrays.copyOf((int[]) Phone.field(GameCanvas.class, "matchedCells", null), Phone.staticInt("matchCount"));
        Arrays.sort(cells);
        assertEquals(cells.length != 0, found[0]);
        return cells;
    }

    private static int at(int row, int col) {
        // With eleven cells per row, for example at(16, 8) = 16*11+8 = 184.
        return row * 11 + col;
    }

    @Test
    public void runsOfThreeOrMoreAreFoundInRowsAndColumns() throws Exception {
        Phone.quietBoard();
        int[] board = Phone.engine().board.cells.clone();
        assertEquals(0, matches(board).length);

        board[at(12, 1)] = board[at(12, 2)] = board[at(12, 3)] = 7;      // ended by another crystal
        board[at(14, 7)] = board[at(14, 8)] = board[at(14, 9)] = 8;      // ended by the wall
        board[at(16, 2)] = board[at(16, 3)] = board[at(16, 4)] = board[at(16, 5)] = 9;
        board[at(16, 6)] = 0;                                            // ended by an empty cell
        board[at(16, 8)] = board[at(17, 8)] = board[at(18, 8)] = 7;      // a column ended by the wall below
        board[at(10, 5)] = board[at(11, 5)] = 8;                         // two are no run
        // Thirteen cells are expected: each of the four 9s counts, and the pair of 8s in column 5
        // is left out.
        assertArrayEquals(new int[] {at(12, 1), at(12, 2), at(12, 3), at(14, 7), at(14, 8), at(14, 9),
                at(16, 2), at(16, 3), at(16, 4), at(16, 5), at(16, 8), at(17, 8), at(18, 8)}, matches(board));

        Phone.quietBoard();
        board = Phone.engine().board.cells.clone();
        board[at(11, 4)] = board[at(12, 4)] = board[at(13, 4)] = 7;      // a column ended by another crystal
        board[at(13, 3)] = board[at(13, 5)] = 7;                         // a row crossing it counts its cell once
        board[at(15, 6)] = board[at(16, 6)] = board[at(17, 6)] = 8;
        board[at(18, 6)] = 0;                                            // a column ended by an empty cell
        // Cell (13,4) lies in both the column run and the row run, yet the sorted list of eight
        // cells holds it once.
        assertArrayEquals(new int[] {at(11, 4), at(12, 4), at(13, 3), at(13, 4), at(13, 5), at(15, 6), at(16, 6), at(17, 6)},
                matches(board));
    }

    @Test
    public void crystalsFallIntoGapsAndTheTopIsLeftEmpty() throws Exception {
        Phone.quietBoard();
        int[] cells = Phone.engine().board.cells;
        // Indexed by row from 1 to 18, this saves column 4 before the gap is made.
        int[] column = new int[19];
        for (int row = 1; row <= 18; row++) column[row] = cells[at(row, 4)];
        cells[at(15, 4)] = 0;
        cells[at(16, 4)] = 0;
        boolean[] moved = new boolean[] {true};
        int passes = 0;
        while (moved[0]) {
            call("applyGravity", new Class[] {boolean[].class}, new Object[] {moved});
            passes++;
        }
        assertEquals("one pass for each cell of the gap, and one that finds nothing", 3, passes);
        assertEquals(0, cells[at(1, 4)]);
        assertEquals(0, cells[at(2, 4)]);
        // Rows 1 to 14 fell by two, so row r now holds what row r-2 held, while rows 17 and 18 lay
        // below the gap and stay put.
        for (int row = 3; row <= 16; row++) assertEquals("row " + row, column[row - 2], cells[at(row, 4)]);
        assertEquals(column[17], cells[at(17, 4)]);
        assertEquals(column[18], cells[at(18, 4)]);
        assertEquals("the wall stays", 1, cells[at(19, 4)]);
        Phone.quietBoard();
    }

    @Test
    public void theRefillOfAWholeBoardLeavesNoMatch() throws Exception {
        int[] cells = Phone.engine().board.cells;
        for (int round = 0; round < 20; round++) {
            // Each round starts from cellCopy copied over the whole board, so every refill begins
            // from the same cells.
            System.arraycopy(Phone.engine().cellCopy, 0, cells, 0, cells.length);
            // Called with 1, 1, 18, 9, which covers the same rows 1 to 18 and columns 1 to 9 that
            // the loops below check.
            call("fillBoard", new Class[] {int.class, int.class, int.class, int.class},
                    new Object[] {Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(18), Integer.valueOf(9)});
            for (int row = 1; row <= 18; row++) {
                for (int col = 1; col <= 9; col++) assertTrue(cells[at(row, col)] >= 2);
            }
            assertEquals(0, matches(cells).length);
        }
        Phone.quietBoard();
    }

    @Test
    public void theRefillAboveTheBoardLeavesNoMatchThereButKeepsTheCascadeBelow() throws Exception {
        int[] cells = Phone.engine().board.cells;
        Phone.quietBoard();
        // Rows 1 to 9 filled with 7s form runs everywhere, so only a refill that replaces them
        // leaves that area without a match.
        for (int row = 1; row <= 9; row++) {
            for (int col = 1; col <= 9; col++) cells[at(row, col)] = 7;
        }
        cells[at(16, 9)] = cells[at(17, 9)] = cells[at(18, 9)] = 8;      // found last, below the refill
        call("fillBoard", new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(9), Integer.valueOf(9)});
        assertArrayEquals(new int[] {at(16, 9), at(17, 9), at(18, 9)}, matches(cells));
        Phone.quietBoard();
    }

    @Test
    public void recordsAreWrittenAndReadBackByTheNextLoader() throws Exception {
        assertTrue(ResourceLoader.saveRecord(480, 1));
        assertTrue(ResourceLoader.saveRecord(95, 4));
        assertTrue(ResourceLoader.saveRecord(3, 10));
        assertTrue(ResourceLoader.saveRecord(1, 8));
        assertFalse("records run from 1 to 10", ResourceLoader.saveRecord(5, 11));
        assertFalse(ResourceLoader.saveRecord(5, 0));

        // A new loader reads the record store again. As the asserts pair them, id 1 gives
        // totalScore, id 4 gives bestScores[2], id 10 gives maxLevel and id 8 gives soundMode.
        ResourceLoader next = ResourceLoader.create();
        assertEquals(480, next.totalScore[0]);
        assertEquals(95, next.bestScores[2][0]);
        assertEquals(3, next.maxLevel[0]);
        assertEquals(1, next.soundMode[0]);
        assertEquals(0, next.bestScores[1][0]);
    }
}
