/*
 * Runs the game as a MIDlet, keeping the single instance and its canvas in static fields so static
 * helpers can reach them from anywhere. The constructor loads the sounds before it builds the
 * canvas. Lifecycle callbacks switch the canvas between play and paused states. Playback tracks
 * one sound at a time, and each new sound first stops the previous one.
 */
package Pipeline;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
	/**
	 * Set by the constructor; pauseGame and quit dereference it, so they need a constructed Game.
	 */
	private static Game instance;
	private static MainCanvas screen;
	public static boolean paused = false;
	public static boolean soundEnabled = true;
	/**
	 * Index into sounds of the last started sound, or -1 when none is tracked.
	 */
	private static int playingIndex = -1;

	static Sound[] sounds = new Sound[3];

	public Game() {
		Game.instance = this;
		Game.initSounds();
		Game.screen = new MainCanvas(Display.getDisplay(this));
	}

	public void destroyApp(boolean unconditional) {
		stopSound();
		Game.screen.shutDown();
	}

	private static void initSounds() {
		sounds[0] = new Sound(440, 100);
		sounds[1] = new Sound(587, 100);
		sounds[2] = new Sound(soundData, Sound.FORMAT_TONE);
	}

	public static void main(String[] args) {
		// Runs this MIDlet in MicroEmulator's window, loaded from the class path
		org.microemu.app.Main.main(new String[] {"--appclassloader", "system", Game.class.getName()});
	}

	public void pauseApp() {
		pauseGame();
	}

	public static void pauseGame() {
		paused = true;
		Game.screen.leaveBoard(true);
		instance.notifyPaused();
	}

	public static void playSound(int id, boolean allowWait) {
		stopSound();

		if (soundEnabled && id >= 0 && id < sounds.length && sounds[id] != null) {
			// Recorded before playing so that a later stopSound can stop it.
			playingIndex = id;
			sounds[id].play(1);
			// Short beeps can block until they finish playing
			if (allowWait && id < 2) {
				while (sounds[id].getState() == Sound.SOUND_PLAYING);
			}
		}
	}

	public static void quit() {
		// Stops the sound and shuts down the canvas before notifyDestroyed tells the platform the
		// MIDlet has ended.
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	public void startApp() {
		paused = false;
		Game.screen.setState(MainCanvas.gameState);
	}

	public static void stopSound() {
		// With nothing tracked this does nothing, so it can be called at any time.
		if (playingIndex >= 0 && playingIndex < sounds.length && sounds[playingIndex] != null) {
			sounds[playingIndex].stop();
			playingIndex = -1;
		}
	}

	/**
     *  Tone sequence data for the third sound.
     */
    private static final byte[] soundData = new byte[] {
            0x02,0x4A,0x3A,0x51,(byte)0xCD,(byte)0xBD,(byte)0xB9,(byte)0x9C,0x04,0x00,0x7D,0x1C,(byte)0x92,0x6C,0x27,0x02,
            0x70,0x41,0x36,0x13,(byte)0xA1,0x3A,0x13,(byte)0xA1,0x3A,0x13,0x42,0x4B,(byte)0xC0,(byte)0x9C,0x0B,(byte)0xC0,
            (byte)0xAD,0x0D,0x44,(byte)0xD4,0x0D,0x40,(byte)0xD3,0x10,0x6A,0x06,(byte)0xA0,0x69,0x09,0x34,(byte)0xC3,0x0C,
            0x2E,(byte)0xC2,0x70,0x27,0x04,0x13,0x61,0x3A,0x13,(byte)0xA1,0x3A,0x13,(byte)0xA1,0x34,0x24,(byte)0xBC,0x09,(byte)0xC0,
            (byte)0xBC,0x0A,(byte)0xD0,(byte)0xD4,0x4D,0x40,(byte)0xD4,0x0D,0x31,0x06,(byte)0xA0,0x6A,0x06,(byte)0x90,(byte)0x93,0x48,
            0x51,0x36,0x13,(byte)0x81,0x38,0x13,0x62,0x09,(byte)0xC0,(byte)0x9C,0x09,(byte)0xB0,0x00
    };
}
