/*
 * Loads and holds the game's assets, its saved settings and its fixed text and number tables.
 * Saved values live in a record store of ten decimal-text records. initialize seeds that store
 * when it is empty and reads the records into one-element int arrays. load(s) picks a stage and
 * starts a LoaderThread. runStage, exposed through runStageOf, does that stage's work: the logo,
 * the title, the packed archive with board images, sprites and map, or the sound clips. It counts
 * loadProgress against loadTotal for drawLoading's bar and, when it finishes or a check fails,
 * sets stage back to 0, whose case clears loading after a short wait. Scratch parsing state sits
 * in static fields shared by all instances.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instances come from create(), which returns null unless the records and sound assets initialise,
 * so every loader handed out has its saved values already read.
 */
public final class ResourceLoader {

    // Loading state
    public boolean loading;
    /**
     * Number of finished steps in the current stage, raised under the instance lock; drawLoading
     * compares it with loadTotal.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * Stage requested by load(), where 0 means idle; runStage switches on this value, and stages 1
     * and 4 to 7 set it back to 0 when they finish or a check fails.
     */
    public int stage;
    /**
     * Set to this instance in initialize and handed out by getRootLoader.
     */
    private ResourceLoader rootLoader;

    /**
     * Reused as a running success flag: initialize and runStage combine several results into it
     * with &= before testing once.
     */
    private static boolean initOk;
    private static ByteArrayOutputStream outBuffer;
    /**
     * One-byte buffer, so readResourceData and the sound decoder pull one byte per read call; the
     * hex decoder also reuses it to hold each decoded byte before writing it out.
     */
    private static byte[] readBuffer = new byte[1];
    /**
     * Result slot shared by readResourceData, readEntry and the sound decoder; each read
     * overwrites it, so a result must be used before the next read starts.
     */
    private static byte[] lastBytes;
    private static byte[] rawData;
    private static DataInputStream loaderStream;
    private static DataInputStream parseStream;
    /**
     * Loop counters and cursors are static fields, so they are shared by every instance and by the
     * static methods; the per-instance locks do not keep two loaders from using them at once.
     */
    private static int loopCol;
    private static int loopIndex;
    /**
     * Map width and height read from archive entry 5; the cell count is their product.
     */
    private static int mapWidth;
    private static int mapHeight;
    private static int cellIndex;
    private static int[] mapCells;
    private static int recordIndex;
    private static int byteIndex;
    private static int recordSize;
    private static int recordCount;
    private static int formatVersion;
    private static int headerSkip;
    private static int cellOffset;
    private static int cellCol;
    private static int cellRow;
    private static int availableBytes;

    /**
     * Values sit in one-element arrays so loadRecord can write a result into the caller's array;
     * index 0 holds the value.
     */
    public int[] levelScore = new int[1];
    public int[] lives = new int[1];
    public int[] totalScore = new int[1];
    public int[] timeLeft = new int[1];
    public int[] playerHp = new int[1];
    public int[] enemyHp = new int[1];
    /**
     * Five one-element arrays, saved as records 2 to 6 in this order.
     */
    public int[][] bestScores = new int[5][1];
    public int[] registered = new int[1];
    public int[] level = new int[1];
    public int[] soundMode = new int[1];
    public int[] soundOn = new int[1];
    public int[] maxLevel = new int[1];

