package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.ResourceLoader;

/** Starts the real MIDlet in MicroEmulator's headless host and presses its keys, as a player would. */
public final class Phone {

    /**
     * These are the key codes of the soft keys, fed straight to the canvas's key handlers.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private Phone() {}

    /** Starts the MIDlet with the jar's manifest as its properties, and waits until it runs. */
    public static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // Records are kept in memory. The system class loader makes the MIDlet's classes
                // the same ones the tests read, statics included.
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "SolleZo.MIDletGame", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            }
        });
        // As a daemon, the emulator thread does not keep the JVM alive after the tests end.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletGame.canvas == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull("the MIDlet did not start", MIDletGame.canvas);
    }

    /** Start, Silence, a key on the title: the main menu. */
    public static void startToMainMenu() throws Exception {
        start();
        // The first screen asks about sound (23). The left soft key takes its first item, Silence.
        // Then a key on the title (5) leads to the main menu (17).
        awaitState(23);
        press(LEFT_SOFT);
        awaitState(5);
        press(Canvas.KEY_NUM5);
        awaitState(17);
    }

    public static GameCanvas canvas() {
        return MIDletGame.canvas;
    }

    public static ResourceLoader engine() {
        return MIDletGame.engine;
    }

    /** A record of the game's record store "Magic_Crystal_". */
    public static int record(int id) throws Exception {
        // With false the store is not created, so opening a store that does not exist throws.
        RecordStore store = RecordStore.openRecordStore("Magic_Crystal_", false);
        // Records hold numbers as decimal text, so the bytes are parsed as a string.
        int value = Integer.parseInt(new String(store.getRecord(id)));
        store.closeRecordStore();
        return value;
    }

    public static int state() throws Exception {
        return field("state").getInt(MIDletGame.canvas);
    }

    /**
     * Pass null as target for a static field.
     */
    public static Object field(Class owner, String name, Object target) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits until the state machine reaches the given state, and fails after a while. */
    public static void awaitState(int expected) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (state() != expected && System.currentTimeMillis() < end) Thread.sleep(20);
        // After the deadline this reports the state the game actually reached.
        assertEquals("state", expected, state());
        Thread.sleep(250); // the state's first tick builds its screen, or starts a load
        while (MIDletGame.engine.loading && System.currentTimeMillis() < end) Thread.sleep(20);
        Thread.sleep(250);
    }

    public static void press(int code) throws Exception {
        hold(code, 200);
    }

    public static void pressAction(int gameAction) throws Exception {
        press(MIDletGame.canvas.getKeyCode(gameAction));
    }

    /** Keeps a key down for the given time, then lets it go. */
    public static void hold(int code, long millis) throws Exception {
        // The canvas's handlers are called on the test thread. Holding for 200 ms spans several 50
        // ms key ticks, so the game sees the key.
        MIDletGame.canvas.keyPressed(code);
        Thread.sleep(millis);
        MIDletGame.canvas.keyReleased(code);
        Thread.sleep(200);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Keeps a key down until the game shows the condition, then lets it go. */
    public static void holdUntil(int code, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        MIDletGame.canvas.keyPressed(code);
        while (!condition.holds() && System.currentTimeMillis() < end) Thread.sleep(5);
        MIDletGame.canvas.keyReleased(code);
        // This fails only when the condition never held within 10 s.
        assertTrue("the key did not take effect", condition.holds());
        Thread.sleep(150);
    }

    public static int staticInt(String name) throws Exception {
        return ((Integer) field(GameCanvas.class, name, null)).intValue();
    }

    /** Moves the play cursor one cell at a time, as the arrow keys do. */
    public static void moveCursor(final int row, final int col) throws Exception {
        while (staticInt("cursorRow") != row) {
            // Each step waits for the cursor to move exactly one cell, because the key is released
            // as soon as it has.
            final int next = staticInt("cursorRow") + (row > staticInt("cursorRow") ? 1 : -1);
            holdUntil(MIDletGame.canvas.getKeyCode(row > staticInt("cursorRow") ? Canvas.DOWN : Canvas.UP), new Condition() {
                public boolean holds() throws Exception { return staticInt("cursorRow") == next; }
            });
        }
        while (staticInt("cursorCol") != col) {
            final int next = staticInt("cursorCol") + (col > staticInt("cursorCol") ? 1 : -1);
            holdUntil(MIDletGame.canvas.getKeyCode(col > staticInt("cursorCol") ? Canvas.RIGHT : Canvas.LEFT), new Condition() {
                public boolean holds() throws Exception { return staticInt("cursorCol") == next; }
            });
        }
    }

    /** Picks the crystal under the cursor: fire stays down until the game takes it. */
    public static void pick(int row, int col) throws Exception {
        moveCursor(row, col);
        // Fire has been taken once firstSelected flips, or once play leaves state 1 because a
        // second pick started a swap.
        final boolean selectedBefore = ((Boolean) field(GameCanvas.class, "firstSelected", null)).booleanValue();
        holdUntil(MIDletGame.canvas.getKeyCode(Canvas.FIRE), new Condition() {
            public boolean holds() throws Exception {
                return state() != 1 || ((Boolean) field(GameCanvas.class, "firstSelected", null)).booleanValue() != selectedBefore;
            }
        });
    }

    /** Chooses a menu's item: down to it, then the left soft key. */
    public static void choose(int item) throws Exception {
        // This counts from the first item, so the highlight must start there.
        for (int i = 0; i < item; i++) pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
    }

    /** Main menu, New Game, the first level: play. */
    public static void newGame() throws Exception {
        startToMainMenu();
        play();
    }

    /** From the main menu: New Game, the first level of the list. */
    public static void play() throws Exception {
        press(LEFT_SOFT);
        awaitState(18);
        press(LEFT_SOFT);
        awaitState(1);
    }

    /** Fills the play area and the hidden rows so that no two neighbours match (values 2 to 6). */
    public static void quietBoard() {
        int[] cells = MIDletGame.engine.board.cells;
        for (int row = 1; row <= 18; row++) {
            // A step right adds 2 to row + 2 * col and a step down adds 1. Neither is a multiple
            // of 5, so neighbours, diagonal ones too, always differ.
            for (int col = 1; col <= 9; col++) cells[row * 11 + col] = 2 + (row + 2 * col) % 5;
        }
    }

    /** On a quiet board, readies row 18 so that swapping (17,3) with (18,3) makes a run of three 7s. */
    public static void readyMatch() {
        quietBoard();
        int[] cells = MIDletGame.engine.board.cells;
        // Quiet values run from 2 to 6, so the 7s match only each other. (18,3) holds 6, and the
        // swap brings the 7 down beside the two in row 18.
        cells[18 * 11 + 1] = 7;
        cells[18 * 11 + 2] = 7;
        cells[17 * 11 + 3] = 7;
    }

    /** Swaps two neighbours and waits until the board settles back into play. */
    public static void swap(int row1, int col1, int row2, int col2) throws Exception {
        pick(row1, col1);
        pick(row2, col2);
        // The wait for play (1) covers the whole removal, fall and refill of a swap.
        awaitState(1);
    }
}
