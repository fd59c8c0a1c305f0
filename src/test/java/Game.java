/** Starts the MIDlet once in MicroEmulator's headless host and drives its canvas with key events. */
class Game {
	/**
	 * Device codes for the arrows, fire and the two soft keys; RulesTest checks the bit each one
	 * sets.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static GameCanvas canvas;

	static void start() throws InterruptedException {
		// The emulator boots only once per run; later calls and test classes reuse the running
		// MIDlet.
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "IMARPG19", "--propertiesjad", "IMARPG19.jad" });
			// Polls for at most 200 × 20 ms = 4 s; canvas stays null if the MIDlet never publishes
			// it.
			for (int i = 0; i < 200 && IMARPG19.gameCanvas == null; i++) { Thread.sleep(20); }
			canvas = IMARPG19.gameCanvas;
		}
		frames(2);
	}

	/** Waits until the loop has stepped n more frames, the last one done. */
	static void frames(int n) throws InterruptedException {
		int end = GameCanvas.frame + n;
		// Gives up after 400 + 20n naps of 5 ms, e.g. 2.2 s for n = 2, so callers must check the
		// frame themselves.
		for (int i = 0; i < 400 + 20 * n && GameCanvas.frame < end; i++) { Thread.sleep(5); }
		// Waits for any thread holding the GameCanvas lock to let it go.
		synchronized (GameCanvas.class) { }
	}

	/** Presses each key in turn, one frame apart. */
	static void press(int... keys) throws InterruptedException { for (int k : keys) { canvas.keyPressed(k); frames(2); } }

	static Screen top() { return GameCanvas.roots[GameCanvas.rootCount - 1]; }

	/** Closes every root screen above the title. */
	static void toTitle() throws InterruptedException { synchronized (GameCanvas.class) { GameCanvas.closing = GameCanvas.rootCount - 1; } frames(2); }

	/** Starts a new game from the title and closes its intro: the map is on top. */
	static void newGame() throws InterruptedException { title(0); press(FIRE); }

	/** Picks entry i of the LEFT/RIGHT title menu. */
	static void title(int entry) throws InterruptedException { toTitle(); GameCanvas.selections[1] = entry; press(FIRE); }
}
