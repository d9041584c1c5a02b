package unnamed;

public final class BClosure  extends Thread
{
	public final GameCanvas canvas;

	public BClosure(GameCanvas gcanvas) {
		canvas = gcanvas;
	}//end constructor BClosure

	public final void run() {
		try {
			int TPF = 50;
			long currentTime = 0;
			long timerLeft = 0;

			while(GameCanvas.getKeyThread() == Thread.currentThread())
			{
				currentTime = System.currentTimeMillis();
                        	GameCanvas.dispatchKeys(GameCanvas.getSelf(canvas));

				timerLeft = (System.currentTimeMillis() - currentTime);

				if(timerLeft < TPF)
				{
					synchronized(this){wait(TPF-timerLeft);}
				}
                		else Thread.yield();
			}//end while
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//end function run
}//end class BClosure
