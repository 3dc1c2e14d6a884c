import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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

	/** Paints until the screen reaches state, as the MIDlet's loop would */
	static void paintUntil(byte state) {
		for (int i = 0; i < 200 && GameScreen.state != state; i++) {
			paint(1);
		}
		org.junit.Assert.assertEquals(state, GameScreen.state);
	}

	/** Walks the hero for frames paints with the arrow key held, then lets go */
	static void walk(int key, int frames) {
		screen.keyPressed(key);
		paint(frames);
		screen.keyReleased(key);
	}

	/** Continues from the title menu and plays place on the place map, as a player would */
	static void playPlace(int place, int stage) {
		deleteSave();
		titleMenu(1);
		press(GameScreen.KEY_FIRE);
		paintUntil(GameScreen.STATE_GAME);
		game.stage = (byte) stage;
		game.gameStep = 100;
		GameScreen.setState(GameScreen.STATE_TRANSITION);
		paintUntil(GameScreen.STATE_PLACE_MAP);
		GameScreen.mapCursor = (byte) place;
		press(GameScreen.KEY_FIRE);
		paintUntil(GameScreen.STATE_GAME);
		paint(1);
	}

	static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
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
