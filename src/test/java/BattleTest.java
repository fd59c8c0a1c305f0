/*
 * Drives whole battles through the game's key and frame calls and checks what they leave behind in
 * the shared static state. fight() keeps answering screens until the battle is cleared, and the
 * tests then check the screen, money, hero level and items. Hit results are checked directly on a
 * list node.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** Battles to a win and to a loss through the task tree, and the damage rule. */
public class BattleTest {
	/**
	 * GameCanvas state is static, so each test restarts to keep one battle from leaking into the
	 * next.
	 */
	@Before public void newGame() throws Exception { Game.start(); Game.newGame(); }

	/** Starts a battle from the map, attacks the first standing enemy each turn and skips the panels. */
	static void fight() throws Exception {
		GameCanvas.selections[8] = 5; Game.press(Game.FIRE);
		assertEquals(44, Game.top().screenType);
		// The 1500-step cap stops a stuck battle from hanging the test, so the assertNull below
		// fails instead.
		for (int i = 0; i < 1500 && GameCanvas.battle != null; i++) {
			int type = Game.top().screenType;
			// Before confirming, selection 32 is set to 2 when unit 10 has kind below 8, and to 3
			// otherwise.
			if (type == 52) { GameCanvas.selections[32] = GameCanvas.unit(10).kind < 8 ? 2 : 3; }
			if (type == 30) { Game.press(Game.SOFT2); } else if (type == 52 || type == 35 || type == 51 || type >= 9 && type <= 14) { Game.press(Game.FIRE); } else { Game.frames(1); }
		}
		assertNull(GameCanvas.battle);
	}

	@Test public void winGivesGoldLevelsAndLoot() throws Exception {
		fight();
		assertEquals(27, Game.top().screenType);
		assertEquals(140, GameCanvas.money);
		assertEquals(2, GameCanvas.heroes[0].level);
		assertEquals(4, GameCanvas.itemSlots[0].findExact(4).value);
		assertNull(GameCanvas.itemSlots[6].next); assertNotNull(GameCanvas.itemSlots[10].findExact(1));
	}

	@Test public void lossEndsAtTheTitle() throws Exception {
		// With both heroes at 1 hp the fight is expected to be lost, so money stays at 100 instead
		// of 140.
		GameCanvas.heroes[0].hp = GameCanvas.heroes[1].hp = 1;
		fight();
		assertEquals(33, Game.top().screenType); assertEquals(100, GameCanvas.money);
	}

	@Test public void damageTakesHalfTheDefenceAtLeastOneAndStaysInRange() {
		LinkedNode slime = GameCanvas.newList(null, new int[] { 10, 20 }).next;
		slime.extra2 = 24;
		GameCanvas.hit(slime, 10); assertEquals(10, slime.value);
		// A hit of 0 still removes 1.
		GameCanvas.hit(slime, 0); assertEquals(9, slime.value);
		// A negative hit raises the value but stops at extra2, here 24, and the hit of 99 below
		// stops at 0.
		GameCanvas.hit(slime, -30); assertEquals(24, slime.value);
		GameCanvas.hit(slime, 99); assertEquals(0, slime.value);
	}
}
