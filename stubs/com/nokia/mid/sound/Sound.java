// Stand-in for the Nokia UI API's Sound, which no package registry serves. It stands for the
// phone's sound device and makes no noise: it only keeps the state that a caller can poll, with
// only the members that Game uses.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	// Length of a beep in milliseconds; 0 for tone data, which plays until stopped
	private final long duration;
	// Time when the current beep ends
	private long endTime;
	private boolean playing;

	// A beep of the given frequency (Hz) and duration (ms)
	public Sound( int freq, long duration )
	{
		this.duration = duration;
	}

	// A tune given as data of the given format
	public Sound( byte[] data, int type )
	{
		this.duration = 0;
	}

	// Starts playing; the stand-in plays once, whatever the loop count
	public void play( int loop )
	{
		playing = true;
		endTime = System.currentTimeMillis() + duration;
	}

	public void stop()
	{
		playing = false;
	}

	public int getState()
	{
		// A beep stops by itself once its duration has passed
		if( playing && duration > 0 && System.currentTimeMillis() >= endTime )
			playing = false;
		return playing ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
