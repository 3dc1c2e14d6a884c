/*
 * Plays fights on the harness's shared game by painting frames and pressing keys, then checks
 * damage, experience, drops, rage, buns, boss chains and stage unlocks against numbers worked from
 * Game and Hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightingTest extends GameHarness {
	/** Puts unit right in front of the hero, who faces it */
	static Unit inFront(Unit unit) {
		// Facing +x, the hero's reach square is centred at posX+7+16, spanning posX+7 to posX+39,
		// so a unit 20 pixels ahead is inside it.
		game.hero.direction = 0;
		unit.posX = (short) (game.hero.posX + 20);
		unit.posY = game.hero.posY;
		return unit;
	}

	/**
	 * Walks the hero to a boss's point, waits for it, pages through its chapter and deals the
	 * last blow
	 */
	static void defeatBoss(int x, int y, int kind, int chapter) {
		game.hero.posX = (short) x;
		// The camera centres on the hero, so standing 40 pixels below the boss's point puts that
		// point in view.
		game.hero.posY = (short) (y + 40);
		// soldiers in view come first; the boss takes the first free turn after them
		for (int i = 0; i < 300 && !GameScreen.textActive; i++) {
			// Refilling hp each frame keeps waiting soldiers from felling the hero before the boss
			// comes.
			game.hero.hp = game.hero.maxHp;
			paint(1);
		}
		assertEquals(kind, game.units[0].kind);
		assertEquals(chapter, GameScreen.chapter);
		for (int i = 0; i < 200 && GameScreen.textActive; i++) {
			press(GameScreen.KEY_FIRE);
			paint(3);
		}
		assertFalse(GameScreen.textActive);
		// At 1 hp any blow kills, since every blow deals at least 1.
		game.units[0].hp = 1;
		strike(game.units[0]);
	}

	static void strike(Unit unit) {
		inFront(unit);
		// handleKey attacks only from state 9 or 23.
		game.hero.state = 9;
		press(GameScreen.KEY_FIRE);
	}

	@Test
	public void soldiersAppearNearTheHeroComeToHimAndHit() {
		playPlace(1, 1);
		Unit soldier = game.units[1];
		assertEquals(0, soldier.kind);
		assertTrue(soldier.hp > 0);
		int distance = Math.abs(soldier.posX - game.hero.posX)
				+ Math.abs(soldier.posY - game.hero.posY);
		paint(40);
		assertTrue(Math.abs(soldier.posX - game.hero.posX)
				+ Math.abs(soldier.posY - game.hero.posY) < distance);
		// The loop stops at the first hit, so hp shows exactly one blow.
		for (int i = 0; i < 300 && game.hero.hp == game.hero.maxHp; i++) {
			paint(1);
		}
		// soldiers hit 8 against a guard of 4 + 1
		assertEquals(97, game.hero.hp);
	}

	@Test
	public void blowsHurtAndKillAndTheDropIsTaken() {
		playPlace(1, 1);
		Unit soldier = game.units[1];
		strike(soldier);
		// Attack 12 plus weapon 0's bonus 2, less the soldier's defense 2.
		assertEquals(30 - (12 + 2 - 2), soldier.hp);
		assertEquals(2, Game.effects[1][2]);
		assertEquals(12, Game.effects[1][4]);
		paint(1);
		assertEquals(14, soldier.state);
		assertTrue(shown(soldier.name));
		paint(6);
		strike(soldier);
		paint(6);
		strike(soldier);
		assertTrue(soldier.hp <= 0);
		// Level 1 needs 10 exp and level 2 needs 30, so 30 exp gives level 3 and attack 12+3+3.
		assertEquals(30, game.hero.exp);
		assertEquals(3, game.hero.level);
		assertEquals(18, game.hero.attack);
		int[] drop = Game.drops[0];
		assertNotNull(drop);
		// Lowering hp to 50 keeps a heal under maxHp, and summing gold and hp covers either drop
		// kind.
		game.hero.hp = 50;
		int before = game.hero.gold + game.hero.hp;
		// The drop's box is x..x+16 by y-16..y, which the hero's body box meets at the same point.
		game.hero.posX = (short) drop[0];
		game.hero.posY = (short) drop[1];
		paint(1);
		assertNull(Game.drops[0]);
		assertEquals(before + drop[3], game.hero.gold + game.hero.hp);
	}

	@Test
	public void fullRageStunsEveryUnitInViewAndABunHeals() {
		playPlace(1, 1);
		// Units spawn 20 frames apart, so 25 frames bring the second soldier.
		paint(25);
		game.hero.rage = game.hero.maxRage;
		press(GameScreen.KEY_NUM1);
		assertEquals(0, game.hero.rage);
		paint(1);
		assertEquals(19, game.units[1].state);
		assertEquals(19, game.units[2].state);
		// The blow is 2*(12+2)=28, less defense 2.
		assertEquals(30 - 2 * 14 + 2, game.units[1].hp);
		game.bunCount = 2;
		game.hero.hp = 10;
		press(GameScreen.KEY_NUM3);
		assertEquals(1, game.bunCount);
		// A bun heals maxHp/2: 10+50.
		assertEquals(60, game.hero.hp);
	}

	@Test
	public void killingTheBossOfPlaceOneUnlocksPlaceTwo() {
		playPlace(1, 1);
		defeatBoss(300, 150, 1, 6);
		assertEquals(GameScreen.STATE_TRANSITION, GameScreen.state);
		// clearStage raises stage to place 1 + 1.
		assertEquals(2, game.stage);
		paintUntil(GameScreen.STATE_PLACE_MAP);
		press(GameScreen.KEY_FIRE);
		paintUntil(GameScreen.STATE_GAME);
		press(GameScreen.KEY_STAR);
		paint(1);
		assertTrue(shown("\u6f5c\u5165\u6d1b\u9633!"));
	}

	@Test
	public void theFirstOfTwoBossesBringsTheSecond() {
		playPlace(4, 4);
		defeatBoss(300, 150, 33, 9);
		// All counts spent and no boss in play, so the next gameStep's rows bring the second boss.
		for (int i = 0; i < game.camera.spawns.length; i++) {
			assertEquals(0, game.camera.spawns[i][7]);
		}
		assertEquals(GameScreen.STATE_GAME, GameScreen.state);
		defeatBoss(300, 150, 34, 10);
		assertEquals(5, game.stage);
		// Place 4 cleared: stage 5, back to the place map.
		assertEquals(100, game.gameStep);
	}

	@Test
	public void clearingCangtingRollsTheCreditsThenTheTitleMenu() {
		playPlace(6, 6);
		defeatBoss(150, 450, 41, 13);
		defeatBoss(150, 450, 43, 14);
		// Place 6 ends the story without raising the stage.
		assertEquals(-1, game.gameStep);
		assertEquals(6, game.stage);
		paintUntil(GameScreen.STATE_CREDITS);
		paintUntil(GameScreen.STATE_MENU_SLIDE);
	}

	@Test
	public void aFallenHeroWakesInTheTownWithFullHp() {
		playPlace(1, 1);
		game.hero.hp = 0;
		paint(1);
		assertEquals(GameScreen.STATE_TRANSITION, GameScreen.state);
		paintUntil(GameScreen.STATE_GAME);
		assertEquals(0, game.gameStep);
		assertEquals(397, game.hero.posX);
		assertEquals(40, game.hero.posY);
		assertEquals(game.hero.maxHp, game.hero.hp);
		assertEquals(32, game.camera.mapTiles[0]);
	}

	@Test
	public void everyBlowDealsAtLeastOne() {
		playPlace(1, 1);
		Unit soldier = inFront(game.units[1]);
		soldier.attack = 1;
		soldier.idleTime = 0;
		soldier.attackDelay = 0;
		paint(1);
		// Attack 1 against a guard of 5 still takes 1.
		assertEquals(99, game.hero.hp);
		soldier.defense = 100;
		soldier.takeDamage(5, false);
		assertEquals(29, soldier.hp);
	}

	@Test
	public void aStunOutlastsAHit() {
		playPlace(1, 1);
		Unit hit = game.units[1];
		hit.takeDamage(1, false);
		paint(3);
		assertFalse(hit.state == 14);
		hit.takeDamage(1, true);
		paint(15);
		assertEquals(19, hit.state);
		paint(2);
		assertFalse(hit.state == 19);
	}

	@Test
	public void levelsNeedLevelTimesLevelPlusOneTimesFiveExp() {
		Hero hero = new Hero();
		hero.reset();
		// Level 1 needs 1*2*5=10 exp; then 60 in all passes level 2's 30 and level 3's 60, short
		// of level 4's 100.
		hero.addExperience(9);
		assertEquals(1, hero.level);
		hero.addExperience(1);
		assertEquals(2, hero.level);
		assertEquals(120, hero.hp);
		hero.addExperience(50);
		assertEquals(4, hero.level);
	}

	@Test
	public void clearingAnEarlierPlaceKeepsTheStage() {
		game.stage = 4;
		game.gameStep = 10;
		// Place 1 gives max(4, 2), so the stage stays 4.
		game.clearStage();
		assertEquals(4, game.stage);
		assertEquals(100, game.gameStep);
	}
}
