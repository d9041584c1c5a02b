/*
 * Holds per-instance playback state for one Sprite: a current frame, where -1 means none, and a
 * ten-slot frame sequence whose unused slots hold -1.
 */
package unnamed;

public class Animation {
	private static int _Animation__whileloop;
	public Sprite sprite;
	public int frame;
	public boolean active; //true when frame is not -1
	public int[] sequence;
	public int sequenceIndex;

	public boolean initialize(Sprite sprite2) {
		if(sprite2==null) return false;

		sprite = sprite2;
		frame = -1;
		sequence = new int[10];
		sequenceIndex = 0;
		_Animation__whileloop = sequence.length;
		while(_Animation__whileloop>0) {
			sequence[_Animation__whileloop-1] = -1;
			_Animation__whileloop--;
		}

		return true;
	}

	public static boolean setIndex(Animation _anim, int _index) {
		if(_anim==null) return false;

		// Reads sprite.frameCount, so initialize must have succeeded first; valid indices run from
		// 0 to frameCount-1.
		if((_index<0)||(_index>(_anim.sprite.frameCount-1))) return false;

		_anim.sequenceIndex = _index;

		return true;
	}

	public static boolean updateActive(Animation _anim) {
		if(_anim==null) return false;

		_anim.active = (_anim.frame!=-1);

		return true;
	}
}
