/*
 * Stand-in for Nokia's sound API class com.nokia.mid.sound.Sound, which no
 * registry serves. It has the members that SoundPlayer and ResourceLoader
 * call and keeps the state that they read; it makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state = SOUND_UNINITIALIZED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		if(state != SOUND_UNINITIALIZED) state = SOUND_PLAYING;
	}

	public void stop() {
		if(state == SOUND_PLAYING) state = SOUND_STOPPED;
	}

	public void release() {
		state = SOUND_UNINITIALIZED;
	}

	public int getState() {
		return state;
	}

	public void setGain(int gain) {
		// no volume to set: the stand-in makes no noise
	}
}
