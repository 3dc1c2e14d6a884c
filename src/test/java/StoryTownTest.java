/*
 * Plays the story chapters and the town's shop, forge and warnings: talkTo puts the hero below a
 * townsperson and talks to him, and readChapter presses FIRE until the dialogue closes. Each
 * chapter ends in a screen state, and the test checks that state along with the gold and equipment
 * it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTownTest extends GameHarness {
	/** Fire reveals and pages until the chapter closes */
	static void readChapter(int chapter) {
		assertTrue(GameScreen.textActive);
		assertEquals(chapter, GameScreen.chapter);
		paint(1);
		// Each FIRE either reveals the rest of a page or turns to the next one; the two paints let
		// the text advance, and 200 rounds bound the loop.
		for (int i = 0; i < 200 && GameScreen.textActive; i++) {
			press(GameScreen.KEY_FIRE);
			paint(2);
		}
	}

	/** Walks up to a town person standing over column col and talks to him */
	static void talkTo(int col, int row) {
		// The hero starts 40 pixels below the person's row top; ten frames up at four pixels cover
		// that distance, stopping against him, and NUM5 starts the talk.
		game.hero.posX = (short) (col * 16 + 1);
		game.hero.posY = (short) (row * 16 + 40);
		walk(GameScreen.KEY_UP, 10);
		press(GameScreen.KEY_NUM5);
	}

	@Test
	public void newGameOpensWithTheMessengerThenTheTown() {
		// Stage 3 and four buns are set first, so the asserts below show that New Game resets them
		// to 1 and 0.
		game.stage = 3;
		game.bunCount = 4;
		titleMenu(0);
		press(GameScreen.KEY_FIRE);
		assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
		paintUntil(GameScreen.STATE_INTRO_SCENE);
		assertEquals(1, game.stage);
		assertEquals(0, game.bunCount);
		paint(1);
		assertEquals(GameScreen.chapter, 0);
		readChapter(0);
		assertEquals(2, GameScreen.dialogueIndex);
		assertEquals(GameScreen.STATE_TRANSITION, GameScreen.state);
		paintUntil(GameScreen.STATE_GAME);
		assertEquals(0, game.gameStep);
		// After the intro the hero starts at the same town spot as Continue without a save.
		assertEquals(397, game.hero.posX);
		assertEquals(1, game.hero.level);
	}

	@Test
	public void theShopkeeperSellsBunsUpToNine() {
		playPlace(0, 1);
		game.hero.gold = 1000;
		game.bunCount = 3;
		talkTo(5, 9);
		readChapter(1);
		assertEquals(GameScreen.STATE_BUY, GameScreen.state);
		for (int i = 0; i < 8; i++) {
			press(GameScreen.KEY_RIGHT);
		}
		// With three buns owned, eight RIGHT presses stop at six so the total stays at nine.
		assertEquals(6, screen.purchaseCount);
		press(GameScreen.KEY_SOFT_LEFT);
		assertEquals(9, game.bunCount);
		// Six buns cost 1000 - 700 = 300 gold, 50 each.
		assertEquals(700, game.hero.gold);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		talkTo(5, 9);
		// With nine buns the shopkeeper opens chapter 5 and returns to play instead of opening the
		// shop.
		readChapter(5);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
	}

	@Test
	public void tooLittleGoldBuysNothing() {
		playPlace(0, 1);
		// 40 gold is less than one bun's 50, so the purchase leaves gold and buns unchanged.
		game.hero.gold = 40;
		game.bunCount = 0;
		talkTo(5, 9);
		readChapter(1);
		press(GameScreen.KEY_RIGHT);
		press(GameScreen.KEY_SOFT_LEFT);
		assertEquals(0, game.bunCount);
		assertEquals(40, game.hero.gold);
	}

	@Test
	public void theBlacksmithForgesAndTheStatusShowsIt() {
		playPlace(0, 1);
		game.hero.gold = 10000;
		game.hero.weaponIndex = 2;
		talkTo(14, 9);
		readChapter(2);
		assertEquals(GameScreen.STATE_FORGE, GameScreen.state);
		paint(1);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIRE);
		assertEquals(6, game.hero.weaponIndex);
		// This forge moves the weapon from index 2 to index 6 and costs 400 gold.
		assertEquals(10000 - 400, game.hero.gold);
		paint(1);
		press(GameScreen.KEY_SOFT_RIGHT);
		paint(1);
		assertTrue(shown(game.weaponNames[6]));
		// The status panel painted above recomputes the bonus from the new weapon.
		assertEquals(Hero.WEAPON_BONUS[6], game.hero.attackBonus);
		press(GameScreen.KEY_SOFT_RIGHT);
		talkTo(14, 9);
		readChapter(2);
		paint(1);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_DOWN);
		press(GameScreen.KEY_FIRE);
		assertEquals(1, game.hero.armorIndex);
		paint(1);
		assertEquals(Hero.ARMOR_BONUS[1], game.hero.defenseBonus);
		game.hero.weaponIndex = 5;
		game.hero.armorIndex = 6;
		talkTo(14, 9);
		readChapter(2);
		paint(1);
		press(GameScreen.KEY_DOWN);
		paint(1);
		press(GameScreen.KEY_FIRE);
		assertEquals(10, game.hero.weaponIndex);
		game.hero.weaponIndex = 9;
		game.hero.armorIndex = 6;
		talkTo(14, 9);
		// With weapon 9 and armor 6 the blacksmith gives chapter 4 instead of chapter 2.
		readChapter(4);
	}

	@Test
	public void theTownspersonWarnsOfTheBuns() {
		playPlace(0, 1);
		talkTo(24, 18);
		readChapter(3);
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
	}
}
