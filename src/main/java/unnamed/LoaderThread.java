package unnamed;

import SolleZo.MIDletGame;

public final class LoaderThread extends Thread {
	public final ResourceLoader engine;

	public LoaderThread(ResourceLoader rloader) {
		engine = rloader;
	}//end constructor LoaderThread

	public final void run() {
		try {
			// Stages run until another loader thread replaces this one. A stage that returns false
			// exits the MIDlet.
			while (ResourceLoader.getLoaderThread() == Thread.currentThread()) {
				if(!ResourceLoader.runStageOf(ResourceLoader.getRootLoader(engine))) {
					MIDletGame.exit();
				}//end if
			}//end while
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}//end function run
}//end class LoaderThread
