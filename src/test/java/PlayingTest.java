/*
 * Checks the hero's walking, collision, camera and place map, and the in-game panels and pause, by
 * pressing keys and painting frames on the one shared game that GameHarness starts and pauses.
 * Tests reach their starting point through playPlace or by setting GameScreen's static state
 * directly, because every test class works on the same screen and game. Speeds and limits are read
 * from the asserted positions: the hero moves four pixels per painted frame while a key is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayingTest extends GameHarness {
	@Test
	public void continueWithoutASaveWalksTheHeroThroughTheTown() {
		deleteSave();
		titleMenu(1);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
		paintUntil(GameScreen.STATE_SLIDE_OUT);
		paintUntil(GameScreen.STATE_GAME);
		assertEquals(0, game.gameStep);
		assertEquals(1, game.stage);
		// Continue without a save places the hero at (397, 40) in a 512-pixel-wide town, so the
		// camera sits at its right limit, 512 - 240 = 272.
		assertEquals(397, game.hero.posX);
		assertEquals(40, game.hero.posY);
		assertEquals(512 - 240, Camera.x);
		walk(GameScreen.KEY_LEFT, 3);
		// Three frames held left move the hero 397 - 385 = 12 pixels, four per frame.
		assertEquals(385, game.hero.posX);
		paint(3);
		// Once the key is released, further frames leave the hero where he is.
		assertEquals(385, game.hero.posX);
		walk(GameScreen.KEY_UP, 20);
		// Twenty frames up would be 80 pixels, but the hero stops at y 12.
		assertEquals(12, game.hero.posY);
		walk(GameScreen.KEY_LEFT, 120);
		// 120 frames left would pass x 0; the hero stops at x 1 and the camera scrolls back to the
		// map's top-left corner.
		assertEquals(1, game.hero.posX);
		assertEquals(0, Camera.x);
		assertEquals(0, Camera.y);
		// a house's wall starts at y 80 above x 192..287
		game.hero.posX = 200;
		game.hero.posY = 60;
		walk(GameScreen.KEY_DOWN, 10);
		// Ten frames down from y 60 would reach y 100; the hero stops at 76, four pixels above the
		// wall's y 80.
		assertEquals(76, game.hero.posY);
	}

	@Test
	public void theTownExitOpensThePlaceMapAndFireStartsAnUnlockedPlace() {
		playPlace(0, 1);
		game.hero.posX = 240;
		game.hero.posY = 360;
		// Six frames at four pixels carry the hero from y 360 to the map's bottom edge at y 384,
		// where the town exit starts the transition.
		walk(GameScreen.KEY_DOWN, 6);
		assertEquals(GameScreen.STATE_TRANSITION, GameScreen.state);
		assertEquals(100, game.gameStep);
		paintUntil(GameScreen.STATE_PLACE_MAP);
		press(GameScreen.KEY_RIGHT);
		press(GameScreen.KEY_DOWN);
		// With stage 1, RIGHT and DOWN find no unlocked place from place 0, so the cursor stays
		// put.
		assertEquals(0, GameScreen.mapCursor);
		press(GameScreen.KEY_LEFT);
		assertEquals(1, GameScreen.mapCursor);
		press(GameScreen.KEY_FIRE);
		paintUntil(GameScreen.STATE_GAME);
		assertEquals(10, game.gameStep);
		assertEquals(15, game.hero.posX);
		assertEquals(540, game.hero.posY);
		// the arrow was let go during the transition: the hero stands still
		paint(4);
		assertEquals(540, game.hero.posY);
		// The first two map tile entries of place 1 confirm that its map, not the town's, was
		// loaded.
		assertEquals(30, game.camera.mapTiles[0]);
		assertEquals(40, game.camera.mapTiles[1]);
	}

	@Test
	public void inGameMenuTaskPanelAndStatusPanel() {
		playPlace(2, 2);
		press(GameScreen.KEY_SOFT_LEFT);
		assertEquals(GameScreen.STATE_SYSTEM_MENU, GameScreen.state);
		paint(1);
		press(GameScreen.KEY_LEFT);
		// LEFT leaves the system menu cursor on entry 3; two RIGHT presses then land on the entry
		// that opens sound settings.
		assertEquals(3, GameScreen.selection);
		press(GameScreen.KEY_RIGHT);
		press(GameScreen.KEY_RIGHT);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_SOUND_SETTINGS, GameScreen.state);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_SYSTEM_MENU, GameScreen.state);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		press(GameScreen.KEY_STAR);
		paint(1);
		assertEquals(GameScreen.STATE_TASK, GameScreen.state);
		// STAR opens the task panel, which queues the task text for stage 2.
		assertTrue(shown("\u6f5c\u5165\u6d1b\u9633!"));
		press(GameScreen.KEY_NUM7);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		press(GameScreen.KEY_SOFT_RIGHT);
		paint(1);
		assertEquals(GameScreen.STATE_CHARACTER_STATUS, GameScreen.state);
		assertTrue(shown(game.weaponNames[0]));
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
	}

	@Test
	public void hidingPausesAndShowingDrawsOneFrameThenStaysPaused() {
		playPlace(1, 1);
		// Hiding pauses the game, and showing it again paints a frame without resuming; only
		// SOFT_RIGHT goes back to play.
		screen.hideNotify();
		assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
		screen.showNotify();
		paint(1);
		assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
		paint(3);
		assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
		press(GameScreen.KEY_SOFT_RIGHT);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
	}

	@Test
	public void mapEdgesAndBlockingTilesAreNotPassable() {
		Camera camera = new Camera();
		// The town map spans 512 by 384 pixels, so x 0..511 and y 0..383 are inside and anything
		// beyond them is blocked.
		camera.load(0);
		assertTrue(camera.isPassable(0, 0));
		assertTrue(camera.isPassable(511, 383));
		assertFalse(camera.isPassable(-1, 0));
		assertFalse(camera.isPassable(0, -1));
		assertFalse(camera.isPassable(512, 0));
		assertFalse(camera.isPassable(0, 384));
		// (200, 90) lies inside the house wall that starts at y 80 above x 192..287.
		assertFalse(camera.isPassable(200, 90));
		// Tiles are 16 pixels, so this point is tile column 5, row 9.
		assertFalse(camera.isPassable(5 * 16, 9 * 16));
		assertTrue(camera.isPassable(230, 370));
	}

	@Test
	public void thePlaceMapMovesOnlyToUnlockedPlaces() {
		// Stage 4 unlocks place 4, the only place UP reaches from place 0; RIGHT from there finds
		// nothing and DOWN returns to 0.
		game.stage = 4;
		GameScreen.setState(GameScreen.STATE_PLACE_MAP);
		GameScreen.mapCursor = 0;
		press(GameScreen.KEY_UP);
		assertEquals(4, GameScreen.mapCursor);
		press(GameScreen.KEY_RIGHT);
		assertEquals(4, GameScreen.mapCursor);
		press(GameScreen.KEY_DOWN);
		assertEquals(0, GameScreen.mapCursor);
	}
}
