/*
 * Plays a first run with sound chosen and two matches scored, then exits through the pause menu.
 * It then has the emulator start the MIDlet again. Finally it checks that the new canvas and
 * loader brought back the sound choice, the options menu's marking and the per-level scores from
 * the record store.
 */
package SolleZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.GameCanvas;

/** Job 14: scores, the levels reached and the sound settings come back from the record store on the next start. */
public class NextStartTest {

    @Test
    public void theNextStartBringsBackScoresLevelsAndSound() throws Exception {
        Phone.start();
        Phone.awaitState(23);
        Phone.pressAction(Canvas.DOWN);
        Phone.press(Phone.LEFT_SOFT); // Sound
        Phone.awaitState(5);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitState(17);
        Phone.play();
        // With the enemy at one point, the first combo ends level 1 with 3 points. The second swap
        // then scores 3 on level 2, giving a total of 6 in the list below.
        Phone.engine().enemyHp[0] = 1;
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3);
        Phone.readyMatch();
        Phone.swap(17, 3, 18, 3); // the Wolf's first points

        Phone.press(Phone.RIGHT_SOFT); // pause, then Exit
        Phone.awaitState(25);
        // Four downs reach the pause menu's fifth item, Exit, which asks at state 22 before the
        // left soft key confirms.
        for (int i = 0; i < 4; i++) Phone.pressAction(Canvas.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(22);
        Phone.press(Phone.LEFT_SOFT);
        Thread.sleep(1000);
        assertNull("the MIDlet is destroyed", MIDletGame.instance);

        GameCanvas before = MIDletGame.canvas;
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true); // the phone starts it again
        Phone.awaitState(23);
        assertNotSame(before, MIDletGame.canvas);
        assertEquals(1, Phone.engine().soundMode[0]);
        assertEquals(1, Phone.engine().soundOn[0]);
        assertArrayEquals(new String[] {"Silence", "Sound ON"}, (String[]) Phone.field(GameCanvas.class, "items", null));
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5);
        Phone.press(Canvas.KEY_NUM5);
        Phone.awaitState(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(18);
        assertArrayEquals(new String[] {"Level 01 : 3", "Level 02 : 3", "Total : 6"},
                (String[]) Phone.field(GameCanvas.class, "items", null));
    }
}
