/*
 * Runs a key-dispatch loop for a game canvas that repeats only while GameCanvas still reports this
 * thread as its key thread.
 */
package unnamed;

public final class KeyThread  extends Thread
{
	public final GameCanvas canvas;

	public KeyThread(GameCanvas gcanvas) {
		canvas = gcanvas;
	}//end constructor KeyThread

	public final void run() {
		try {
			int TPF = 50;
			long currentTime = 0;
			long elapsed = 0;

			while(GameCanvas.getKeyThread() == Thread.currentThread())
			{
				currentTime = System.currentTimeMillis();
                        	GameCanvas.dispatchKeys(GameCanvas.getSelf(canvas));

				elapsed = (System.currentTimeMillis() - currentTime);

				// Keeps a 50 ms period: a pass that took 20 ms waits the remaining 30 ms, while a
				// slower pass only yields.
				if(elapsed < TPF)
				{
					synchronized(this){wait(TPF-elapsed);}
				}
                		else Thread.yield();
			}//end while
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//end function run
}//end class KeyThread
