import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's Headless, then stops its loop through the MIDlet's
 * own pause, so that each test paints and presses keys itself without racing it.
 */
public abstract class GameHarness {
	static GameScreen screen;
	static Game game;

	@BeforeClass
	public static void startGame() throws Exception {
		if (screen == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader",
					"system", "GameMIDlet" });
			Thread loop = GameMIDlet.instance.loop;
			GameMIDlet.instance.pauseApp();
			loop.join();
			Thread.sleep(300);
			screen = GameScreen.instance;
			game = screen.game;
		}
		GameScreen.textActive = false;
	}

	static void paint(int frames) {
		for (int i = 0; i < frames; i++) {
			screen.paint(Image.createImage(240, 320).getGraphics());
		}
	}

	static void press(int key) {
		screen.keyPressed(key);
		screen.keyReleased(key);
	}

	/** The title menu after its slide, with the cursor moved down to entry */
	static void titleMenu(int entry) {
		GameScreen.setState(GameScreen.STATE_MENU_SLIDE);
		GameScreen.menuCursor = 0;
		paint(16);
		for (int i = 0; i < entry; i++) {
			press(GameScreen.KEY_DOWN);
		}
	}

	/** Whether the last paint queued this text */
	static boolean shown(String text) {
		for (int i = 0; i < Painter.QUEUE_SIZE; i++) {
			if (text.equals(Painter.texts[i])) {
				return true;
			}
		}
		return false;
	}
}
