import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The draw queue. Each call queues one entry with a depth; GameScreen sorts the queue by depth
 * and draws it at the end of every paint. A byte first argument 1 queues a rectangle, 4 a text;
 * an int first argument is an image index. A nonzero mirror byte draws the image mirrored.
 */
public class Painter {
	static final int QUEUE_SIZE = 1024;
	static int drawCount;
	static int[] drawQueue = new int[QUEUE_SIZE];
	static int[] drawDepth = new int[QUEUE_SIZE];
	/** Per entry: type, image, x, y, sx, sy, width, height, anchor, mirror or fill, color */
	static int[][] entries = new int[QUEUE_SIZE][11];
	static String[] texts = new String[QUEUE_SIZE];
	static Image[] images = new Image[64];

	static Image loadImage(int index) {
		if (images[index] == null) {
			try {
				images[index] = Image.createImage("/" + index + ".png");
			} catch (IOException e) {
			}
		}
		return images[index];
	}

	static void playSound(int id) {
		SoundManager.open(id, 1);
	}

	private static void queue(int type, int image, int x, int y, int sx, int sy,
			int w, int h, int anchor, int flag, int color, String text, int depth) {
		int id = drawCount;
		int[] e = entries[id];
		e[0] = type;
		e[1] = image;
		e[2] = x;
		e[3] = y;
		e[4] = sx;
		e[5] = sy;
		e[6] = w;
		e[7] = h;
		e[8] = anchor;
		e[9] = flag;
		e[10] = color;
		texts[id] = text;
		drawQueue[drawCount] = id;
		drawDepth[id] = depth;
		drawCount++;
	}

	static void draw(int image, int x, int y, int anchor, byte mirror, int depth) {
		Image img = loadImage(image);
		draw(image, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, mirror, depth);
	}

	static void draw(int image, int x, int y, int sx, int sy, int w, int h,
			int anchor, byte mirror, int depth) {
		queue(0, image, x, y, sx, sy, w, h, anchor, mirror, 0, null, depth);
	}

	static void draw(int image, int x, int y, short[] rect, int anchor,
			byte mirror, int depth) {
		draw(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, mirror, depth);
	}

	static void draw(int image, int x, int y, byte[] rect, int anchor,
			byte mirror, int depth) {
		draw(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, mirror, depth);
	}

	static void draw(byte type, int x, int y, int w, int h, boolean fill,
			int anchor, int color, int depth) {
		queue(type, 0, x, y, 0, 0, w, h, anchor, fill ? 1 : 0, color, null, depth);
	}

	static void draw(byte type, String text, int x, int y, int anchor,
			int color, int depth) {
		queue(type, 0, x, y, 0, 0, 0, 0, anchor, 0, color, text, depth);
	}

	static void draw(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	static void draw(Graphics g, int id) {
		int[] e = entries[id];
		switch (e[0]) {
		case 1:
			g.setColor(e[10]);
			if (e[9] != 0) {
				g.fillRect(e[2], e[3], e[6], e[7]);
			} else {
				g.drawRect(e[2], e[3], e[6], e[7]);
			}
			break;
		case 4:
			draw(g, texts[id], e[2], e[3], e[8], e[10]);
			break;
		default:
			g.drawRegion(loadImage(e[1]), e[4], e[5], e[6], e[7],
					e[9] != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, e[2],
					e[3], e[8]);
			break;
		}
	}
}
