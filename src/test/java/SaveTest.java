/*
 * Checks that leaving through the system menu saves stage, buns, gold, equipment and experience,
 * and that Continue restores them after the test clears the values in memory.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends GameHarness {
	@Test
	public void exitSavesAndContinueOpensThePlaceMapWithTheSavedHero() {
		playPlace(2, 3);
		game.hero.gold = 777;
		game.hero.weaponIndex = 4;
		game.hero.armorIndex = 2;
		game.hero.addExperience(100);
		game.bunCount = 6;
		press(GameScreen.KEY_SOFT_LEFT);
		// LEFT moves the menu cursor to the entry whose FIRE saves and returns to the title menu.
		press(GameScreen.KEY_LEFT);
		press(GameScreen.KEY_FIRE);
		paint(1);
		assertEquals(GameScreen.STATE_MENU_SLIDE, GameScreen.state);
		// The values are cleared in memory so that the asserts below can only pass if the record
		// store is read back.
		game.hero.reset();
		game.stage = 1;
		game.bunCount = 0;
		titleMenu(1);
		press(GameScreen.KEY_FIRE);
		paintUntil(GameScreen.STATE_PLACE_MAP);
		assertEquals(3, game.stage);
		assertEquals(6, game.bunCount);
		assertEquals(777, game.hero.gold);
		assertEquals(4, game.hero.weaponIndex);
		assertEquals(2, game.hero.armorIndex);
		// The 100 experience added before saving must come back as level 5 with attack 24.
		assertEquals(5, game.hero.level);
		assertEquals(24, game.hero.attack);
	}
}
