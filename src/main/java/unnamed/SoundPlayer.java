package unnamed;

import com.nokia.mid.sound.Sound;

/**
 * Plays short sounds by index. Entries in sounds correspond to soundPaths by position.
 */
public final class SoundPlayer
{
	public Sound[] sounds;

	private static boolean initialized = false;

	private static int currentIndex = -1;

	public static final String[] soundPaths = new String[]
	{
		"/res/E_DROP.ott",
		"/res/E_REMOVE.ott",
	};

	public static SoundPlayer create()
	{
		SoundPlayer soundPlayer; // temporary reference to the new SoundPlayer

		initialized = (soundPlayer = new SoundPlayer()).loadSounds();
				if(!initialized) return null;

        // return the initialized instance of SoundPlayer
        return soundPlayer;
	}//end function create

	/**
	 * Index -1 does nothing and returns true, and other values outside 0..1 return false.
	 * Switching sounds stops the previous one first. Repeating the current index replays only when
	 * it is not playing. Null entries are skipped, and exceptions return false.
	 */
	public final boolean playSound(int index)
	{
		try
		{
			// check parameter integrity
			if(index < -1 || index > 1) return false;

			if(index != -1)
			{
				if(currentIndex != index)
				{
					if(currentIndex != -1)
					{
						if(sounds[currentIndex] != null)
						{
							sounds[currentIndex].stop();
						}//end sound null check
					}//end sound index check
					currentIndex = index;
					if(sounds[currentIndex] != null)
					{
						if(sounds[currentIndex].getState() == Sound.SOUND_PLAYING)
						{
							sounds[currentIndex].stop();
						}//end sound state check
						sounds[currentIndex].setGain(255);
						sounds[currentIndex].play(1);
					}//end sound null check
				}//end current sound different check
				else if(sounds[currentIndex] != null)
				{
					if(sounds[currentIndex].getState() != Sound.SOUND_PLAYING)
					{
						sounds[currentIndex].setGain(255);
						sounds[currentIndex].play(1);
					}//end sound state check
				}//end sound null check
			}//end index check
		}//end try
		catch (Exception e) { e.printStackTrace(); return false; }

		return true;
	}//end function playSound

	private boolean loadSounds()
	{
		// The array length follows soundPaths so indices line up.
		sounds = new Sound[soundPaths.length];

		return true;
	}//end function loadSounds
}//end class SoundPlayer
