import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row of equal tiles drawn from one image, with a position; it serves as the frame tile set,
 * the title cursor and the heroes, who also carry their stats and skills. The art is missing, so
 * the image is a blank placeholder made in code.
 */
public final class Actor {
	Image image;
	int tileW;
	int tileH;
	int x;
	int y;
	int[] statValues;
	int hp;
	int level = 1;
	int exp;
	/** Gear key worn in each of the four slots, -1 for none. */
	int[] gear = new int[] { -1, -1, -1, -1 };
	/** Head of the hero's skills, sorted by key: key = skill id, value = skill level. */
	LinkedNode skillList;

	Actor(int tileW, int tileH, int tiles) { this.tileW = tileW; this.tileH = tileH; image = Image.createImage(tileW * tiles, tileH); }

	int tileWidth(int tile) { return tile * tileW < image.getWidth() ? tileW : 0; }
	int tileHeight(int tile) { return tile * tileW < image.getWidth() ? tileH : 0; }
	/** Transform 0..3 are Sprite.TRANS_NONE, TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180. */
	void drawTile(Graphics g, int tile, int x, int y, int transform) { g.drawRegion(image, tile * tileW, 0, tileW, tileH, transform, x, y, Graphics.TOP | Graphics.LEFT); }
	void setPosition(int x, int y) { this.x = x; this.y = y; }
}
