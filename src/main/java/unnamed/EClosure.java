package unnamed;

import SolleZo.MIDletGame;

public final class EClosure extends Thread {
	public final ResourceLoader engine;

	public EClosure(ResourceLoader rloader) {
		engine = rloader;
	}//end constructor EClosure

	public final void run() {
		try {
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
}//end class EClosure
