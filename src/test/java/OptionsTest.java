/*
 * Each test starts a new game and opens an entry of the menu under map entry 7 through menuEntry.
 * Saving is checked by writing money, hero level and sound, saving, changing them, then loading
 * from the title. The other tests check soundOn, linkAnswer and purchaseState.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** Save and load, the sound setting, links and the paid content. */
public class OptionsTest {
	@Before public void newGame() throws Exception { Game.start(); Game.newGame(); }

	static Screen menuEntry(int entry) throws Exception {
		GameCanvas.selections[8] = 7; Game.press(Game.FIRE);
		Screen menu = Game.top(); GameCanvas.selections[0] = entry; Game.press(Game.FIRE);
		// The returned panel is the menu's child at the same index as the entry.
		return menu.children[entry];
	}

	@Test public void saveAskToOverwriteAndLoadWithEmptySlots() throws Exception {
		GameCanvas.money = 77; GameCanvas.heroes[0].level = 3; GameCanvas.soundOn = false;
		Screen slots = menuEntry(0);
		Game.press(Game.FIRE); assertEquals(91, slots.children[4].textIndex);
		Game.press(Game.FIRE, Game.FIRE); assertTrue(slots.children[3].visible);
		Game.press(Game.SOFT2);
		GameCanvas.money = 5; GameCanvas.heroes[0].level = 1; GameCanvas.soundOn = true;
		Game.title(1); Screen load = Game.top(); assertEquals(17, load.screenType);
		// Picking slot 2 loads nothing: the load screen stays on top and shows text 92. Picking
		// slot 0 afterwards restores the values written before saving.
		GameCanvas.selections[14] = 2; Game.press(Game.FIRE);
		assertSame(load, Game.top()); assertEquals(92, load.children[4].textIndex);
		Game.press(Game.FIRE); GameCanvas.selections[14] = 0; Game.press(Game.FIRE);
		// A root count of 2 means only the map sits above the title after loading.
		assertEquals(27, Game.top().screenType); assertEquals(2, GameCanvas.rootCount);
		assertEquals(77, GameCanvas.money); assertEquals(3, GameCanvas.heroes[0].level); assertFalse(GameCanvas.soundOn);
	}

	@Test public void soundEntryTurnsItOverAndShowsIt() throws Exception {
		boolean before = GameCanvas.soundOn;
		Game.title(3); assertEquals(47, Game.top().screenType); assertEquals(!before, GameCanvas.soundOn);
		// The screen shown after toggling the sound closes by itself within 35 frames and leaves
		// the title on top.
		Game.frames(35); assertEquals(33, Game.top().screenType);
	}

	@Test public void linksShowTheHostsAnswer() throws Exception {
		Screen bar = menuEntry(6);
		assertTrue(bar.visible); assertEquals(85, GameCanvas.linkAnswer);
		Game.press(Game.FIRE); assertFalse(bar.visible);
		Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
		Screen forum = Game.top(); assertEquals(49, forum.screenType);
		Game.press(Game.FIRE); assertTrue(forum.children[2].visible); assertEquals(85, forum.children[2].textIndex);
	}

	@Test public void fullVersionAnswersUnpaidUnlessTheStandInIsSet() throws Exception {
		Screen pay = menuEntry(7);
		assertTrue(pay.visible); assertEquals(2, GameCanvas.purchaseState);
		Game.press(Game.FIRE); assertFalse(pay.visible);
		// While setPaid(true) holds, Billing.purchase answers paid and purchaseState becomes 1.
		Billing.setPaid(true);
		Game.press(Game.FIRE); assertEquals(1, GameCanvas.purchaseState);
		// The flag is static and outlives this test, so it is cleared for the tests that follow.
		Billing.setPaid(false);
	}
}
