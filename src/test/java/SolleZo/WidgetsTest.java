/*
 * Checks the rules of the message panel, option menu, rectangle and sound player by building them
 * directly and feeding them key events, while the game waits on its title screen. MessagePanel and
 * OptionMenu keep their state in static fields: each create call replaces it, and the tests read
 * it back through static getters or Phone.field. Keys are sent as a press (true, key code, game
 * action) followed by a release (false, 0, 0), and the release matters, because a held key waits
 * before it repeats.
 */
package SolleZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

import unnamed.MessagePanel;
import unnamed.OptionMenu;
import unnamed.Rect;
import unnamed.SoundPlayer;

/** The rules that the menus, dialogs and sounds rest on, while the game waits on its title. */
public class WidgetsTest {

    @BeforeClass
    public static void title() throws Exception {
        // Starts the game, answers the sound choice with the left soft key and waits for state 5,
        // the title, before any test runs.
        Phone.start();
        Phone.awaitState(23);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
    }

    private static int firstLine() throws Exception {
        return ((Integer) Phone.field(MessagePanel.class, "firstLine", null)).intValue();
    }

    @Test
    public void messagePanelWrapsAtSpacesAndNewlinesAndScrollsWithinItsLines() throws Exception {
        // A panel 80 wide whose middle line is too long to fit, so it must be wrapped.
        MessagePanel panel = MessagePanel.create("Short\nA longer line of words that cannot fit across the narrow panel\nEnd",
                new String[] {"Ok", ""}, 2, 80, 60);
        String[] lines = (String[]) Phone.field(MessagePanel.class, "lines", null);
        assertEquals("Short", lines[0]);
        assertEquals("End", lines[lines.length - 1]);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer middle = new StringBuffer();
        for (int i = 1; i < lines.length - 1; i++) {
            // Each wrapped piece, without its trailing space, must measure at most 76 pixels in
            // the small proportional font.
            assertTrue("'" + lines[i] + "' fits", font.stringWidth(lines[i].trim()) <= 76);
            // Every piece but the last of the middle line keeps the space it was broken at, which
            // is why joining them gives the line back unchanged.
            assertTrue("wrapped at a space", i == lines.length - 2 || lines[i].endsWith(" "));
            middle.append(lines[i]);
        }
        assertEquals("A longer line of words that cannot fit across the narrow panel", middle.toString());

        // The panel is made visible before keys are sent to it.
        MessagePanel.setVisible(true);
        int visible = ((Integer) Phone.field(MessagePanel.class, "visibleLines", null)).intValue();
        panel.handleKey(true, 0, Canvas.UP);
        panel.handleKey(false, 0, 0);
        assertEquals("the top stops", 0, firstLine());
        // lines.length presses, each released, are more than the scroll needs, so firstLine must
        // end at lines.length - visible.
        for (int i = 0; i < lines.length; i++) {
            panel.handleKey(true, Canvas.KEY_NUM8, 0);
            panel.handleKey(false, 0, 0);
        }
        assertEquals("the end stops", lines.length - visible, firstLine());
        // Two presses with no release between them: the 2 is still within the hold delay, so
        // firstLine stays where it was.
        panel.handleKey(true, Canvas.KEY_NUM8, 0);
        panel.handleKey(true, Canvas.KEY_NUM2, 0);
        assertEquals("a held key waits before it repeats", lines.length - visible, firstLine());
        panel.handleKey(false, 0, 0);

        // Key code -7 consumes the panel with direction -1, which the test takes as "no"; after
        // showing it again, -6 gives 0, "yes".
        panel.handleKey(true, -7, 0);
        assertTrue(MessagePanel.isConsumed());
        assertEquals("no", -1, MessagePanel.getLastDirection());
        panel.handleKey(false, 0, 0);
        MessagePanel.setVisible(true);
        panel.handleKey(true, -6, 0);
        assertEquals("yes", 0, MessagePanel.getLastDirection());
        MessagePanel.setVisible(false);

        // "Ab " keeps its trailing space as a line of its own, and the unbroken run of W's after
        // the newline is split without drawing anything from the first line.
        MessagePanel.create("Ab \nWWWWWWWWWWWWWWWWWWWW", new String[] {"Ok", ""}, 2, 80, 60);
        lines = (String[]) Phone.field(MessagePanel.class, "lines", null);
        assertEquals("a space before a newline is no place to wrap the next line", "Ab ", lines[0]);
        for (int i = 1; i < lines.length; i++) assertTrue("line " + i + " holds what follows", lines[i].startsWith("W"));
    }

    /**
     * Three items and two soft key labels on a 176 by 208 area, activated and put in key mode 0.
     */
    private static OptionMenu menu(int layout) {
        OptionMenu menu = OptionMenu.create(new String[] {"One", "Two", "Total"}, new String[] {"Ok", "Cancel"}, layout, 176, 208);
        OptionMenu.activate(true);
        menu.setKeyMode(0);
        return menu;
    }

