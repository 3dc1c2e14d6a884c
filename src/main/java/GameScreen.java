/*
 * Drives a 240 by 320 full-screen game canvas as a state machine. The static state byte picks what
 * paint draws and how keyPressed reacts, and setState is the only place that changes it, saving
 * the old value in lastState and zeroing selection. The shared selection counter is both a menu
 * cursor and a frame counter: each paint of an animated state (splash, loading, slides,
 * transitions, credits) advances it one step, and that state's draw method switches state when the
 * counter reaches its limit. The usual way into play runs loading, then the slide-out reveal, then
 * nextStage, which picks play, the place map or an intro scene from game.gameStep. Each paint ends
 * by sorting Painter's draw queue by drawDepth and drawing its entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
	/**
	 * While true, paint draws the speech box and speaker marker after the state's own drawing, and
	 * keyPressed takes only page-turn keys; advanceDialogue clears it.
	 */
	public static boolean textActive = false;
	/**
	 * Screen size in pixels; centered layouts use 120 and 160, half of these.
	 */
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 320;
	protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	/**
	 * Negative codes for navigation and soft keys as passed to keyPressed; KEY_RIGHT_ALT below has
	 * the same value as KEY_RIGHT, so it falls into the same cases.
	 */
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_FIRE = -5;
	public static final int KEY_RIGHT_ALT = -4;
	/**
	 * Digit, star and pound codes are the ASCII codes of those characters, for example 53 for '5'.
	 */
	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM3 = 51;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM7 = 55;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_NUM9 = 57;
	public static final byte KEY_STAR = 42;
	public static final byte KEY_POUND = 35;
	/**
	 * Screen states; the three splash states are negative and the game starts at STATE_SPLASH_1.
	 */
	protected static final byte STATE_SPLASH_1 = -3;
	protected static final byte STATE_SPLASH_2 = -2;
	protected static final byte STATE_SPLASH_3 = -1;
	protected static final byte STATE_LOGO = 0;
	protected static final byte STATE_LOADING = 1;
	protected static final byte STATE_MENU_SLIDE = 2;
	protected static final byte STATE_SYSTEM_MENU = 3;
	protected static final byte STATE_SOUND_SETTINGS = 4;
	protected static final byte STATE_HELP = 5;
	protected static final byte STATE_ABOUT = 6;
	protected static final byte STATE_GAME = 7;
	protected static final byte STATE_RESERVED_8 = 8;
	protected static final byte STATE_PAUSED = 9;
	protected static final byte STATE_INTRO_SCENE = 11;
	protected static final byte STATE_PLACE_MAP = 12;
	protected static final byte STATE_SLIDE_OUT = 14;
	protected static final byte STATE_TRANSITION = 15;
	protected static final byte STATE_RESERVED_17 = 17;
	protected static final byte STATE_CREDITS = 18;
	protected static final byte STATE_CHARACTER_STATUS = 19;
	protected static final byte STATE_TASK = 22;
	protected static final byte STATE_FORGE = 23;
	protected static final byte STATE_BUY = 24;
	protected static final byte STATE_EXIT = 25;
	/**
	 * Current and previous state; the sound, help and about screens return to lastState.
	 */
	static byte state = STATE_SPLASH_1;
	static byte lastState = STATE_SPLASH_1;
	/**
	 * Shared counter, used as the cursor row or page in menus and as the frame count in
	 * animations; setState zeroes it.
	 */
	static int selection = 0;
	/**
	 * Holds the hero, camera, units, prices and resources that every draw and key path reads; the
	 * constructor creates it.
	 */
	Game game;
	SoundManager sound = new SoundManager();
	static GameScreen instance;
	/**
	 * Weapon indices offered in the forge's first and second rows. drawItemStatus recomputes them
	 * on every frame and the forge keys charge weaponPrices for them, so a purchase uses the
	 * values from the last painted frame; secondSlot 0 means there is no second row.
	 */
	byte firstSlot = 0;
	byte secondSlot = 0;
	/**
	 * Source rectangles (x, y, width, height) into the label strip drawn as image 35; the main
	 * menu and the system menu each pick rows through their own barOrder table.
	 */
	short[][] barRects = { { 0, 0, 51, 11 }, { 0, 12, 51, 11 },
			{ 0, 23, 51, 13 }, { 0, 36, 51, 12 }, { 0, 49, 51, 11 },
			{ 0, 60, 51, 12 }, { 0, 72, 51, 12 } };
	String message = "";
	byte phase = 0;
	/**
	 * Source rectangles for image 55; the speaker marker draws the first.
	 */
	byte[][] cursorRects = { { 0, 0, 15, 13 }, { 15, 0, 5, 11 },
			{ 0, 13, 37, 10 } };
	/**
	 * Speeches indexed by chapter, then dialogueIndex; drawDialogueText splits each string into
	 * lines of charsPerLine characters and shows two lines per page.
	 */
	String[][] dialogues = {
			{ "\u62a5\uff0d\uff0d!\u9ec4\u5dfe\u8d3c\u88ad\u51fb\u4e86\u9896\u5ddd",
					"\u6765\u7684\u597d\uff0c\u5f85\u6211\u51fa\u53bb\u706d\u4e86\u8fd9\u7fa4\u4e4c\u5408\u4e4b\u4f17!",
					"\u5927\u4eba\u4e00\u5207\u5c0f\u5fc3!" },
			{ "\u5ba2\u5b98,\u6211\u4eec\u8fd9\u7684\u5305\u5b50\u53ef\u662f\u8fdc\u8fd1\u95fb\u540d\u54e6\uff0c\u60a8\u8981\u4e0d\u8981\u6765\u51e0\u4e2a?" },
			{ "\u5927\u4eba\uff0c\u6211\u53ef\u4ee5\u5e2e\u60a8\u5f3a\u5316\u60a8\u7684\u6b66\u5668\u88c5\u5907\uff0c\u4e0d\u8fc7\u6210\u672c\u9700\u8981\u60a8\u6765\u63d0\u4f9b" },
			{ "\u57ce\u897f\u7684\u5e97\u5c0f\u4e8c\u5356\u7684\u5305\u5b50\u771f\u9ed1,\u4f60\u53ef\u5343\u4e07\u4e0d\u8981\u4e70" },
			{ "\u5927\u4eba\uff0c\u60a8\u7684\u88c5\u5907\u5df2\u7ecf\u5f88\u597d\u4e86\u554a" },
			{ "\u5ba2\u5b98\uff0c\u5305\u5b50\u5403\u591a\u4e86\u4f1a\u53d1\u80d6\u7684" },
			{ "\u6076\u8d3c\u5f20\u5b9d,\u8fd8\u4e0d\u5feb\u6295\u964d,\u4ee5\u514d\u65e0\u8f9c\u6b7b\u4f24!",
					"\u8981\u6211\u6295\u964d?\u600e\u4e48\u53ef\u80fd?\u770b\u5200!" },
			{ "\u66f9\u64cd\uff0c\u4f60\u5c45\u7136\u6562\u523a\u6740\u4e1e\u76f8\uff0c\u4eca\u5929\u6211\u4e00\u5b9a\u8981\u6349\u4f60\u56de\u53bb\u95ee\u7f6a!",
					"\u6211\u597d\u5fc3\u732e\u5251\uff0c\u4e1e\u76f8\u5c45\u7136\u6000\u7591\u6211\u8981\u523a\u6740\u4ed6!",
					"\u90a3\u4f60\u5c31\u548c\u6211\u56de\u53bb\u89e3\u91ca\u5427!",
					"\u8bf7\u5c06\u519b\u81ea\u884c\u56de\u53bb\uff01\u660e\u65e5\u6211\u81ea\u4f1a\u5411\u4e1e\u76f8\u89e3\u91ca!",
					"\u54fc\uff01\u60f3\u8d70\uff1f\u6ca1\u90a3\u4e48\u5bb9\u6613!" },
			{ "\u6211\u4e43\u534e\u96c4\uff0c\u6709\u8c01\u6562\u548c\u6211\u4e00\u6218\uff1f",
					"\u5c06\u519b\u8fd8\u662f\u5feb\u5feb\u6295\u964d\u5427\uff01\u6211\u4eec\u5927\u519b\u52bf\u5fc5\u8981\u6d88\u706d\u8463\u5353\uff01",
					"\u7b11\u8bdd\uff01\u5c31\u4f60\u4eec\u4e5f\u914d\u548c\u4e1e\u76f8\u4f5c\u5bf9!" },
			{ "\u66f9\u64cd\u5978\u8d3c\uff0c\u4f60\u7684\u6b7b\u671f\u5230\u4e86\uff01\u5feb\u5feb\u4e0b\u9a6c\u53d7\u6b7b\uff01",
					"\u4f4f\u53e3\uff01\u770b\u5251\uff01" },
			{ "\u4f60\u5c45\u7136\u6253\u8d25\u4e86\u4e86\u989c\u826f\uff0c\u770b\u6211\u6765\u4e3a\u4ed6\u62a5\u4ec7\uff01",
					"\u54fc\uff0c\u5c31\u770b\u4f60\u6709\u6ca1\u8fd9\u4efd\u80fd\u8010\u4e86" },
			{ "\u66f9\u8d3c\u6b62\u6b65\uff01\u770b\u6211\u6765\u4f1a\u4e00\u4f1a\u4f60\uff01",
					"\u4f60\u5c31\u662f\u8881\u7ecd\u7684\u5927\u513f\u5b50\u8881\u6f6d\u5427\uff01\u6211\u6765\u548c\u4f60\u4e00\u6218\uff01" },
			{ "\u6211\u4e43\u8881\u7ecd\u6b21\u5b50\u8881\u5c1a\uff0c\u66f9\u8d3c\u901f\u6765\u53d7\u6b7b\uff01" },
			{ "\u66f9\u8d3c\uff0c\u4f60\u4f24\u6211\u5144\u957f\uff0c\u660e\u5e74\u7684\u4eca\u5929\u5c31\u662f\u4f60\u7684\u5fcc\u65e5\uff01",
					"\u4f602\u4f4d\u5144\u957f\u5df2\u7ecf\u6218\u8d25\uff01\u4f60\u4e5f\u60f3\u5e03\u4ed6\u4eec\u7684\u540e\u5c18\u5417\uff1f\u4e0d\u5982\u901f\u901f\u9000\u4e0b\u5427\uff01" },
			{ "\u8881\u7ecd\uff0c\u7ec8\u4e8e\u5230\u4e86\u8fd9\u4e2a\u65f6\u523b\u4e86\uff01",
					"\u4ec0\u4e48\u4e5f\u4e0d\u8981\u8bf4\u4e86\uff01\u5728\u8fd9\u79cd\u6218\u4e71\u7eb7\u98de\u7684\u5e74\u4ee3\uff01\u4f60\u6211\u7684\u5bf9\u51b3\u662f\u8fdf\u65e9\u7684\u4e8b!",
					"\u3002\u3002\u3002\u90a3\u597d\u5427\uff01\u8881\u7ecd\uff0c\u8fd9\u91cc\u5c31\u662f\u4f60\u846c\u8eab\u4e4b\u5730\uff0c\u6765\u5427\uff01",
					"\u6211\u8981\u4e3a\u6211\u7684\u5b69\u5b50\u62a5\u4ec7\uff01\u6765\u5427\uff01" } };
	/**
	 * Characters per text line, and the unit for the revealCount and revealedChars arithmetic.
	 */
	static int charsPerLine = 7;
	/**
	 * Dialogue progress. chapter and dialogueIndex pick the speech, revealCount is the first line
	 * of the current page, revealedChars counts the characters typed so far, and tick paces the
	 * typing. advancePending or dialogueEnded is set when the current page is the last one of the
	 * speech or of the chapter.
	 */
	static byte chapter;
	static byte dialogueIndex;
	static byte revealCount;
	static boolean dialogueEnded;
	static boolean advancePending;
	static int revealedChars;
	static byte tick;
	/**
	 * Lines for the about screen, drawn 30 pixels apart.
	 */
	private static final String[] aboutLines = { "示例软件",
			"示例工作室", "客服电话：", "000-00000000", "客服EMAIL:", "service@",
			"studio.example" };
	/**
	 * Help text, shown seven lines per page by drawHelp; these 19 lines make three pages.
	 */
	static final String[] helpLines = { "\u64cd\u4f5c\u8bf4\u660e",
			"\u65b9\u5411\u952e\u5de6:\u5de6\u8d70",
			"\u65b9\u5411\u952e\u53f3:\u53f3\u8d70",
			"\u65b9\u5411\u952e\u4e0a:\u4e0a\u8d70",
			"\u65b9\u5411\u952e\u4e0b:\u4e0b\u8d70",
			"\u6570\u5b575\u952e:\u653b\u51fb/\u5bf9\u8bdd",
			"\u6570\u5b571\u952e:\u5fc5\u6740\u6280",
			"\u6570\u5b573\u952e:\u4f7f\u7528\u56de\u590d\u836f",
			"\u53f3\u8f6f\u952e:", "\u4eba\u7269\u72b6\u6001/\u8fd4\u56de",
			"\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355",
			"*\u952e:\u4efb\u52a1\u67e5\u770b",
			"\u7ea2\u8272\u4e3a\u751f\u547d\u503c",
			"\u9ec4\u8272\u4e3a\u6012\u6c14\u503c",
			"\u5fc5\u6740\u6280\u9700\u6012\u6c14\u503c\u6ee1",
			"\u6b66\u5668\u548c\u76d4\u7532\u5728\u94c1\u5320",
			"\u5904\u53ef\u4ee5\u953b\u70bc\u5347\u7ea7",
			"\u5e97\u5c0f\u4e8c\u5904\u53ef\u8d2d\u4e70",
			"\u56de\u590d\u751f\u547d\u70b9\u7684\u5305\u5b50" };
	/**
	 * Only drawHelp sets this, so KEY_RIGHT on the help screen cannot leave page 0 until the help
	 * screen has painted once.
	 */
	private int helpPageCount;
	int lastKey;
	/**
	 * True while left or right is held, so the system menu and buy panel draw the pressed arrow
	 * frame; keyReleased clears both.
	 */
	boolean leftPressed = false;
	boolean rightPressed = false;
	/**
	 * Number of buns chosen in the buy panel, from 0 up to 9 minus game.bunCount.
	 */
	byte purchaseCount;
	/**
	 * Main menu row, 0 to 5; setState does not reset it, so it survives leaving and returning to
	 * the menu.
	 */
	static byte menuCursor;
	/**
	 * Selected place, 0 to 6, indexing places and placePositions in drawMap; only places up to
	 * game.stage can be reached.
	 */
	static byte mapCursor;
	/**
	 * Set by the fire or 5 key while text is shown, and consumed by the next drawDialogueText
	 * call.
	 */
	boolean textRequest = false;
	/**
	 * Set by showNotify on resume so the next game frame draws once and then goes back to paused;
	 * cleared when the paused state paints.
	 */
	boolean pauseFlag = false;

	/**
	 * Zeroing selection restarts every frame counter and every menu cursor except menuCursor and
	 * mapCursor. Returning through setState(lastState) overwrites lastState with the screen being
	 * left.
	 */
	public static void setState(byte newState) {
		selection = 0;
		lastState = state;
		state = newState;
	}

	/**
	 * Switches to full-screen mode, publishes this canvas in instance and creates the Game that
	 * paint and keyPressed use.
	 */
	public GameScreen() {
		setFullScreenMode(true);
		instance = this;
		game = new Game();
	}

	/**
	 * Fills a screen-sized rectangle whose top-left is Camera.x, Camera.y.
	 */
	public void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(Camera.x, Camera.y, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Scrolls the credit lines up 6 pixels per frame from the bottom edge and stops them at y 30.
	 * Frame 10 puts the first line at 260; from frame 49 on, 320 - 294 = 26 is clamped to 30.
	 * After frame 50 it returns to the main menu.
	 */
	private void drawCredits(Graphics g) {
		String[] credits = { "\u7ecf\u8fc7\u957f\u65f6\u95f4\u7684\u8270\u82e6",
				"\u6218\u6597,\u66f9\u64cd\u5728\u6d88\u706d\u4e86",
				"\u8463\u5353\u548c\u8881\u7ecd\u540e\u7ec8\u4e8e",
				"\u6210\u4e3a\u4e86\u6700\u6709\u52bf\u529b\u7684",
				"\u541b\u4e3b.\u4e3a\u4ee5\u540e\u7684\u9738\u4e1a",
				"\u5960\u5b9a\u4e86\u7a33\u56fa\u7684\u57fa\u7840" };
		selection++;
		if (selection <= 50) {
			g.setFont(smallFont);
			int y = Math.max(SCREEN_HEIGHT - selection * 6, 30);
			for (int i = 0; i < credits.length; i++) {
				// Lines are 20 pixels apart and centered on x 120.
				Painter.draw((byte) 4, credits[i], 120, y + i * 20,
						Graphics.TOP | Graphics.HCENTER, 16777215, 1);
			}

		} else {
			setState(STATE_MENU_SLIDE);
		}
	}

	public final void drawLogo(Graphics g) {
		Painter.draw(37, 0, 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
	}

	// Slides the main menu entries in from the left edge
	private void drawMenuSlide(Graphics g) {
		// Maps each menu row to the barRects row holding its label.
		byte[] barOrder = { 0, 1, 4, 2, 3, 5 };
		drawLogo(g);
		// Entry i appears once selection passes i and moves right 10 pixels per frame from -103 +
		// 10 * (selection - i). It stops at -8, or at 0 for the row under menuCursor, so the
		// selected entry sticks out. At selection 16 the last entry would be at -103 + 110 = 7,
		// already clamped, which is why keyPressed waits for 16. Rows sit at y 65 + 19i, with each
		// label 27 pixels right and 4 pixels lower.
		for (int i = 0; i < Math.min(6, selection); i++) {
			Painter.draw(36, Math.min(-8 + (menuCursor == i ? 8 : 0),
					-103 + 10 * (selection - i)), 15 + 19 * i + 50,
					Graphics.TOP | Graphics.LEFT, (byte) 0, 100);
			Painter.draw(35, Math.min(-8 + (menuCursor == i ? 8 : 0),
					-103 + 10 * (selection - i)) + 27, 15 + 19 * i + 4 + 50,
					barRects[barOrder[i]], Graphics.TOP | Graphics.LEFT,
					(byte) 0, 101);
		}
		// The counter stops at 50; any value from 16 on already holds every entry in place.
		if (selection < 50) {
			selection++;
		}
	}

	/**
	 * Shows a splash image centered on white for 9 frames. On the tenth frame it calls keyPressed
	 * with KEY_NUM0, which takes the same path as a real key press and moves on to the next splash
	 * or the menu.
	 */
	private void drawSplash(Graphics g, int state) {
		Image img = null;
		switch (state) {
		case GameScreen.STATE_SPLASH_1:
			img = Painter.loadImage(40);
			break;
		case GameScreen.STATE_SPLASH_2:
			img = Painter.loadImage(54);
			break;
		case GameScreen.STATE_SPLASH_3:
			break;
		}
		selection++;
		if (selection < 10) {
			fillBackground(g, 0xFFFFFF);
			g.drawImage(img, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			keyPressed(KEY_NUM0);
		}
	}

	/**
	 * Any exception from saving is dropped, so the player always lands back on the main menu.
	 */
	public void exitGame() {
		try {
			game.save();
		} catch (Exception e) {
		}
		setState(STATE_MENU_SLIDE);
	}

	/**
	 * Draws one frame for the current state, and animated states also advance here. The state
	 * switch runs first, then the dialogue overlay, then the flush that draws Painter's queued
	 * entries for this frame.
	 */
	protected void paint(Graphics g) {
		switch (state) {
		case GameScreen.STATE_SPLASH_3:
			drawSplash(g, STATE_SPLASH_3);
			break;
		case GameScreen.STATE_SPLASH_2:
			drawSplash(g, STATE_SPLASH_2);
			break;
		case GameScreen.STATE_SPLASH_1:
			drawSplash(g, STATE_SPLASH_1);
			break;
		case GameScreen.STATE_LOGO:
			drawLogo(g);
			break;
		case GameScreen.STATE_LOADING:
			drawLoading(g);
			break;
		case GameScreen.STATE_MENU_SLIDE:
			fillBackground(g, 0);
			drawMenuSlide(g);
			break;
		case GameScreen.STATE_SYSTEM_MENU:
			game.drawWorld(g, true);
			drawMenuFrame(g, Camera.x, Camera.y);
			break;
		case GameScreen.STATE_SOUND_SETTINGS:
			// Translating g by minus Camera makes the fill at Camera.x, Camera.y land at the
			// canvas origin.
			g.translate(-Camera.x, -Camera.y);
			fillBackground(g, 0x0);
			drawSoundSettings(g, game.camera.x, game.camera.y);
			break;
		case GameScreen.STATE_HELP:
			g.translate(-Camera.x, -Camera.y);
			fillBackground(g, 0x0);
			drawHelp(g);
			break;
		case GameScreen.STATE_ABOUT:
			fillBackground(g, 0x0);
			drawAbout(g);
			break;
		case GameScreen.STATE_PAUSED:
			// Nothing is filled first, so the text draws over what is already there; clearing
			// pauseFlag ends the resume sequence that showNotify started.
			g.setColor(0xFFFF00);
			g.drawString("暂停", 120, 160, Graphics.TOP | Graphics.HCENTER);
			pauseFlag = false;
			break;
		case GameScreen.STATE_GAME:
			// updateWorld is called only here, once per paint, so the world stands still under
			// every menu drawn over it.
			game.updateWorld();
			game.drawWorld(g, true);
			// Set by showNotify: one world frame is drawn behind the pause text, then the state
			// returns to paused.
			if (pauseFlag) {
				setState(STATE_PAUSED);
			}
			break;
		case GameScreen.STATE_FORGE:
			game.drawWorld(g, true);
			drawItemStatus(g, Camera.x, Camera.y);
			break;
		case GameScreen.STATE_BUY:
			game.drawWorld(g, true);
			drawPurchasePanel(g, Camera.x, Camera.y);
			break;
		case GameScreen.STATE_TASK:
			g.translate(-Camera.x, -Camera.y);
			drawTaskPanel(g, game.camera.x, game.camera.y);
			break;
		case GameScreen.STATE_SLIDE_OUT:
			game.drawWorld(g, true);
			drawSlideOut(g, game.camera.x, game.camera.y);
			break;
		case GameScreen.STATE_CHARACTER_STATUS:
			game.drawWorld(g, true);
			drawCharacterStatus(g, Camera.x + 56, Camera.y + 80);
			break;
		case GameScreen.STATE_TRANSITION:
			drawTransition(g);
			break;
		case GameScreen.STATE_INTRO_SCENE:
			// The intro and map screens draw at fixed coordinates, so the camera is reset to the
			// origin first.
			game.camera.setPosition(0, 0);
			drawIntro(g);
			break;
		case GameScreen.STATE_PLACE_MAP:
			game.camera.setPosition(0, 0);
			drawMap(g, 32, 68);
			break;
		case GameScreen.STATE_CREDITS:
			fillBackground(g, 0);
			drawCredits(g);
			break;
		case GameScreen.STATE_EXIT:
			exitGame();
			break;
		default:
			break;
		}

		// The overlay comes after any state, so dialogue can appear over the world, the menus or
		// the intro scene.
		if (textActive) {
			drawDialogueText(g, Camera.x, Camera.y);
			drawSpeakerMarker();
		}
		flushDrawQueue(g);
	}

	/**
	 * Runs one step per frame from selection 0. Step 0 only draws; steps 1 to 3 load resource
	 * groups 0 to 2 and then draw; step 4 switches to the slide-out without drawing. The bar grows
	 * 39 pixels per step, reaching 117 at step 3, and the marker rides its right end.
	 */
	private void drawLoading(Graphics g) {
		// Source rectangles in image 34 for the bar frame and the marker; drawMap uses the same
		// marker rectangle.
		short[][] loadingRects = { { 0, 0, 135, 12 }, { 135, 0, 14, 19 } };
		switch (selection) {
		case 1:
			game.loadResources((byte) 0);
			break;
		case 2:
			game.loadResources((byte) 1);
			break;
		case 3:
			game.loadResources((byte) 2);
			break;
		case 4:
			setState(STATE_SLIDE_OUT);
			return;
		}

		g.translate(-Camera.x, -Camera.y);
		fillBackground(g, 0x0);
		Painter.draw((byte) 1, Camera.x + 120 - 67 + 3, Camera.y + SCREEN_HEIGHT - 40 + 3,
				selection * 39, 6, true, Graphics.TOP | Graphics.LEFT, 0xD2FF,
				200);
		Painter.draw(34, Camera.x + 120 - 67, Camera.y + SCREEN_HEIGHT - 40, loadingRects[0],
				Graphics.TOP | Graphics.LEFT, (byte) 0, 200);
		Painter.draw(34, Camera.x + 120 - 67 + 39 * selection + 3, Camera.y
				+ SCREEN_HEIGHT - 40 - 5, loadingRects[1], Graphics.TOP | Graphics.LEFT,
				(byte) 0, 200);
		Painter.draw((byte) 4, "加载中", Camera.x + 120, Camera.y + 160,
				Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 200);
		selection++;
	}

	/**
	 * Picks where the marker goes for the current speech. Each chapter's list has one entry per
	 * line of dialogues[chapter] and is indexed by dialogueIndex, so adding or removing a speech
	 * needs the same change here. -1 draws nothing, 0 marks the hero, 1 and 2 mark the opening
	 * scene's two figures, and 3 marks the unit in slot 0. chapter must be 0 to 14, because no
	 * other value sets the list.
	 */
	public void drawSpeakerMarker() {
		byte targetList[] = null;
		int targetId = -1;
		switch (chapter) {
		case 0:
			targetList = new byte[] { 2, 1, 2 };
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			targetList = new byte[] { -1 };
			break;
		case 6:
			targetList = new byte[] { 0, 3 };
			break;
		case 7:
			targetList = new byte[] { 3, 0, 3, 0, 3 };
			break;
		case 8:
			targetList = new byte[] { 3, 0, 3 };
			break;
		case 9:
			targetList = new byte[] { 3, 0 };
			break;
		case 10:
			targetList = new byte[] { 3, 0 };
			break;
		case 11:
			targetList = new byte[] { 3, 0 };
			break;
		case 12:
			targetList = new byte[] { 3 };
			break;
		case 13:
			targetList = new byte[] { 3, 0 };
			break;
		case 14:
			targetList = new byte[] { 0, 3, 0, 3 };
			break;
		}
		// dialogueIndex must be below the length of this chapter's list.
		byte markerType = targetList[dialogueIndex];
		int cursorX = 0;
		int cursorY = 0;
		switch (markerType) {
		case -1:
			return;
		case 0:
			cursorX = game.hero.posX;
			cursorY = game.hero.posY;
			break;
		case 1:
			cursorX = game.camera.sceneFigures[0][0];
			cursorY = game.camera.sceneFigures[0][1];
			break;
		case 2:
			cursorX = game.camera.sceneFigures[1][0];
			cursorY = game.camera.sceneFigures[1][1];
			break;
		case 3:
			cursorX = game.units[0].posX;
			cursorY = game.units[0].posY;
			break;
		}
		// The bottom-left anchor puts the marker's bottom 32 pixels above the speaker's position
		// and 15 pixels to its right.
		Painter.draw(55, cursorX + 15, cursorY - 32, cursorRects[0],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
	}

	/**
	 * Handles any pending page request, advances the typing by at most one character and draws the
	 * visible page. A request turns the page by two lines and restarts typing at that page's first
	 * character, even if the current page was not fully typed. On a speech's last page it moves to
	 * the next speech; on the chapter's last page it calls advanceDialogue and returns before
	 * drawing anything.
	 */
	public void drawDialogueText(Graphics g, int offsetX, int offsetY) {
		if (textRequest) {
			// The loop below sets these flags when the page on screen holds the speech's last
			// line, so the press that follows ends the chapter or starts the next speech.
			if (dialogueEnded) {
				advanceDialogue();
				dialogueEnded = false;
				textRequest = false;
				return;
			}
			if (advancePending) {
				dialogueIndex++;
				revealCount = 0;
				tick = 0;
				revealedChars = 0;
				advancePending = false;
			} else {
				// Next page: for example, revealCount 0 becomes 2 and revealedChars 14, so typing
				// resumes at the third line.
				revealCount += 2;
				revealedChars = revealCount * charsPerLine;
			}
			textRequest = false;
		}
		drawFrame(g, offsetX, offsetY + SCREEN_HEIGHT - 60);
		g.setFont(smallFont);
		int totalChars = dialogues[chapter][dialogueIndex].length();
		// Width of charsPerLine copies of one sample character, used to center the line block.
		int textWidth = g.getFont().charWidth('\u5b57') * charsPerLine;
		byte startIndex = revealCount;
		// Reveal one more character every second frame
		if (revealedChars < Math.min((revealCount + 2) * charsPerLine,
				totalChars) && (++tick) % 2 == 1) {
			// Typing stops at the end of the current page or of the speech, whichever comes first,
			// and tick is only incremented while that limit is not reached.
			revealedChars++;
		}
		// Draws lines startIndex and startIndex + 1. Worked case: a 20-character speech has (20 +
		// 6) / 7 = 3 lines, so the last index is 2. On the first page neither line is the last.
		// After one request startIndex is 2, a flag is set, and the page shows characters 14 to
		// 19, then returns at line index 3.
		for (int line = 0; line < 2; line++) {
			if (startIndex >= ((totalChars + charsPerLine - 1) / charsPerLine) - 1) {
				if (dialogueIndex < dialogues[chapter].length - 1) {
					advancePending = true;
				} else {
					dialogueEnded = true;
				}
			}
			// Stops at the first line typing has not reached, so a half-typed page shows only its
			// typed lines.
			if (revealedChars < startIndex * charsPerLine) {
				return;
			}
			// Text sits 55 and 30 pixels above the bottom edge, inside the frame drawn 60 pixels
			// above it. The substring end is capped by revealedChars, so the line grows as typing
			// advances.
			Painter.draw(
					(byte) 4,
					dialogues[chapter][dialogueIndex].substring(
							startIndex * charsPerLine,
							Math.min((startIndex + 1) * charsPerLine,
									revealedChars)), offsetX
							+ (SCREEN_WIDTH - textWidth >>> 1), offsetY + SCREEN_HEIGHT
							- 55 + 25 * line, Graphics.TOP | Graphics.LEFT, 0,
					1003);
			startIndex++;
		}

	}

	/**
	 * Runs once a chapter's last speech is dismissed. Chapter 0 starts the transition at
	 * gameStep 0, chapter 1 opens the buy panel, and chapter 2 opens the forge; the rest only close
	 * the text.
	 */
	public void advanceDialogue() {
		switch (chapter) {
		case 1: {
			textActive = false;
			setState(STATE_BUY);
		}
			break;
		case 2: {
			textActive = false;
			setState(STATE_FORGE);
		}
			break;
		case 0:
			textActive = false;
			setState(STATE_TRANSITION);
			// drawTransition reads gameStep when its animation finishes, and 0 leads to loading
			// rather than the credits.
			game.gameStep = 0;
			break;
		case 3:
		case 4:
		case 5:
			textActive = false;
			break;

		case 6: {
			textActive = false;
		}
			break;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			textActive = false;
		}
	}

	/**
	 * Closes four black bars from the screen edges over 24 frames. Side bars get 6 pixels wider
	 * and the top and bottom bars 7 pixels taller per frame, so at frame 23 each side bar is 138
	 * wide and each top or bottom bar 161 high, covering the full 240 by 320. The next frame picks
	 * the next screen.
	 */
	private void drawTransition(Graphics g) {
		game.camera.setPosition(0, 0);
		if (selection < 24) {
			Painter.draw((byte) 1, game.camera.x, game.camera.y, selection * 6,
					SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0,
					2000);
			Painter.draw((byte) 1, game.camera.x
					+ SCREEN_WIDTH - selection * 6, game.camera.y,
					selection * 6, SCREEN_HEIGHT, true, Graphics.TOP
							| Graphics.LEFT, 0, 2000);
			Painter.draw((byte) 1, game.camera.x, game.camera.y, SCREEN_WIDTH,
					7 * selection, true, Graphics.TOP | Graphics.LEFT, 0, 2000);
			Painter.draw((byte) 1, game.camera.x, game.camera.y + SCREEN_HEIGHT - 7
					* selection, SCREEN_WIDTH, 7 * selection, true,
					Graphics.TOP | Graphics.LEFT, 0, 2000);
			selection++;
		} else {
			// gameStep -1 leads to the credits. A dead hero restarts at gameStep 0 with full hp
			// and the map cursor reset, at the same spawn point as map place 0. Otherwise loading
			// begins, which leads to the slide-out and nextStage.
			if (game.gameStep == -1) {
				setState(STATE_CREDITS);
			} else if (game.hero.hp <= 0) {
				game.gameStep = 0;
				setState(STATE_LOADING);
				game.hero.posX = 397;
				game.hero.posY = 40;
				game.hero.hp = game.hero.maxHp;
				mapCursor = 0;
			} else {
				setState(STATE_LOADING);
			}
		}
	}

	/**
	 * Reverse of drawTransition over 24 frames. The side bars shrink 6 pixels per frame from 126
	 * wide at frame 0, and the top and bottom bars shrink from 161 high to 0 at frame 23,
	 * uncovering the screen before nextStage runs.
	 */
	private void drawSlideOut(Graphics g, int offsetX, int offsetY) {
		if (selection < 24) {
			Painter.draw((byte) 1, game.camera.x, game.camera.y, 120 - (selection - 1)
					* 6, SCREEN_HEIGHT, true, Graphics.TOP | Graphics.LEFT, 0,
					2000);
			Painter.draw((byte) 1, game.camera.x + 120 + (selection - 1) * 6,
					game.camera.y, 120 - (selection - 1) * 6, SCREEN_HEIGHT,
					true, Graphics.TOP | Graphics.LEFT, 0, 2000);
			Painter.draw((byte) 1, game.camera.x, game.camera.y, SCREEN_WIDTH,
					7 * (23 - selection), true, Graphics.TOP | Graphics.LEFT,
					0, 2000);
			Painter.draw((byte) 1, game.camera.x, game.camera.y + SCREEN_HEIGHT - 7
					* (23 - selection), SCREEN_WIDTH, 7 * (23 - selection),
					true, Graphics.TOP | Graphics.LEFT, 0, 2000);
			selection++;
		} else {
			nextStage();
		}
	}

	/**
	 * gameStep below 100 enters play, exactly 100 opens the place map, and anything larger starts
	 * intro scene gameStep - 110. Main menu row 0 sets 110, which starts scene 0.
	 */
	public void nextStage() {
		if (game.gameStep < 100) {
			setState(STATE_GAME);
		} else if (game.gameStep == 100) {
			setState(STATE_PLACE_MAP);
		} else {
			setState(STATE_INTRO_SCENE);
			game.startScene(game.gameStep - 110);
		}
	}

	private void drawAbout(Graphics g) {
		Painter.draw((byte) 4, "关      于", 120, 20,
				Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		g.setFont(smallFont);
		for (int i = 0; i < aboutLines.length; i++) {
			Painter.draw((byte) 4, aboutLines[i], 120, 50 + i * 30,
					Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
		}

		Painter.draw((byte) 4, "返回", 239 + Camera.x, 319 + Camera.y,
				Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 1);
	}

	private void drawHelp(Graphics g) {
		int linesPerPage = 7;
		// Pages needed, rounding up: (19 - 1) / 7 + 1 = 3.
		helpPageCount = (helpLines.length - 1) / linesPerPage + 1;
		// Wraps a selection outside 0 to pageCount - 1 back into range, for example -1 to 2 and 3
		// to 0; the help keys clamp instead of wrapping.
		if (selection >= helpPageCount || selection < 0) {
			selection = (selection + helpPageCount) % helpPageCount;
		}
		int startIndex = selection * linesPerPage;
		Painter.draw((byte) 4, "游戏帮助", 121 + Camera.x, 25 + Camera.y,
				Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 111);
		for (int i = 0; i < linesPerPage && startIndex + i < helpLines.length; i++) {
			Painter.draw((byte) 4, helpLines[startIndex + i], Camera.x
					+ 120, 55 + i * 30 + Camera.y, Graphics.TOP
					| Graphics.HCENTER, 0xF0F0FF, 111);
		}

		// An arrow shows only where another page exists in that direction.
		if (selection != 0) {
			Painter.draw((byte) 4, "<<", 119 + Camera.x, 280 + Camera.y,
					Graphics.TOP | Graphics.RIGHT, 0xF0F0FF, 111);
		}
		if (selection != helpPageCount - 1) {
			Painter.draw((byte) 4, ">>", 121 + Camera.x, 280 + Camera.y,
					Graphics.TOP | Graphics.LEFT, 0xF0F0FF, 111);
		}
		Painter.draw((byte) 4, "返回", 239 + Camera.x, 319 + Camera.y,
				Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 111);
	}

	/**
	 * Stores the key and routes it by state. While dialogue is showing it only records a page
	 * request, so no state handles keys until the text closes.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		if (textActive) {
			switch (lastKey) {
			case KEY_FIRE:
			case KEY_NUM5:
				textRequest = true;
				break;
			}
			return;
		}
		switch (state) {
		// Any key skips the current splash; drawSplash takes the same path when it times out.
		case STATE_SPLASH_1: {
			Painter.playSound(40);
			setState(STATE_SPLASH_2);
		}
			break;
		case STATE_SPLASH_2: {
			Painter.playSound(54);
			setState(STATE_MENU_SLIDE);
			// Track 0 starts as the menu appears.
			sound.play(0);
		}
			break;
		case STATE_MENU_SLIDE: {
			// Keys are ignored until the slide-in reaches frame 16, when every entry is in place.
			if (selection < 16) {
				return;
			}
			switch (keyCode) {
			case KEY_UP:
				if (menuCursor > 0) {
					menuCursor--;
				}
				break;
			case KEY_DOWN:
				if (menuCursor < 5) {
					menuCursor++;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				// Row 0 resets the hero and sets gameStep 110, so loading ends in intro scene 0.
				// Row 1 calls newGame before loading, and the gameStep it leaves decides the route
				// in nextStage. Row 5 stops the sound and quits.
				switch (menuCursor) {
				case 0: {
					Painter.playSound(37);
					game.hero.reset();
					game.gameStep = 110;
					setState(STATE_LOADING);
					break;
				}
				case 1: {
					game.newGame();
					setState(STATE_LOADING);
					break;
				}
				case 2: {
					setState(STATE_SOUND_SETTINGS);
					break;
				}
				case 3: {
					setState(STATE_HELP);
					break;
				}
				case 4: {
					setState(STATE_ABOUT);
					break;
				}
				case 5: {
					sound.stop();
					GameMIDlet.quitApp();
					break;
				}
				}
				break;
			}
			break;
		}
		// Row 0 turns sound on and row 1 turns it off. On restarts track 0 after a stop, off only
		// stops it, and either choice returns to lastState.
		case STATE_SOUND_SETTINGS: {
			switch (keyCode) {
			case KEY_UP:
				selection = 0;
				break;
			case KEY_DOWN:
				selection = 1;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				if (selection == 1) {
					sound.stop();
				} else {
					sound.stop();
					sound.play(0);
				}
				setState(lastState);
				break;
			case KEY_SOFT_RIGHT:
				setState(lastState);
				break;
			default:
				break;
			}
			break;
		}
		case STATE_HELP: {
			switch (keyCode) {
			case KEY_LEFT:
				if (selection > 0) {
					selection--;
				}
				break;
			case KEY_RIGHT:
				if (selection < helpPageCount - 1) {
					selection++;
				}
				break;
			case KEY_SOFT_RIGHT:
				selection = 0;
				setState(lastState);
				break;
			}
			break;
		}
		case STATE_ABOUT: {
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(lastState);
				break;
			}
			break;
		}
		case STATE_GAME: {
			game.handleKey(keyCode);
			switch (keyCode) {
			case KEY_SOFT_LEFT:
				setState(STATE_SYSTEM_MENU);
				break;
			case KEY_SOFT_RIGHT:
				setState(STATE_CHARACTER_STATUS);
				break;
			}
			break;
		}
		case STATE_PAUSED: {
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_GAME);
				break;
			}
			break;
		}
		case STATE_SYSTEM_MENU: {
			switch (keyCode) {
			// Four options that wrap in both directions; the pressed flags light the arrows in
			// drawMenuFrame until the key is released.
			case KEY_LEFT:
				leftPressed = true;
				if (selection > 0) {
					selection--;
				} else {
					selection = 3;
				}

				break;
			case KEY_RIGHT:
				rightPressed = true;
				if (selection < 3) {
					selection++;
				} else {
					selection = 0;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				switch (selection) {
				case 0: {
					setState(STATE_GAME);
					break;
				}
				case 1: {
					setState(STATE_SOUND_SETTINGS);
					break;
				}
				case 2: {
					setState(STATE_HELP);
					break;
				}
				case 3: {
					// STATE_EXIT's paint calls exitGame, which saves and returns to the main menu.
					setState(STATE_EXIT);
					game.camera.setPosition(0, 0);
					break;
				}
				}
				break;
			case KEY_SOFT_RIGHT:
				setState(STATE_GAME);
				break;
			default:
				break;
			}
			break;
		}
		case STATE_FORGE: {
			switch (keyCode) {
			// Forge rows are 0 for the first weapon choice, 1 for the second weapon choice and 2
			// for armor. Row 1 exists only when secondSlot is nonzero. The weapon rows are skipped
			// once weaponIndex reaches 9, and the armor row once armorIndex reaches 6, matching
			// what drawItemStatus shows.
			case KEY_UP:
				selection = Math.max(selection - 1, 0);
				if (secondSlot == 0 && selection == 1) {
					selection = 0;
					if (game.hero.weaponIndex >= 9)
						selection = 2;
				}
				break;
			case KEY_DOWN:
				selection = Math.min(selection + 1, 2);
				if (secondSlot == 0 && selection == 1) {
					selection = 2;
					if (game.hero.armorIndex >= 6) {
						selection = 0;
					}
				}
				break;
			case KEY_FIRE:
			case KEY_SOFT_LEFT:
				// Each row charges the price of the item it shows and equips it only if gold
				// covers the price; the armor row always buys index armorIndex + 1.
				switch (selection) {
				case 0:
					if (game.hero.gold >= game.weaponPrices[firstSlot]) {
						game.hero.gold -= game.weaponPrices[firstSlot];
						game.hero.weaponIndex = firstSlot;
					}
					break;
				case 1:
					if (game.hero.gold >= game.weaponPrices[secondSlot]) {
						game.hero.gold -= game.weaponPrices[secondSlot];
						game.hero.weaponIndex = secondSlot;
					}
					break;
				case 2:
					if (game.hero.gold >= game.defensePrices[game.hero.armorIndex + 1]) {
						game.hero.gold -= game.defensePrices[game.hero.armorIndex + 1];
						game.hero.armorIndex++;
					}
					break;
				}
				// falls through: leaving the forge either way
			case KEY_SOFT_RIGHT:
				setState(STATE_GAME);
			}
			break;
		}
		case STATE_CHARACTER_STATUS: {
			switch (keyCode) {

			case KEY_SOFT_RIGHT:
				setState(STATE_GAME);
				break;
			}
			break;
		}
		case STATE_BUY: {
			switch (keyCode) {
			case KEY_SOFT_RIGHT:
				setState(STATE_GAME);
				purchaseCount = 0;
				break;
			case KEY_LEFT:
				// Clamped at 0.
				purchaseCount = (byte) Math.max(purchaseCount - 1, 0);
				leftPressed = true;
				break;
			case KEY_RIGHT:
				// At most 9 - bunCount can be bought, so this screen never takes bunCount past
				// 9; for example, bunCount 3 allows 6.
				purchaseCount = (byte) Math.min(purchaseCount + 1, 9 - game.bunCount);
				rightPressed = true;
				break;
			// Leaves the panel first, then charges 50 gold per bun only if the whole amount is
			// affordable; otherwise nothing is bought. For example, 3 buns cost 150. The count
			// resets either way.
			case KEY_SOFT_LEFT:
				setState(STATE_GAME);
				if (game.hero.gold >= purchaseCount * 50) {
					game.hero.gold -= purchaseCount * 50;
					game.bunCount += purchaseCount;
				}
				purchaseCount = 0;
				break;
			}
			break;
		}
		case STATE_TASK: {
			// Any key closes the task panel.
			setState(STATE_GAME);
			break;

		}
		case STATE_PLACE_MAP: {
			switch (keyCode) {
			case KEY_NUM5:
			case KEY_SOFT_LEFT:
			case KEY_FIRE: {

				// The place index times 10 becomes gameStep, which is below 100, so after the
				// transition, loading and slide-out, nextStage enters play. Each case sets that
				// place's spawn point; for example, place 2 gives gameStep 20 and position (329,
				// 285).
				game.gameStep = (byte) (mapCursor * 10);
				switch (game.gameStep) {
				case 0:
					game.hero.posX = 397;
					game.hero.posY = 40;
					break;
				case 10:
					game.hero.posX = 15;
					game.hero.posY = 540;
					break;
				case 20:
					game.hero.posX = 329;
					game.hero.posY = 285;
					break;
				case 30:
					game.hero.posX = 556;
					game.hero.posY = 631;
					break;
				case 40:
					game.hero.posX = 21;
					game.hero.posY = 565;
					break;
				case 50:
					game.hero.posX = 20;
					game.hero.posY = 694;
					break;
				case 60:
					game.hero.posX = 409;
					game.hero.posY = 72;
					break;
				}
				setState(STATE_TRANSITION);
			}
				break;
			// Each direction has a table giving every place's neighbour. The cursor moves there if
			// that place is unlocked (index at most game.stage); if not, it tries that neighbour's
			// own neighbour once, and otherwise it stays. For example, RIGHT from place 1 with
			// stage 1 finds place 2 locked, whose right neighbour is 0, so the cursor goes to 0.
			case KEY_UP: {
				byte destination[] = { 5, 2, 3, 3, 4, 4, 0 };
				if (destination[mapCursor] <= game.stage) {
					mapCursor = destination[mapCursor];
				} else if (destination[destination[mapCursor]] <= game.stage) {
					mapCursor = destination[destination[mapCursor]];
				}
			}
				break;
			case KEY_DOWN: {
				byte destination[] = { 6, 1, 1, 2, 5, 0, 6 };
				if (destination[mapCursor] <= game.stage) {
					mapCursor = destination[mapCursor];
				} else if (destination[destination[mapCursor]] <= game.stage) {
					mapCursor = destination[destination[mapCursor]];
				}
			}
				break;
			case KEY_LEFT: {
				byte destination[] = { 2, 1, 1, 3, 5, 0, 0 };
				if (destination[mapCursor] <= game.stage) {
					mapCursor = destination[mapCursor];
				} else if (destination[destination[mapCursor]] <= game.stage) {
					mapCursor = destination[destination[mapCursor]];
				}
			}
				break;
			case KEY_RIGHT: {
				byte destination[] = { 6, 2, 0, 2, 4, 4, 6 };
				if (destination[mapCursor] <= game.stage) {
					mapCursor = destination[mapCursor];
				} else if (destination[destination[mapCursor]] <= game.stage) {
					mapCursor = destination[destination[mapCursor]];
				}
			}
			}
			break;
		}
		}
	}

	/**
	 * Any release clears both arrow highlights, whichever key it was.
	 */
	public void keyReleased(int keyCode) {
		leftPressed = false;
		rightPressed = false;
		if (state == STATE_GAME) {
			game.releaseKey();
		}
	}

	/**
	 * Black background with image 29 centered, then the scene figures held by the camera; the
	 * speaker marker reads the first two of those figures' positions.
	 */
	public void drawIntro(Graphics g) {
		fillBackground(g, 0x0);
		Painter.draw(29, 120, 160, Graphics.HCENTER | Graphics.VCENTER,
				(byte) 0, 1);
		game.camera.drawFigures(g, game.camera.sceneFigures);
	}

	public void drawFrame(Graphics g, int x, int y) {
		Painter.draw(23, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 1002);
	}

	private void drawSoundSettings(Graphics g, int dx, int dy) {
		Painter.draw((byte) 4, "声音设置", 121 + dx, 30 + dy,
				Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 1);
		Painter.draw(g, "声音开", 120 + dx, 60 + dy, Graphics.TOP
				| Graphics.HCENTER, 0xF0F0FF);
		Painter.draw(g, "声音关", 120 + dx, 90 + dy, Graphics.TOP
				| Graphics.HCENTER, 0xF0F0FF);
		// The cursor sits 2 pixels below each option: 62 for row 0 and 92 for row 1.
		Painter.draw(41, 20 + dx, 62 + 30 * selection + dy,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 10);
		Painter.draw((byte) 4, "返回", 239 + Camera.x, 319 + Camera.y,
				Graphics.BOTTOM | Graphics.RIGHT, 0xF0F0FF, 10);
	}

	/**
	 * Entries are drawn in sorted order and the count is reset, so each frame starts with an empty
	 * queue.
	 */
	private void flushDrawQueue(Graphics g) {
		sortDrawQueue();
		for (int i = 0; i < Painter.drawCount; i++) {
			Painter.draw(g, Painter.drawQueue[i]);
		}
		Painter.drawCount = 0;
	}

	// Insertion sort of the queued draw calls by depth
	private void sortDrawQueue() {
		int i = 0;
		// Sorts ascending by each entry's drawDepth, so lower values are drawn first and end up
		// underneath. The strict comparison keeps entries of equal depth in queue order; for
		// example, depths 5, 2, 2 become 2, 2, 5 with the two 2s in their original order.
		for (int j = 1; j < Painter.drawCount; j++) {
			if (Painter.drawDepth[Painter.drawQueue[j]] < Painter.drawDepth[Painter.drawQueue[j - 1]]) {
				int k = Painter.drawQueue[j];
				int n = j - 1;
				// The do-while shifts at least once because entry j is already known to sort
				// before entry j - 1.
				do {
					Painter.drawQueue[n + 1] = Painter.drawQueue[n];
				} while (--n >= 0
						&& Painter.drawDepth[k] < Painter.drawDepth[Painter.drawQueue[n]]);
				Painter.drawQueue[n + 1] = k;
			}
		}
	}

	private void drawMenuFrame(Graphics g, int dx, int dy) {
		// Centers the panel from the camera origin. The arrows use image 52's 5 by 9 frames at x 0
		// and 5, or at 10 and 15 while pressed.
		int x = dx + 120 - 45;
		int y = dy + 160 - 11;
		Painter.draw(38, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
		Painter.draw(52, x + 11, y + 6, leftPressed ? 10 : 0, 0, 5, 9,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
		Painter.draw(52, x + 75, y + 6, rightPressed ? 15 : 5, 0, 5, 9,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
		// System menu rows 0 to 3 show label strips 1, 4, 2 and 6; strips 1, 4 and 2 are also main
		// menu rows 1, 2 and 3.
		byte[] barOrder = { 1, 4, 2, 6 };
		Painter.draw(35, x + 20, y + 5, barRects[barOrder[selection]],
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2001);
	}

	public void drawPurchasePanel(Graphics g, int dx, int dy) {
		int x = dx + 120 - 70;
		int y = dy + 160 - 65;
		Painter.draw(53, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		Painter.draw(30, x + 15, y + 10, 0, 0, 16, 16,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		Painter.draw(52, x + 71 + 30, y + 13, leftPressed ? 10 : 0, 0, 5, 9,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		Painter.draw(52, x + 86 + 30, y + 13, rightPressed ? 15 : 5, 0, 5, 9,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		// The count sits between the arrows, and the price below it is purchaseCount * 50, the
		// same rate keyPressed charges.
		game.drawNumber((byte) 46, purchaseCount, x + 85 + 30, y + 21, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		Painter.draw((byte) 1, x + 11, y + 60, 30, 15, true,
				Graphics.TOP | Graphics.LEFT, 3231854, 2000);
		game.drawNumber((byte) 46, purchaseCount * 50, x + 86, y + 108, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
	}

	public void drawTaskPanel(Graphics g, int dx, int dy) {
		String[] missions = { "\u524d\u5f80\u988d\u5ddd!",
				"\u6f5c\u5165\u6d1b\u9633!", "\u864e\u7262\u5173\u4e4b\u6218!",
				"\u767d\u9a6c\u6218\u573a!", "\u5b98\u6e21\u4e4b\u6218!",
				"\u51b3\u6218\u4ed3\u4ead!" };
		// A filled black box, then two outline rectangles one pixel apart as its border.
		Painter.draw((byte) 1, dx + 120 - 50, dy + 160 - 30, 100, 60, true,
				Graphics.TOP | Graphics.LEFT, 0, 0);
		Painter.draw((byte) 1, dx + 120 - 50, dy + 160 - 30, 100, 60, false,
				Graphics.TOP | Graphics.LEFT, 13295076, 0);
		Painter.draw((byte) 1, dx + 120 - 50 + 1, dy + 160 - 30 + 1, 98, 58,
				false, Graphics.TOP | Graphics.LEFT, 6386561, 0);
		g.setFont(largeFont);
		Painter.draw((byte) 4, "当前任务", dx + 120, dy + 160 - 30 + 8,
				Graphics.TOP | Graphics.HCENTER, 16777215, 0);
		g.setFont(smallFont);
		// missions is indexed by game.stage - 1, so this panel needs stage 1 to 6.
		Painter.draw((byte) 4, missions[game.stage - 1], dx + 120 - 50 + 5,
				dy + 160 - 30 + 28, Graphics.TOP | Graphics.LEFT, 16777215, 0);
	}

	public void drawMap(Graphics g, int dx, int dy) {
		fillBackground(g, 0);
		Painter.draw(0, dx, dy + 15, Graphics.TOP | Graphics.LEFT,
				(byte) 0, 0);
		String[] places = { "\u8bb8\u660c", "\u988d\u5ddd", "\u6d1b\u9633",
				"\u864e\u7262\u5173", "\u767d\u9a6c", "\u5b98\u6e21",
				"\u4ed3\u4ead" };
		byte[][] flagRects = { { 0, 0, 9, 10 }, { 9, 0, 7, 10 },
				{ 16, 0, 1, 10 } };
		byte[] flagFrames = { 0, 1, 2, 1 };
		byte[] flagOffsets = { 0, 1, 4, 1 };
		// Place positions relative to the map image, which is drawn 15 pixels below dy; the flags
		// and the cursor add 15 to match.
		short[][] placePositions = { { 103, 57 }, { 17, 88 }, { 55, 57 },
				{ 28, 32 }, { 133, 3 }, { 103, 26 }, { 124, 72 } };
		// Animated flag on every unlocked place
		for (int i = 0; i < game.stage + 1; i++) {
			// frameCount % 8 / 2 steps through 0 to 3, changing every two frames. For example,
			// frame 5 gives step 2, the narrow 1-pixel flag frame shifted 4 pixels.
			Painter.draw(51, dx + placePositions[i][0] - 4
					+ flagOffsets[GameMIDlet.frameCount % 8 / 2], dy
					+ placePositions[i][1] + 15,
					flagRects[flagFrames[GameMIDlet.frameCount % 8 / 2]],
					Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
		}
		Painter.draw(34, dx + placePositions[mapCursor][0] - 7, dy
				+ placePositions[mapCursor][1] + 15, 135, 0, 14, 19,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
		// The name bar and place name are drawn at fixed screen positions, not offset by dx and
		// dy.
		Painter.draw(23, 0, 219, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
		g.setFont(largeFont);
		Painter.draw((byte) 4, places[mapCursor], 12, 227,
				Graphics.TOP | Graphics.LEFT, 16777215, 0);
	}

	public void drawCharacterStatus(Graphics g, int dx, int dy) {
		Painter.draw(50, dx, dy, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		game.drawNumber((byte) 46, game.hero.hp, dx + 53, dy + 13, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		game.drawNumber((byte) 46, game.hero.maxHp, dx + 60, dy + 13, 0,
				Graphics.BOTTOM | Graphics.LEFT, 2000);
		game.drawNumber((byte) 46, game.hero.mp, dx + 53, dy + 25, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		game.drawNumber((byte) 46, game.hero.maxMp, dx + 60, dy + 25, 0,
				Graphics.BOTTOM | Graphics.LEFT, 2000);
		game.drawNumber((byte) 46, game.hero.attack, dx + 46, dy + 38, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		game.drawNumber((byte) 46, game.hero.attackBonus, dx + 53, dy + 38, 0,
				Graphics.BOTTOM | Graphics.LEFT, 2000);
		game.drawNumber((byte) 46, game.hero.defense, dx + 46, dy + 50, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		game.drawNumber((byte) 46, game.hero.defenseBonus, dx + 53, dy + 50, 0,
				Graphics.BOTTOM | Graphics.LEFT, 2000);
		game.drawNumber((byte) 46, game.hero.level, dx + 46, dy + 61, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		// Experience still needed: level * (level + 1) * 5 - exp, for example 60 - exp at level 3.
		game.drawNumber((byte) 46, game.hero.level * (game.hero.level + 1) * 5
				- game.hero.exp, dx + 81, dy + 61, 0,
				Graphics.BOTTOM | Graphics.LEFT, 2000);
		game.drawNumber((byte) 46, game.hero.rage, dx + 48, dy + 146, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		game.drawNumber((byte) 46, game.hero.maxRage, dx + 108, dy + 146, 0,
				Graphics.BOTTOM | Graphics.RIGHT, 2000);
		Painter.draw(31, dx + 9, dy + 84,
				game.itemIcons[game.weaponIds[game.hero.weaponIndex]],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
		// The tier number index % 3 + 1 (1 to 3) is shown only for weapon indices below 9; armor
		// uses the same rule below 6.
		if (game.hero.weaponIndex < 9) {
			game.drawNumber((byte) 46, game.hero.weaponIndex % 3 + 1, dx + 9 + 13,
					dy + 84, 1, Graphics.BOTTOM | Graphics.LEFT, 2000);
		}
		g.setFont(mediumFont);
		Painter.draw((byte) 4, game.weaponNames[game.hero.weaponIndex],
				dx + 39, dy + 67, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 2000);

		Painter.draw(31, dx + 9, dy + 114,
				game.itemIcons[game.defenseIds[game.hero.armorIndex]],
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2000);
		if (game.hero.armorIndex < 6) {
			game.drawNumber((byte) 46, game.hero.armorIndex % 3 + 1, dx + 9 + 13,
					dy + 114, 1, Graphics.BOTTOM | Graphics.LEFT, 2000);
		}
		Painter.draw((byte) 4, game.defenseNames[game.hero.armorIndex],
				dx + 39, dy + 97, Graphics.TOP | Graphics.LEFT, 0xFFFF00, 2000);
	}

	public void drawItemStatus(Graphics g, int dx, int dy) {
		// Rows are 17 pixels apart from y + 10: first weapon choice, second weapon choice, then
		// armor. The cursor at y + 13 + 17 * selection lines up with them.
		int x = dx + 120 - 70;
		int y = dy + 160 - 65;
		Painter.draw(53, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		Painter.draw((byte) 1, x + 30, y + 13, 25, 9, true,
				Graphics.TOP | Graphics.LEFT, 3231854, 2000);
		// Forces the cursor off a row whose item line is no longer drawn. Maxed weapons move it to
		// armor, and maxed armor moves it from the armor row to the first weapon row.
		if (game.hero.weaponIndex >= 9)
			selection = 2;
		else if (game.hero.armorIndex >= 6 && selection == 2)
			selection = 0;
		if (game.hero.weaponIndex < 9) {
			// Upgrade paths: indices 2, 5 and 8 branch to two choices (3 or 6, 9 or 10, 11 or 10).
			// Every other index below 9 offers only index + 1, with secondSlot 0 hiding the second
			// row; for example, weaponIndex 4 offers 5.
			switch (game.hero.weaponIndex) {
			case 2:
				firstSlot = 3;
				secondSlot = 6;
				break;
			case 5:
				firstSlot = 9;
				secondSlot = 10;
				break;
			case 8:
				firstSlot = 11;
				secondSlot = 10;
				break;
			default:
				firstSlot = (byte) (game.hero.weaponIndex + 1);
				secondSlot = 0;
				break;
			}
			// The left column shows the current item and the right column the offered one.
			Painter.draw(31, x + 15, y + 10,
					game.itemIcons[game.weaponIds[game.hero.weaponIndex]],
					Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
			game.drawNumber((byte) 46, game.hero.weaponIndex % 3 + 1,
					x + 15 + 13, y + 10 + 16, 0, Graphics.BOTTOM | Graphics.LEFT, 2000);
			Painter.draw(31, x + 55, y + 10,
					game.itemIcons[game.weaponIds[firstSlot]],
					Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
			if (firstSlot < 9) {
				game.drawNumber((byte) 46, firstSlot % 3 + 1,
						x + 55 + 13, y + 10 + 16, 0,
						Graphics.BOTTOM | Graphics.LEFT, 2000);
			}
			if (secondSlot != 0) {
				Painter.draw(
						31,
						x + 15,
						y + 10 + 17,
						game.itemIcons[game.weaponIds[game.hero.weaponIndex]],
						Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
				game.drawNumber((byte) 46, game.hero.weaponIndex % 3 + 1,
						x + 15 + 13, y + 10 + 17 + 16, 0,
						Graphics.BOTTOM | Graphics.LEFT, 2000);
				Painter.draw(31, x + 55, y + 10 + 17,
						game.itemIcons[game.weaponIds[secondSlot]],
						Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
				if (firstSlot < 9) {
					game.drawNumber((byte) 46, firstSlot % 3 + 1,
							x + 55 + 13, y + 10 + 17 + 16, 0,
							Graphics.BOTTOM | Graphics.LEFT, 2000);
				}
			}
		}
		// The armor row shows the current piece and armorIndex + 1, with a tier number on the
		// offered piece only when its index is below 6.
		if (game.hero.armorIndex < 6) {
			Painter.draw(31, x + 15, y + 10 + 34,
					game.itemIcons[game.defenseIds[game.hero.armorIndex]],
					Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
			game.drawNumber((byte) 46, game.hero.armorIndex % 3 + 1,
					x + 15 + 13, y + 10 + 34 + 16, 0,
					Graphics.BOTTOM | Graphics.LEFT, 2000);
			Painter.draw(31,
					x + 55,
					y + 10 + 34,
					game.itemIcons[game.defenseIds[game.hero.armorIndex + 1]],
					Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
			if (game.hero.armorIndex + 1 < 6) {
				game.drawNumber((byte) 46, (game.hero.armorIndex + 1) % 3 + 1,
						x + 55 + 13, y + 10 + 34 + 16, 0,
						Graphics.BOTTOM | Graphics.LEFT, 2000);
			}
		}
		Painter.draw(58, x + 37, y + 13 + 17 * selection,
				Graphics.TOP | Graphics.LEFT, (byte) 0, 2000);
		g.setFont(smallFont);
		// Name and price of the highlighted choice are drawn below the rows; the price is what
		// keyPressed charges for that row.
		Painter.draw((byte) 4,
				selection < 2 ? game.weaponNames[selection == 0 ? firstSlot : secondSlot]
						: game.defenseNames[game.hero.armorIndex + 1], x + 27,
				y + 74, Graphics.TOP | Graphics.LEFT, 0xFF0000, 2000);
		game.drawNumber((byte) 46, selection < 2
				? game.weaponPrices[selection == 0 ? firstSlot : secondSlot]
				: game.defensePrices[game.hero.armorIndex + 1], x + 101,
				y + 109, 0, Graphics.BOTTOM | Graphics.RIGHT, 2000);
	}

	/**
	 * Called when the canvas is shown again. From pause it re-enters the game with pauseFlag set,
	 * so the next paint draws one world frame and drops back to paused; the right soft key resumes
	 * play.
	 */
	public void showNotify() {
		if (state == STATE_PAUSED) {
			setState(STATE_GAME);
			pauseFlag = true;
			repaint();
		}
	}

	/**
	 * Called when the canvas is hidden; only a running game is paused, and other screens keep
	 * their state.
	 */
	public void hideNotify() {
		if (state == STATE_GAME) {
			setState(STATE_PAUSED);
			repaint();
		}
	}
}
