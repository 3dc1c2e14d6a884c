import javax.microedition.lcdui.Graphics;

/**
 * The hero. States reuse Unit's numbers: 9 idle, 23 walk, 10 attack, 14 hurt. nextState is the
 * state the held arrow asks for, which an attack or a hurt returns to when it has run its course.
 */
public class Hero extends Actor {
	/** Weapons 0-2, 3-5 and 6-8 are three lines of three grades and 9-11 the finest. */
	static final byte[] WEAPON_BONUS = { 2, 5, 8, 12, 16, 20, 12, 16, 20, 30, 35, 30 };
	static final byte[] ARMOR_BONUS = { 1, 3, 5, 8, 11, 14, 20 };
	int level;
	int exp;
	int mp;
	int maxMp;
	int rage;
	int maxRage;
	int attackBonus;
	int defenseBonus;
	int gold;
	byte weaponIndex;
	byte armorIndex;
	/** Frames left in which the hero can't be hurt again */
	int guardTime;

	public void reset() {
		level = 1;
		exp = 0;
		maxHp = 100;
		hp = maxHp;
		maxMp = 50;
		mp = maxMp;
		maxRage = 100;
		rage = 0;
		attack = 12;
		defense = 4;
		gold = 100;
		weaponIndex = 0;
		armorIndex = 0;
		posX = 397;
		posY = 40;
		direction = 3;
		state = 9;
		nextState = 9;
		width = 14;
		moveStep = 4;
		guardTime = 0;
	}

	/**
	 * Each level needs level*(level+1)*5 exp in all; every level gained raises the stats and
	 * refills hp and mp.
	 */
	public void addExperience(int amount) {
		exp += amount;
		while (exp >= level * (level + 1) * 5) {
			level++;
			maxHp += 20;
			maxMp += 10;
			attack += 3;
			defense += 2;
			hp = maxHp;
			mp = maxMp;
		}
	}

	public void hurt(int damage) {
		if (guardTime > 0) {
			return;
		}
		hp -= damage;
		state = 14;
		frameTick = 0;
		guardTime = 12;
		rage = Math.min(rage + 5, maxRage);
	}

	/**
	 * One frame: the bonuses follow the equipment, an attack or hurt runs for six frames, and a
	 * walk moves moveStep pixels unless the body box would meet a tile that camera refuses.
	 */
	public void update(Camera camera) {
		attackBonus = WEAPON_BONUS[weaponIndex];
		defenseBonus = ARMOR_BONUS[armorIndex];
		if (guardTime > 0) {
			guardTime--;
		}
		frameTick++;
		if ((state == 10 || state == 14) && frameTick < 6) {
			return;
		}
		if (state != nextState) {
			frameTick = 0;
			state = nextState;
		}
		if (state == 23) {
			int x = posX + Game.DX[direction] * moveStep;
			int y = posY + Game.DY[direction] * moveStep;
			if (camera.isPassable(x, y) && camera.isPassable(x + width, y)
					&& camera.isPassable(x, y - 10)
					&& camera.isPassable(x + width, y - 10)) {
				posX = (short) x;
				posY = (short) y;
			}
		}
	}

	/**
	 * Cells follow the unit sheets: 0 down, 3 up and 6 sideways standing, the two after each
	 * walking, and attacks from 9 (down), 13 (up) and 17 (sideways).
	 */
	public void draw() {
		int frame = direction == 1 ? 3 : direction == 3 ? 0 : 6;
		if (state == 23) {
			frame += frameTick / 3 % 3;
		} else if (state == 10) {
			frame = (direction == 1 ? 13 : direction == 3 ? 9 : 17)
					+ Math.min(frameTick, 3);
		}
		Painter.draw(2, posX, posY, frame * 16, 0, 16, 32, Graphics.BOTTOM
				| Graphics.LEFT, (byte) (direction == 2 ? 1 : 0), posY + 20);
	}
}
