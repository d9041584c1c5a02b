/*
 * Runs a match-three battle game on a 176 by 208 full-screen canvas as one state machine keyed by
 * the integer field state. A frame thread repaints about every 100 ms. Each paint runs tick(),
 * which draws the current state under the canvas lock and picks the next one through setState();
 * the first tick after a change usually does only that state's setup. Key callbacks record one
 * latched press in shared static fields, which tick() reads and handleKeys() forwards to the
 * active menu, message panel or text box. Play keeps an 11 by 23 int board in resources.board and
 * loops through swap, match, clear, gravity and refill states, turning cleared gems into damage
 * against an enemy who strikes back when a swap makes no match. Most scratch variables are shared
 * statics, so the helpers must run one at a time under the lock.
 */
package unnamed;

import SolleZo.MIDletGame;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runnable so the canvas itself is the body of the frame thread started by startThread();
 * painting, input and the game loop all synchronize on this one object.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * True from an accepted press until its release. States read it as "a key is held", so a held
     * key keeps acting on each tick unless a state clears it.
     */
    private static boolean keyDown;
    /**
     * Raised by setState() and cleared by the first tick of the new state, which uses that tick
     * for its entry work and normally breaks before the usual drawing.
     */
    private static boolean stateChanged;
    /**
     * Stops later keyPressed() calls from replacing the recorded key until keyReleased(); the
     * widget builders also clear it so a fresh press is needed.
     */
    private static boolean keyLatched;
    /**
     * Built lazily by showMessage() and set back to null by the state that reads its answer, so
     * each prompt starts with a new panel and text.
     */
    private static MessagePanel messagePanel;
    private static Font font;
    private static Downloader downloader;
    /**
     * Cursor cell on the board; play state 1 clamps the column to 1..9 and the row to 10..18.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Per-state tick count, reset on entry by timed and animated states; it means a delay, an
     * animation frame or a swap step depending on the state.
     */
    private static int frameCounter;
    /**
     * Counts play ticks in state 1; every tenth tick costs the player one hit point.
     */
    private static int tickCounter;
    /**
     * Has two uses: in state 1 a FIRE debounce that acts on every second held tick, in state 15
     * the countdown that starts at 30.
     */
    private static int keyCounter;
    /**
     * Game action and raw code of the latched key, both 0 when nothing is held; soft keys are
     * matched by raw code, arrows and FIRE by game action.
     */
    private static int gameAction;
    private static int keyCode;
    /**
     * Number of valid entries in matchedCells after the latest findMatches() call.
     */
    private static int matchCount;
    /**
     * Board indexes (row * 11 + col) of matched cells; state 9 sizes it at 253 so it can hold
     * every cell once.
     */
    private static int[] matchedCells;
    /**
     * Sum of matched cell counts over one chain of cascades; state 28 multiplies it by comboCount
     * to get the points.
     */
    private static int matchedTotal;
    /**
     * Number of scoring findMatches() passes that found something in the current chain; it picks
     * the damage range in state 28.
     */
    private static int comboCount;
    /**
     * Built lazily by showMenu() and dropped by the state that reads the selection, like
     * messagePanel.
     */
    private static OptionMenu optionMenu;
    /**
     * Three rectangles made by init(); init() fails if any of them comes back null.
     */
    private static Rect firstRect;
    private static Rect secondRect;
    private static Rect thirdRect;
    /**
     * Registration widgets built by showRegister(): titleBox is a read-only label that can also
     * carry the error text, codeBox takes the typed code.
     */
    private static TextBox titleBox;
    private static TextBox codeBox;
    /**
     * Set to this in init() and handed out by getSelf().
     */
    private GameCanvas self;
    /**
     * Graphics of the latest paint() call; tick() does nothing while it is null.
     */
    private Graphics graphics;
    /**
     * previousState records where a shared screen should return: the old state for setState(int),
     * or the explicit value passed to setState(int, int).
     */
    private int state;
    private int previousState;
    /**
     * Loader holding the images, board, map, sprites and the one-element arrays for hit points,
     * level, lives and scores that the states read and write.
     */
    private ResourceLoader resources;
    private SoundPlayer soundPlayer;
    /**
     * Frame thread; clearing it to null ends run() at its next loop check, which every fatal path
     * does just before MIDletGame.exit().
     */
    private Thread thread;
    /**
     * True once the first gem of a swap has been picked with FIRE; cleared when the second pick is
     * not a neighbour.
     */
    private static boolean firstSelected = false;
    /**
     * Set when the second pick is adjacent; state 1 then draws the gem sprites and moves to swap
     * state 33.
     */
    private static boolean swapping = false;
    private static boolean success = false;
    /**
     * State 15 shows the press-key text until a key is held, then counts down.
     */
    private static boolean countdownStarted = false;
    /**
     * Per-cell flags so the vertical pass of findMatches() skips cells the horizontal pass already
     * listed.
     */
    private static boolean[] marked = null;
    /**
     * Shared one-element result slot for queryServer(), applyGravity() and findMatches();
     * fillBoard() writes it too, so a value holds only until the next of these calls.
     */
    private static boolean[] found = new boolean[1];
    private static byte[] response = null;
    private static int frameIndex = 0;
    /**
     * Row, column, board index and gem value of the two picked cells; value - 1 is the animation
     * index given to the gem sprites, and state 33 writes the swapped values back through the two
     * indexes.
     */
    private static int secondCol = 0;
    private static int secondValue = 0;
    private static int secondIndex = 0;
    private static int secondRow = 0;
    private static int firstCol = 0;
    private static int firstValue = 0;
    private static int firstIndex = 0;
    private static int firstRow = 0;
    /**
     * Loop variables shared by every helper. findMatches() called from fillBoard() overwrites row,
     * col, counter, index and cells, so each caller reloads what it needs after such a call.
     */
    private static int col = 0;
    private static int counter = 0;
    /**
     * Points at whichever board the last helper used; findMatches() can leave it on scanBoard,
     * which is why play states reload resources.board.cells before writing to the board.
     */
    private static int[] cells = null;
    private static int index = 0;
    private static int aboveIndex = 0;
    private static int gapCount = 0;
    private static int gapStart = 0;
    /**
     * Gap rows found in one column by applyGravity(), at most one per row of the 23.
     */
    private static int[] gaps = null;
    private static int spriteFrame = 0;
    private static int cellIndex = 0;
    /**
     * Damage range and rolled values for the current attack, set on entry to states 28 and 29 and
     * applied once their animation ends.
     */
    private static int rangeMax = 0;
    private static int rangeMin = 0;
    private static int barHeight = 0;
    private static int enemyDamage = 0;
    private static int damageReduction = 0;
    private static int playerDamage = 0;
    private static int enemyReduction = 0;
    private static int refilled = 0;
    /**
     * Copy of the board scanned by state 32, with rows 1..9 of columns 1..9 blanked.
     */
    private static int[] scanBoard = null;
    /**
     * State of the run being tracked by findMatches(): its length, gem value and first and last
     * position along the line.
     */
    private static int runLength = 0;
    private static int runValue = 0;
    private static int runEnd = 0;
    private static int markIndex = 0;
    private static int runStart = 0;
    private static int row = 0;
    /**
     * Which neighbour the second gem is, 0..7: right, up, up-right, up-left, down, down-right,
     * down-left, left; state 33 moves the sprites by it.
     */
    private static int swapDirection = 0;
    /**
     * Points shown in the HUD; reset when a level starts in state 10.
     */
    private static int score = 0;
    private static int drawX = 0;
    private static int drawY = 0;
    /**
     * Made once by the first init() and, being static, shared by any later canvas.
     */
    private static KeyThread keyThread = null;
    private static Random random = new Random();
    /**
     * Scratch text and menu lines built on a state's entry tick and reused on each later tick of
     * that state.
     */
    private static String text = null;
    private static String[] items = null;

    /**
     * Switches only when the target differs: keeps the old state as previousState and raises
     * stateChanged so the next tick runs the target's entry step. Asking for the current state
     * changes nothing, so its entry step does not run again.
     */
    private void setState(int state) {
        if (this.state != state) {
            synchronized (this) {
                stateChanged = true;
                previousState = this.state;
                this.state = state;
            }
            return;
        }
    }

    /**
     * Same as setState(int) but stores the given value as previousState, so a shared screen knows
     * where to return; e.g. setState(25, 20) opens help, and its OK goes back to the pause menu
     * 25.
     */
    private void setState(int previous, int state) {
        if (this.state != state) {
            synchronized (this) {
                stateChanged = true;
                previousState = previous;
                this.state = state;
            }
            return;
        }
    }

    /**
     * When the canvas is hidden during play (1) or on the title (5), it moves to the resume screen
     * 15 with a return target: the pause menu 25 for play, the title 5 for the title. Play does
     * not go on while the screen is hidden.
     */
    public final void hideNotify() {
        switch (state) {
            case 1:
                setState(25, 15);
                return;
            case 5:
                setState(5, 15);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a canvas and runs init(); returns null when the loader is null or a rectangle cannot
     * be made, so the caller must check before starting the thread.
     */
    public static GameCanvas create(ResourceLoader loader) {
        GameCanvas canvas;
        success = (canvas = new GameCanvas()).init(loader);
        if (!success) {
            return null;
        }
        return canvas;
    }

    /**
     * Caches the Graphics and reapplies the full-screen clip and font only when a different object
     * arrives, then runs one tick of the state machine under the canvas lock, so all game logic
     * runs inside painting.
     */
    public final void paint(Graphics graphics) {
        synchronized (this) {
            if (this.graphics == null || this.graphics != graphics) {
                this.graphics = graphics;
                this.graphics.setClip(0, 0, 176, 208);
                this.graphics.setFont(font);
            }
            tick();
        }
    }

    /**
     * Frame loop: repaint() plus serviceRepaints() makes paint(), and so tick(), finish before the
     * time is measured, then the rest of the 100 ms is waited out. A 30 ms frame waits 70 ms; a
     * 120 ms frame only yields. Exceptions are printed and end the loop.
     */
    public final void run() {
        try {
            while (thread == Thread.currentThread()) {
                long frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long elapsed;
                // aim for one frame every 100 ms
                if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
                    // wait() needs the monitor; waiting on this also frees the lock, so key
                    // callbacks can run between frames.
                    synchronized (this) {
                        wait(100L - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Nothing happens when shown again; the resume path is the countdown state 15 that
     * hideNotify() set up.
     */
    public final void showNotify() {}

    /**
     * Starts the frame thread only once; a second call while it exists does nothing.
     */
    public final void startThread() {
        synchronized (this) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    /**
     * Resets the shared statics, picks the small bold monospace font, makes the three rectangles,
     * stores the loader and its sound player, starts the key thread on first use and enters
     * loading state 2. Returns false for a null loader or a failed rectangle.
     */
    private boolean init(ResourceLoader loader) {
        if (loader == null) {
            return false;
        }
        keyDown = false;
        keyLatched = false;
        stateChanged = false;
        keyLatched = false;
        messagePanel = null;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        downloader = null;
        cursorCol = 0;
        cursorRow = 0;
        frameCounter = 0;
        tickCounter = 0;
        keyCounter = 0;
        gameAction = 0;
        keyCode = 0;
        matchCount = 0;
        matchedCells = null;
        comboCount = 0;
        optionMenu = null;
        firstRect = Rect.createEmpty();
        if (firstRect == null) {
            return false;
        }
        secondRect = Rect.createEmpty();
        if (secondRect == null) {
            return false;
        }
        thirdRect = Rect.createEmpty();
        if (thirdRect == null) {
            return false;
        }
        titleBox = null;
        codeBox = null;
        self = this;
        graphics = null;
        resources = loader;
        soundPlayer = loader.audioAssets;
        // keyThread is static, so a second canvas reuses the thread started for the first.
        if (keyThread == null) {
            keyThread = new KeyThread(this);
            keyThread.start();
        }
        // The new object's state is 0, so this always triggers the entry step of state 2.
        setState(2);
        return true;
    }

    /**
     * Records only the first press until it is released: while keyLatched is set, further presses
     * are ignored, and the game action and raw code are taken once. If getGameAction() throws, the
     * raw code is still kept with action 0.
     */
    public final void keyPressed(int code) {
        synchronized (this) {
            if (!keyLatched) {
                keyLatched = true;
                if (!keyDown) {
                    keyDown = true;
                    try {
                        gameAction = getGameAction(code);
                    } catch (Exception ex) {
                        gameAction = 0;
                        ex.printStackTrace();
                    }
                    keyCode = code;
                }
            }
        }
    }

    /**
     * Clears the latch and the recorded key, so states see keyDown as false from the next tick.
     */
    public final void keyReleased(int code) {
        synchronized (this) {
            keyLatched = false;
            if (keyDown) {
                keyDown = false;
                keyLatched = false;
                gameAction = 0;
                keyCode = 0;
            }
        }
    }

    /**
     * Repeat events are ignored; a held key stays visible to tick() through keyDown instead.
     */
    public final void keyRepeated(int code) {}

    /**
     * Steps the block sprite one frame: sets its image to tileImages[flashSequence[frameIndex]]
     * and wraps frameIndex to 0 after the last entry, so a four-entry sequence gives 0, 1, 2, 3,
     * 0.
     */
    private void nextFrame() {
        resources.activeBlockSprites.image = resources.tileImages[ResourceLoader.flashSequence[frameIndex]];
        frameIndex++;
        if (frameIndex > ResourceLoader.flashSequence.length - 1) {
            frameIndex = 0;
        }
    }

    /**
     * Builds a message panel on the first call for a prompt, makes it visible and drops the held
     * key so the press that opened it cannot answer it. Every call then clears the screen and
     * paints the panel. Null text or soft keys draw nothing. Callers must null messagePanel after
     * reading the answer, or the next prompt would show the old panel.
     */
    private void showMessage(String message, String[] softkeys, int type) {
        if (message != null && softkeys != null) {
            if (messagePanel == null) {
                messagePanel = MessagePanel.create(message, softkeys, type, 176, 208);
                if (messagePanel == null) {
                    // Fatal path used throughout: clear thread so run() stops, then
                    // MIDletGame.exit().
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                // Layout mode 0 is set once per panel; a false result ends the program like a
                // failed creation.
                success = messagePanel.setLayoutMode(0);
                if (!success) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                MessagePanel.setVisible(true);
                synchronized (this) {
                    keyDown = false;
                    keyLatched = false;
                    gameAction = 0;
                    keyCode = 0;
                }
            }
            // The screen is cleared to black each call, so the panel is the only thing drawn on
            // prompt screens.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            success = messagePanel.paint(graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
        }
    }

    /**
     * Runs one frame of the current state under the canvas lock. Each case has the same shape: on
     * the first tick after a change it clears stateChanged, does its setup and breaks; later ticks
     * draw, read the key fields and call setState(). Loading states poll resources.loading and
     * draw progress while it is true. A transition takes effect on the next tick, so a state that
     * calls setState() still finishes its own drawing.
     */
    private void tick() {
        // paint() sets graphics before calling, so this only guards a tick that runs before any
        // paint.
        if (graphics == null) {
            return;
        }
        synchronized (this) {
            switch (state) {
                // Play state: moves the cursor, picks two gems, drains player hit points over time
                // and hands a valid swap to state 33.
                case 1:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        tickCounter = 0;
                        keyCounter = 0;
                        firstSelected = false;
                        swapping = false;
                        secondValue = 0;
                        secondIndex = 0;
                        secondCol = 0;
                        secondRow = 0;
                        firstValue = 0;
                        firstIndex = 0;
                        firstCol = 0;
                        firstRow = 0;
                        swapDirection = 0;
                        // This break leaves the switch, not just the synchronized block, so the
                        // entry tick draws nothing.
                        synchronized (this) {
                            keyDown = false;
                            keyLatched = false;
                            gameAction = 0;
                            keyCode = 0;
                            break;
                        }
                    }
                    // Called every play tick so the block animation keeps running while the player
                    // thinks.
                    nextFrame();
                    if (keyDown) {
                        int softkeyPressed = 0;
                        // Raw codes -6 and -7 both open pause menu 25; the flag stops the same
                        // press from also being read as a game action.
                        switch (keyCode) {
                            case -7:
                                softkeyPressed = 1;
                                setState(25);
                                break;
                            case -6:
                                softkeyPressed = 1;
                                setState(25);
                                break;
                            default:
                                break;
                        }
                        if (softkeyPressed != 0) {
                            break;
                        }
                        // Cursor moves by one cell per tick while an arrow is held, clamped to the
                        // play area.
                        switch (gameAction) {
                            case UP:
                                cursorRow--;
                                if (cursorRow < 10) {
                                    cursorRow = 10;
                                }
                                break;
                            case LEFT:
                                cursorCol--;
                                if (cursorCol < 1) {
                                    cursorCol = 1;
                                }
                                break;
                            case RIGHT:
                                cursorCol++;
                                if (cursorCol > 9) {
                                    cursorCol = 9;
                                }
                                break;
                            case DOWN:
                                cursorRow++;
                                if (cursorRow > 18) {
                                    cursorRow = 18;
                                }
                                break;
                            // Acts only when keyCounter passes 1: with FIRE held, the first tick
                            // counts to 1 and the second resets to 0 and acts, so a held FIRE
                            // picks on every second tick.
                            case FIRE:
                                keyCounter++;
                                if (keyCounter > 1) {
                                    keyCounter = 0;
                                    // First pick: remember the cell and its value, with the board
                                    // read as row * 11 + col, so row 10, column 3 is index 113.
                                    if (!firstSelected) {
                                        firstSelected = true;
                                        firstRow = cursorRow;
                                        firstCol = cursorCol;
                                        cells = resources.board.cells;
                                        firstIndex = firstRow * 11 + firstCol;
                                        firstValue = cells[firstIndex];
                                        break;
                                    }
                                    // Second pick: remember it and test it against the first.
                                    // Picking the same cell again or a cell farther away clears
                                    // both picks and no swap starts.
                                    secondRow = cursorRow;
                                    secondCol = cursorCol;
                                    cells = resources.board.cells;
                                    secondIndex = secondRow * 11 + secondCol;
                                    secondValue = cells[secondIndex];
                                    // the second gem must be one of the eight neighbours of the first
                                    if (secondRow == firstRow && secondCol == firstCol + 1) {
                                        swapping = true;
                                        swapDirection = 0;
                                    } else if (secondRow == firstRow - 1 && secondCol == firstCol) {
                                        swapping = true;
                                        swapDirection = 1;
                                    } else if (secondRow == firstRow - 1 && secondCol == firstCol + 1) {
                                        swapping = true;
                                        swapDirection = 2;
                                    } else if (secondRow == firstRow - 1 && secondCol == firstCol - 1) {
                                        swapping = true;
                                        swapDirection = 3;
                                    } else if (secondRow == firstRow + 1 && secondCol == firstCol) {
                                        swapping = true;
                                        swapDirection = 4;
                                    } else if (secondRow == firstRow + 1 && secondCol == firstCol + 1) {
                                        swapping = true;
                                        swapDirection = 5;
                                    } else if (secondRow == firstRow + 1 && secondCol == firstCol - 1) {
                                        swapping = true;
                                        swapDirection = 6;
                                    } else if (secondRow == firstRow && secondCol == firstCol - 1) {
                                        swapping = true;
                                        swapDirection = 7;
                                    } else {
                                        firstSelected = false;
                                        swapping = false;
                                        secondRow = 0;
                                        secondCol = 0;
                                        firstRow = 0;
                                        firstCol = 0;
                                    }
                                    // Sprites start at the pixel position of their cells in fixed
                                    // point (column 3 gives x = 48), with animation index value -
                                    // 1. Both cells are set to 0 so the map shows holes while the
                                    // sprites move over them.
                                    if (swapping) {
                                        resources.firstGem.x = FixedPoint.toFixed(firstCol * 16);
                                        resources.firstGem.y = FixedPoint.toFixed(firstRow * 16);
                                        success = Animation.setIndex(resources.firstGem, firstValue - 1);
                                        if (!success) {
                                            synchronized (this) {
                                                if (thread != null) {
                                                    thread = null;
                                                }
                                            }
                                            MIDletGame.exit();
                                        }
                                        resources.secondGem.x = FixedPoint.toFixed(secondCol * 16);
                                        resources.secondGem.y = FixedPoint.toFixed(secondRow * 16);
                                        success = Animation.setIndex(resources.secondGem, secondValue - 1);
                                        if (!success) {
                                            synchronized (this) {
                                                if (thread != null) {
                                                    thread = null;
                                                }
                                            }
                                            MIDletGame.exit();
                                        }
                                        cells = resources.board.cells;
                                        cells[firstIndex] = 0;
                                        cells[secondIndex] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Play draw order: black fill, background and portraits, board map, then HUD
                    // and the cursor or swap sprites on top.
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    // The swap is drawn in its start position now and moved by state 33 from the
                    // next tick on.
                    if (swapping) {
                        drawSwap();
                        setState(33);
                    } else {
                        drawCursor();
                    }
                    // At about 100 ms per tick, ten ticks is roughly one hit point per second, so
                    // 120 hit points last about two minutes with no enemy hits.
                    tickCounter++;
                    if (tickCounter >= 10) {
                        tickCounter = 0;
                        resources.playerHp[0]--;
                        if (resources.playerHp[0] <= 0) {
                            setState(11);
                        }
                    }
                    break;
                // Start of the loading chain: the entry tick starts load(1); while loading, stages
                // 0 and 1 draw the progress screen; when done the screen is cleared and state 3
                // begins.
                case 2:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(1);
                            break;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        setState(3);
                        break;
                    }
                    switch (resources.stage) {
                        case 0:
                        case 1:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            ResourceLoader.drawLoading(resources, graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                // Loads stage 6, then opens the sound menu 23 with previousState 4, so a choice
                // there continues into the logo.
                case 3:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(6);
                            break;
                        }
                        setState(4, 23);
                        break;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    switch (resources.stage) {
                        case 0:
                        case 6:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            ResourceLoader.drawLoading(resources, graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                // Loads stage 4, then shows the logo centred on white for 21 ticks before moving
                // to the title; e.g. a 100-pixel-wide logo is drawn at x = 38.
                case 4:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(4);
                            break;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(resources.logoImage, (176 - resources.logoImage.getWidth()) / 2,
                                (208 - resources.logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        frameCounter++;
                        if (frameCounter > 20) {
                            frameCounter = 0;
                            synchronized (this) {
                                // The logo is not drawn again, so it is released and a collection
                                // requested while holding the lock.
                                resources.logoImage = null;
                                System.gc();
                            }
                            setState(5);
                        }
                        break;
                    }
                    switch (resources.stage) {
                        case 0:
                        case 4:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            break;
                        default:
                            break;
                    }
                    break;
                // Loads stage 7, then shows the title image centred with the press-key text at the
                // bottom; any held key releases the title image and opens main menu 17.
                case 5:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(7);
                            break;
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        drawX = (176 - resources.titleImage.getWidth()) / 2;
                        drawY = (208 - resources.titleImage.getHeight()) / 2;
                        graphics.drawImage(resources.titleImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(16777215);
                        graphics.setFont(font);
                        drawX = 88;
                        // 208 minus the font height puts the text's top one line above the bottom
                        // edge.
                        drawY = 208 - font.getHeight();
                        graphics.drawString(ResourceLoader.pressKeyText[0], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                        if (keyDown) {
                            synchronized (this) {
                                resources.titleImage = null;
                                System.gc();
                            }
                            setState(17);
                        }
                        break;
                    }
                    switch (resources.stage) {
                        case 0:
                        case 7:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            break;
                        default:
                            break;
                    }
                    break;
                // Connection check: when already registered it goes straight to the menu.
                // Otherwise the entry tick shows a waiting text and makes the downloader, and the
                // next tick blocks in queryServer() on the test address. A failed query or an
                // invalid answer ends the program; a valid one opens code entry 7.
                case 6:
                    if (stateChanged) {
                        stateChanged = false;
                        if (resources.registered[0] == 1) {
                            setState(17);
                            break;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setFont(font);
                        graphics.setColor(16777215);
                        graphics.drawString("Testing Connection...", 88, (208 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                        if (downloader == null) {
                            downloader = Downloader.create();
                            if (downloader == null) {
                                synchronized (this) {
                                    if (thread != null) {
                                        thread = null;
                                    }
                                }
                                MIDletGame.exit();
                            }
                        }
                        break;
                    }
                    // queryServer() needs the downloader that the entry tick created.
                    success = queryServer(found, "http://localhost:8080/dgsr18/WAP/test.php");
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    if (!found[0]) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                        break;
                    }
                    setState(7);
                    break;
                // Code entry: showRegister() paints both text boxes each tick while handleKeys()
                // feeds keys to codeBox. Once codeBox is confirmed with result 0, both confirmed
                // flags are cleared so a later visit does not see the old confirmation, and state
                // 8 sends the code.
                case 7:
                    if (stateChanged) {
                        stateChanged = false;
                        if (resources.registered[0] == 1) {
                            setState(17);
                        }
                        break;
                    }
                    showRegister(ResourceLoader.menuSoftkeys[0]);
                    if (codeBox.confirmed) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (codeBox.result) {
                            case 0:
                                titleBox.confirmed = false;
                                codeBox.confirmed = false;
                                setState(8);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Sends the typed code appended to the query. A valid answer frees the downloader
                // and both boxes, stores registered = 1 in record 7 and opens the menu; an invalid
                // one shows the error in titleBox, empties codeBox and returns to 7, which reuses
                // the boxes.
                case 8:
                    {
                        if (stateChanged) {
                            stateChanged = false;
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.setColor(16777215);
                            graphics.drawString("Registering...", 88, 104, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        success = queryServer(found, new StringBuffer("http://localhost:8080/dgsr18/WAP/register_code.php?reg_id=YOUR_REG_ID&reg_code=")
                                .append(codeBox.getText()).toString());
                        if (!success) {
                            synchronized (this) {
                                if (thread != null) {
                                    thread = null;
                                }
                            }
                            MIDletGame.exit();
                        }
                        if (found[0]) {
                            if (downloader != null) {
                                downloader.reset();
                                downloader = null;
                                System.gc();
                            }
                            if (titleBox != null) {
                                titleBox = null;
                                System.gc();
                            }
                            if (codeBox != null) {
                                codeBox = null;
                                System.gc();
                            }
                            resources.registered[0] = 1;
                            ResourceLoader.saveRecord(resources.registered[0], 7);
                            setState(17);
                            break;
                        }
                        titleBox.setText("Register Code is invalid!");
                        codeBox.setText("");
                        setState(7);
                        break;
                    }
                // Loads stage 5, resets the match counters, allocates matchedCells once with 253
                // entries (one per cell) and opens level list 18.
                case 9:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(5);
                            break;
                        }
                        matchCount = 0;
                        comboCount = 0;
                        if (matchedCells == null) {
                            matchedCells = new int[253];
                        }
                        setState(18);
                        break;
                    }
                    switch (resources.stage) {
                        case 0:
                        case 5:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            ResourceLoader.drawLoading(resources, graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                // Starts a level: resets counters, cursor, score, time, level score and both hit
                // points to 120, restores the board from resources.cellCopy, fills rows 1..18 with
                // gems that form no match, drops the held key and enters play.
                case 10:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    frameCounter = 0;
                    tickCounter = 0;
                    keyCounter = 0;
                    cursorCol = 1;
                    cursorRow = 10;
                    score = 0;
                    resources.timeLeft[0] = 1000;
                    resources.levelScore[0] = 0;
                    resources.enemyHp[0] = 120;
                    resources.playerHp[0] = 120;
                    cells = resources.board.cells;
                    counter = 253;
                    // counter runs down from 253 so cellIndex runs up from 0 to 252.
                    while (counter > 0) {
                        cellIndex = 253 - counter;
                        cells[cellIndex] = resources.cellCopy[cellIndex];
                        counter--;
                    }
                    // Covers rows 1..9, which later refills also use, and the cursor rows 10..18,
                    // all in columns 1..9.
                    success = fillBoard(1, 1, 18, 9);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    synchronized (this) {
                        keyDown = false;
                        keyLatched = false;
                        gameAction = 0;
                        keyCode = 0;
                    }
                    setState(1);
                    break;
                // Player lost: the entry tick takes a life (never below 0), raises maxLevel to the
                // current level if higher, and saves a new best level score, after which the total
                // is recomputed as the sum of the five best scores and saved in record 1.
                case 11:
                    if (stateChanged) {
                        stateChanged = false;
                        resources.lives[0]--;
                        if (resources.lives[0] <= 0) {
                            resources.lives[0] = 0;
                        }
                        if (resources.maxLevel[0] < resources.level[0]) {
                            resources.maxLevel[0] = resources.level[0];
                            ResourceLoader.saveRecord(resources.level[0], 10);
                        }
                        // Best scores go to records 2 to 6, one per level 0..4; level 3 uses
                        // record 5.
                        if (resources.bestScores[resources.level[0]][0] < resources.levelScore[0]) {
                            resources.bestScores[resources.level[0]][0] = resources.levelScore[0];
                            ResourceLoader.saveRecord(resources.bestScores[resources.level[0]][0], 2 + resources.level[0]);
                            resources.totalScore[0] = 0;
                            counter = 5;
                            while (counter > 0) {
                                resources.totalScore[0] += resources.bestScores[counter - 1][0];
                                counter--;
                            }
                            ResourceLoader.saveRecord(resources.totalScore[0], 1);
                        }
                        break;
                    }
                    // After 11 ticks showing the message, time and level score are reset; with
                    // lives left the same level restarts in state 10, otherwise state 12 ends the
                    // game. The level list grants one life, so a loss started from there leads to
                    // game over.
                    if (resources.lives[0] > 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(16776960);
                        graphics.setFont(font);
                        graphics.drawString("TRY AGAIN", 88, 104, Graphics.TOP | Graphics.HCENTER);
                    }
                    frameCounter++;
                    if (frameCounter > 10) {
                        frameCounter = 0;
                        resources.timeLeft[0] = 1000;
                        resources.levelScore[0] = 0;
                        if (resources.lives[0] <= 0) {
                            setState(12);
                            break;
                        }
                        setState(10);
                    }
                    break;
                // End screen: the entry tick makes the same record updates as state 11; later
                // ticks show CONGRATULATIONS while lives remain, as after the last enemy falls, or
                // GAME OVER, until a key or 101 ticks, then the play-again prompt.
                case 12:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        if (resources.maxLevel[0] < resources.level[0]) {
                            resources.maxLevel[0] = resources.level[0];
                            ResourceLoader.saveRecord(resources.level[0], 10);
                        }
                        if (resources.bestScores[resources.level[0]][0] < resources.levelScore[0]) {
                            resources.bestScores[resources.level[0]][0] = resources.levelScore[0];
                            ResourceLoader.saveRecord(resources.bestScores[resources.level[0]][0], 2 + resources.level[0]);
                            resources.totalScore[0] = 0;
                            counter = 5;
                            while (counter > 0) {
                                resources.totalScore[0] += resources.bestScores[counter - 1][0];
                                counter--;
                            }
                            ResourceLoader.saveRecord(resources.totalScore[0], 1);
                        }
                        break;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    if (keyDown) {
                        frameCounter = 0;
                        setState(13);
                    } else {
                        frameCounter++;
                        if (frameCounter > 100) {
                            frameCounter = 0;
                            setState(13);
                        }
                    }
                    if (resources.lives[0] > 0) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(16776960);
                        graphics.setFont(font);
                        graphics.drawString("CONGRATULATIONS", 88, 104, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(16776960);
                    graphics.setFont(font);
                    graphics.drawString("GAME OVER", 88, 104, Graphics.TOP | Graphics.HCENTER);
                    break;
                // Play-again prompt: answer -1 returns to the main menu, 0 goes through loading
                // state 9 to the level list; once consumed the panel is dropped whatever the
                // answer.
                case 13:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMessage(ResourceLoader.playAgainText[0], ResourceLoader.yesNoSoftkeys[0], 0);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case -1:
                                setState(17);
                                break;
                            case 0:
                                setState(9);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Quit, reached from the quit prompt 22: drops the key thread reference, stops the
                // frame loop and exits.
                case 14:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    synchronized (this) {
                        if (keyThread != null) {
                            keyThread = null;
                        }
                    }
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                    break;
                // Resume screen after hideNotify(): entry drops the held key and sets keyCounter
                // to 30. It waits for a key, then shows keyCounter / 10 each tick: 3 for one tick,
                // 2 and 1 for ten ticks each, 0 for nine, about three seconds. At zero it returns
                // to previousState, recording 15 as the new previous state.
                case 15:
                    if (stateChanged) {
                        stateChanged = false;
                        countdownStarted = false;
                        keyCounter = 30;
                        synchronized (this) {
                            keyDown = false;
                            keyLatched = false;
                            gameAction = 0;
                            keyCode = 0;
                            break;
                        }
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setFont(font);
                    if (!countdownStarted) {
                        graphics.setColor(16776960);
                        graphics.drawString(ResourceLoader.pressKeyText[0], 88, 104, Graphics.TOP | Graphics.HCENTER);
                        if (keyDown) {
                            countdownStarted = true;
                        }
                        break;
                    }
                    graphics.setColor(16776960);
                    graphics.drawString(new StringBuffer().append(keyCounter / 10).toString(), 88, 104, Graphics.TOP | Graphics.HCENTER);
                    keyCounter--;
                    if (keyCounter <= 0) {
                        keyCounter = 0;
                        setState(15, previousState);
                    }
                    break;
                // Reloads stage 6 after a sound choice, then goes on to the logo when the chain
                // began at startup (previous 4), or back to the sound menu 23 keeping the original
                // previous state.
                case 16:
                    if (!resources.loading) {
                        if (stateChanged) {
                            stateChanged = false;
                            resources.load(6);
                            break;
                        }
                        switch (previousState) {
                            case 4:
                                setState(4);
                                break;
                            default:
                                setState(previousState, 23);
                                break;
                        }
                        break;
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    switch (resources.stage) {
                        case 0:
                        case 6:
                            graphics.setClip(0, 0, 176, 208);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            ResourceLoader.drawLoading(resources, graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                // Main menu: choices 0..5 open level select through loading 9, sound, score, help,
                // about and the quit prompt; sound, help and quit are entered with previous 17 so
                // they come back here. The menu object is dropped once an answer is consumed.
                case 17:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMenu(ResourceLoader.mainMenuItems[0], ResourceLoader.mainSoftkeys[0], 2, 0);
                    if (OptionMenu.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (OptionMenu.getSelectedIndex()) {
                            case 0:
                                setState(9);
                                break;
                            case 1:
                                setState(17, 23);
                                break;
                            case 2:
                                setState(19);
                                break;
                            case 3:
                                setState(17, 20);
                                break;
                            case 4:
                                setState(21);
                                break;
                            case 5:
                                setState(17, 22);
                                break;
                            default:
                                break;
                        }
                        if (optionMenu != null) {
                            optionMenu = null;
                            System.gc();
                        }
                    }
                    break;
                // Level list: the entry tick builds one "name : best" line for each level up to
                // maxLevel plus a total line; with maxLevel 2 that is four lines, 0..2 for levels
                // and 3 for the total.
                case 18:
                    if (stateChanged) {
                        stateChanged = false;
                        // For maxLevel 0 this builds the same two lines the general branch would.
                        if (resources.maxLevel[0] == 0) {
                            items = new String[2];
                            items[0] = new StringBuffer(String.valueOf(ResourceLoader.levelNames[0][0])).append(" : ")
                                    .append(resources.bestScores[0][0]).toString();
                            items[1] = new StringBuffer("Total : ").append(resources.totalScore[0]).toString();
                            break;
                        }
                        items = new String[resources.maxLevel[0] + 1 + 1];
                        counter = items.length - 1;
                        while (counter > 0) {
                            items[items.length - 1 - counter] = new StringBuffer(String.valueOf(ResourceLoader.levelNames[0][items.length - 1 - counter]))
                                    .append(" : ").append(resources.bestScores[items.length - 1 - counter][0]).toString();
                            counter--;
                        }
                        items[items.length - 1] = new StringBuffer("Total : ").append(resources.totalScore[0]).toString();
                        break;
                    }
                    // The menu is built only on the first tick; items was prepared on entry.
                    showMenu(items, ResourceLoader.menuSoftkeys[0], 0, 0);
                    // the total line cannot be chosen
                    success = OptionMenu.setItemEnabled(items.length - 1, false);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    if (OptionMenu.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        // Any level line sets one life, a time of 1000, a zero level score and
                        // that level, then starts it through state 10; -1 goes back to the menu.
                        switch (OptionMenu.getSelectedIndex()) {
                            case -1:
                                setState(17);
                                break;
                            case 0:
                                resources.timeLeft[0] = 1000;
                                resources.lives[0] = 1;
                                resources.level[0] = 0;
                                resources.levelScore[0] = 0;
                                setState(10);
                                break;
                            case 1:
                                resources.timeLeft[0] = 1000;
                                resources.lives[0] = 1;
                                resources.level[0] = 1;
                                resources.levelScore[0] = 0;
                                setState(10);
                                break;
                            case 2:
                                resources.timeLeft[0] = 1000;
                                resources.lives[0] = 1;
                                resources.level[0] = 2;
                                resources.levelScore[0] = 0;
                                setState(10);
                                break;
                            case 3:
                                resources.timeLeft[0] = 1000;
                                resources.lives[0] = 1;
                                resources.level[0] = 3;
                                resources.levelScore[0] = 0;
                                setState(10);
                                break;
                            case 4:
                                resources.timeLeft[0] = 1000;
                                resources.lives[0] = 1;
                                resources.level[0] = 4;
                                resources.levelScore[0] = 0;
                                setState(10);
                                break;
                            default:
                                break;
                        }
                        if (optionMenu != null) {
                            optionMenu = null;
                            System.gc();
                        }
                    }
                    break;
                // Score screen: the text is built once on entry from the saved total and shown
                // with an OK key that returns to the menu.
                case 19:
                    if (stateChanged) {
                        stateChanged = false;
                        text = "Score\n";
                        text = new StringBuffer(String.valueOf(text)).append(resources.totalScore[0]).toString();
                        break;
                    }
                    showMessage(text, ResourceLoader.okSoftkeys[0], 1);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case 0:
                                setState(17);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Help: the OK answer returns to whichever menu opened it, main menu 17 or pause
                // menu 25.
                case 20:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMessage(ResourceLoader.helpText[0], ResourceLoader.okSoftkeys[0], 2);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case 0:
                                setState(previousState);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // About screen: the text joins a fixed title with the MIDlet-Version and
                // MIDlet-Vendor application properties and the about text, one per line; OK
                // returns to the previous state.
                case 21:
                    if (stateChanged) {
                        stateChanged = false;
                        text = "Magic Crystal : v.";
                        text = new StringBuffer(String.valueOf(text))
                                .append(MIDletGame.instance.getAppProperty("MIDlet-Version")).append("\n")
                                .toString();
                        text = new StringBuffer(String.valueOf(text))
                                .append(MIDletGame.instance.getAppProperty("MIDlet-Vendor")).append("\n").toString();
                        text = new StringBuffer(String.valueOf(text)).append(ResourceLoader.aboutText[0]).toString();
                        break;
                    }
                    showMessage(text, ResourceLoader.okSoftkeys[0], 2);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case 0:
                                setState(previousState);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Quit prompt: answer -1 returns to the menu that asked, 0 goes to exit state 14.
                case 22:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMessage(ResourceLoader.quitPrompts[0], ResourceLoader.yesNoSoftkeys[0], 0);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case -1:
                                setState(previousState);
                                break;
                            case 0:
                                setState(14);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Sound menu: the entry tick copies the option labels and, for the option equal to
                // a non-zero stored soundMode, appends ON or OFF from soundOn; e.g. soundMode 1
                // with soundOn 0 makes item 1 its label plus " OFF".
                case 23:
                    if (stateChanged) {
                        stateChanged = false;
                        items = new String[ResourceLoader.soundOptions[0].length];
                        counter = items.length;
                        while (counter > 0) {
                            items[items.length - counter] = ResourceLoader.soundOptions[0][items.length - counter];
                            if (resources.soundMode[0] == items.length - counter && resources.soundMode[0] != 0) {
                                switch (resources.soundOn[0]) {
                                    case 0:
                                        {
                                            int itemIndex = items.length - counter;
                                            items[itemIndex] = new StringBuffer(String.valueOf(items[itemIndex])).append(" OFF").toString();
                                            break;
                                        }
                                    case 1:
                                        {
                                            int itemIndex = items.length - counter;
                                            items[itemIndex] = new StringBuffer(String.valueOf(items[itemIndex])).append(" ON").toString();
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            counter--;
                        }
                        break;
                    }
                    // In the startup chain (previous 4) the menu uses the main soft keys and type
                    // 3, elsewhere the menu soft keys and type 1; the stored mode is preselected
                    // either way.
                    switch (previousState) {
                        case 4:
                            showMenu(items, ResourceLoader.mainSoftkeys[0], 3, resources.soundMode[0]);
                            break;
                        default:
                            showMenu(items, ResourceLoader.menuSoftkeys[0], 1, resources.soundMode[0]);
                            break;
                    }
                    if (OptionMenu.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        // Choice 0 saves soundMode 0 in record 8 and soundOn in record 9 (1 at
                        // startup, 0 elsewhere), then reloads through state 16. Choice 1 saves
                        // soundMode 1; at startup it also saves soundOn 1, elsewhere it asks with
                        // prompt 24. Answer -1 leaves without saving.
                        switch (OptionMenu.getSelectedIndex()) {
                            case -1:
                                switch (previousState) {
                                    case 4:
                                        setState(4);
                                        break;
                                    default:
                                        setState(previousState);
                                        break;
                                }
                                break;
                            case 0:
                                resources.soundMode[0] = 0;
                                success = ResourceLoader.saveRecord(resources.soundMode[0], 8);
                                if (!success) {
                                    synchronized (this) {
                                        if (thread != null) {
                                            thread = null;
                                        }
                                    }
                                    MIDletGame.exit();
                                }
                                switch (previousState) {
                                    case 4:
                                        resources.soundOn[0] = 1;
                                        success = ResourceLoader.saveRecord(resources.soundOn[0], 9);
                                        if (!success) {
                                            synchronized (this) {
                                                if (thread != null) {
                                                    thread = null;
                                                }
                                            }
                                            MIDletGame.exit();
                                        }
                                        setState(previousState, 16);
                                        break;
                                    default:
                                        resources.soundOn[0] = 0;
                                        success = ResourceLoader.saveRecord(resources.soundOn[0], 9);
                                        if (!success) {
                                            synchronized (this) {
                                                if (thread != null) {
                                                    thread = null;
                                                }
                                            }
                                            MIDletGame.exit();
                                        }
                                        setState(previousState, 16);
                                        break;
                                }
                                break;
                            case 1:
                                resources.soundMode[0] = 1;
                                success = ResourceLoader.saveRecord(resources.soundMode[0], 8);
                                if (!success) {
                                    synchronized (this) {
                                        if (thread != null) {
                                            thread = null;
                                        }
                                    }
                                    MIDletGame.exit();
                                }
                                switch (previousState) {
                                    case 4:
                                        resources.soundOn[0] = 1;
                                        success = ResourceLoader.saveRecord(resources.soundOn[0], 9);
                                        if (!success) {
                                            synchronized (this) {
                                                if (thread != null) {
                                                    thread = null;
                                                }
                                            }
                                            MIDletGame.exit();
                                        }
                                        setState(previousState, 16);
                                        break;
                                    default:
                                        setState(previousState, 24);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        if (optionMenu != null) {
                            optionMenu = null;
                            System.gc();
                        }
                    }
                    break;
                // Sound prompt: answer -1 saves soundOn 0, 0 saves soundOn 1, both in record 9;
                // reload state 16 keeps previousState so the flow returns to the right menu.
                // Sounds play only when soundMode and soundOn are both 1.
                case 24:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMessage(ResourceLoader.soundPromptText[0], ResourceLoader.yesNoSoftkeys[0], 0);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case -1:
                                resources.soundOn[0] = 0;
                                success = ResourceLoader.saveRecord(resources.soundOn[0], 9);
                                if (!success) {
                                    synchronized (this) {
                                        if (thread != null) {
                                            thread = null;
                                        }
                                    }
                                    MIDletGame.exit();
                                }
                                setState(previousState, 16);
                                break;
                            case 0:
                                resources.soundOn[0] = 1;
                                success = ResourceLoader.saveRecord(resources.soundOn[0], 9);
                                if (!success) {
                                    synchronized (this) {
                                        if (thread != null) {
                                            thread = null;
                                        }
                                    }
                                    MIDletGame.exit();
                                }
                                setState(previousState, 16);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Pause menu: -1 and 0 resume play, whose entry step clears any half-made
                // selection; 1 to 4 open sound, help, the return-to-menu prompt 26 and the quit
                // prompt, each entered with previous 25 so they come back here.
                case 25:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMenu(ResourceLoader.pauseMenuItems[0], ResourceLoader.menuSoftkeys[0], 0, 0);
                    if (OptionMenu.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (OptionMenu.getSelectedIndex()) {
                            case -1:
                                setState(1);
                                break;
                            case 0:
                                setState(1);
                                break;
                            case 1:
                                setState(25, 23);
                                break;
                            case 2:
                                setState(25, 20);
                                break;
                            case 3:
                                setState(25, 26);
                                break;
                            case 4:
                                setState(25, 22);
                                break;
                            default:
                                break;
                        }
                        if (optionMenu != null) {
                            optionMenu = null;
                            System.gc();
                        }
                    }
                    break;
                // Return prompt: answer -1 goes back to the pause menu, 0 abandons the level for
                // the main menu.
                case 26:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    showMessage(ResourceLoader.returnText[0], ResourceLoader.yesNoSoftkeys[0], 0);
                    if (MessagePanel.isConsumed()) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 208);
                        switch (MessagePanel.getLastDirection()) {
                            case -1:
                                setState(previousState);
                                break;
                            case 0:
                                setState(17);
                                break;
                            default:
                                break;
                        }
                        if (messagePanel != null) {
                            messagePanel = null;
                            System.gc();
                        }
                    }
                    break;
                // Combo banner: draws comboFrames[frameCounter] of the combo sprites at (16, 0)
                // over the battle screen, one frame per tick, then state 28 resolves the damage.
                case 27:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    success = Sprite.draw(resources.comboSprites, ResourceLoader.comboFrames[frameCounter], 16, 0, false, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    frameCounter++;
                    if (frameCounter > ResourceLoader.comboFrames.length - 1) {
                        setState(28);
                    }
                    break;
                // Entry caps comboCount at the number of ranges and rolls damage as min + |random|
                // % (max - min), so a range of 10 and 20 yields 10..19; the enemy's defence
                // percent for the level is then taken off, e.g. 15 with 20 percent loses 3 and
                // deals 12.
                case 28:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        if (comboCount > ResourceLoader.comboDamageRanges[0].length) {
                            comboCount = ResourceLoader.comboDamageRanges[0].length;
                        }
                        rangeMin = ResourceLoader.comboDamageRanges[0][comboCount - 1];
                        rangeMax = ResourceLoader.comboDamageRanges[1][comboCount - 1];
                        playerDamage = rangeMin + Math.abs(random.nextInt()) % (rangeMax - rangeMin);
                        damageReduction = playerDamage * ResourceLoader.enemyDefence[resources.level[0]] / 100;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    // After 13 ticks the result is applied: matchedTotal * comboCount points, e.g.
                    // 3 cells then 4 cells in two passes give 7 * 2 = 14. The enemy loses the net
                    // damage; at 0 or less the next level starts with full hit points, or after
                    // level 4 the end screen 12 follows.
                    frameCounter++;
                    if (frameCounter > 12) {
                        matchedTotal *= comboCount;
                        score += matchedTotal;
                        resources.levelScore[0] += matchedTotal;
                        resources.enemyHp[0] -= playerDamage - damageReduction;
                        if (resources.bestScores[resources.level[0]][0] < resources.levelScore[0]) {
                            resources.bestScores[resources.level[0]][0] = resources.levelScore[0];
                            ResourceLoader.saveRecord(resources.bestScores[resources.level[0]][0], 2 + resources.level[0]);
                            resources.totalScore[0] = 0;
                            counter = 5;
                            while (counter > 0) {
                                resources.totalScore[0] += resources.bestScores[counter - 1][0];
                                counter--;
                            }
                            ResourceLoader.saveRecord(resources.totalScore[0], 1);
                        }
                        if (resources.enemyHp[0] <= 0) {
                            resources.levelScore[0] = 0;
                            resources.level[0]++;
                            if (resources.level[0] > 4) {
                                resources.level[0] = 4;
                                setState(12);
                            } else {
                                resources.enemyHp[0] = 120;
                                resources.playerHp[0] = 120;
                                setState(1);
                            }
                        } else {
                            setState(1);
                        }
                        // maxLevel is checked after the level may have advanced, so beating an
                        // enemy unlocks its next level in the list at once.
                        if (resources.maxLevel[0] < resources.level[0]) {
                            resources.maxLevel[0] = resources.level[0];
                            ResourceLoader.saveRecord(resources.level[0], 10);
                        }
                        // Clearing both counters ends the chain, so the next swap starts a new
                        // combo from zero.
                        matchedTotal = 0;
                        comboCount = 0;
                    }
                    // Every third tick draws the enemy's hit frame, making the portrait blink.
                    if (frameCounter % 3 == 0) {
                        drawPortraits(false, true);
                    } else {
                        drawPortraits(false, false);
                    }
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    graphics.setColor(16711680);
                    graphics.setClip(0, 0, 176, 208);
                    drawX = 152;
                    drawY = 184 - font.getHeight() / 2;
                    // The net damage is drawn in red under the enemy portrait while the effect
                    // plays.
                    graphics.drawString(new StringBuffer("-").append(playerDamage - damageReduction).toString(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                    break;
                // Enemy strike after a swap that made no match: damage from the level's range
                // minus the player's defence percent, applied after 13 ticks; 0 or less hit points
                // leads to state 11, otherwise play resumes. The player's portrait blinks
                // meanwhile.
                case 29:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        rangeMin = ResourceLoader.damageRanges[0][resources.level[0]];
                        rangeMax = ResourceLoader.damageRanges[1][resources.level[0]];
                        enemyDamage = rangeMin + Math.abs(random.nextInt()) % (rangeMax - rangeMin);
                        enemyReduction = enemyDamage * ResourceLoader.playerDefence[resources.level[0]] / 100;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    frameCounter++;
                    if (frameCounter > 12) {
                        resources.playerHp[0] -= enemyDamage - enemyReduction;
                        if (resources.playerHp[0] <= 0) {
                            setState(11);
                        } else {
                            setState(1);
                        }
                    }
                    if (frameCounter % 3 == 0) {
                        drawPortraits(true, false);
                    } else {
                        drawPortraits(false, false);
                    }
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    graphics.setColor(16711680);
                    graphics.setClip(0, 0, 176, 208);
                    drawX = 24;
                    drawY = 184 - font.getHeight() / 2;
                    graphics.drawString(new StringBuffer("-").append(enemyDamage - enemyReduction).toString(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                    break;
                // Clearing animation: each tick writes crystalTints[frameCounter] into every
                // matched cell of the real board so the map draws them tinted; once the counter
                // passes the last tint the cells become 0 and gravity state 31 starts.
                case 30:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    frameCounter++;
                    if (frameCounter > ResourceLoader.crystalTints.length - 1) {
                        // Reloaded from resources.board because findMatches() in state 32 left
                        // cells pointing at scanBoard; the indexes in matchedCells are the same in
                        // both.
                        cells = resources.board.cells;
                        counter = matchCount;
                        while (counter > 0) {
                            cells[matchedCells[counter - 1]] = 0;
                            counter--;
                        }
                        setState(31);
                    } else {
                        cells = resources.board.cells;
                        counter = matchCount;
                        while (counter > 0) {
                            cells[matchedCells[counter - 1]] = ResourceLoader.crystalTints[frameCounter];
                            counter--;
                        }
                    }
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    break;
                // Gravity: applyGravity() drops each column by one cell per tick; once nothing
                // moved, it plays sound 0 if both sound flags are 1, refills empty cells in rows
                // 1..9 and rescans in state 32.
                case 31:
                    if (stateChanged) {
                        stateChanged = false;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    success = applyGravity(found);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    if (!found[0]) {
                        if (resources.soundMode[0] == 1 && resources.soundOn[0] == 1) {
                            success = soundPlayer.playSound(0);
                            if (!success) {
                                synchronized (this) {
                                    if (thread != null) {
                                        thread = null;
                                    }
                                }
                                MIDletGame.exit();
                            }
                        }
                        success = fillBoard(1, 1, 9, 9);
                        if (!success) {
                            synchronized (this) {
                                if (thread != null) {
                                    thread = null;
                                }
                            }
                            MIDletGame.exit();
                        }
                        setState(32);
                    }
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    break;
                // Each later tick scans scanBoard with scoring on. A match plays sound 1 and
                // starts the clearing animation; no match ends the chain: a chain with a scoring
                // pass shows the combo (27), a swap straight from state 33 lets the enemy strike
                // (29), anything else returns to play.
                case 32:
                    if (stateChanged) {
                        stateChanged = false;
                        // scanBoard is allocated once and refreshed from the whole board on every
                        // entry.
                        if (scanBoard == null) {
                            scanBoard = new int[253];
                        }
                        counter = resources.board.cells.length;
                        while (counter > 0) {
                            scanBoard[counter - 1] = resources.board.cells[counter - 1];
                            counter--;
                        }
                        // only the lower, playable part of the board is scanned for matches
                        row = 9;
                        while (row >= 1) {
                            col = 9;
                            while (col >= 1) {
                                index = row * 11 + col;
                                scanBoard[index] = 0;
                                col--;
                            }
                            row--;
                        }
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    success = findMatches(found, true, scanBoard);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    if (!found[0]) {
                        if (comboCount != 0) {
                            setState(27);
                        } else if (previousState == 33) {
                            setState(29);
                        } else {
                            setState(1);
                        }
                    } else {
                        if (resources.soundMode[0] == 1 && resources.soundOn[0] == 1) {
                            success = soundPlayer.playSound(1);
                            if (!success) {
                                synchronized (this) {
                                    if (thread != null) {
                                        thread = null;
                                    }
                                }
                                MIDletGame.exit();
                            }
                        }
                        setState(30);
                    }
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    break;
                // Swap animation: each tick moves the two gem sprites 4 pixels toward each other's
                // cell along swapDirection; after four ticks (16 pixels, one cell) the cells
                // receive the swapped values and state 32 checks them with previousState 33.
                case 33:
                    if (stateChanged) {
                        stateChanged = false;
                        frameCounter = 0;
                        break;
                    }
                    nextFrame();
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    switch (swapDirection) {
                        case 0:
                            resources.firstGem.x += FixedPoint.toFixed(4);
                            resources.secondGem.x -= FixedPoint.toFixed(4);
                            break;
                        case 1:
                            resources.firstGem.y -= FixedPoint.toFixed(4);
                            resources.secondGem.y += FixedPoint.toFixed(4);
                            break;
                        case 2:
                            resources.firstGem.x += FixedPoint.toFixed(4);
                            resources.firstGem.y -= FixedPoint.toFixed(4);
                            resources.secondGem.x -= FixedPoint.toFixed(4);
                            resources.secondGem.y += FixedPoint.toFixed(4);
                            break;
                        case 3:
                            resources.firstGem.x -= FixedPoint.toFixed(4);
                            resources.firstGem.y -= FixedPoint.toFixed(4);
                            resources.secondGem.x += FixedPoint.toFixed(4);
                            resources.secondGem.y += FixedPoint.toFixed(4);
                            break;
                        case 4:
                            resources.firstGem.y += FixedPoint.toFixed(4);
                            resources.secondGem.y -= FixedPoint.toFixed(4);
                            break;
                        case 5:
                            resources.firstGem.x += FixedPoint.toFixed(4);
                            resources.firstGem.y += FixedPoint.toFixed(4);
                            resources.secondGem.x -= FixedPoint.toFixed(4);
                            resources.secondGem.y -= FixedPoint.toFixed(4);
                            break;
                        case 6:
                            resources.firstGem.x -= FixedPoint.toFixed(4);
                            resources.firstGem.y += FixedPoint.toFixed(4);
                            resources.secondGem.x += FixedPoint.toFixed(4);
                            resources.secondGem.y -= FixedPoint.toFixed(4);
                            break;
                        case 7:
                            resources.firstGem.x -= FixedPoint.toFixed(4);
                            resources.secondGem.x += FixedPoint.toFixed(4);
                            break;
                        default:
                            break;
                    }
                    drawPortraits(false, false);
                    success = MapRenderer.render(resources.map, false, 1, 1, graphics);
                    if (!success) {
                        synchronized (this) {
                            if (thread != null) {
                                thread = null;
                            }
                        }
                        MIDletGame.exit();
                    }
                    drawHud();
                    drawSwap();
                    frameCounter++;
                    if (frameCounter > 3) {
                        frameCounter = 0;
                        cells = resources.board.cells;
                        // sequenceIndex + 1 turns the animation index set in state 1 back into a
                        // board value.
                        cells[firstIndex] = resources.secondGem.sequenceIndex + 1;
                        cells[secondIndex] = resources.firstGem.sequenceIndex + 1;
                        setState(32);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards the latched key to the current state's widget: codeBox in code entry, the message
     * panel on prompt screens, the option menu on menu screens; other states read the key in
     * tick(). A widget not yet built is skipped. Runs under the same lock as tick().
     */
    private void handleKeys() {
        synchronized (this) {
            switch (state) {
                case 7:
                    if (codeBox != null) {
                        codeBox.handleKey(keyDown, keyCode, gameAction);
                    }
                    break;
                case 13:
                case 19:
                case 20:
                case 21:
                case 22:
                case 24:
                case 26:
                    if (messagePanel != null) {
                        messagePanel.handleKey(keyDown, keyCode, gameAction);
                    }
                    break;
                case 17:
                case 18:
                case 23:
                case 25:
                    if (optionMenu != null) {
                        optionMenu.handleKeyEvent(keyDown, keyCode, gameAction);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a white 16-pixel cell outline at the cursor, shifted by the map scroll offset, and a
     * green one on the first pick; e.g. column 2, row 12 with offsets 0 and 64 lands at (32, 128).
     */
    private void drawCursor() {
        synchronized (this) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            drawX = cursorCol * 16 - resources.map.offsetX;
            drawY = cursorRow * 16 - resources.map.offsetY;
            graphics.drawRect(drawX, drawY, 15, 15);
            if (firstSelected) {
                graphics.setColor(65280);
                drawX = firstCol * 16 - resources.map.offsetX;
                drawY = firstRow * 16 - resources.map.offsetY;
                graphics.drawRect(drawX, drawY, 15, 15);
            }
        }
    }

    /**
     * Draws the score right-aligned at x 158, the level shown 1-based, the player's hit points and
     * the enemy's name and hit points as centred lines, then two 8-pixel bars that are 136 pixels
     * tall at 120 hit points.
     */
    private void drawHud() {
        synchronized (this) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            graphics.setFont(font);
            drawX = 158;
            drawY = 152 - font.getHeight() / 2;
            graphics.drawString(new StringBuffer().append(score).toString(), drawX, drawY, Graphics.TOP | Graphics.RIGHT);
            drawX = 88;
            drawY = 184 - font.getHeight() / 2;
            graphics.drawString(new StringBuffer("LV ").append(resources.level[0] + 1).toString(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
            drawX = 88;
            drawY = 168 - font.getHeight() / 2;
            graphics.drawString(new StringBuffer("Player ").append(resources.playerHp[0]).toString(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
            drawX = 88;
            drawY = 200 - font.getHeight() / 2;
            graphics.drawString(new StringBuffer(String.valueOf(ResourceLoader.enemyNames[resources.level[0]])).append(" ")
                    .append(resources.enemyHp[0]).toString(), drawX, drawY, Graphics.TOP | Graphics.HCENTER);
            // health bars: player on the left, enemy on the right
            graphics.setColor(65280);
            // Bars grow upward from y = 140: with 60 of 120 hit points the height is 60 * 136 /
            // 120 = 68 and the top is at 4 + 68 = 72.
            barHeight = resources.playerHp[0] * 136 / 120;
            drawX = 4;
            drawY = 4 + (136 - barHeight);
            graphics.fillRect(drawX, drawY, 8, barHeight);
            graphics.setColor(16711680);
            barHeight = resources.enemyHp[0] * 136 / 120;
            drawX = 164;
            drawY = 4 + (136 - barHeight);
            graphics.fillRect(drawX, drawY, 8, barHeight);
        }
    }

    /**
     * Draws both gem sprites at their fixed-point positions turned into pixels and shifted by the
     * map offset; a failed draw of either ends the program.
     */
    private void drawSwap() {
        synchronized (this) {
            graphics.setClip(0, 0, 176, 208);
            success = TileLayer.draw(resources.firstGem, FixedPoint.fromFixed(resources.firstGem.x) - resources.map.offsetX,
                    FixedPoint.fromFixed(resources.firstGem.y) - resources.map.offsetY, false, graphics);
            success &= TileLayer.draw(resources.secondGem, FixedPoint.fromFixed(resources.secondGem.x) - resources.map.offsetX,
                    FixedPoint.fromFixed(resources.secondGem.y) - resources.map.offsetY, false, graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
        }
    }

    /**
     * Draws the background, the player portrait at (0, 160) and the level's enemy portrait at
     * (128, 160); a hit flag picks the frame six further on, e.g. level 2 uses frame 3 and 9 when
     * hit.
     */
    private void drawPortraits(boolean playerHit, boolean enemyHit) {
        synchronized (this) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(resources.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (!playerHit) {
                spriteFrame = 0;
            } else {
                spriteFrame = 6;
            }
            drawX = 0;
            drawY = 160;
            success = Sprite.draw(resources.portraitSprites, spriteFrame, drawX, drawY, false, graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
            if (!enemyHit) {
                spriteFrame = resources.level[0] + 1;
            } else {
                spriteFrame = resources.level[0] + 1 + 6;
            }
            drawX = 128;
            drawY = 160;
            success = Sprite.draw(resources.portraitSprites, spriteFrame, drawX, drawY, false, graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
        }
    }

    // drops gems into empty cells; the board is 11 columns by 23 rows and 1 marks a wall
    private boolean applyGravity(boolean[] moved) {
        // Returns false only for a null result slot; otherwise moved[0] tells whether any column
        // had a gap below a gem, and state 31 calls it every tick until that is false.
        synchronized (this) {
            if (moved == null) {
                return false;
            }
            moved[0] = false;
            if (gaps == null) {
                // One column has 23 rows, so it can never record more than 23 gaps.
                gaps = new int[23];
            }
            cells = resources.board.cells;
            col = 11;
            while (col > 0) {
                gapCount = 0;
                gapStart = -1;
                // Scans each column bottom-up with 1-based rows: an empty cell opens a gap, and
                // the first gem above an open gap records the gap's lowest row and closes it;
                // walls neither open nor close a gap. E.g. 0-based rows 22 gem, 21 empty, 20 gem
                // record 1-based row 22.
                row = 23;
                while (row > 0) {
                    index = (row - 1) * 11 + (col - 1);
                    if (cells[index] != 1) {
                        if (cells[index] == 0) {
                            if (gapStart == -1) {
                                gapStart = row - 1;
                            }
                        } else if (gapStart != -1) {
                            gaps[gapCount] = gapStart + 1;
                            gapCount++;
                            gapStart = -1;
                        }
                    }
                    row--;
                }
                // For each gap, every cell from that row up to row 2 takes the value of the cell
                // above, or 0 when that one is a wall, so the column drops exactly one cell per
                // call; the top row is never written.
                if (gapCount != 0) {
                    counter = gapCount;
                    while (counter > 0) {
                        row = gaps[gapCount - counter];
                        while (row > 1) {
                            index = (row - 1) * 11 + (col - 1);
                            aboveIndex = (row - 1 - 1) * 11 + (col - 1);
                            if (cells[aboveIndex] != 1) {
                                cells[index] = cells[aboveIndex];
                            } else {
                                cells[index] = 0;
                            }
                            row--;
                        }
                        counter--;
                    }
                    moved[0] = true;
                }
                col--;
            }
            return true;
        }
    }

    /**
     * Blocks until the downloader finishes or fails: requests url with spaces as underscores,
     * polls in a loop, turns the reply into a string one char per byte and sets valid[0] from
     * IsValid=0 or IsValid=1, the first taking precedence. Returns false for null arguments, no
     * data, a failed download or a reply with neither marker; valid[0] is written only when it
     * returns true.
     */
    private static boolean queryServer(boolean[] valid, String url) {
        if (valid == null) {
            return false;
        }
        if (url == null) {
            return false;
        }
        String request = url.replace(' ', '_');
        // downloader must exist before this call; state 6 creates it.
        downloader.start(request.replace(' ', '_'));
        do {
            if (downloader.done) {
                response = downloader.data;
                if (response == null) {
                    return false;
                }
                text = "";
                counter = response.length;
                while (counter > 0) {
                    text = new StringBuffer(String.valueOf(text)).append((char) response[response.length - counter]).toString();
                    counter--;
                }
                if (text.indexOf("IsValid=0") != -1) {
                    valid[0] = false;
                } else {
                    if (text.indexOf("IsValid=1") == -1) {
                        return false;
                    }
                    valid[0] = true;
                }
                return true;
            }
        } while (!downloader.failed);
        return false;
    }

    /**
     * Works like showMessage() for option menus: the first call creates the menu, activates it,
     * preselects chosen, sets key mode 0 and drops the held key; every call clears the screen and
     * paints it. Null items or soft keys draw nothing. The caller must null optionMenu after
     * reading the selection.
     */
    private void showMenu(String[] menuItems, String[] softkeys, int type, int chosen) {
        if (menuItems != null && softkeys != null) {
            if (optionMenu == null) {
                optionMenu = OptionMenu.create(menuItems, softkeys, type, 176, 208);
                if (optionMenu == null) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                OptionMenu.activate(true);
                success = OptionMenu.setChosenIndex(chosen);
                success &= optionMenu.setKeyMode(0);
                if (!success) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                synchronized (this) {
                    keyDown = false;
                    keyLatched = false;
                    gameAction = 0;
                    keyCode = 0;
                }
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            success = optionMenu.paint(graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
        }
    }

    // fills empty cells with random gems and rerolls until no match remains
    private boolean fillBoard(int minRow, int minCol, int maxRow, int maxCol) {
        // Fills empty cells in rows minRow..maxRow and columns minCol..maxCol with a random gem
        // value 2..10, then runs findMatches() without scoring and rerolls matched cells with
        // values 2..6 until it stops. Returns false only when findMatches() does.
        synchronized (this) {
            cells = resources.board.cells;
            row = maxRow;
            while (row >= minRow) {
                col = maxCol;
                while (col >= minCol) {
                    index = row * 11 + col;
                    if (cells[index] == 0) {
                        cells[index] = Math.abs(random.nextInt()) % 9 + 1 + 1;
                    }
                    col--;
                }
                row--;
            }
            // Set to true just to enter the loop; findMatches() writes the same shared array on
            // each pass.
            found[0] = true;
            while (found[0]) {
                success = findMatches(found, false, cells);
                if (!success) {
                    return false;
                }
                if (found[0]) {
                    refilled = 0;
                    counter = matchCount;
                    while (counter > 0) {
                        // For the full setup area every matched cell is rerolled until no match is
                        // left. For other areas only cells below index 110, rows 0..9, are
                        // rerolled; when a pass finds matches only in rows 10 and below, found[0]
                        // is cleared on its last item, which stops the loop and leaves those
                        // matches to state 32.
                        if (minRow == 1 && minCol == 1 && maxRow == 18 && maxCol == 9) {
                            cells[matchedCells[counter - 1]] = Math.abs(random.nextInt()) % 5 + 1 + 1;
                        } else {
                            if (matchedCells[counter - 1] < 110) {
                                cells[matchedCells[counter - 1]] = Math.abs(random.nextInt()) % 5 + 1 + 1;
                                refilled++;
                            }
                            if (counter == 1 && refilled == 0) {
                                found[0] = false;
                            }
                        }
                        counter--;
                    }
                }
            }
            return true;
        }
    }

    // marks every horizontal and vertical run of three or more equal gems
    private boolean findMatches(boolean[] matched, boolean countScore, int[] board) {
        // Rebuilds matchedCells on each call: clears marked, then a horizontal pass over rows
        // 0..22 skipping column 0 and a vertical pass over columns 0..10 skipping row 0. A wall
        // (1) ends the line, an empty cell (0) breaks a run, and a run of three or more equal
        // values is listed when it breaks. With countScore set, a successful call adds one to
        // comboCount and matchCount to matchedTotal.
        synchronized (this) {
            if (matched == null) {
                return false;
            }
            matched[0] = false;
            matchCount = 0;
            if (marked == null) {
                marked = new boolean[253];
            }
            counter = marked.length;
            while (counter > 0) {
                marked[counter - 1] = false;
                counter--;
            }
            // Points the shared cells at the board being scanned, which may be scanBoard.
            cells = board;
            row = 23;
            while (row > 0) {
                runLength = 0;
                runValue = -1;
                runStart = -1;
                runEnd = -1;
                col = 11;
                while (col > 0) {
                    // Column c = 11 - col and row r = 23 - row, so the loop reads left to right
                    // and top to bottom, and index = r * 11 + c.
                    if (11 - col != 0) {
                        index = (23 - row) * 11 + (11 - col);
                        if (cells[index] == 1) {
                            if (runLength >= 3) {
                                counter = runStart;
                                while (counter <= runEnd) {
                                    markIndex = (23 - row) * 11 + counter;
                                    marked[markIndex] = true;
                                    matchedCells[matchCount] = markIndex;
                                    matchCount++;
                                    counter++;
                                }
                            }
                            col = 0;
                            continue;
                        }
                        // The first non-empty cell after a break starts a run of length 1; runEnd
                        // stays -1 until an equal cell follows, so a lone gem is never listed.
                        if (runValue == -1) {
                            if (cells[index] != 0) {
                                runValue = cells[index];
                                runStart = 11 - col;
                                runLength++;
                            }
                            col--;
                            continue;
                        }
                        if (cells[index] == 0) {
                            if (runLength >= 3) {
                                counter = runStart;
                                while (counter <= runEnd) {
                                    markIndex = (23 - row) * 11 + counter;
                                    marked[markIndex] = true;
                                    matchedCells[matchCount] = markIndex;
                                    matchCount++;
                                    counter++;
                                }
                            }
                            runLength = 0;
                            runValue = -1;
                            runStart = -1;
                            runEnd = -1;
                        } else {
                            // A different value lists the old run if long enough and resets it;
                            // continue without col-- reads this cell again so it starts the next
                            // run. E.g. 3, 3, 3, 5 in columns 1..4 lists columns 1..3 and starts a
                            // new run at column 4.
                            if (runValue != cells[index]) {
                                if (runLength >= 3) {
                                    counter = runStart;
                                    while (counter <= runEnd) {
                                        markIndex = (23 - row) * 11 + counter;
                                        marked[markIndex] = true;
                                        matchedCells[matchCount] = markIndex;
                                        matchCount++;
                                        counter++;
                                    }
                                }
                                runLength = 0;
                                runValue = -1;
                                runStart = -1;
                                runEnd = -1;
                                continue;
                            }
                            runEnd = 11 - col;
                            runLength++;
                        }
                    }
                    col--;
                }
                row--;
            }
            col = 11;
            while (col > 0) {
                runLength = 0;
                runValue = -1;
                runStart = -1;
                runEnd = -1;
                row = 23;
                while (row > 0) {
                    index = (23 - row) * 11 + (11 - col);
                    if (23 - row != 0) {
                        if (cells[index] == 1) {
                            if (runLength >= 3) {
                                counter = runStart;
                                while (counter <= runEnd) {
                                    // Vertical runs list only unmarked cells, so a cell in both a
                                    // row and a column run, as in an L or T shape, is counted
                                    // once.
                                    markIndex = counter * 11 + (11 - col);
                                    if (!marked[markIndex]) {
                                        marked[markIndex] = true;
                                        matchedCells[matchCount] = markIndex;
                                        matchCount++;
                                    }
                                    counter++;
                                }
                            }
                            row = 0;
                            continue;
                        }
                        if (runValue == -1) {
                            if (cells[index] != 0) {
                                runValue = cells[index];
                                runStart = 23 - row;
                                runLength++;
                            }
                            row--;
                            continue;
                        }
                        if (cells[index] == 0) {
                            if (runLength >= 3) {
                                counter = runStart;
                                while (counter <= runEnd) {
                                    markIndex = counter * 11 + (11 - col);
                                    if (!marked[markIndex]) {
                                        marked[markIndex] = true;
                                        matchedCells[matchCount] = markIndex;
                                        matchCount++;
                                    }
                                    counter++;
                                }
                            }
                            runLength = 0;
                            runValue = -1;
                            runStart = -1;
                            runEnd = -1;
                        } else {
                            if (runValue != cells[index]) {
                                if (runLength >= 3) {
                                    counter = runStart;
                                    while (counter <= runEnd) {
                                        markIndex = counter * 11 + (11 - col);
                                        if (!marked[markIndex]) {
                                            marked[markIndex] = true;
                                            matchedCells[matchCount] = markIndex;
                                            matchCount++;
                                        }
                                        counter++;
                                    }
                                }
                                runLength = 0;
                                runValue = -1;
                                runStart = -1;
                                runEnd = -1;
                                continue;
                            }
                            runEnd = 23 - row;
                            runLength++;
                        }
                    }
                    row--;
                }
                col--;
            }
            // matched[0] is left false when nothing was listed, which ends refill loops and
            // cascades.
            if (matchCount != 0) {
                matched[0] = true;
                if (countScore) {
                    comboCount++;
                    matchedTotal += matchCount;
                }
            }
            return true;
        }
    }

    /**
     * Builds the two registration boxes on first use: a read-only box holding the "Register Code."
     * label and an editable code box, both white on black and visible, with the held key dropped
     * after each is made. Every call clears the screen and paints the label at the top and the
     * code box 64 pixels below. Null softkeys draw nothing.
     */
    private void showRegister(String[] softkeys) {
        if (softkeys != null) {
            if (titleBox == null) {
                titleBox = TextBox.create("Register Code.", 256, softkeys, 128, 64);
                if (titleBox == null) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                titleBox.backColor = 0;
                titleBox.foreColor = 16777215;
                titleBox.frameColor = 0;
                titleBox.caretColor = 16777215;
                titleBox.labelColor = 16777215;
                success = titleBox.setMode(0);
                if (!success) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                titleBox.editable = false;
                titleBox.setVisible(true);
                synchronized (this) {
                    keyDown = false;
                    keyLatched = false;
                    gameAction = 0;
                    keyCode = 0;
                }
            }
            if (codeBox == null) {
                codeBox = TextBox.create("", 30, softkeys, 128, 64);
                if (codeBox == null) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                codeBox.backColor = 0;
                codeBox.foreColor = 16777215;
                codeBox.frameColor = 0;
                codeBox.caretColor = 16777215;
                codeBox.labelColor = 16777215;
                success = codeBox.setMode(0);
                if (!success) {
                    synchronized (this) {
                        if (thread != null) {
                            thread = null;
                        }
                    }
                    MIDletGame.exit();
                }
                codeBox.editable = true;
                codeBox.setVisible(true);
                synchronized (this) {
                    keyDown = false;
                    keyLatched = false;
                    gameAction = 0;
                    keyCode = 0;
                }
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            success = titleBox.paint(0, 0, graphics);
            success &= codeBox.paint(0, 64, graphics);
            if (!success) {
                synchronized (this) {
                    if (thread != null) {
                        thread = null;
                    }
                }
                MIDletGame.exit();
            }
        }
    }

    /**
     * Returns the shared key thread; null before the first init() and after the exit state 14.
     */
    public static KeyThread getKeyThread() {
        return keyThread;
    }

    /**
     * Returns the self reference that init() set.
     */
    public static GameCanvas getSelf(GameCanvas canvas) {
        return canvas.self;
    }

    /**
     * Static entry to handleKeys(), so code outside the class can route the held key to the active
     * widget under the canvas lock.
     */
    public static void dispatchKeys(GameCanvas canvas) {
        canvas.handleKeys();
    }
}
