/*
 * Key codes must map to bits in keysDown, and cycleIndex must move, wrap, clamp or pick according
 * to keysJust. measureText must count wrapped lines in font heights. The first two tests hold the
 * GameCanvas lock so the running loop cannot change those statics meanwhile.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** The rules the menus rest on: key bits, cycleIndex and text wrapping. */
public class RulesTest {
	@BeforeClass public static void start() throws Exception { Game.start(); }

	@Test public void keysBecomeTheirBits() {
		synchronized (GameCanvas.class) {
			// Each case pairs a key code with the one bit keyPressed must set. keysDown is cleared
			// before each press so that only that key's bit is seen.
			int[][] cases = { { javax.microedition.lcdui.Canvas.KEY_NUM2, 1 << 8 }, { -1, 2 }, { -5, 32 }, { 42, 1 << 16 }, { 35, 1 << 17 }, { -6, 1 << 18 }, { -7, 1 << 19 } };
			for (int[] c : cases) { GameCanvas.keysDown = 0; Game.canvas.keyPressed(c[0]); assertEquals(c[1], GameCanvas.keysDown); }
			GameCanvas.keysDown = 0;
		}
	}

	@Test public void cycleIndexWrapsOrClampsAndPicks() {
		synchronized (GameCanvas.class) {
			int saved = GameCanvas.keysJust;
			GameCanvas.selections[30] = 2; GameCanvas.keysJust = 4;
			// With 3 entries and keysJust matching the fourth argument, index 2 moves forward and
			// wraps to 0 when the last argument is true. With false it stays at 2.
			assertEquals(0, GameCanvas.cycleIndex(30, 3, 4, 2, 32, true));
			GameCanvas.selections[30] = 2; assertEquals(2, GameCanvas.cycleIndex(30, 3, 4, 2, 32, false));
			GameCanvas.keysJust = 2; GameCanvas.selections[30] = 0;
			// The UP bit matches the fifth argument, so index 0 wraps back to 2. Nothing is
			// picked, so pickedIndex is -1.
			assertEquals(2, GameCanvas.cycleIndex(30, 3, 4, 2, 32, true)); assertEquals(-1, GameCanvas.pickedIndex);
			// The FIRE bit picks the current index 2 and stores it in pickedIndex.
			GameCanvas.keysJust = 32; assertEquals(2, GameCanvas.cycleIndex(30, 3, 4, 2, 32, true)); assertEquals(2, GameCanvas.pickedIndex);
			GameCanvas.keysJust = saved;
		}
	}

	@Test public void measureTextWrapsAtSpacesWidthAndBars() {
		int h = UiLayout.fontHeight, w = UiLayout.font.stringWidth("aaaa");
		assertEquals(h, GameCanvas.measureText("", w, 0));
		// The width fits four letters: the space splits two words, eleven letters take lines of 4,
		// 4 and 3, a bar forces a break, and even an empty string counts as one line.
		assertEquals(2 * h, GameCanvas.measureText("aaaa aaaa", w, 0));
		assertEquals(3 * h, GameCanvas.measureText("aaaaaaaaaaa", w, 0));
		assertEquals(2 * h, GameCanvas.measureText("a|b", w, 0));
	}
}
