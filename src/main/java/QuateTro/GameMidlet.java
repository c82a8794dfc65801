package QuateTro;

import SellaNia.cMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet {
	public static cMIDlet midlet;
	public static GameMidlet instance;
	public static Game screen;
	/**
	 * Volatile so the flags set here are seen by other threads.
	 */
	public static volatile boolean paused = true;
	public static volatile boolean finished;

	public GameMidlet(cMIDlet launcher) {
		instance = this;
		screen = new Game();
		midlet = launcher;
	}

	public static void showScreen() {
		if (screen != null) {
			// Setting the canvas that is already current would hide it again in MicroEmulator.
			if (!screen.isShown()) {
				Display.getDisplay(midlet).setCurrent(screen);
			}
			screen.enterGame();
		}
	}

	public static void pause() {
		// Must not be called after shutdown clears midlet.
		paused = true;
		((MIDlet) midlet).notifyPaused();
	}

	/**
	 * Performs game shutdown.
	 * 
	 * @param restart
	 *            passed on to the launcher midlet.
	 */
	public static void shutdown(boolean restart) {
		// Order matters: the screen is stopped and statics cleared before the launcher is
		// notified, and midlet is cleared last.
		Game.releaseResources();
		screen.stopRequested = true;
		screen = null;
		instance = null;
		SpriteSheet.releaseCache();
		Physics.reset();
		Actor.releaseLists();
		Game.clearTimer();
		System.gc();
		// After this, showScreen and pause cannot be used until a new instance is made.
		midlet.restartOrExit(restart);
		midlet = null;
		System.gc();
	}
}
