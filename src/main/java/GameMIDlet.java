/*
 * Runs the game: startApp shows one GameScreen, kept across pauses, and starts a thread that
 * repaints it about every 80 ms; pausing or destroying clears loop, which ends that thread at its
 * next check.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	static int frameCount;
	static GameMIDlet instance;
	GameScreen screen;
	Thread loop;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen();
		}
		Display.getDisplay(this).setCurrent(screen);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void run() {
		// A restart replaces loop with a new thread, so an older thread still asleep exits here
		// instead of painting twice.
		while (loop == Thread.currentThread()) {
			screen.repaint();
			screen.serviceRepaints();
			frameCount++;
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}
}
