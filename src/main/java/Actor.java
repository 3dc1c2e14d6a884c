/**
 * What a unit and the hero share: the foot point posX,posY, the body box posX..posX+width by
 * posY-10..posY, stats and the animation state.
 */
public class Actor {
	/**
	 * The AI sets this to its second choice of direction just before a unit moves; a blocked unit
	 * turns to it.
	 */
	static byte fallbackDirection;
	static byte[] frameSequence;
	short posX;
	short posY;
	byte kind;
	int maxHp;
	int hp;
	int attack;
	int defense;
	byte moveStep;
	byte state;
	byte nextState;
	byte direction;
	byte lastDirection;
	int attackDelay;
	int idleTime;
	int frameTick;
	int width;
	int height;
	int offsetX;
	int offsetY;
	int drawYOffset;
	int drawX;
	int drawY;
	String name;
}
