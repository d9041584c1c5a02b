/*
 * Extends Animation with timing state. initialize runs the base setup first and fails if it fails,
 * then marks the animation started and fills a ten-slot frameTimes array with -1.
 */
package unnamed;

public class TimedAnimation extends Animation {
	private static boolean _TimedAnimation__expression;
    private static int _TimedAnimation__whileloop;
	public long startTime;
	public boolean started;
	public long elapsed;
	public int[] frameTimes;

	public final boolean initialize(Sprite sprite2) {
		_TimedAnimation__expression = super.initialize(sprite2);
		if(_TimedAnimation__expression==false) return false;

        started = true;
		startTime = 0L;
		elapsed = 0L;
		frameTimes = new int[10];
		_TimedAnimation__whileloop = frameTimes.length;
		while(_TimedAnimation__whileloop>0) {
			frameTimes[_TimedAnimation__whileloop-1] = -1;
			_TimedAnimation__whileloop--;
		}

		return true;
    }

}
