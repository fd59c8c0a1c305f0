/*
 * One game is started for the class. The first test plays a story scene: part of it runs from a
 * script and part from the player's keys. The second test feeds a six-command script to pollEvent
 * and checks each command's effect on Screen's statics.
 */
import static org.junit.Assert.*;
import org.junit.*;

/** The story and its scene, driven in part by a script; each command of applyCommand. */
public class StoryTest {
	@BeforeClass public static void start() throws Exception { Game.start(); }

	@Test public void storyPlaysItsSceneWithAScriptAndThePlayer() throws Exception {
		Game.title(0); assertEquals(66, Game.top().screenType); Game.press(Game.FIRE);
		// Hero 1's hp is set to 1 so that the later check for 20 shows the scene restored it.
		GameCanvas.heroes[1].hp = 1;
		GameCanvas.selections[8] = 6; Game.press(Game.FIRE);
		Screen story = Game.top(); assertEquals(60, story.screenType);
		Game.press(Game.DOWN); assertEquals(UiLayout.fontHeight, story.scrollRow);
		Game.press(Game.FIRE, Game.FIRE);
		assertEquals(59, Game.top().screenType);
		Game.frames(20);
		assertEquals(64, Game.top().screenType); assertEquals(20, GameCanvas.heroes[1].hp);
		assertEquals(0, Screen.mode); assertTrue(GameCanvas.sceneValues[0] >= 0);
		Game.press(Game.DOWN, Game.SOFT2); Game.frames(15);
		// After the player's DOWN and SOFT2, the scene adds item key 4 to list 10.
		assertEquals(62, Game.top().screenType); assertNotNull(GameCanvas.itemSlots[10].findExact(4));
		Game.frames(70);
		assertSame(story, Game.top()); assertEquals(0, Screen.mode);
		// After 70 more frames the story screen is back on top, and FIRE moves its cursor to entry
		// key 2.
		Game.press(Game.FIRE); assertEquals(2, story.cursorItem.key);
	}

	@Test public void pollEventAppliesEachCommandType() {
		synchronized (GameCanvas.class) {
			Screen s = Screen.obtain(); s.init(59);
			// The array holds pairs of command and argument. Command 0 waits 3 frames and 2
			// requests an exit. Command 3 requests confirmation and 5 sets the mode to 2. Pairs
			// 1,1 and 4,0 make pollEvent return 1 and 0.
			GameCanvas.playScript(new int[] { 0, 3, 1, 1, 2, 0, 3, 0, 4, 0, 5, 2 });
			GameCanvas.pollEvent(s); assertEquals(3, Screen.waitFrames);
			assertEquals(1, GameCanvas.pollEvent(s));
			GameCanvas.pollEvent(s); assertTrue(Screen.exitRequested);
			GameCanvas.pollEvent(s); assertTrue(Screen.confirmRequested);
			assertEquals(0, GameCanvas.pollEvent(s));
			GameCanvas.pollEvent(s); assertEquals(2, Screen.mode);
			// Once the script is used up, the next poll sets the mode back to 0 and clears the
			// script.
			GameCanvas.pollEvent(s); assertEquals(0, Screen.mode); assertNull(GameCanvas.script);
			// The flags are static and the loop reads them, so they are reset and the screen is
			// recycled before the lock is released.
			Screen.waitFrames = 0; Screen.exitRequested = Screen.confirmRequested = Screen.pendingReset = false; s.recycle();
		}
	}
}