    private static void key(OptionMenu menu, int code, int action) {
        menu.handleKeyEvent(true, code, action);
        menu.handleKeyEvent(false, 0, 0);
    }

    @Test
    public void optionMenuSoftKeysFollowItsLayoutAndSkipADisabledLastItem() throws Exception {
        // For layouts 0 and 1 the right soft key consumes the menu with no item chosen and the
        // left one still leaves -1. For layouts 2 and 3 the right soft key is not consumed, digit
        // 8 moves from item 0 to item 1, and the left soft key chooses 1.
        for (int layout = 0; layout <= 3; layout++) {
            OptionMenu menu = menu(layout);
            key(menu, -7, 0);
            assertEquals("layout " + layout + ": the right soft key cancels only where there are two", layout < 2,
                    OptionMenu.isConsumed());
            if (layout < 2) assertEquals(-1, OptionMenu.getSelectedIndex());
            key(menu, Canvas.KEY_NUM8, 0);
            key(menu, -6, 0);
            assertTrue(OptionMenu.isConsumed());
            assertEquals("layout " + layout, layout < 2 ? -1 : 1, OptionMenu.getSelectedIndex());
        }

        OptionMenu menu = menu(0);
        // Index 2 is the last of the three items, so disabling it succeeds; index 3 does not exist
        // and gives false.
        assertTrue(OptionMenu.setItemEnabled(2, false));
        assertFalse(OptionMenu.setItemEnabled(3, false));
        // From item 0, the first DOWN reaches 1 and the next two stop there because the disabled
        // item 2 is skipped, so FIRE chooses 1.
        key(menu, 0, Canvas.DOWN);
        key(menu, 0, Canvas.DOWN);
        key(menu, 0, Canvas.DOWN);
        key(menu, 0, Canvas.FIRE);
        assertEquals("the total cannot be chosen", 1, OptionMenu.getSelectedIndex());
        menu = menu(1);
        key(menu, Canvas.KEY_NUM2, 0);
        key(menu, 0, Canvas.FIRE);
        assertEquals("the top stops", 0, OptionMenu.getSelectedIndex());
        menu = menu(0);
        // With item 1 disabled, DOWN jumps from 0 to 2 and UP jumps back from 2 to 0.
        OptionMenu.setItemEnabled(1, false);
        key(menu, 0, Canvas.DOWN);
        key(menu, 0, Canvas.UP);
        key(menu, 0, Canvas.FIRE);
        assertEquals("up skips a disabled item as down does", 0, OptionMenu.getSelectedIndex());
        OptionMenu.activate(false);

        // Only 10 high, too little for two items and the footer, so the menu is expected to start
        // at y 0.
        OptionMenu.create(new String[] {"One", "Two"}, new String[] {"Ok", "Cancel"}, 0, 176, 10);
        assertEquals("a low menu grows to hold its items above the footer", 0,
                ((Integer) Phone.field(OptionMenu.class, "originY", null)).intValue());
    }

    @Test
    public void rectanglesStartEmptyAndIntersectToTheirOverlap() {
        Rect rect = Rect.createEmpty();
        assertTrue(Rect.checkEmpty(rect));
        assertTrue(rect.empty);
        // Width and height count both edges: left 5 to right 9 gives width 5, and top 6 to bottom
        // 9 gives height 4.
        assertTrue(Rect.intersect(rect, Rect.create(0, 0, 9, 9), Rect.create(5, 6, 14, 14)));
        assertArrayEquals(new int[] {5, 6, 9, 9, 5, 4}, new int[] {rect.left, rect.top, rect.right, rect.bottom, rect.width, rect.height});
    }

    @Test
    public void soundPlayerPlaysTheChosenSoundAndStopsTheOther() throws Exception {
        // Two loaded sounds, both stopped at first.
        SoundPlayer player = SoundPlayer.create();
        player.sounds[0] = new Sound(new byte[] {2, 74, 58}, 1);
        player.sounds[1] = new Sound(new byte[] {2, 74, 58}, 1);
        assertTrue(player.playSound(1));
        assertEquals(Sound.SOUND_PLAYING, player.sounds[1].getState());
        assertEquals(Sound.SOUND_STOPPED, player.sounds[0].getState());
        assertTrue(player.playSound(0));
        assertEquals(Sound.SOUND_PLAYING, player.sounds[0].getState());
        assertEquals(Sound.SOUND_STOPPED, player.sounds[1].getState());
        // -1 plays nothing and still succeeds, and the sound already playing is left running.
        assertTrue("no sound", player.playSound(-1));
        assertEquals(Sound.SOUND_PLAYING, player.sounds[0].getState());
        assertFalse("there are two sounds", player.playSound(2));
        player.sounds[1] = null;
        assertTrue("a sound that is not loaded is skipped", player.playSound(1));
    }
}
