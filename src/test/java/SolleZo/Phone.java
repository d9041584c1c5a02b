package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import unnamed.GameCanvas;
import unnamed.ResourceLoader;

/** Starts the real MIDlet in MicroEmulator's headless host and presses its keys, as a player would. */
public final class Phone {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private Phone() {}

    /** Starts the MIDlet with the jar's manifest as its properties, and waits until it runs. */
    public static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                        "SolleZo.MIDletGame", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (MIDletGame.canvas == null && System.currentTimeMillis() < end) Thread.sleep(50);
        assertNotNull("the MIDlet did not start", MIDletGame.canvas);
    }

    /** Start, Silence, a key on the title: the main menu. */
    public static void startToMainMenu() throws Exception {
        start();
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

    public static int state() throws Exception {
        return field("state").getInt(MIDletGame.canvas);
    }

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
        MIDletGame.canvas.keyPressed(code);
        Thread.sleep(millis);
        MIDletGame.canvas.keyReleased(code);
        Thread.sleep(200);
    }

    public static void sleep(long millis) throws Exception {
        Thread.sleep(millis);
    }
}
