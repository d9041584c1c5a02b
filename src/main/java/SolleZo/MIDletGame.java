/*
 * Entry point that stores the display and this MIDlet in static fields, then builds a resource
 * loader and a game canvas from it, calling exit when either factory returns null. startApp starts
 * the canvas thread before showing the canvas, and exit destroys and notifies the platform while
 * locked on the stored instance.
 */
package SolleZo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.ResourceLoader;

public class MIDletGame extends MIDlet {

        public static MIDletGame instance;
        public static Display display;

        public static ResourceLoader engine;
        public static GameCanvas canvas;

        public MIDletGame() {
                System.gc();

                display = Display.getDisplay(this);
                instance = this;

                // Resource loading engine
                engine = ResourceLoader.create();
                if(null == engine) exit();

                // The canvas is built from the loader, so the loader must exist first.
                canvas = GameCanvas.create(engine);
                if(null == canvas) exit();
        }

        public void pauseApp() {
        }

        public void destroyApp(boolean forced) {
        }

        public void startApp() {
                canvas.startThread();
                display.setCurrent(canvas);
        }

        public static void exit() {
                synchronized (instance) {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;

			System.gc();
		}//end synchronized
        }//end function exit
}//end class MIDletGame
