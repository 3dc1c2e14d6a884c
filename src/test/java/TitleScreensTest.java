/*
 * Checks the title side of the game: splash timing, the sliding menu and its cursor limits, sound
 * settings, help pages, about and exit. Each test either sets GameScreen's static state directly
 * or enters through titleMenu, which replays the 16-frame slide and moves the cursor down to an
 * entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleScreensTest extends GameHarness {
	@Test
	public void splashesThenTheSlidingMenuWithItsMusic() {
		// Stopping the music first lets the test see that the second splash plays none and that
		// the menu slide starts it.
		screen.sound.stop();
		GameScreen.state = GameScreen.STATE_SPLASH_1;
		GameScreen.selection = 0;
		paint(9);
		// The first splash lasts ten frames: nine leave it showing, and the tenth moves on.
		assertEquals(GameScreen.STATE_SPLASH_1, GameScreen.state);
		paint(1);
		assertEquals(GameScreen.STATE_SPLASH_2, GameScreen.state);
		assertNull(screen.sound.player);
		paint(10);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
		assertNotNull(screen.sound.player);
	}

	@Test
	public void menuCursorWaitsForTheSlideAndStopsAtTheEnds() {
		GameScreen.setState(GameScreen.STATE_MENU_SLIDE);
		GameScreen.menuCursor = 0;
		paint(10);
		press(GameScreen.KEY_DOWN);
		// After ten of the slide's frames, DOWN is still ignored; by sixteen the menu accepts
		// keys.
		assertEquals(0, GameScreen.menuCursor);
		paint(6);
		press(GameScreen.KEY_UP);
		assertEquals(0, GameScreen.menuCursor);
		for (int i = 0; i < 7; i++) {
			press(GameScreen.KEY_DOWN);
		}
		// Seven DOWN presses stop at entry 5, the last one, without wrapping; UP at entry 0 also
		// stays put.
		assertEquals(5, GameScreen.menuCursor);
		press(GameScreen.KEY_UP);
		assertEquals(4, GameScreen.menuCursor);
	}

	@Test
	public void soundSettingsTurnTheMusicOffAndOn() {
		titleMenu(2);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_SOUND_SETTINGS, GameScreen.state);
		paint(1);
		press(GameScreen.KEY_DOWN);
		// DOWN then FIRE picks the off choice, which stops the music and returns to the title
		// menu.
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
		assertNull(screen.sound.player);
		titleMenu(2);
		press(GameScreen.KEY_FIRE);
		press(GameScreen.KEY_UP);
		press(GameScreen.KEY_FIRE);
		assertNotNull(screen.sound.player);
		titleMenu(2);
		press(GameScreen.KEY_FIRE);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
	}

	@Test
	public void helpTurnsItsThreePages() {
		titleMenu(3);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_HELP, GameScreen.state);
		paint(1);
		assertTrue(shown(GameScreen.helpLines[0]));
		for (int i = 0; i < 3; i++) {
			press(GameScreen.KEY_RIGHT);
		}
		paint(1);
		// Three RIGHT presses stop at page 2, the last, which shows helpLines[18].
		assertEquals(2, GameScreen.selection);
		assertTrue(shown(GameScreen.helpLines[18]));
		press(GameScreen.KEY_LEFT);
		assertEquals(1, GameScreen.selection);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
	}

	@Test
	public void aboutShowsItsLines() {
		titleMenu(4);
		press(GameScreen.KEY_FIRE);
		paint(1);
		assertEquals(GameScreen.STATE_ABOUT, GameScreen.state);
		assertTrue(shown("000-00000000"));
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
	}

	@Test
	public void exitStopsTheMusicAndEndsTheMidlet() {
		assertEquals(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		titleMenu(5);
		press(GameScreen.KEY_FIRE);
		assertNull(screen.sound.player);
		// Exit stops the music and ends the MIDlet, so the emulator no longer reports it as
		// current.
		assertFalse(GameMIDlet.instance == MIDletBridge.getCurrentMIDlet());
	}
}
