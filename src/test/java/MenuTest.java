/*
 * The tests run in name order against one game started in @BeforeClass, so state left by one test
 * carries into the next. z_exitLeavesTheGame must run last because it ends the MIDlet. Most tests
 * first return to the title with Game.toTitle or Game.title.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Start, pause and resume, menus and text, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass public static void start() throws Exception { Game.start(); }

	@Test public void a_startShowsTitleAndSteps() throws Exception {
		Game.toTitle();
		assertEquals(33, Game.top().screenType);
		int f = GameCanvas.frame; Game.frames(3); assertTrue(GameCanvas.frame > f);
		// The canvas paints into an off-screen 240 by 320 image, and the pixel at (5, 5) is
		// compared with its alpha byte masked off.
		Image img = Image.createImage(240, 320); Game.canvas.paint(img.getGraphics());
		int[] px = new int[1]; img.getRGB(px, 0, 1, 5, 5, 1, 1);
		assertEquals(535610, px[0] & 0xFFFFFF);
	}

	@Test public void b_pauseThenResumeKeepsTheGame() throws Exception {
		Game.toTitle(); Game.press(Game.RIGHT);
		Screen title = Game.top();
		// The first sleep lets the loop stop. The frame counter must then hold still over a
		// further 200 ms.
		IMARPG19.instance.pauseApp(); Thread.sleep(200);
		int f = GameCanvas.frame; Thread.sleep(200); assertEquals(f, GameCanvas.frame);
		IMARPG19.instance.startApp(); Game.frames(2);
		// After startApp, the same Screen object is on top and the selection set by the earlier
		// RIGHT press is kept.
		assertTrue(GameCanvas.frame > f); assertSame(title, Game.top()); assertEquals(1, GameCanvas.selections[1]);
	}

	@Test public void c_mainMenuOpensEachEntryAndComesBack() throws Exception {
		Game.title(2);
		Screen menu = Game.top(); assertEquals(36, menu.screenType);
		for (int i = 0; i < 9; i++) {
			GameCanvas.selections[0] = i; Game.press(Game.FIRE);
			// Entries 0 to 7 open as child panels of the menu itself, while entry 8 opens a new
			// root screen. In either case SOFT2 leaves activeChild at -1.
			if (i != 8) { assertEquals(i, menu.activeChild); assertTrue(menu.children[i].visible); } else { assertEquals(49, Game.top().screenType); }
			Game.press(Game.SOFT2);
			assertEquals(-1, menu.activeChild); assertSame(menu, Game.top());
		}
		Game.press(Game.SOFT2); assertEquals(33, Game.top().screenType);
	}

	@Test public void d_textPageScrolls() throws Exception {
		Game.title(2); GameCanvas.selections[0] = 2; Game.press(Game.FIRE);
		Screen page = Game.top().children[2];
		// Each DOWN press scrolls by one font height and each UP press scrolls back by one.
		Game.press(Game.DOWN, Game.DOWN); assertEquals(2 * UiLayout.fontHeight, page.scrollRow);
		Game.press(Game.UP); assertEquals(UiLayout.fontHeight, page.scrollRow);
		Game.press(Game.SOFT2); assertFalse(page.visible);
	}

	@Test public void e_returnToTitleAsksFirst() throws Exception {
		Game.title(2); GameCanvas.selections[0] = 1;
		Game.press(Game.FIRE, Game.DOWN, Game.FIRE); assertEquals(36, Game.top().screenType);
		// The first FIRE, DOWN, FIRE leaves the menu on top; only the two further FIRE presses
		// reach the title type.
		Game.press(Game.FIRE, Game.FIRE); assertEquals(33, Game.top().screenType);
	}

	@Test public void z_exitLeavesTheGame() throws Exception {
		Game.title(2); GameCanvas.selections[0] = 5;
		Game.press(Game.FIRE, Game.FIRE); Thread.sleep(200);
		// Leaving sets paused, and after 200 ms the emulator no longer reports this instance as
		// its current MIDlet.
		assertTrue(GameCanvas.paused);
		assertNotSame(IMARPG19.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