    // Static tables
    public static final int[] flashSequence = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,2,2};
    public static final int[] crystalTints = {0xa,0xa,0xb,0xb,0xc,0xc};
    public static final int[] comboFrames = {0,0,0,0,1,2,3,4,5,5};
    public static final int[] edgeMasks = {0,0xf,0,0xf};
    public static final long seedA = FixedPoint.scaleToPrecision(0x10, 1);
    public static final int[] cornerMasks = {0,0,0xf,0xf};
    public static final long seedB = FixedPoint.scaleToPrecision(0x10, 1);

    // Help / dialog texts
    public static final String[] helpText = {"You have to bring 3 or more matching crystals in vertical or horizontal order to remove them.\nIf you can remove more your score will multiply.\nPress or hold key fire or 5 to choose or cancel first crystal then choose second cystal near the first one in 8 directions and use key left, right, up, and down to move cursor in the desired direction.\nUse function keys to confirm or to cancel options and to pause game while playing.\nEnjoy!"};
    public static final String[] returnText = {"Are you sure?"};
    public static final String[] quitPrompts = {"Quit : Are you sure?"};

    // Menu labels
    public static final String[][] mainMenuItems = {{"New Game","Options","Score","Help","About","Exit"}};
    public static final String[][] soundOptions = {{"Silence","Sound"}};
    public static final String[][] pauseMenuItems = {{"Resume Game","Options","Help","Main Menu","Exit"}};
    public static final String[][] menuSoftkeys = {{"Ok","Cancel"}};
    public static final String[][] okSoftkeys = {{"Ok",""}};
    public static final String[][] mainSoftkeys = {{"Select"}};
    public static final String[][] yesNoSoftkeys = {{"Yes","No"}};

    /**
     * Two rows of five values in which each column pairs a lower first-row value with a higher
     * second-row one, for example 5 and 14 in column 0.
     */
    public static final int[][] damageRanges = {{5,15,25,35,45},{14,24,34,44,54}};

    public static final int[] enemyDefence = {0,0xf,0x1e,0x2d,0x3c};
    public static final int[][] comboDamageRanges = {{0xa,0x12,0x1a,0x22,0x2a},{0x11,0x19,0x21,0x29,0x31}};
    public static final int[] playerDefence = {0,2,4,6,8};

    public static final long seedC = FixedPoint.toFixed(1);

    // Credits / about
    public static final String[] aboutText = {"\nSample Studio, Magic Crystal.\nDeveloped by http://studio.example"};
    /**
     * Five names, matching the five enemy names and the five columns of the damage and defence
     * tables.
     */
    public static final String[][] levelNames = {{"Level 01","Level 02","Level 03","Level 04","Level 05"}};
    public static final String[] enemyNames = {"Snake","Wolf","Lion","Raptor","Wizard"};
    public static final String[] playAgainText = {"Play again?"};
    public static final String[] pressKeyText = {"Press any key"};
    public static final String[] soundPromptText = {"Sound On?"};

    // Loaded assets
    public Sprite comboSprites;
    public Sprite blockSprites;
    public Sprite portraitSprites;
    public Sprite blankSprite;
    public Sprite activeBlockSprites;
    /**
     * Whole archive bytes while stage 5 runs; cleared again once every entry has been extracted.
     */
    private byte[] resourceData;
    public Grid board;
    public TileLayer firstGem;
    public TileLayer secondGem;
    public TileMap boardGrid;
    public Image backgroundImage;
    /**
     * Three images from archive entries 2 to 4; only the first is cut into blockSprites in this
     * class.
     */
    public Image[] tileImages;
    public Image portraitImage;
    public Image comboImage;
    public Image logoImage;
    public Image titleImage;
    /**
     * Copy of the map cells as first read, kept apart from mapCells, which is handed to Grid.fill.
     */
    public int[] cellCopy;
    private static InputStream resourceStream;
    /**
     * Static, so one thread reference serves all loaders: load() starts a thread only while this
     * is null, and stage 0 clears it.
     */
    private static LoaderThread loaderThread;
    private static int barFill;
    private static int barStep;
    private static int barX;
    private static int barY;
    public PaletteLoader blockLoader;
    public MapRenderer map;
    public SoundPlayer audioAssets;
    /**
     * Same array object as audioAssets.sounds, assigned in initialize, so clips cleared or created
     * in stage 6 are seen through both.
     */
    private static Sound[] soundClips;
    private static String decodedMarker;
    private static String decodedSoundHex;
    private static int rowCounter;

    /**
     * Reads record rank (1 to 10) as decimal text into src[0]. Each byte is widened to a char and
     * appended, so the record bytes of "42" give the string "42" and src[0] becomes 42. An empty
     * store leaves src untouched and still returns true; a bad rank, a missing store or text that
     * does not parse gives false.
     */
    private static boolean loadRecord(int[] src, int rank) {
        if (src == null) return false;
        if (rank <= 0 || rank > 10) return false;
        try {
            String str = "";
            byte[] data;
            // Opening with false requires the store to exist already; ensureRecords creates it
            // first during initialize.
            RecordStore rs = RecordStore.openRecordStore("Magic_Crystal_", false);
            // After ensureRecords the store holds ten records, so ranks 1 to 10 are valid record
            // ids here.
            if (rs.getNumRecords() != 0) {
                data = rs.getRecord(rank);
                int i = 0;
                for (i = data.length; i > 0; i--) {
                    str = new StringBuffer(String.valueOf(str)).append((char) data[data.length - i]).toString();
                }
                src[0] = Integer.parseInt(str);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites record rank with value as decimal text, for example 1250 as the four bytes of
     * "1250", the form loadRecord parses. Nothing is written while the store is empty, yet the
     * result is still true.
     */
    public static boolean saveRecord(int value, int rank) {
        if (rank <= 0 || rank > 10) return false;
        try {
            RecordStore rs = RecordStore.openRecordStore("Magic_Crystal_", false);
            byte[] data = Integer.toString(value).getBytes();
            // setRecord replaces the whole record, so saving 7 after 1250 leaves no old digits
            // behind.
            if (rs.getNumRecords() != 0)
                rs.setRecord(rank, data, 0, data.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws the progress bar only while loading. The fill width is (100 / loadTotal) *
     * loadProgress with integer division: loadTotal 6 gives a step of 16, so progress 2 fills 32
     * pixels and progress 5 fills 80. Once progress equals the total the full 100 pixels are
     * filled, so truncation never leaves a gap at the end. With loadTotal 0 only the outline is
     * drawn.
     */
    public static void drawLoading(ResourceLoader loader, Graphics g) {
        if (loader == null || g == null) return;
        if (!loader.loading) return;
        barX = 38;
        barY = 99;
        if (loader.loadTotal != 0) {
            if (loader.loadProgress != loader.loadTotal) {
                barFill = 0;
                barStep = 100 / loader.loadTotal;
                barFill = barStep * loader.loadProgress;
                g.setColor(0xffff00);
                g.fillRect(barX, barY, barFill, 10);
            } else {
                g.setColor(0xffff00);
                g.fillRect(barX, barY, 100, 10);
            }
        }
        // The outline is drawn after the fill so it sits on top, starting one pixel up and left of
        // the fill origin.
        g.setColor(0x808000);
        g.drawRect(barX - 1, barY - 1, 100, 10);
    }

    /**
     * Reads /res/DATA.res whole and checks its header: an int that must be 1, an int marker length
     * above zero, then that many bytes turned char by char into a string that must equal the fixed
     * marker. Returns the full byte array with its header, because readEntry parses from the start
     * again; any mismatch or exception gives null.
     */
    private static byte[] readResourceData(ResourceLoader loader) {
        try {
            resourceStream = loader.getClass().getResourceAsStream("/res/DATA.res");
            outBuffer = new ByteArrayOutputStream();
            // Each call reads one byte because readBuffer has length one; the loop ends when read
            // returns -1 at end of stream.
            while (resourceStream.read(readBuffer, 0, readBuffer.length) != -1) {
                availableBytes = resourceStream.available();
                outBuffer.write(readBuffer, 0, readBuffer.length);
            }
            lastBytes = outBuffer.toByteArray();
            resourceStream.close();
            resourceStream = null;
            outBuffer.close();
            outBuffer = null;

            // header: version, marker length, marker text
            parseStream = new DataInputStream(new ByteArrayInputStream(lastBytes));
            // The version must be 1; availableBytes is then reused to hold the marker length.
            formatVersion = parseStream.readInt();
            if (formatVersion != 1) return null;
            availableBytes = parseStream.readInt();
            if (availableBytes <= 0) return null;
            rawData = new byte[availableBytes];
            parseStream.read(rawData, 0, rawData.length);
            parseStream.close();
            parseStream = null;
            decodedMarker = "";
            for (loopIndex = 0; loopIndex < availableBytes; loopIndex++)
                decodedMarker = new StringBuffer(String.valueOf(decodedMarker)).append((char) rawData[loopIndex]).toString();
            // compareTo returns 0 only for an exact match, so any other marker rejects the file.
            if (decodedMarker.compareTo("PNGPackageBuilder") != 0) return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return lastBytes;
    }

    /**
     * Returns the bytes of entry index, counted from 1, in an archive laid out as an int version,
     * an int header length, the header bytes, an int entry count, then for each entry an int size
     * followed by that many bytes. For index 3 the sizes of entries 1 and 2 are read and their
     * bytes skipped, then entry 3 is copied. Index 0 or less, a null archive, a count below index
     * or a read error yields null.
     */
    private byte[] readEntry(int index, byte[] archive) {
        synchronized (this) {
            if (index <= 0) return null;
            if (archive == null) return null;
            try {
                // Asks the VM to collect garbage before the entry buffer is allocated, as this
                // class does between most large steps.
                System.gc();
                parseStream = new DataInputStream(new ByteArrayInputStream(archive));
                formatVersion = parseStream.readInt();
                headerSkip = parseStream.readInt();
                parseStream.skipBytes(headerSkip);
                recordCount = parseStream.readInt();
                if (recordCount < index) return null;
                for (recordIndex = 0; recordIndex < index; recordIndex++) {
                    recordSize = parseStream.readInt();
                    // Only the last pass copies bytes, one at a time into a fresh array sized from
                    // that entry's length field.
                    if (recordIndex == index - 1) {
                        lastBytes = new byte[recordSize];
                        for (byteIndex = 0; byteIndex < recordSize; byteIndex++)
                            lastBytes[byteIndex] = parseStream.readByte();
                    } else {
                        parseStream.skipBytes(recordSize);
                    }
                }
                parseStream.close();
                parseStream = null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return lastBytes;
        }
    }

    /**
     * Decodes entry index into an Image and returns null when the entry can't be read. It works
     * through the shared lastBytes, so the image is built before any other read reuses that slot.
     */
    private Image createEntryImage(int index, byte[] archive) {
        synchronized (this) {
            lastBytes = readEntry(index, archive);
            if (lastBytes == null) return null;
            return Image.createImage(lastBytes, 0, lastBytes.length);
        }
    }

    /**
     * Requests stage s. Nothing happens when s is already the current stage or a load is running,
     * so a request made during loading is dropped, not queued. Otherwise it marks loading, zeroes
     * both counters before any step counts, and starts a LoaderThread if none is held.
     */
    public final void load(int s) {
        if (stage == s) return;
        if (loading) return;
        synchronized (this) {
            loading = true;
            loadProgress = 0;
            loadTotal = 0;
            stage = s;
        }
        synchronized (this) {
            // The thread reference is static, so a thread that is still held is reused and no
            // second one starts.
            if (loaderThread == null) {
                loaderThread = new LoaderThread(this);
                loaderThread.start();
            }
        }
    }

    /**
     * Returns a ready loader, or null when initialize fails, for example when SoundPlayer.create
     * gives null or a saved record can't be read.
     */
    public static ResourceLoader create() {
        ResourceLoader loader = new ResourceLoader();
        initOk = loader.initialize();
        if (!initOk) return null;
        return loader;
    }

    /**
     * Order matters: ensureRecords must run before loadRecord, whose open call does not create the
     * store. Defaults are set first and then replaced by saved values for fields that have
     * records; levelScore, lives, timeLeft, both hit point values and level have none and keep
     * their defaults.
     */
    private boolean initialize() {
        ensureRecords();

        levelScore[0] = 0;
        lives[0] = 1;
        totalScore[0] = 0;
        timeLeft[0] = 0;
        playerHp[0] = 0;
        enemyHp[0] = 0;
        bestScores[0][0] = 0;
        bestScores[1][0] = 0;
        bestScores[2][0] = 0;
        bestScores[3][0] = 0;
        bestScores[4][0] = 0;
        registered[0] = 0;
        level[0] = 0;
        soundMode[0] = 0;
        soundOn[0] = 0;
        maxLevel[0] = 0;

        audioAssets = SoundPlayer.create();
        if (audioAssets == null) return false;

        loading = false;
        loadProgress = 0;
        loadTotal = 0;
        stage = 0;
        rootLoader = this;

        // Record ids follow this list: 1 total score, 2 to 6 best scores, 7 registered, 8 sound
        // mode, 9 sound on, 10 max level; saveRecord callers must use the same ids. Every call
        // still runs after an earlier failure, because &= evaluates its right side each time.
        initOk = loadRecord(totalScore, 1);
        initOk &= loadRecord(bestScores[0], 2);
        initOk &= loadRecord(bestScores[1], 3);
        initOk &= loadRecord(bestScores[2], 4);
        initOk &= loadRecord(bestScores[3], 5);
        initOk &= loadRecord(bestScores[4], 6);
        initOk &= loadRecord(registered, 7);
        initOk &= loadRecord(soundMode, 8);
        initOk &= loadRecord(soundOn, 9);
        initOk &= loadRecord(maxLevel, 10);
        if (!initOk) return false;

        soundClips = audioAssets.sounds;
        return true;
    }

    /**
     * Creates the store if needed and, when it is empty, adds ten records each holding the text
     * "0", which get record ids 1 to 10. An existing store is left as it is. Failures are printed
     * and otherwise ignored.
     */
    private static void ensureRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Magic_Crystal_", true);
            if (rs.getNumRecords() == 0) {
                byte[] data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
                data = Integer.toString(0).getBytes();
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the work of the current stage and returns whether it succeeded. Each failed check sets
     * stage to 0 and returns false; an exception returns false with stage unchanged. Stages
     * without a case, such as 2 or 3, fall to default and return true with stage unchanged.
     */
    private boolean runStage() {
        try {
            switch (stage) {
                default:
                    return true;

                case 0:
                    synchronized (this) {
                        if (loading) {
                            // wait needs this object's monitor, which the enclosing block holds.
                            // It pauses up to one second unless notified, then loading is cleared
                            // and the thread reference dropped, so the next load() starts a new
                            // thread.
                            wait(1000L);
                            loading = false;
                            if (loaderThread != null) loaderThread = null;
                        }
                    }
                    return true;

                case 1:
                    // Counts one step without loading anything, then returns to idle.
                    loadTotal = 1;
                    System.gc();
                    synchronized (this) {
                        loadProgress++;
                    }
                    synchronized (this) {
                        stage = 0;
                    }
                    System.gc();
                    return true;

                // Loads the logo as a single counted step.
                case 4:
                    loadTotal = 1;
                    System.gc();
                    logoImage = Image.createImage("/res/LOGO.png");
                    if (logoImage == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        loadProgress++;
                    }
                    synchronized (this) {
                        stage = 0;
                    }
                    System.gc();
                    return true;

                // Drops every asset from a previous load before reading new ones, so both sets are
                // not held at once. loadTotal is 6, matching the six loadProgress increments
                // below: archive read, images, sprites, map, tile map, and archive release.
                case 5:
                    synchronized (this) {
                        comboSprites = null;
                        blockSprites = null;
                        portraitSprites = null;
                        blankSprite = null;
                        activeBlockSprites = null;
                        resourceData = null;
                        firstGem = null;
                        secondGem = null;
                        boardGrid = null;
                        board = null;
                        backgroundImage = null;
                        if (tileImages != null) {
                            // Clears the three slots from index 2 down to 0 before the array
                            // itself is dropped.
                            loopIndex = 3;
                            while (loopIndex > 0) {
                                tileImages[loopIndex - 1] = null;
                                loopIndex--;
                            }
                            tileImages = null;
                        }
                        portraitImage = null;
                        comboImage = null;
                        logoImage = null;
                        titleImage = null;
                        cellCopy = null;
                        blockLoader = null;
                        map = null;
                        System.gc();
                    }
                    loadTotal = 6;
                    System.gc();
                    resourceData = readResourceData(this);
                    if (resourceData == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        loadProgress++;
                    }
                    System.gc();

                    System.gc();
                    // Archive entries used: 1 background, 2 to 4 tile images, 5 map data, 6
                    // portraits, 7 combo frames.
                    backgroundImage = createEntryImage(1, resourceData);
                    if (backgroundImage == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    System.gc();
                    tileImages = new Image[3];
                    tileImages[0] = createEntryImage(2, resourceData);
                    if (tileImages[0] == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    tileImages[1] = createEntryImage(3, resourceData);
                    if (tileImages[1] == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    tileImages[2] = createEntryImage(4, resourceData);
                    if (tileImages[2] == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    System.gc();
                    portraitImage = createEntryImage(6, resourceData);
                    if (portraitImage == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    System.gc();
                    comboImage = createEntryImage(7, resourceData);
                    if (comboImage == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    synchronized (this) {
                        loadProgress++;
                    }
                    System.gc();

                    // Six combo frames are cut from a grid of two rows by three columns of
                    // 0x90-pixel cells, with frame number cellRow * 3 + cellCol. Counting
                    // rowCounter and loopCol down gives rows and columns in ascending order:
                    // rowCounter 1 and loopCol 1 give cellRow 1 and cellCol 2, so frame 5 starts
                    // at (0x120, 0x90).
                    comboSprites = Sprite.create(6, comboImage);
                    if (comboSprites == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    for (rowCounter = 2; rowCounter > 0; rowCounter--) {
                        cellRow = 2 - rowCounter;
                        for (loopCol = 3; loopCol > 0; loopCol--) {
                            cellCol = 3 - loopCol;
                            initOk = Sprite.checkRegion(comboSprites, cellRow * 3 + cellCol, cellCol * 0x90, cellRow * 0x90, 0x90, 0x90);
                            if (!initOk) {
                                synchronized (this) {
                                    stage = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // Sixteen frames from a 4 by 4 grid of 0x10-pixel cells; cellRow 2, cellCol 3
                    // gives frame 11 at (0x30, 0x20).
                    blockSprites = Sprite.create(16, tileImages[0]);
                    if (blockSprites == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    for (rowCounter = 4; rowCounter > 0; rowCounter--) {
                        cellRow = 4 - rowCounter;
                        for (loopCol = 4; loopCol > 0; loopCol--) {
                            cellCol = 4 - loopCol;
                            initOk = Sprite.checkRegion(blockSprites, cellRow * 4 + cellCol, cellCol * 0x10, cellRow * 0x10, 0x10, 0x10);
                            if (!initOk) {
                                synchronized (this) {
                                    stage = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // Twelve frames in 2 rows of 6 cells of 0x30 pixels; cellRow 1, cellCol 1
                    // gives frame 7 at (0x30, 0x30).
                    portraitSprites = Sprite.create(12, portraitImage);
                    if (portraitSprites == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    for (rowCounter = 2; rowCounter > 0; rowCounter--) {
                        cellRow = 2 - rowCounter;
                        for (loopCol = 6; loopCol > 0; loopCol--) {
                            cellCol = 6 - loopCol;
                            initOk = Sprite.checkRegion(portraitSprites, cellRow * 6 + cellCol, cellCol * 0x30, cellRow * 0x30, 0x30, 0x30);
                            if (!initOk) {
                                synchronized (this) {
                                    stage = 0;
                                }
                                return false;
                            }
                        }
                    }
                    // One frame over a fresh 16 by 16 image, handed to MapRenderer below.
                    blankSprite = Sprite.create(1, Image.createImage(16, 16));
                    if (blankSprite == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    // Refers to the same Sprite object as blockSprites.
                    activeBlockSprites = blockSprites;
                    synchronized (this) {
                        loadProgress++;
                    }
                    System.gc();

                    board = Grid.create(23, 11);
                    if (board == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    // Entry 5 holds two ints, width then height, followed by width * height bytes
                    // in file order. readByte is signed, so a stored 0xff becomes -1 in mapCells.
                    loaderStream = new DataInputStream(new ByteArrayInputStream(readEntry(5, resourceData)));
                    mapWidth = loaderStream.readInt();
                    mapHeight = loaderStream.readInt();
                    cellIndex = 0;
                    mapCells = new int[mapWidth * mapHeight];
                    cellOffset = 0;
                    // Counting loopIndex down walks cellOffset upward from 0 to width * height -
                    // 1.
                    for (loopIndex = mapWidth * mapHeight; loopIndex > 0; loopIndex--) {
                        cellOffset = mapWidth * mapHeight - loopIndex;
                        mapCells[cellOffset] = loaderStream.readByte();
                    }
                    // A separate array, so the cells as loaded stay available after mapCells is
                    // passed to Grid.fill.
                    cellCopy = new int[mapWidth * mapHeight];
                    for (loopIndex = mapWidth * mapHeight; loopIndex > 0; loopIndex--) {
                        cellOffset = mapWidth * mapHeight - loopIndex;
                        cellCopy[cellOffset] = mapCells[cellOffset];
                    }
                    initOk = Grid.fill(board, mapCells);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    loaderStream.close();
                    loaderStream = null;
                    System.gc();
                    synchronized (this) {
                        loadProgress++;
                    }
                    System.gc();

                    // Both gem layers are built the same way over blockSprites: entries from
                    // edgeMasks and cornerMasks, then regions 0 to 8 each set to (0, 0, 0x10,
                    // 0x10). The &= chain runs every call and fails if any one call fails.
                    firstGem = TileLayer.create(blockSprites, 0, 0);
                    initOk = TileLayer.initEntries(firstGem, edgeMasks, cornerMasks);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    initOk = TileLayer.updateRegion(firstGem, false, 0, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 1, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 2, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 3, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 4, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 5, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 6, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 7, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(firstGem, false, 8, 0, 0, 0x10, 0x10);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    // Marks the layer started with both timing fields at zero.
                    firstGem.started = true;
                    firstGem.startTime = 0L;
                    firstGem.elapsed = 0L;

                    secondGem = TileLayer.create(blockSprites, 0, 0);
                    initOk = TileLayer.initEntries(secondGem, edgeMasks, cornerMasks);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    initOk = TileLayer.updateRegion(secondGem, false, 0, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 1, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 2, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 3, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 4, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 5, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 6, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 7, 0, 0, 0x10, 0x10);
                    initOk &= TileLayer.updateRegion(secondGem, false, 8, 0, 0, 0x10, 0x10);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    secondGem.started = true;
                    secondGem.startTime = 0L;
                    secondGem.elapsed = 0L;

                    // The renderer draws board with blankSprite and activeBlockSprites; its
                    // offsets are set next and checked together.
                    map = MapRenderer.create(board, 0xb0, 0xd0, blankSprite, activeBlockSprites);
                    if (map == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    map.backgroundColor = 0xffffff;
                    initOk = MapRenderer.setOffsetX(map, 0);
                    initOk &= MapRenderer.setOffsetY(map, 0xa0);
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }

                    blockLoader = PaletteLoader.create(6, 6);
                    if (blockLoader == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }
                    initOk = PaletteLoader.load(blockLoader, "/res/BLOCK_RAW.raw");
                    if (!initOk) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }

                    // Nine layers, filled by the 3 by 3 loop below: layer cellRow * 3 + cellCol
                    // takes the 2 by 2 region starting at (cellCol * 2, cellRow * 2), so cellRow 2
                    // and cellCol 1 put region (2, 4) into layer 7.
                    boardGrid = TileMap.create(9, 2, 2, board, map);
                    if (boardGrid == null) {
                        synchronized (this) {
                            stage = 0;
                        }
                        return false;
                    }

                    for (rowCounter = 3; rowCounter > 0; rowCounter--) {
                        cellRow = 3 - rowCounter;
                        for (loopCol = 3; loopCol > 0; loopCol--) {
                            cellCol = 3 - loopCol;
                            initOk = TileMap.convertRegion(boardGrid, blockLoader, cellCol * 2, cellRow * 2, 2, 2);
                            initOk &= TileMap.setLayer(boardGrid, cellRow * 3 + cellCol, boardGrid.palette);
                            if (!initOk) {
                                synchronized (this) {
                                    stage = 0;
                                }
                                return false;
                            }
                        }
                    }
                    synchronized (this) {
                        loadProgress++;
                    }
                    System.gc();

                    // Every entry is decoded by now, so the archive reference is dropped and its
                    // bytes can be collected.
                    resourceData = null;
                    synchronized (this) {
                        loadProgress++;
                    }
                    synchronized (this) {
                        stage = 0;
                    }
                    System.gc();
                    return true;

                // Applies the sound settings. With sound off, both clips are stopped, released and
                // cleared as one step. With sound on, loadTotal depends on soundMode: mode 1
                // counts the release step plus one step per clip, 3 in all, while other modes
                // count only the release.
                case 6:
                    if (soundOn[0] == 0) {

                        loadTotal = 1;
                        System.gc();
                        loopIndex = 2;
                        while (loopIndex > 0) {
                            if (soundClips[loopIndex - 1] != null) {
                                soundClips[loopIndex - 1].stop();
                                soundClips[loopIndex - 1].release();
                                soundClips[loopIndex - 1] = null;
                            }
                            loopIndex--;
                        }
                        synchronized (this) {
                            loadProgress++;
                        }
                    } else {
                        switch (soundMode[0]) {
                            case 0:

                                loadTotal = 1;
                                break;

                            case 1:

                                loadTotal = 3;
                                break;

                            default:

                                loadTotal = 1;
                                break;
                        }
                        System.gc();
                        loopIndex = 2;
                        while (loopIndex > 0) {
                            if (soundClips[loopIndex - 1] != null) {
                                soundClips[loopIndex - 1].stop();
                                soundClips[loopIndex - 1].release();
                                soundClips[loopIndex - 1] = null;
                            }
                            loopIndex--;
                        }
                        synchronized (this) {
                            loadProgress++;
                        }
                        switch (soundMode[0]) {
                            case 1:

                                // Loads clip 2 and then clip 1 from SoundPlayer.soundPaths; a step
                                // is counted for each index whether or not a clip was built.
                                for (loopIndex = 2; loopIndex > 0; loopIndex--) {
                                    if (soundClips[loopIndex - 1] == null) {
                                        synchronized (this) {
                                            // sound files are stored as hex text, two characters per byte
                                            resourceStream = getClass().getResourceAsStream(SoundPlayer.soundPaths[loopIndex - 1]);
                                            // The whole file is gathered as text, one character
                                            // per byte, before any decoding.
                                            decodedSoundHex = "";
                                            while (resourceStream.read(readBuffer, 0, readBuffer.length) != -1)
                                                decodedSoundHex = new StringBuffer(String.valueOf(decodedSoundHex)).append((char) readBuffer[0]).toString();
                                            outBuffer = new ByteArrayOutputStream();
                                            cellIndex = 0;
                                            while (cellIndex < decodedSoundHex.length()) {
                                                // Each pair of hex digits is parsed in base 16 and
                                                // narrowed to a byte, so "7f" gives 127 and "ff"
                                                // gives 255, stored as -1. An odd length or a
                                                // non-hex pair throws, and the stage ends in the
                                                // catch with false.
                                                readBuffer[0] = (byte) Short.parseShort(decodedSoundHex.substring(cellIndex, cellIndex + 2), 16);
                                                outBuffer.write(readBuffer, 0, readBuffer.length);
                                                cellIndex += 2;
                                            }
                                            lastBytes = outBuffer.toByteArray();
                                            soundClips[loopIndex - 1] = new Sound(lastBytes, 1);
                                            soundClips[loopIndex - 1].init(lastBytes, 1);
                                            decodedSoundHex = null;
                                            outBuffer.close();
                                            outBuffer = null;
                                            resourceStream.close();
                                            resourceStream = null;
                                        }
                                        System.gc();
                                    }
                                    synchronized (this) {
                                        loadProgress++;
                                    }
                                }

                                break;
                        }
                    }
                    synchronized (this) {
                        stage = 0;
                    }
                    System.gc();
                    return true;

                // Loads the title image as one step; Image.createImage throws when the file is
                // missing, which ends in the catch.
                case 7:
                    loadTotal = 1;
                    System.gc();
                    titleImage = Image.createImage("/res/TITLE.png");
                    synchronized (this) {
                        loadProgress++;
                    }
                    synchronized (this) {
                        stage = 0;
                    }
                    System.gc();
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the shared thread reference, null before the first load() or after stage 0 has
     * cleared it.
     */
    public static LoaderThread getLoaderThread() {
        return loaderThread;
    }

    /**
     * Returns loader's rootLoader, which initialize sets to that loader itself.
     */
    public static ResourceLoader getRootLoader(ResourceLoader loader) {
        return loader.rootLoader;
    }

    /**
     * Public entry to the private runStage of loader.
     */
    public static boolean runStageOf(ResourceLoader loader) {
        return loader.runStage();
    }
}
