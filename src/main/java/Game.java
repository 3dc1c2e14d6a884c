import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The world of one place: the hero, the map, the units in play, drops and effects, and the story
 * state (stage: places unlocked; gameStep: the wave played, 100 the place map, 110 the opening).
 */
public class Game {
	/** Steps for directions 0 (+x), 1 (-y), 2 (-x) and 3 (+y), as Unit.move uses them */
	static final int[] DX = { 1, 0, -1, 0 };
	static final int[] DY = { 0, -1, 0, 1 };
	static Random random = new Random();
	/** Live effects: x, y, type, frame, value; null is a free slot */
	static int[][] effects = new int[16][];
	/** Drops lying on the map: x, y, kind, value */
	static int[][] drops = new int[8][];
	Hero hero = new Hero();
	Camera camera = new Camera();
	/** Slot 0 is the boss slot; hp 0 marks a free slot */
	Unit[] units = new Unit[6];
	byte stage = 1;
	byte gameStep;
	/** Buns held, 0 to 9 */
	byte bunCount;
	int spawnTick;
	String[] weaponNames = { "木剑", "铁剑", "钢剑", "铁刀", "钢刀", "宝刀", "铁枪",
			"钢枪", "宝枪", "青龙刀", "倚天剑", "蛇矛" };
	int[] weaponPrices = { 0, 100, 200, 400, 600, 800, 400, 600, 800, 1500, 2000,
			1500 };
	String[] defenseNames = { "布衣", "皮甲", "铁甲", "锁子甲", "鳞甲", "明光铠",
			"黄金铠" };
	int[] defensePrices = { 0, 100, 250, 450, 700, 1000, 1500 };
	byte[] weaponIds = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 4, 5 };
	byte[] defenseIds = { 6, 6, 6, 7, 7, 7, 8 };
	/** Icon id -> its cell in image 31 */
	short[][] itemIcons = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 },
			{ 32, 0, 16, 16 }, { 48, 0, 16, 16 }, { 64, 0, 16, 16 },
			{ 80, 0, 16, 16 }, { 96, 0, 16, 16 }, { 112, 0, 16, 16 },
			{ 128, 0, 16, 16 } };

	public Game() {
		hero.reset();
		camera.load(0);
		for (int i = 0; i < units.length; i++) {
			units[i] = new Unit(this);
		}
	}

	/**
	 * Group 0 fills the units' frame tables, group 1 loads the place of a playable gameStep and
	 * its spawn rows, where the hero arrives standing, group 2 frees the units and clears effects
	 * and drops. Every family has 21 frames of one part each: frame i is the 16x32 cell i of the
	 * unit's sheet, seven cells a row.
	 */
	public void loadResources(byte group) {
		switch (group) {
		case 0:
			for (int family = 0; family < 5; family++) {
				Unit.frameData[family] = new byte[21][];
				Unit.anchorData[family] = new byte[21][4];
				Unit.imageData[family] = new byte[21][];
				for (int i = 0; i < 21; i++) {
					Unit.frameData[family][i] = new byte[] { (byte) i, 0, 0, 0, 0 };
					Unit.imageData[family][i] = new byte[] { (byte) (i % 7 * 16),
							(byte) (i / 7 * 32), 16, 32 };
				}
			}
			break;
		case 1:
			if (gameStep >= 0 && gameStep < 100) {
				camera.load(gameStep / 10);
				camera.spawns = camera.loadSpawns(gameStep);
				releaseKey();
			}
			break;
		case 2:
			for (int i = 0; i < units.length; i++) {
				units[i].hp = 0;
				units[i].hitFlash = 0;
			}
			effects = new int[16][];
			drops = new int[8][];
			spawnTick = 0;
			break;
		}
	}

	public void updateWorld() {
		if (GameScreen.textActive) {
			return;
		}
		hero.update(camera);
		spawn();
		for (int i = 0; i < units.length; i++) {
			units[i].updateAnimation();
		}
		for (int i = 0; i < drops.length; i++) {
			int[] d = drops[i];
			if (d != null && d[0] + 16 > hero.posX && d[0] < hero.posX + hero.width
					&& d[1] > hero.posY - 10 && d[1] - 16 < hero.posY) {
				if (d[2] == 0) {
					hero.hp = Math.min(hero.hp + d[3], hero.maxHp);
				} else {
					hero.gold += d[3];
				}
				drops[i] = null;
			}
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] != null && ++effects[i][3] > 8) {
				effects[i] = null;
			}
		}
		if (hero.hp <= 0) {
			GameScreen.setState(GameScreen.STATE_TRANSITION);
		} else if (camera.tileAt(hero.posX + hero.width / 2, hero.posY) == Camera.EXIT) {
			gameStep = 100;
			GameScreen.setState(GameScreen.STATE_TRANSITION);
		}
	}

	/**
	 * One unit at a time from a row whose point is in view: bosses into slot 0, opening their
	 * chapter, soldiers into slots 1 on. With every count spent and no boss in play the next
	 * gameStep's rows come, if the place has any.
	 */
	private void spawn() {
		boolean left = false;
		for (int i = 0; i < camera.spawns.length; i++) {
			short[] row = camera.spawns[i];
			if (row[7] <= 0) {
				continue;
			}
			left = true;
			if (spawnTick > 0 || !camera.inView(row[0], row[1])) {
				continue;
			}
			int slot = -1;
			if (row[6] < 0) {
				for (int s = units.length - 1; s > 0; s--) {
					if (units[s].hp <= 0) {
						slot = s;
					}
				}
			} else if (units[0].hp <= 0) {
				slot = 0;
			}
			if (slot >= 0) {
				units[slot].loadStats(row);
				row[7]--;
				spawnTick = 20;
				if (row[6] >= 0) {
					openChapter(row[6]);
				}
			}
		}
		if (spawnTick > 0) {
			spawnTick--;
		}
		if (!left && units[0].hp <= 0) {
			short[][] next = camera.loadSpawns(gameStep + 1);
			if (next.length > 0) {
				gameStep++;
				camera.spawns = next;
			}
		}
	}

	public void drawWorld(Graphics g, boolean hud) {
		// The hero's middle (half his width across, half his 32-pixel sprite up) at the screen's
		// middle, kept inside the map
		camera.setPosition(Math.max(0, Math.min(hero.posX + hero.width / 2
				- GameScreen.SCREEN_WIDTH / 2, camera.mapTiles[0] * camera.tileWidth
				- GameScreen.SCREEN_WIDTH)), Math.max(0, Math.min(hero.posY - 16
				- GameScreen.SCREEN_HEIGHT / 2, camera.mapTiles[1] * camera.tileHeight
				- GameScreen.SCREEN_HEIGHT)));
		g.translate(-Camera.x, -Camera.y);
		camera.draw(g);
		hero.draw();
		for (int i = 0; i < units.length; i++) {
			units[i].draw();
		}
		for (int i = 0; i < drops.length; i++) {
			if (drops[i] != null) {
				Painter.draw(30, drops[i][0], drops[i][1], drops[i][2] * 16, 0, 16,
						16, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, drops[i][1]);
			}
		}
		for (int i = 0; i < effects.length; i++) {
			int[] e = effects[i];
			if (e != null && e[2] == 2) {
				drawNumber((byte) 46, e[4], e[0], e[1] - e[3] * 2, 1,
						Graphics.BOTTOM | Graphics.LEFT, 1001);
			} else if (e != null) {
				Painter.draw(4, e[0], e[1], e[2] == 6 ? 16 : 0, 0, 16, 16,
						Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1001);
			}
		}
		if (hud) {
			int x = Camera.x + 4;
			int y = Camera.y + 4;
			Painter.draw((byte) 1, x, y, 60, 5, true, Graphics.TOP | Graphics.LEFT,
					0x400000, 1500);
			Painter.draw((byte) 1, x, y, 60 * hero.hp / hero.maxHp, 5, true,
					Graphics.TOP | Graphics.LEFT, 0xFF0000, 1500);
			Painter.draw((byte) 1, x, y + 7, 60, 5, true, Graphics.TOP
					| Graphics.LEFT, 0x404000, 1500);
			Painter.draw((byte) 1, x, y + 7, 60 * hero.rage / hero.maxRage, 5,
					true, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 1500);
			Painter.draw(30, x, y + 30, 0, 0, 16, 16, Graphics.BOTTOM
					| Graphics.LEFT, (byte) 0, 1500);
			drawNumber((byte) 46, bunCount, x + 17, y + 30, 0,
					Graphics.BOTTOM | Graphics.LEFT, 1500);
			Painter.draw(30, x + 30, y + 30, 16, 0, 16, 16, Graphics.BOTTOM
					| Graphics.LEFT, (byte) 0, 1500);
			drawNumber((byte) 46, hero.gold, x + 47, y + 30, 0,
					Graphics.BOTTOM | Graphics.LEFT, 1500);
		}
	}

	/**
	 * Arrows walk until released; 5 or fire talks to the town person faced, else attacks; 1
	 * with full rage hits and stuns every unit in view; 3 eats a bun; * shows the task.
	 */
	public void handleKey(int key) {
		switch (key) {
		case GameScreen.KEY_RIGHT:
		case GameScreen.KEY_UP:
		case GameScreen.KEY_LEFT:
		case GameScreen.KEY_DOWN:
			// up, down, left and right (-1 to -4) face directions 1, 3, 2 and 0
			hero.direction = new byte[] { 1, 3, 2, 0 }[-key - 1];
			hero.nextState = 23;
			break;
		case GameScreen.KEY_FIRE:
		case GameScreen.KEY_NUM5:
			int talk = camera.tileAt(hero.posX + hero.width / 2
					+ DX[hero.direction] * 12, hero.posY - 5 + DY[hero.direction] * 12);
			if (talk == Camera.SHOPKEEPER) {
				openChapter(bunCount >= 9 ? 5 : 1);
			} else if (talk == Camera.BLACKSMITH) {
				openChapter(hero.weaponIndex >= 9 && hero.armorIndex >= 6 ? 4 : 2);
			} else if (talk == Camera.TOWNSPERSON) {
				openChapter(3);
			} else if (hero.state == 9 || hero.state == 23) {
				hero.state = 10;
				hero.frameTick = 0;
				for (int i = 0; i < units.length; i++) {
					if (units[i].hp > 0 && inReach(hero, units[i], 16)) {
						units[i].takeDamage(hero.attack + hero.attackBonus, false);
						hero.rage = Math.min(hero.rage + 10, hero.maxRage);
					}
				}
			}
			break;
		case GameScreen.KEY_NUM1:
			if (hero.rage >= hero.maxRage) {
				hero.rage = 0;
				for (int i = 0; i < units.length; i++) {
					Unit u = units[i];
					if (u.hp > 0 && camera.inView(u.posX, u.posY)) {
						u.takeDamage(2 * (hero.attack + hero.attackBonus), true);
					}
				}
			}
			break;
		case GameScreen.KEY_NUM3:
			if (bunCount > 0) {
				bunCount--;
				hero.hp = Math.min(hero.hp + hero.maxHp / 2, hero.maxHp);
			}
			break;
		case GameScreen.KEY_STAR:
			GameScreen.setState(GameScreen.STATE_TASK);
			break;
		}
	}

	public void releaseKey() {
		hero.nextState = 9;
	}

	/** Opens a chapter of GameScreen's dialogues from its first speech */
	void openChapter(int chapter) {
		GameScreen.chapter = (byte) chapter;
		GameScreen.dialogueIndex = 0;
		GameScreen.revealCount = 0;
		GameScreen.revealedChars = 0;
		GameScreen.tick = 0;
		GameScreen.dialogueEnded = false;
		GameScreen.advancePending = false;
		GameScreen.textActive = true;
	}

	/**
	 * Whether target's body box meets the square of half-size reach centred reach pixels in
	 * front of a's body.
	 */
	static boolean inReach(Actor a, Actor target, int reach) {
		int cx = a.posX + a.width / 2 + DX[a.direction] * reach;
		int cy = a.posY - 5 + DY[a.direction] * reach;
		return cx + reach > target.posX && cx - reach < target.posX + target.width
				&& cy + reach > target.posY - 10 && cy - reach < target.posY;
	}

	/** Walks at the hero along the longer axis and strikes when next to him */
	static void steerTowards(Unit u, Hero h) {
		int dx = h.posX - u.posX;
		int dy = h.posY - u.posY;
		steer(u, h, Math.abs(dx) >= Math.abs(dy), dx, dy, 12);
	}

	/** Lines up on the hero's row or column, then strikes along it from a few tiles away */
	static void steerAround(Unit u, Hero h) {
		int dx = h.posX - u.posX;
		int dy = h.posY - u.posY;
		boolean lined = Math.abs(dx) < 8 || Math.abs(dy) < 8;
		steer(u, h, lined ? Math.abs(dy) < 8 : Math.abs(dx) < Math.abs(dy), dx, dy, 32);
	}

	/**
	 * Acts only on an idle or walking unit after its idleTime: faces the hero on one axis (the
	 * other becomes fallbackDirection) and walks, waits out attackDelay, or attacks. An attack
	 * that starts with the hero in reach hurts him by attack less his guard, at least 1.
	 */
	private static void steer(Unit u, Hero h, boolean horizontal, int dx, int dy,
			int reach) {
		if (u.state != 9 && u.state != 23) {
			return;
		}
		if (u.idleTime > 0) {
			u.idleTime--;
			return;
		}
		if (u.attackDelay > 0) {
			u.attackDelay--;
		}
		byte xDirection = (byte) (dx > 0 ? 0 : 2);
		byte yDirection = (byte) (dy > 0 ? 3 : 1);
		u.setDirection(horizontal ? xDirection : yDirection);
		Actor.fallbackDirection = horizontal ? yDirection : xDirection;
		if (!inReach(u, h, reach)) {
			u.setState((byte) 23);
		} else if (u.attackDelay > 0) {
			u.setState((byte) 9);
		} else {
			u.setState((byte) 10);
			u.attackDelay = 40;
			h.hurt(Math.max(u.attack - (h.defense + h.defenseBonus), 1));
		}
	}

	/** A unit whose body box overlaps the hero's after its step goes back by that step */
	void resolveCollision(Unit u, Hero h, byte dx, byte dy) {
		if (u.posX < h.posX + h.width && u.posX + u.width > h.posX
				&& u.posY - 10 < h.posY && u.posY > h.posY - 10) {
			u.posX -= dx;
			u.posY -= dy;
		}
	}

	/** type 0 a hit spark, 2 the damage value rising, 6 a death puff */
	static void spawnEffect(int x, int y, int type, int frame, int value) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = new int[] { x, y, type, frame, value };
				return;
			}
		}
	}

	/** kind 0 heals value hp, kind 1 is value gold */
	static void spawnDrop(int x, int y, int kind, int value) {
		for (int i = 0; i < drops.length; i++) {
			if (drops[i] == null) {
				drops[i] = new int[] { x, y, kind, value };
				return;
			}
		}
	}

	void drawStunMarker(int x, int y) {
		Painter.draw(3, x, y, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1000);
	}

	/**
	 * value's digits from glyph row row of the image, 6x8 a glyph; anchor BOTTOM|RIGHT ends the
	 * number at x, BOTTOM|LEFT starts it there.
	 */
	void drawNumber(byte image, int value, int x, int y, int row, int anchor, int depth) {
		String digits = String.valueOf(value);
		if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
			x -= digits.length() * 6;
		}
		for (int i = 0; i < digits.length(); i++) {
			Painter.draw(image, x + i * 6, y, (digits.charAt(i) - '0') * 6, row * 8,
					6, 8, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, depth);
		}
	}

	/** A final boss fell: place 6 ends the story, any other unlocks the next place */
	void clearStage() {
		int place = gameStep / 10;
		if (place == 6) {
			gameStep = -1;
		} else {
			stage = (byte) Math.max(stage, place + 1);
			gameStep = 100;
		}
		GameScreen.setState(GameScreen.STATE_TRANSITION);
	}

	/** Scene 0, the opening: a new story, the hero and the messenger, chapter 0 */
	void startScene(int scene) {
		stage = 1;
		bunCount = 0;
		camera.sceneFigures = new short[][] { { 90, 220 }, { 140, 220 } };
		openChapter(0);
	}

	void save() throws RecordStoreException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] values = { hero.level, hero.exp, hero.hp, hero.maxHp, hero.mp,
				hero.maxMp, hero.attack, hero.defense, hero.rage, hero.gold,
				hero.weaponIndex, hero.armorIndex, stage, bunCount };
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("save", true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/** Continues the saved game on the place map, or starts a new hero in the town */
	void newGame() {
		hero.reset();
		stage = 1;
		bunCount = 0;
		gameStep = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					store.getRecord(1)));
			store.closeRecordStore();
			hero.level = in.readInt();
			hero.exp = in.readInt();
			hero.hp = in.readInt();
			hero.maxHp = in.readInt();
			hero.mp = in.readInt();
			hero.maxMp = in.readInt();
			hero.attack = in.readInt();
			hero.defense = in.readInt();
			hero.rage = in.readInt();
			hero.gold = in.readInt();
			hero.weaponIndex = (byte) in.readInt();
			hero.armorIndex = (byte) in.readInt();
			stage = (byte) in.readInt();
			bunCount = (byte) in.readInt();
			gameStep = 100;
		} catch (Exception e) {
		}
	}
}
