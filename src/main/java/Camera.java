import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current place's map and the view on it. A place is the text file /place<n>.txt: one
 * character a tile and one line a tile row, then the spawn rows, one line each: gameStep x y kind
 * maxHp attack defense chapter count.
 */
public class Camera {
	/** Tile types by character; each is one 16x16 cell of image 1 in this order. */
	static final String TILE_CHARS = ".#ESBT";
	static final int GROUND = 0;
	static final int EXIT = 2;
	static final int SHOPKEEPER = 3;
	static final int BLACKSMITH = 4;
	static final int TOWNSPERSON = 5;
	/** The view's top-left in world pixels */
	static int x;
	static int y;
	int tileWidth = 16;
	int tileHeight = 16;
	/** columns, rows */
	int[] mapTiles = { 15, 20 };
	byte[] tiles = new byte[15 * 20];
	/** Every spawn row of the place, with its gameStep in column 8 */
	short[][] placeRows = new short[0][];
	/** The rows of the current gameStep: x, y, kind, maxHp, attack, defense, chapter, count */
	short[][] spawns = new short[0][];
	/** The two figures of the opening scene: the hero and the messenger */
	short[][] sceneFigures = { { 0, 0 }, { 0, 0 } };

	public void setPosition(int x, int y) {
		Camera.x = x;
		Camera.y = y;
	}

	public void load(int place) {
		Vector rows = new Vector();
		Vector waves = new Vector();
		StringBuffer buffer = new StringBuffer();
		try {
			InputStream in = getClass().getResourceAsStream("/place" + place + ".txt");
			for (int c = in.read(); c >= 0; c = in.read()) {
				buffer.append((char) c);
			}
			in.close();
		} catch (Exception e) {
		}
		String text = buffer.toString();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0) {
				continue;
			}
			if (line.charAt(0) >= '0' && line.charAt(0) <= '9') {
				waves.addElement(parseRow(line));
			} else {
				rows.addElement(line);
			}
		}
		int columns = ((String) rows.elementAt(0)).length();
		mapTiles = new int[] { columns, rows.size() };
		tiles = new byte[columns * rows.size()];
		for (int row = 0; row < rows.size(); row++) {
			for (int col = 0; col < columns; col++) {
				tiles[row * columns + col] = (byte) TILE_CHARS
						.indexOf(((String) rows.elementAt(row)).charAt(col));
			}
		}
		placeRows = new short[waves.size()][];
		waves.copyInto(placeRows);
	}

	/** gameStep first, then the eight numbers of a spawn row */
	private static short[] parseRow(String line) {
		short[] row = new short[9];
		int start = 0;
		for (int i = 0; i < 9; i++) {
			int end = line.indexOf(' ', start);
			if (end < 0) {
				end = line.length();
			}
			row[(i + 8) % 9] = (short) Integer.parseInt(line.substring(start, end));
			start = end + 1;
		}
		return row;
	}

	/** Copies of the place's rows for gameStep, so counts start full each time */
	public short[][] loadSpawns(int gameStep) {
		Vector found = new Vector();
		for (int i = 0; i < placeRows.length; i++) {
			if (placeRows[i][8] == gameStep) {
				short[] row = new short[8];
				System.arraycopy(placeRows[i], 0, row, 0, 8);
				found.addElement(row);
			}
		}
		short[][] result = new short[found.size()][];
		found.copyInto(result);
		return result;
	}

	/** The tile type under a world point, or -1 outside the map */
	public int tileAt(int px, int py) {
		if (px < 0 || py < 0 || px >= mapTiles[0] * tileWidth
				|| py >= mapTiles[1] * tileHeight) {
			return -1;
		}
		return tiles[py / tileHeight * mapTiles[0] + px / tileWidth];
	}

	public boolean inView(int px, int py) {
		return px >= x && py >= y && px < x + GameScreen.SCREEN_WIDTH
				&& py < y + GameScreen.SCREEN_HEIGHT;
	}

	public boolean isPassable(int px, int py) {
		int tile = tileAt(px, py);
		return tile == GROUND || tile == EXIT;
	}

	/** Draws the tiles in view straight onto g, under everything queued */
	public void draw(Graphics g) {
		Image image = Painter.loadImage(1);
		for (int row = y / tileHeight; row <= (y + GameScreen.SCREEN_HEIGHT) / tileHeight
				&& row < mapTiles[1]; row++) {
			for (int col = x / tileWidth; col <= (x + GameScreen.SCREEN_WIDTH)
					/ tileWidth && col < mapTiles[0]; col++) {
				g.drawRegion(image, tiles[row * mapTiles[0] + col] * tileWidth, 0,
						tileWidth, tileHeight, 0, col * tileWidth, row * tileHeight,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/** The opening scene's figures: the hero from image 2 and the messenger from a soldier's sheet */
	public void drawFigures(Graphics g, short[][] points) {
		Painter.draw(2, points[0][0], points[0][1], 0, 0, 16, 32,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2);
		Painter.draw(5, points[1][0], points[1][1], 0, 0, 16, 32,
				Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2);
	}
}
