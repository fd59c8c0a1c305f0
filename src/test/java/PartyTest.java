/*
 * A new game is started before each test, and the map type is checked first. The first test moves
 * from hero 0's stats to hero 1's. It then upgrades a skill on the skills screen and switches that
 * screen to hero 1's list. The second test lowers money to 39 and checks that the same upgrade is
 * refused.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** A hero's stats and skills, for both heroes, and the upgrade rule. */
public class PartyTest {
	@Before public void newGame() throws Exception { Game.start(); Game.newGame(); assertEquals(27, Game.top().screenType); }

	@Test public void statsAndSkillsOfBothHeroesAndAnUpgrade() throws Exception {
		Game.press(Game.FIRE);
		Screen stats = Game.top(); assertEquals(24, stats.screenType);
		Game.press(Game.DOWN, Game.RIGHT);
		// DOWN then RIGHT switches the stats screen to hero 1, whose stat 1 must appear in child
		// 2's option args.
		assertEquals(GameCanvas.heroes[1].statValues[1], stats.children[2].optionArgs[1]);
		Game.press(Game.SOFT2, Game.DOWN, Game.FIRE);
		Screen skills = Game.top(); assertEquals(22, skills.screenType);
		LinkedNode slash = skills.cursorItem; assertEquals(0, slash.key);
		Game.press(Game.FIRE, Game.FIRE);
		assertEquals(2, slash.value); assertEquals(60, GameCanvas.money);
		assertEquals(40, skills.children[2].textIndex);
		Game.press(Game.SOFT2, Game.RIGHT);
		assertEquals(1, skills.cursorItem.key);
		// The head of hero 1's skill list precedes the cursor entry, so the cursor now walks that
		// hero's list.
		assertSame(GameCanvas.heroes[1].skillList, skills.cursorItem.prev);
	}

	@Test public void upgradeWithoutTheGoldIsRefusedInTheHint() throws Exception {
		GameCanvas.money = 39;
		Game.press(Game.DOWN, Game.FIRE, Game.FIRE);
		Screen confirm = Game.top().children[1];
		Game.press(Game.FIRE);
		assertEquals(1, Game.top().cursorItem.value); assertEquals(39, GameCanvas.money);
		assertTrue(confirm.visible); assertTrue(confirm.children[0].visible); assertEquals(39, confirm.children[0].textIndex);
	}
}
