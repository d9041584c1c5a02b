/*
 * Drives the game from its main menu into the Score, Help and About screens and checks what the
 * message panel shows on each. A class-level setup brings the phone to the main menu once. Each
 * test picks a menu entry, waits for the state the test expects for that screen, and reads the
 * panel's static fields by reflection through Phone.field. It then presses the left soft key and
 * waits for state 17 again, so the next test starts from the menu whatever order the tests run in.
 */
package SolleZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.MessagePanel;
import unnamed.ResourceLoader;

/** Jobs 9, 10 and 11: the Score, Help and About screens from the main menu. */
public class ScreensTest {

    @BeforeClass
    public static void mainMenu() throws Exception {
        Phone.startToMainMenu();
    }

    private static String[] lines() throws Exception {
        // The null target makes Phone.field read the static field, so this is the text of
        // whichever panel was created last.
        return (String[]) Phone.field(MessagePanel.class, "lines", null);
    }

    private static int firstLine() throws Exception {
        return ((Integer) Phone.field(MessagePanel.class, "firstLine", null)).intValue();
    }

    private static String shown() throws Exception {
        // Puts '|' after every line, so lines "Score" and "42" give "Score|42|"; an empty panel
        // gives "".
        StringBuffer text = new StringBuffer();
        String[] lines = lines();
        for (int i = 0; i < lines.length; i++) text.append(lines[i]).append('|');
        return text.toString();
    }

    @Test
    public void scoreShowsTheTotalFromTheRecordStore() throws Exception {
        Phone.choose(2);
        Phone.awaitState(19);
        assertEquals("Score|" + Phone.engine().totalScore[0] + "|", shown());
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(17);
    }

    @Test
    public void helpShowsTheWholeTextScrolledByArrowsAndDigits() throws Exception {
        Phone.choose(3);
        Phone.awaitState(20);
        String[] lines = lines();
        // Newlines in the help become '|' to match the forced breaks. A wrap after a space or '!'
        // leaves "word |" or "!|", and removing the '|' there rejoins the text, so any dropped or
        // doubled character makes the strings differ.
        assertEquals("no character is lost", ResourceLoader.helpText[0].replace("\n", "|"), shown().replace(" |", " ").replace("!|", "!"));
        int visible = ((Integer) Phone.field(MessagePanel.class, "visibleLines", null)).intValue();
        assertTrue("the help is longer than the screen", lines.length > visible);
        // Digit 8 moves the first shown line down by one and digit 2 moves it back, like the DOWN
        // and UP actions below.
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(1, firstLine());
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(0, firstLine());
        Phone.pressAction(Canvas.DOWN);
        assertEquals(1, firstLine());
        // lines.length presses are more than the scroll can take, so firstLine must stop at
        // lines.length - visible.
        for (int i = lines.length; i > 0; i--) Phone.pressAction(Canvas.DOWN);
        assertEquals("the end stops the scroll", lines.length - visible, firstLine());
        for (int i = lines.length; i > 0; i--) Phone.pressAction(Canvas.UP);
        assertEquals("the top stops the scroll", 0, firstLine());
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(17);
    }

    @Test
    public void aboutShowsTheVersionAndVendorFromTheManifest() throws Exception {
        Phone.choose(4);
        Phone.awaitState(21);
        String text = (String) Phone.field(GameCanvas.class, "text", null);
        assertEquals("Magic Crystal : v.1.0.0\nSolleZo\n" + ResourceLoader.aboutText[0], text);
        // A value missing from the manifest would show up as "null" in the panel text.
        assertTrue(shown().indexOf("null") == -1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(17);
    }
}
