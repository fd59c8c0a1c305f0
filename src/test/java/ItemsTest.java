/*
 * Each test starts from a new game with the map on top, picks a map menu entry by writing
 * selections[8] and pressing FIRE, then drives the opened screen with keys. It checks the entry
 * counts in the itemSlots lists, money, hero gear and stats. insertEntry is also called directly
 * on a small list built by newList. The last test empties three lists and checks that their
 * screens still open and close.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** Use an item, buy with gold, wear gear; and the counts insertEntry and calcOp keep. */
public class ItemsTest {
	/**
	 * Game.start boots the emulator only on its first call, so this runs once per test without
	 * starting a second MIDlet.
	 */
	@Before public void newGame() throws Exception { Game.start(); Game.newGame(); }

	/**
	 * A null from findExact reads as 0, so an entry that was removed and one at zero look the same
	 * here.
	 */
	static int count(int list, int key) { LinkedNode n = GameCanvas.itemSlots[list].findExact(key); return n == null ? 0 : n.value; }

	@Test public void useItemsOnAHeroUntilOneIsGone() throws Exception {
		// Writing the selection directly and pressing FIRE opens that entry without moving the
		// cursor.
		GameCanvas.selections[8] = 2; Game.press(Game.FIRE);
		assertEquals(25, Game.top().screenType);
		Game.press(Game.FIRE, Game.FIRE, Game.FIRE);
		assertEquals(2, count(0, 4));
		Game.press(Game.FIRE, Game.FIRE, Game.RIGHT, Game.FIRE, Game.FIRE);
		// Once key 5 is used up its node is gone from list 0, so key 6 is now the second entry
		// after the head.
		assertEquals(0, count(0, 5)); assertEquals(6, GameCanvas.itemSlots[0].next.next.key);
	}

	@Test public void buyWithGoldAndBeToldWhenItIsShort() throws Exception {
		GameCanvas.selections[8] = 3; Game.press(Game.FIRE);
		Screen shop = Game.top(); assertEquals(37, shop.screenType);
		Game.press(Game.FIRE, Game.FIRE, Game.UP, Game.UP, Game.FIRE);
		assertEquals(70, GameCanvas.money); assertEquals(6, count(0, 4));
		// Five gold cannot pay for the next purchase, so money and the count of key 4 must stay as
		// they were.
		GameCanvas.money = 5;
		Game.press(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
		assertEquals(5, GameCanvas.money); assertEquals(6, count(0, 4)); assertEquals(39, shop.children[3].textIndex);
	}

	@Test public void wearGearAndSeeTheStatsChange() throws Exception {
		GameCanvas.selections[8] = 4; Game.press(Game.FIRE);
		Screen equip = Game.top(); assertEquals(53, equip.screenType);
		int attack = GameCanvas.stat(GameCanvas.heroes[0], 1);
		Game.press(Game.FIRE, Game.FIRE);
		assertEquals(0, GameCanvas.heroes[0].gear[0]); assertEquals(2, count(9, 0));
		// Wearing item 0 in gear slot 0 raises stat 1 by exactly STAT_BASE[1].
		assertEquals(attack + GameCanvas.STAT_BASE[1], GameCanvas.stat(GameCanvas.heroes[0], 1));
		// The equip screen's child 3 still carries the attack value from before the change.
		assertTrue(equip.children[3].visible); assertEquals(attack, equip.children[3].children[0].optionArgs[1]);
	}

	@Test public void insertEntryAddsTakesToZeroAndKeepsTheHeadFirst() {
		LinkedNode head = GameCanvas.newList(null, new int[] { 5, 2 }), first = head.next;
		// The third argument chooses the operation: 1 adds (2 + 3 = 5) and 0 sets the value (4).
		LinkedNode.insertEntry(first, 5, 1, 3, 0, 0); assertEquals(5, first.value);
		LinkedNode.insertEntry(first, 5, 0, 4, 0, 0); assertEquals(4, first.value);
		// Adding 0 of a new key creates no node.
		LinkedNode.insertEntry(first, 7, 1, 0, 0, 0); assertNull(first.next);
		// Key 2 goes before key 5, but the node first stays in front: it takes the new key and
		// extra 9, and key 5 with value 4 moves into a new node after it.
		LinkedNode.insertEntry(first, 2, 1, 1, 9, 0); assertEquals(2, first.key); assertEquals(9, first.extra); assertEquals(4, first.next.value); assertSame(first, first.next.prev);
		// Taking key 2 to zero copies the following node back into first.
		LinkedNode.insertEntry(first, 2, -1, 1, 0, 0); assertEquals(5, first.key); assertEquals(4, first.value); assertNull(first.next);
		// Taking the only remaining entry to zero must leave LinkedNode.poolTop unchanged.
		int top = LinkedNode.poolTop; LinkedNode.insertEntry(first, 5, -1, 4, 0, 0); assertEquals(top, LinkedNode.poolTop);
		LinkedNode.insertEntry(head, 6, 1, 1, 0, 0); LinkedNode.insertEntry(head, 6, -1, 1, 0, 0); assertNull(head.findExact(6));
	}

	@Test public void skillsGearAndLootOpenOverAnEmptyList() throws Exception {
		GameCanvas.heroes[0].skillList = GameCanvas.newList(GameCanvas.heroes[0].skillList, null);
		GameCanvas.itemSlots[9] = GameCanvas.newList(GameCanvas.itemSlots[9], null);
		GameCanvas.itemSlots[6] = GameCanvas.newList(GameCanvas.itemSlots[6], null);
		for (int entry : new int[] { 1, 4 }) { GameCanvas.selections[8] = entry; Game.press(Game.FIRE); assertEquals(entry == 1 ? 22 : 53, Game.top().screenType); Game.press(Game.SOFT2); }
		// The lock is the one Game.frames takes, so the screen opens outside a running frame.
		synchronized (GameCanvas.class) { GameCanvas.openScreen(30, 32, 56, 176, 208); }
		Game.press(Game.SOFT2); assertEquals(27, Game.top().screenType);
	}
}
