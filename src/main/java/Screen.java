/*
 * Screen is a pooled, tree-shaped UI node: it holds bounds, a tiled frame style, key masks and a
 * numeric screen type, and that type picks which builder, updater and painter run for it. init, or
 * configure, runs a builder that sets style, keys and screenId and takes child screens from a
 * static pool of 32 nodes; recycle hands a whole subtree back to that pool. Each frame, update
 * forwards to the active child if one is shown. Otherwise it reads input by keys or by queued
 * events, depending on the static mode, sets state, calls the per-type updater in GameCanvas, and
 * then updates the screen's pending screens. paint draws the frame and the type's content, then
 * the popup and the visible children. Cursor positions live in GameCanvas.selections, indexed by
 * screenId, so screens that share an id also share a cursor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * UiLayout supplies the layout constants the builders read, such as fontHeight, buttonX,
 * rowHeight, boxHeight and popupHeight.
 */
public final class Screen implements UiLayout {
	/** When set, a root screen closes the dialog on reset. */
	boolean closesOnReset;
	/**
	 * paint skips this screen's own frame and content while this is false; the parent's loop also
	 * skips children whose flag is false. hide clears it, show sets it, and tickIdle toggles it on
	 * a popup.
	 */
	boolean visible;
	/** Tile set used to draw screen frames. */
	static Actor tileSet;
	/**
	 * Selects the builder in init, the updater in update and the painter in paint; type 0 matches
	 * none of the updater or painter cases, so a type-0 child only carries its own children.
	 */
	int screenType;
	/**
	 * Index into GameCanvas.selections for this screen's cursor; the battle builders give their
	 * list child the parent's id, so both read and write the same slot.
	 */
	int screenId;
	/**
	 * Null for a root screen; reset and show use it to clear or set the parent's activeChild.
	 */
	Screen parent;
	/** Extra screen painted and idled together with this one. */
	Screen popup;
	/**
	 * Fixed capacity of nine, allocated in the constructor; buildMainMenu fills all nine places.
	 */
	int childCount;
	Screen[] children;
	/**
	 * x, y, width, height; null until setBounds runs, and recycling nulls it again.
	 */
	int[] bounds;
	/**
	 * Draws a tiled border clipped to bounds: it fills the inner rectangle, repeats horizontal
	 * tiles along the top and bottom starting past the left corner, repeats side tiles down both
	 * sides starting below the top corner, and draws the four corners last so they cover the ends
	 * of the edge runs. The last drawTile argument differs between opposite edges (0 and 1, 0 and
	 * 2) and among the corners (0 to 3).
	 */
	void paintFrame(Graphics g) {
		// A missing or empty rectangle draws nothing, so the hero tabs, configured 0 by 0, and
		// screens built by init alone paint no frame.
		if (bounds == null || bounds[2] <= 0 || bounds[3] <= 0) {
			return;
		}
		// A negative tile index or fill colour turns that part off, so setStyle(-1, -1, -1, -1, 0)
		// gives a screen with no border and no fill.
		int tileTop = styleValues[0];
		int tileHoriz = styleValues[1];
		int tileSide = styleValues[2];
		int fillColor = styleValues[3];
		int cornerW = 0, cornerH = 0, horizH = 0, sideW = 0;
		if (tileTop >= 0) {
			cornerW = tileSet.tileWidth(tileTop);
			cornerH = tileSet.tileHeight(tileTop);
		}
		if (tileHoriz >= 0) {
			horizH = tileSet.tileHeight(tileHoriz);
		}
		if (tileSide >= 0) {
			sideW = tileSet.tileWidth(tileSide);
		}
		// The inner area leaves one side tile width on the left and right and one horizontal tile
		// height at top and bottom; with a width of 176 and an 8-pixel side tile, innerW is 160.
		int innerX = bounds[0] + sideW;
		int innerY = bounds[1] + horizH;
		int innerW = bounds[2] - (sideW << 1);
		int innerH = bounds[3] - (horizH << 1);
		// The clip keeps edge tiles that run past the right or bottom from drawing outside the
		// frame.
		g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
		if (fillColor >= 0) {
			g.setColor(fillColor);
			g.fillRect(innerX, innerY, innerW, innerH);
		}
		if (tileHoriz >= 0) {
			int x = bounds[0] + cornerW;
			int y = bounds[1];
			int tw = tileSet.tileWidth(tileHoriz);
			// The run stops once another full tile would reach the right edge; the two draws after
			// the loop then place one more tile a fixed 6 pixels short of flush with the right
			// edge, covering the gap left before the corner.
			while (x < bounds[0] + bounds[2] - tw) {
				tileSet.drawTile(g, tileHoriz, x, y, 0);
				// innerY + innerH equals the frame bottom minus one horizontal tile height, so the
				// bottom copy sits inside the frame.
				tileSet.drawTile(g, tileHoriz, x, innerY + innerH, 1);
				x += tw;
			}
			tileSet.drawTile(g, tileHoriz, bounds[0] + bounds[2] - tw - 6, y, 0);
			tileSet.drawTile(g, tileHoriz, bounds[0] + bounds[2] - tw - 6, innerY + innerH, 1);
		}
		if (tileSide >= 0) {
			int x = bounds[0];
			int y = bounds[1] + cornerH;
			int th = tileSet.tileHeight(tileSide);
			// Same scheme as the horizontal run, stepping by tile height; the closing tiles on
			// both sides sit 4 pixels short of flush with the bottom.
			while (y < bounds[1] + bounds[3] - th) {
				tileSet.drawTile(g, tileSide, x, y, 0);
				tileSet.drawTile(g, tileSide, innerX + innerW, y, 2);
				y += th;
			}
			tileSet.drawTile(g, tileSide, x, bounds[1] + bounds[3] - th - 4, 0);
			tileSet.drawTile(g, tileSide, innerX + innerW, bounds[1] + bounds[3] - th - 4, 2);
		}
		// Corners come last so they overlap wherever the edge runs ended.
		if (tileTop >= 0) {
			tileSet.drawTile(g, tileTop, bounds[0], bounds[1], 0);
			tileSet.drawTile(g, tileTop, bounds[0] + bounds[2] - cornerW, bounds[1], 2);
			tileSet.drawTile(g, tileTop, bounds[0], bounds[1] + bounds[3] - cornerH, 1);
			tileSet.drawTile(g, tileTop, bounds[0] + bounds[2] - cornerW, bounds[1] + bounds[3] - cornerH, 3);
		}
	}

	/** Free list of reusable screens. */
	private static Screen[] pool = null;
	/**
	 * obtain hands out pool[poolIndex] and decrements the index, and recycle increments it and
	 * stores the screen there, so the array works as a stack.
	 */
	static int poolIndex = 0;
	/**
	 * Position in the parent's children array; show copies it into parent.activeChild so the
	 * parent forwards updates here.
	 */
	int childIndex;
	/**
	 * Result of the last handleInput: 0 for no change, 5 when the selection index grew, 4 when it
	 * shrank, 6 while the menu is active, and -1 on a confirm or a timeout. scrollGrid also sets 4
	 * and 5 itself, and the per-type updaters read it.
	 */
	int state;
	/** Pending command applied by applyCommand(). */
	static int commandType = -1;
	/** Value carried with commandType. */
	static int commandValue = -1;
	/** Confirmation flag used as the action result in the polled modes. */
	static boolean confirmRequested = false;
	/**
	 * Set by command 2; cleared with confirmRequested when update handles pendingReset.
	 */
	static boolean exitRequested = false;
	/** Frames the polled modes wait before reading the next event. */
	static int waitFrames = 0;
	/** When set, the command flags are cleared after the next update. */
	static boolean pendingReset = false;
	/** Input source: 0 reads keys, 1 and 2 poll queued events. */
	static byte mode = 0;
	/**
	 * -1 while this screen handles input itself; otherwise the index of the child that update
	 * forwards to. show on the child sets it, and reset on the child clears it.
	 */
	int activeChild;
	/**
	 * Five values from setStyle: top-corner tile, horizontal tile, side tile, fill colour and a
	 * flag; paintFrame reads only the first four.
	 */
	int[] styleValues;
	/**
	 * Entry count passed to cycleIndex; scrollGrid also uses it to limit its row jumps.
	 */
	int itemCount;
	int visibleRows;
	/**
	 * Copied from GameCanvas.pickedIndex on each frame without a confirm; show and init set it to
	 * -1, and scrollGrid hands control back once it is non-negative.
	 */
	int picked;
	/**
	 * First visible entry for lists, or first visible row for grids.
	 */
	int scrollOffset;
	/**
	 * Next, previous and pick masks passed to cycleIndex; while this is null handleInput reads no
	 * input, so only a timeout can confirm.
	 */
	int[] keyMasks;
	boolean wraps;

	/** Screens updated together with this one. */
	Screen[] pendingChildren;
	/**
	 * Node of the selected entry, moved alongside the index in selections.
	 */
	LinkedNode cursorItem = null;
	/** Top item of the visible window in list screens */
	LinkedNode topItem = null;
	/**
	 * Fill level of pendingChildren, which holds two; every builder here adds at most two pending
	 * screens to any one screen.
	 */
	int pendingCount = 0;
	/**
	 * Base string index for the painters; set for types 5, 6, 47 and 61, and buildBattleField sets
	 * it to -1 and passes it to countTeam.
	 */
	int textIndex;
	int optionCount;
	/**
	 * Arguments read by GameCanvas; the info boxes built here get slot 0 from the caller (6, 1, 2,
	 * 5, 0 or 9), slot 1 the cursor item's key or -1, and slot 2 a 0 or 1.
	 */
	int[] optionArgs;
	/**
	 * Frames left before the screen confirms on its own: update decrements it while positive,
	 * handleInput confirms on every frame it equals 0, and -1, the value set by init and
	 * showDefault, never fires.
	 */
	int timeout;
	int scrollRow;
	int textHeight;
	/**
	 * Counts popup frames since the last resetScroll; tickIdle uses it to delay showing the popup.
	 */
	int idleFrames;
	/**
	 * Grid column count, which scrollGrid divides by; grid builders set it (5 in the shop, 4 in
	 * hero items and inventory).
	 */
	int columns;

	/**
	 * Private, so screens only come from the pool built by initPool.
	 */
	private Screen() { childCount = 0; children = new Screen[9]; styleValues = new int[5]; pendingChildren = new Screen[2]; screenType = 0; state = 0; closesOnReset = false; childIndex = 0; }

	final void reset() {
		// A child only clears its parent's active index; only a root screen with closesOnReset set
		// closes the dialog.
		if (null != parent) { parent.activeChild = -1; } else { if (closesOnReset) { GameCanvas.closeDialog(); } }
		// In the polled modes the pending list is dropped as well, so after a reset the pending
		// screens stop updating with this one; in mode 0 they keep updating.
		if (pendingCount > 0 && mode != 0) { clearPending(); }
	}
	/**
	 * After this, paint skips this screen's frame and content, and a parent's loop skips the
	 * screen entirely.
	 */
	final void hide() { reset(); visible = false; }
	/** Make a Screen visible: register with parent, reset state, start the timeout. */
	final void show(int timeout) {
		// From the next frame on, the parent forwards its updates here instead of handling input
		// itself.
		if (null != parent) { parent.activeChild = childIndex; }
		// Clearing picked and state keeps a caller from reading a result left over from the
		// previous showing.
		activeChild = -1; visible = true; picked = -1; state = 0; this.timeout = timeout;
	}
	/**
	 * A timeout of -1 never counts down, so the screen only closes on input.
	 */
	final void showDefault() { show(-1); }
	/** Register a child Screen under this Screen: sets parent and index, appends to children[]. */
	final void addChild(Screen child) { child.parent = this; children[childCount] = child; children[childCount].childIndex = childCount; childCount++; }
	/** Recycle and drop all child Screens. */
	final void removeChildren() { for (int i = 0; i < childCount; i++) { children[i].recycle(); children[i] = null; } childCount = 0; }

	/**
	 * Dropping references keeps a recycled screen from holding other nodes, and nulling the arrays
	 * makes the next allocOptions and setKeys allocate fresh ones. visible, screenType, screenId,
	 * styleValues and popup are left as they are; recycle clears popup before calling this.
	 */
	final void clearState() {
		optionCount = 0; childCount = 0; keyMasks = null; parent = null; cursorItem = null;
		topItem = null; clearPending(); bounds = null; optionArgs = null;
	}

	/**
	 * Builds the 32 screens only once; later calls keep the existing pool. poolIndex starts at 31,
	 * so the first obtain returns pool[31].
	 */
	static void initPool() { if (pool == null) { pool = new Screen[32]; poolIndex = pool.length - 1; for (int i = 0; i < pool.length; i++) { pool[i] = new Screen(); } } }
	/**
	 * Pops the top screen without resetting it, so the caller must run init or configure, or set
	 * the needed fields, before use; initPool must have run first.
	 */
	static Screen obtain() { Screen screen = pool[poolIndex]; poolIndex--; return screen; }

	/** Release a Screen subtree and return it to the pool. */
	final void recycle() {
		for (int i = 0; i < childCount; i++) { children[i].recycle(); children[i] = null; }
		if (popup != null) { popup.recycle(); popup = null; }
		clearState();
		// Pushes this screen back, so it is the next one obtain returns.
		poolIndex++; pool[poolIndex] = this;
	}

	// ================================================================
	// Public mutation API (for external Screen configuration)
	// ================================================================

	final void allocOptions(int optionsCount) { if (optionArgs == null) { optionArgs = new int[optionsCount]; } }
	/**
	 * Grows by eight when full, so 8 stored options in an 8-slot array become a 16-slot copy; an
	 * array from allocOptions must exist before the first call.
	 */
	final void addOption(int value) { if (optionCount >= optionArgs.length) { int[] tmp = new int[optionArgs.length + 8]; System.arraycopy(optionArgs, 0, tmp, 0, optionArgs.length); optionArgs = tmp; } optionArgs[optionCount] = value; optionCount++; }

	final void setStyle(int topTile, int horizTile, int sideTile, int fillColor, int flag) { styleValues[0] = topTile; styleValues[1] = horizTile; styleValues[2] = sideTile; styleValues[3] = fillColor; styleValues[4] = flag; }
	/**
	 * Must be set before any screen whose style has a non-negative tile is painted.
	 */
	static void setTileSet(Actor actor) { tileSet = actor; }

	// ================================================================
	// Update — per-screen-type state machines
	// ================================================================

	private void setKeys(int nextKeys, int prevKeys, int pickKeys, boolean wrap) {
		// Allocated once per use of the screen; clearState nulls it when the screen is recycled.
		if (keyMasks == null) { keyMasks = new int[3]; }
		keyMasks[0] = nextKeys; keyMasks[1] = prevKeys; keyMasks[2] = pickKeys;
		wraps = wrap;
	}

	/** Reads input and sets state from the selection change: 4 up, 5 down, 6 while the menu is active, -1 on confirm. */
	private void handleInput() {
		// Holds the slot value from before this frame's input, so the comparison below can detect
		// a move.
		int prevSelection = GameCanvas.selections[screenId];
		int curSelection = 0;
		boolean actionFired = false;
		state = 0;
		if (keyMasks != null) {
			switch (mode) {
				case 0: // Key-driven selection.
					curSelection = GameCanvas.cycleIndex(screenId, itemCount, keyMasks[0], keyMasks[1], keyMasks[2], wraps);
					actionFired = GameCanvas.isJustPressed(524288);
					break;
				case 1: // Queued event.
				case 2: {
					// Returning here skips the confirm and timeout checks for this frame; state
					// has already been reset to 0 and picked keeps its old value.
					if (waitFrames > 0) { waitFrames--; return; }
					curSelection = GameCanvas.pollEvent(this);
					actionFired = confirmRequested;
					break;
				}
			}
			// An active menu takes priority over a selection change; otherwise a move from 2 to 3
			// gives state 5 and a move from 3 to 2 gives state 4, and each change restarts the
			// scroll and idle counters.
			if (GameCanvas.menuActive) { state = 6; resetScroll(); }
			else { if (curSelection > prevSelection) { state = 5; resetScroll(); }
			else { if (curSelection < prevSelection) { state = 4; resetScroll(); } } }
		}
		// A timeout at 0 counts as a confirm. When sceneValues[0] is non-negative the confirm goes
		// to startScriptWait and state keeps its movement value instead of becoming -1.
		if (actionFired || timeout == 0) {
			if (GameCanvas.sceneValues[0] >= 0) { GameCanvas.startScriptWait(); }
			else { state = -1; resetScroll(); }
		} else {
			// picked is refreshed only on frames without a confirm.
			picked = GameCanvas.pickedIndex;
		}
	}

	/**
	 * Writes into the two-slot pendingChildren array without a bounds check.
	 */
	private void addPending(Screen screen) { pendingChildren[pendingCount] = screen; pendingCount++; }
	final void clearPending() { for (int i = 0; i < pendingCount; i++) { pendingChildren[i] = null; } pendingCount = 0; }

	final void setTextHeight(int index) { textHeight = index; resetScroll(); }
	/**
	 * Also resets the popup chain, so a popup's idle delay restarts whenever its owner moves.
	 */
	private void resetScroll() { scrollRow = idleFrames = 0; if (popup != null) { popup.resetScroll(); } }
	/**
	 * Keeps a popup hidden for the 21 calls made while idleFrames runs from 0 to 20, then shows
	 * it; because resetScroll zeroes idleFrames on every cursor change, moving the cursor hides
	 * the popup again.
	 */
	private void tickIdle() { if (idleFrames <= 20) { idleFrames++; visible = false; } else { visible = true; } }

	final void update() {
		// While a child is active, this screen reads no input and runs no updater; only its
		// timeout keeps counting down below.
		if (activeChild < 0) {
			handleInput();

			// Types with no case here, such as 0, 15, 18, 19, 26, 46, 61 and 62, still get input
			// handling but no per-type update.
			switch (screenType) {
				case 1: scrollList(); break;
				case 2: GameCanvas.updateChoiceDialog(this); break;
				case 3: GameCanvas.updateQuantity(this); break;
				case 4: GameCanvas.updateWindow(this); break;
				case 5: GameCanvas.updateCompactWindow(this); break;
				case 6: GameCanvas.updateListWindow(this); break;
				case 7: GameCanvas.updateBackdrop(); break;
				case 8: GameCanvas.updateHint(this); break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 51: GameCanvas.updateTimedPanel(this); break;
				case 16: case 17: GameCanvas.updateSlots(this); break;
				case 20: GameCanvas.updateHeroItems(this); break;
				case 21: GameCanvas.updateSideTabs(this); break;
				case 22: GameCanvas.updateSkills(this); break;
				case 23: GameCanvas.updateHeroPicker(this); break;
				case 24: GameCanvas.updateStats(this); break;
				case 25: GameCanvas.updateInventory(this); break;
				case 27: GameCanvas.updateMap(this); break;
				case 28: GameCanvas.updateBattleSkills(this); break;
				case 29: GameCanvas.updateBattleItems(this); break;
				case 30: GameCanvas.updateLoot(this); break;
				case 31: GameCanvas.updateInfoBox(this); break;
				case 32: GameCanvas.updateInfoBar(this); break;
				case 33: GameCanvas.updateTitle(this); break;
				case 34: GameCanvas.updateScene(this); break;

				case 35: GameCanvas.updateCommandPicker(this); break;
				case 36: GameCanvas.updateMainMenu(this); break;
				case 37: GameCanvas.updateShop(this); break;
				case 38: GameCanvas.openAdLink(); break;
				case 44: GameCanvas.updateBattleField(this); break;
				case 45: GameCanvas.updatePurchase(this); break;
				case 47: GameCanvas.updateTimedPanel(this); break;
				case 48: GameCanvas.openForumPage(this); break;
				case 49: GameCanvas.updateForumPage(this); break;
				case 50: GameCanvas.upgradeSkill(this); break;
				case 52: GameCanvas.updateTargetList(this); break;
				case 53: GameCanvas.updateEquipment(this); break;
				case 54: GameCanvas.updateGearSlots(this); break;
				case 55: GameCanvas.updateGearList(this); break;
				case 56: GameCanvas.updatePartyPanel(this); break;
				case 57: GameCanvas.updatePartyStats(this); break;
				case 58: scrollGrid(); break;
				case 59: GameCanvas.updateInn(this); break;
				case 60: GameCanvas.updateStory(this); break;
				case 63: GameCanvas.updateGearSummary(this); break;
				case 64: GameCanvas.updateRoad(this); break;
				case 65: GameCanvas.updateTextDialog(this); break;
				case 66: GameCanvas.updateIntro(this); break;
				case 67: GameCanvas.updateLinkAnswer(this); break;
			}

			// Updates pending children and the popup's idle state.
			for (int i = 0; i < pendingCount; i++) { pendingChildren[i].update(); }
			if (popup != null) { popup.tickIdle(); }
			// pendingReset is static, so the first screen that reaches this line clears the
			// command flags for every screen.
			if (pendingReset) { pendingReset = false; exitRequested = false; confirmRequested = false; }
		} else {
			// Forwarding goes down one level; that child may forward further through its own
			// activeChild.
			children[activeChild].update();
		}
		if (timeout > 0) { timeout--; }
	}

	/** Keeps the list's cursor item and top item in step with the selection. */
	final void scrollList() {
		// Lists built without a topItem skip scrolling entirely.
		if (topItem == null) { return; }
		int cursor = GameCanvas.selections[screenId];
		int lines = 0;
		LinkedNode node = topItem;
		while (node.prev != null) { node = node.prev; }
		for (int i = 0; i < visibleRows && node.next != null; i++, node = node.next) { lines++; }
		int shownRows = lines > visibleRows ? visibleRows : lines;
		// While the menu is active, the offset is recomputed from the index alone: cursor 7 with 4
		// shown rows gives offset 4, so the cursor lands on the last row; topItem and cursorItem
		// are not moved.
		if (state == 6) {
			if (cursor == 0) { scrollOffset = 0; } else { scrollOffset = Math.max(0, cursor - shownRows + 1); }
			return;
		}
		if (state == 5) {
			if (cursorItem.next != null && cursorItem != null) { cursorItem = cursorItem.next; }
			int before = scrollOffset;
			// When the cursor has gone below the window the offset jumps to the cursor itself, and
			// topItem advances once per skipped entry; offset 0, cursor 4 and 4 shown rows give
			// offset 4 and four steps.
			if (cursor - scrollOffset >= shownRows) { scrollOffset += cursor - scrollOffset; for (int i = before; i < scrollOffset; i++) { if (topItem.next != null && topItem != null) { topItem = topItem.next; } } }
			return;
		}
		if (state == 4) {
			if (cursorItem.prev != null && cursorItem != null) { cursorItem = cursorItem.prev; }
			// Moving above the window scrolls back by exactly one entry.
			if (cursor - scrollOffset < 0) { scrollOffset = scrollOffset - 1; if (topItem.prev != null && topItem != null) { topItem = topItem.prev; } }
		}
	}

	/**
	 * Moves a grid cursor: a one-item move reported by handleInput (state 5 or 4) steps cursorItem
	 * and scrolls a row when the cursor leaves the window, and the masks 16388 and 258, read
	 * directly, jump a whole row. Every branch except a plain no-input frame calls reset, which
	 * returns control to the parent.
	 */
	private void scrollGrid() {
		GameCanvas.blinkFrames = 0;
		int cursor = GameCanvas.selections[screenId];
		if (state == 5) {
			if (cursorItem != null) { cursorItem = cursorItem.next; }
			// Row of the cursor is cursor / columns; with 5 columns and cursor 22 that is row 4, which
			// scrolls one row when 4 rows are visible.
			if (cursor / columns - scrollOffset >= visibleRows) {
				scrollOffset = scrollOffset + 1;
				for (int i = 0; i < columns; i++) { if (topItem != null) { topItem = topItem.next; } }
			}
			// Each single-item move also hands control back to the parent, which clears the
			// parent's activeChild.
			reset();
			return;
		}
		if (state == 4) {
			if (cursorItem != null) { cursorItem = cursorItem.prev; }
			if (cursor / columns - scrollOffset < 0) {
				scrollOffset = scrollOffset - 1;
				for (int i = 0; i < columns; i++) { if (topItem != null) { topItem = topItem.prev; } }
			}
			reset();
			return;
		}
		// Row jumps are checked only when there is neither a confirm nor a pick.
		if (state != -1 && picked < 0) {
			if (GameCanvas.isJustPressed(16388)) {
				// No jump from the last item or when every item fits in one row; with 22 items and
				// 5 columns, cursor 19 gets step 2 and lands on item 21.
				if (itemCount - cursor - 1 <= 0 || itemCount <= columns) { return; }
				// Clamp the step to the items left after the cursor.
				int step = (itemCount - cursor - 1 >= columns) ? columns : itemCount - cursor - 1;
				GameCanvas.selections[screenId] += step;
				if (cursorItem != null) { for (int i = 0; i < step; i++) { if (cursorItem.next != null) { cursorItem = cursorItem.next; } } }
				// Uses the row from before the jump; with 4 visible rows, offset 0 and 5 columns,
				// cursor 16 is row 3, so the window scrolls down one row.
				if (cursor / columns - scrollOffset >= visibleRows - 1) { // cursor was on the bottom visible row
					scrollOffset = scrollOffset + 1;
					if (topItem != null) { for (int i = 0; i < columns; i++) { if (topItem.next != null) { topItem = topItem.next; } } }
				}
				state = 5; resetScroll(); reset(); return;
			}
			// Jumps up one full row, only when the cursor is not already in the first row.
			if (GameCanvas.isJustPressed(258) && cursor >= columns) {
				GameCanvas.selections[screenId] -= columns;
				if (cursorItem != null) { for (int i = 0; i < columns; i++) { if (cursorItem.prev != null) { cursorItem = cursorItem.prev; } } }
				// If the old row was at or above the top visible row the window scrolls up; offset
				// 2 and cursor 11 with 5 columns give row 2, so the offset becomes 1.
				if (cursor / columns <= scrollOffset) { scrollOffset = scrollOffset - 1; if (topItem != null) { for (int i = 0; i < columns; i++) { if (topItem.prev != null) { topItem = topItem.prev; } } } }
				state = 4; resetScroll(); reset(); return;
			}
			return;
		}
		// A confirm or a pick hands control back to the parent.
		reset();
	}

	// ================================================================
	// Paint — per-screen-type rendering
	// ================================================================

	final void paint(Graphics g) {
		// A hidden screen skips its own frame and content, but its popup and visible children are
		// still painted below.
		if (visible) {
			switch (screenType) {
				case 33: break; // drawn without the tiled frame
				default: paintFrame(g); break;
			}
			// Types 1, 34 and 48 have no painter, so only their frame is drawn; type 46 shares
			// drawHint with type 8.
			switch (screenType) {
				case 2: GameCanvas.drawChoiceDialog(g, this); break;
				case 3: GameCanvas.drawQuantity(g, this); break;
				case 4: GameCanvas.drawSelectWindow(g, this); break;
				case 5: GameCanvas.drawCompactWindow(g, this); break;
				case 6: GameCanvas.drawListWindow(g, this); break;
				case 7: GameCanvas.drawBackground(g); break;
				case 8: GameCanvas.drawHint(g, this); break;
				case 9: GameCanvas.drawWinPanel(g, this); break;
				case 10: GameCanvas.drawLevelUp(g, this); break;
				case 11: GameCanvas.drawGrowthTable(g, this); break;
				case 12: GameCanvas.drawLootPanel(g, this); break;
				case 13: GameCanvas.drawLossPanel(g, this); break;
				case 14: GameCanvas.drawGameOver(g, this); break;
				case 15: GameCanvas.drawSlot(g, this); break;
				case 16: case 17: GameCanvas.drawSlotsTitle(g, this); break;
				case 18: GameCanvas.drawHeroCard(g, this); break;
				case 19: GameCanvas.drawHeroSwitcher(g, this); break;
				case 20: GameCanvas.drawHeroItems(g, this); break;
				case 21: GameCanvas.drawSideTabs(g, this); break;
				case 22: GameCanvas.drawSkills(g, this); break;
				case 23: GameCanvas.drawHeroPicker(g, this); break;
				case 24: GameCanvas.drawStats(g, this); break;
				case 25: GameCanvas.drawInventory(g, this); break;
				case 26: GameCanvas.drawHeroTabs(g, this); break;
				case 27: GameCanvas.drawMap(g, this); break;
				case 28: GameCanvas.drawBattleSkills(g, this); break;
				case 29: GameCanvas.drawBattleItems(g, this); break;
				case 30: GameCanvas.drawLoot(g, this); break;
				case 31: GameCanvas.drawInfoBox(g, this); break;
				case 32: GameCanvas.drawInfoBar(g, this); break;
				case 33: GameCanvas.drawTitle(g, this); break;
				case 35: GameCanvas.drawCommandPicker(g, this); break;
				case 36: GameCanvas.drawMainMenu(g, this); break;
				case 37: GameCanvas.drawShop(g, this); break;
				case 38: GameCanvas.drawLinkBar(g); break;

				case 44: GameCanvas.drawBattleField(g, this); break;
				case 45: GameCanvas.drawPurchase(g, this); break;
				case 46: GameCanvas.drawHint(g, this); break;
				case 47: GameCanvas.drawSound(g, this); break;
				case 49: GameCanvas.drawForumPage(g, this); break;
				case 50: GameCanvas.drawUpgrade(g, this); break;
				case 51: GameCanvas.drawCaption(g, this); break;
				case 52: GameCanvas.drawTargetList(g, this); break;
				case 53: GameCanvas.drawEquipment(g, this); break;
				case 54: GameCanvas.drawGearSlots(g, this); break;
				case 55: GameCanvas.drawGearList(g, this); break;
				case 56: GameCanvas.drawPartyPanel(g, this); break;
				case 57: GameCanvas.drawPartyStats(g, this); break;
				case 58: GameCanvas.drawGrid(g, this); break;
				case 59: GameCanvas.drawInn(g, this); break;
				case 60: GameCanvas.drawStory(g, this); break;
				case 61: GameCanvas.drawStatLines(g, this); break;
				case 62: GameCanvas.drawPartySkills(g, this); break;
				case 63: GameCanvas.drawGearSummary(g, this); break;
				case 64: GameCanvas.drawRoad(g, this); break;
				case 65: GameCanvas.drawTextDialog(g, this); break;
				case 66: GameCanvas.drawIntro(g, this); break;
				case 67: GameCanvas.drawLinkAnswer(g, this); break;
			}
		}
		// The popup is drawn after this screen's content and before the children, so the children
		// draw on top of it.
		if (popup != null && popup.visible) { popup.paint(g); }
		for (int i = 0; i < childCount; i++) {
			if (children[i].visible) { children[i].paint(g); }
		}
	}

	/**
	 * Reuses the existing array, so callers holding bounds see the new values.
	 */
	final void setBounds(int x, int y, int w, int h) { if (bounds == null) { bounds = new int[4]; } bounds[0] = x; bounds[1] = y; bounds[2] = w; bounds[3] = h; }

	/** Apply a queued command. */
	final void applyCommand() {
		switch (commandType) {
			case 0: // Adds frames to wait.
				waitFrames += commandValue;
				break;
			case 1: // Sets this screen's selection.
				if (screenId >= 0) { GameCanvas.selections[screenId] = commandValue; }
				break;
			case 2:
				exitRequested = true;
				break;
			case 3:
				confirmRequested = true;
				break;
			case 4: // Resets this screen's selection to zero.
				if (screenId >= 0) { GameCanvas.selections[screenId] = 0; }
				break;
			case 5: // Switches the input mode.
				// A mode outside 0 to 2 leaves handleInput with curSelection 0 and no confirm from
				// input.
				mode = (byte) commandValue;
				break;
		}
	}

	/** Sets bounds and visibility, then builds the screen of the given type. */
	final void configure(int type, int x, int y, int w, int h, boolean visible) {
		setBounds(x, y, w, h);
		this.visible = visible;
		init(type);
	}

	/** Reset the screen's state and build it as the given screen type. */
	final void init(int screenType) {
		// Shared defaults; screenId, columns, visibleRows and styleValues keep their earlier
		// values unless the builder sets them.
		this.screenType = screenType; itemCount = 0; state = 0; activeChild = -1; picked = -1;
		closesOnReset = false; scrollOffset = 0; timeout = -1;
		scrollRow = textHeight = 0;
		switch (screenType) {
			case 1: buildList(); break;
			case 2: buildChoiceDialog(); break;
			case 3: buildQuantity(); break;
			// Types 4, 5 and 6 are set up inline instead of by a builder; 5 and 6 get zero next
			// and previous masks.
			case 4: screenId = 28; itemCount = 2; setKeys(16388, 258, 264224, true); setStyle(0, 1, 2, 3512215, 0); break;
			case 5: setKeys(0, 0, 524288, false); setStyle(0, 1, 2, 3512215, 0); textIndex = 1478; break;
			case 6: setKeys(0, 0, 524288, false); setStyle(0, 1, 2, 3512215, 0); textIndex = 1500; break;
			case 8: buildHint(); break;

			// Types with no case here, such as 7, 14 and 34, keep whatever styleValues the pooled
			// screen last had.
			case 9: case 10: case 11: case 12: case 13: case 51: setStyle(0, 1, 2, 5118791, 0); break;
			case 15: setStyle(3, 4, 5, 3512215, 0); break;
			case 16: buildSlots(); setStyle(0, 1, 2, 3512215, 0); break;
			case 17: buildSlots(); setStyle(0, 1, 2, 3512215, 0); break;
			case 18: buildHeroCard(); break;
			case 19: buildHeroSwitcher(); break;
			case 20: buildHeroItems(); break;
			case 21: buildSideTabs(); break;
			case 22: buildSkills(); break;
			case 23: buildHeroPicker(); break;
			case 24: buildStats(); break;
			case 25: buildInventory(); break;
			case 26: buildHeroTabs(); break;
			case 27: buildWorldMap(); break;
			case 28: buildBattleSkills(); break;
			case 29: buildBattleItems(); break;
			case 30: buildLoot(); break;
			case 31: buildInfoBox(); break;
			case 32: buildInfoBar(); break;
			case 33: buildTitle(); break;
			case 35: buildCommandPicker(); break;
			case 36: buildMainMenu(); break;
			case 37: buildShop(); break;
			case 38: buildLinkBar(); break;
			case 44: buildBattleField(); break;
			case 45: buildPurchase(); break;
			case 46: buildDelayed(); break;
			case 47: buildSound(); break;
			case 48: buildForumEntry(); break;
			case 49: buildForumPage(); break;
			case 50: buildUpgrade(); break;
			case 52: buildTargetList(); break;
			case 53: buildEquip(); break;
			case 54: buildGearSlots(); break;
			case 55: buildGearList(); break;
			case 56: buildPartyPanel(); break;
			case 57: buildPartyStats(); break;
			case 58: buildGrid(); break;
			case 59: buildInn(); break;
			case 60: buildStory(); break;
			case 61: buildStatPopup(); break;
			case 62: buildBareFrame(); break;
			case 63: buildGearSummary(); break;
			case 64: buildRoad(); break;
			case 65: buildTextDialog(); break;
			case 66: buildIntro(); break;
			case 67: buildLinkAnswer(); break;
		}
		// The selection index for this screenId is cleared after building, so a builder's own
		// value in selections is overwritten.
		GameCanvas.selections[screenId] = 0; // reset the per-screen selection cursor
	}

	// --- Screen builders ---
	private void buildQuantity() { setStyle(3, 4, 5, 7589818, 0); screenId = 25; setKeys(258, 16388, 264224, false); }

	/**
	 * Builds a four-row list with its own selection slot and an info box that shows the list's
	 * current key; both are pending, so they update with the loot screen. cursorItem is read only
	 * after showList has filled the list from itemSlots[6].
	 */
	private void buildLoot() {
		screenId = 12; itemCount = 2; setStyle(0, 1, 2, 3512215, 0);
		setKeys(4112, 1032, 0, false);
		Screen list = obtain(); list.init(1);
		list.setKeys(16388, 258, 0, false);
		list.screenId = 13; list.visibleRows = 4;
		GameCanvas.showList(0, list, GameCanvas.itemSlots[6]);
		addChild(list);
		Screen info = obtain(); info.configure(31, 37, 210, 166, 30, true);
		// -1 when the list has no cursor node.
		info.optionArgs[1] = list.cursorItem == null ? -1 : list.cursorItem.key;
		info.optionArgs[0] = 6; info.optionArgs[2] = 1;
		addChild(info);
		addPending(list); addPending(info);
		// Text is measured at the info box width minus 10 pixels.
		if (list.cursorItem != null) { info.setTextHeight(GameCanvas.measureText(GameCanvas.getString(936 + list.cursorItem.key), info.bounds[2] - 10, 1)); }
	}

	/**
	 * Creates every sub-screen up front and hidden; the order fixes each childIndex, from save
	 * slots at 0 to the forum entry at 8, and fills all nine child places.
	 */
	private void buildMainMenu() {
		screenId = 0; itemCount = 9; visibleRows = 1;
		setKeys(4112, 1032, 264224, true);
		Screen saveSlots = obtain(); saveSlots.configure(16, 32, 56, 176, 208, false); addChild(saveSlots);
		Screen selectWindow = obtain(); selectWindow.configure(4, 32, 56, 176, 208, false); selectWindow.setStyle(0, 1, 2, 3512215, 0); addChild(selectWindow);
		Screen compactWindow = obtain(); compactWindow.configure(5, 32, 56, 176, 208, false); compactWindow.setStyle(0, 1, 2, 3512215, 0); addChild(compactWindow);
		Screen listWindow = obtain(); listWindow.configure(6, 32, 56, 176, 208, false); listWindow.setStyle(0, 1, 2, 3512215, 0); addChild(listWindow);
		// Built by init alone, so it has no bounds and paintFrame draws nothing for it.
		Screen background = obtain(); background.init(7); background.visible = false; addChild(background);
		Screen dialog = obtain(); dialog.configure(2, 40, 130, 160, 60, false); addChild(dialog);
		Screen bottomBar = obtain(); bottomBar.configure(38, 0, 0, 240, 320, false); addChild(bottomBar);
		Screen purchase = obtain(); purchase.configure(45, 0, 0, 240, 320, false); addChild(purchase);
		Screen forumEntry = obtain(); forumEntry.init(48); forumEntry.visible = false; addChild(forumEntry);
	}

	private void buildList() { setStyle(-1, -1, -1, -1, 0); }
	/**
	 * Starts the text area one font line high.
	 */
	private void buildChoiceDialog() { screenId = 20; itemCount = 2; textHeight = UiLayout.fontHeight; setStyle(3, 4, 5, 7589818, 0); setKeys(4112, 1032, 264224, false); }
	private void buildIntro() { setStyle(3, 4, 5, 16705994, 0); }
	private void buildHint() { setStyle(3, 4, 5, 5118791, 1); textHeight = UiLayout.fontHeight; }
	private void buildTextDialog() { setStyle(3, 4, 5, 5118791, 1); textHeight = UiLayout.fontHeight; }

	/**
	 * Must be built through configure, because bounds[0] is read to place the title cursor.
	 * clearSelections runs before init's own final clear of slot 1.
	 */
	private void buildTitle() {
		screenId = 1; itemCount = 5; setStyle(-1, -1, -1, 535610, 0);
		setKeys(4112, 1032, 264224, true);
		// A type-0 child has no updater or painter of its own.
		Screen child = obtain(); child.init(0); addChild(child);
		GameCanvas.clearSelections();
		GameCanvas.titleCursor.setPosition(bounds[0] + 28, 80);
	}
	private void buildRoad() {
		screenId = 36; itemCount = 2; setStyle(0, 1, 2, 535610, 0);
		setKeys(258, 16388, 264224, true);
		Screen child = obtain(); child.init(0); addChild(child);
	}

	/**
	 * Three slot frames stacked 55 pixels apart at y 76, 131 and 186, followed by a hidden dialog
	 * and a hidden hint.
	 */
	private void buildSlots() {
		screenId = 14; itemCount = 3; setKeys(16388, 258, 264224, true);
		for (int i = 0; i < 3; i++) { Screen screen = obtain(); screen.configure(15, 37, 76 + 55 * i, 166, 55, true); addChild(screen); }
		Screen dialog = obtain(); dialog.configure(2, 40, 130, 160, 60, false); addChild(dialog);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
	}
	private void buildShop() {
		setStyle(0, 1, 2, 3512215, 0); setKeys(4112, 1032, 264224, true);
		screenId = 18; itemCount = 2;
		// A 5-column, 4-row grid whose nodes start at itemSlots[3].next and whose itemCount comes
		// from the chain length.
		Screen grid = obtain(); grid.configure(58, 52, 91, 25, 25, true); grid.visibleRows = 4; grid.columns = 5;
		grid.cursorItem = GameCanvas.itemSlots[3].next;
		grid.topItem = grid.cursorItem; grid.itemCount = grid.cursorItem == null ? 0 : grid.cursorItem.length(); addChild(grid);
		// optionArgs can be written right after configure(31) because buildInfoBox allocates eight
		// slots.
		Screen info = obtain(); info.configure(31, 42, 199, 155, 40, true); info.optionArgs[2] = 0; addChild(info);
		Screen quantity = obtain(); quantity.configure(3, 70, 120, 100, 80, false); addChild(quantity);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		// The info box steps with the grid, so it follows the grid's cursor.
		grid.addPending(info);
	}
	private void buildHeroTabs() {
		setStyle(-1, -1, -1, -1, 0); setKeys(4112, 1032, 264224, false);
		// selections is cleared here and again at the end of init().
		screenId = 24; itemCount = GameCanvas.partySize; GameCanvas.selections[screenId] = 0;
	}
	/**
	 * The skill list comes from the first party hero's skillList, shown four rows at a time.
	 */
	private void buildSkills() {
		setStyle(0, 1, 2, 3512215, 0); setKeys(16388, 258, 264224, false); screenId = 10;
		visibleRows = 4; cursorItem = GameCanvas.heroes[GameCanvas.partyHeroes[0]].skillList.next;
		topItem = cursorItem; itemCount = cursorItem == null ? 0 : cursorItem.length();
		Screen heroTabs = obtain(); heroTabs.configure(26, 42, 82, 0, 0, true); addChild(heroTabs);
		Screen upgrade = obtain(); upgrade.configure(50, 32, 56, 176, 208, false); addChild(upgrade);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		// the info box seeds itself from the cursor item.
		Screen info = obtain(); info.configure(31, 40, 201, 160, 30, false); info.visible = true; info.optionArgs[0] = 1; info.optionArgs[2] = 1; addChild(info);
		// Two measurements: this screen's text at width 90 from string base 971, and the info
		// box's text at its width minus 10 from base 715.
		if (cursorItem != null) { setTextHeight(GameCanvas.measureText(GameCanvas.getString(971 + cursorItem.key), 90, 0)); info.optionArgs[1] = cursorItem.key; info.setTextHeight(GameCanvas.measureText(GameCanvas.getString(715 + cursorItem.key), info.bounds[2] - 10, 1)); } else { info.optionArgs[1] = -1; }
		addPending(heroTabs);
		addPending(info);
	}
	private void buildUpgrade() {
		setStyle(3, 4, 5, 3512215, 0); setKeys(0, 0, 264224, false); screenId = 31;
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
	}
	private void buildInfoBox() { setStyle(3, 4, 5, 535610, 0); allocOptions(8); }
	private void buildInfoBar() { setStyle(3, 4, 5, 7589818, 0); allocOptions(8); }
	private void buildHeroPicker() {
		screenId = 2; itemCount = GameCanvas.partySize; setStyle(0, 1, 2, 3512215, 0);
		setKeys(16388, 258, 264224, false); allocOptions(8);
		// One hero card per party member, each 54 pixels tall and stacked from this screen's top,
		// with the hero index as its first option; this requires bounds from configure.
		for (int i = 0; i < GameCanvas.partySize; i++) { Screen screen = obtain(); screen.configure(18, bounds[0], bounds[1] + 54 * i, bounds[2], 54, true); screen.addOption(GameCanvas.partyHeroes[i]); addChild(screen); }
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
	}
	private void buildHeroCard() { setStyle(-1, -1, -1, -1, 0); allocOptions(8); }
	private void buildStats() {
		screenId = 4; itemCount = UiLayout.stateIndexes.length; setStyle(0, 1, 2, 3512215, 0); setKeys(16388, 258, 264224, true);
		Screen heroSwitcher = obtain(); heroSwitcher.configure(19, 35, 61, 170, 100, true); addChild(heroSwitcher);
		Screen heroItems = obtain(); heroItems.configure(20, 32, 56, 176, 208, false); addChild(heroItems);
		Screen info = obtain(); info.configure(31, 37, 210, 166, 30, true); info.optionArgs[2] = 1; info.optionArgs[0] = 2; addChild(info);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		info.optionArgs[1] = GameCanvas.heroes[GameCanvas.partyHeroes[0]].statValues[2];
		// The switcher's own init has already cleared slot 3, so heroSlot is 0 here.
		int heroSlot = GameCanvas.selections[heroSwitcher.screenId]; int statIndex = GameCanvas.selections[screenId];
		Actor hero = GameCanvas.heroes[GameCanvas.partyHeroes[heroSlot]];
		info.optionArgs[1] = hero.statValues[statIndex];
		info.setTextHeight(GameCanvas.measureText(GameCanvas.getString(296 + hero.statValues[statIndex]), info.bounds[2] - 10, 1));
		addPending(heroSwitcher); addPending(info);
	}
	/**
	 * The first option is -1.
	 */
	private void buildHeroSwitcher() { setStyle(-1, -1, -1, -1, 0); setKeys(4112, 1032, 0, true); screenId = 3; itemCount = GameCanvas.partySize; allocOptions(8); addOption(-1); }
	private void buildHeroItems() {
		setStyle(0, 1, 2, 3512215, 0); allocOptions(8);
		// The grid's builder sets its keys; columns and rows are set here after configure.
		Screen grid = obtain(); grid.configure(58, 87, 89, 25, 25, true); grid.columns = 4; grid.visibleRows = 4; addChild(grid);
		Screen info = obtain(); info.configure(31, 40, 189, 160, 53, true); info.optionArgs[2] = 1; info.optionArgs[0] = 2; addChild(info);
		addPending(grid); addPending(info);
		// The popup is painted by the grid and idle-ticked by the grid's update.
		grid.popup = obtain();
		grid.popup.configure(61, 0, 0, 80, UiLayout.popupHeight, false);
	}
	private void buildStatPopup() { setStyle(-1, -1, -1, 5118791, 1); allocOptions(20); textIndex = 1554; }
	private void buildBareFrame() { setStyle(-1, -1, -1, 5118791, 1); allocOptions(20); }
	/**
	 * Children in index order: side tabs, info box, item grid filled from itemSlots[0], hero
	 * picker, hint and dialog. The grid updates the info box as a pending screen, while this
	 * screen has only the side tabs pending.
	 */
	private void buildInventory() { screenId = 6; itemCount = 2; setStyle(0, 1, 2, -1, 0); setKeys(4112, 1032, 264224, true); allocOptions(8); Screen sideTabs = obtain(); sideTabs.configure(21, 32, 56, 176, 208, true); sideTabs.visibleRows = 4; addChild(sideTabs); Screen info = obtain(); info.configure(31, 37, 204, 166, 38, false); info.visible = true; info.optionArgs[2] = 0; info.optionArgs[0] = 0; addChild(info); Screen grid = obtain(); grid.configure(58, 92, 109, 24, 24, true); grid.visibleRows = 4; grid.columns = 4; GameCanvas.showList(0, grid, GameCanvas.itemSlots[0]); grid.addPending(info); addChild(grid); Screen heroPicker = obtain(); heroPicker.configure(23, 32, 56, 176, 208, false); addChild(heroPicker); Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint); addPending(sideTabs); Screen dialog = obtain(); dialog.configure(2, 40, 130, 160, 60, false); addChild(dialog); }
	private void buildSideTabs() { screenId = 19; itemCount = 4; setStyle(-1, -1, -1, -1, 0); setKeys(16388, 258, 264224, true); allocOptions(8); addOption(-1); }
	private void buildWorldMap() {
		screenId = 8; setStyle(0, 1, 2, 3512215, 0); setKeys(16388, 258, 264224, true);
		itemCount = 9; allocOptions(8); addOption(-1);
		Screen child = obtain(); child.init(0); addChild(child);
		Screen dialog = obtain(); dialog.configure(2, 40, 130, 160, 60, false); addChild(dialog);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
	}
	/**
	 * visibleRows equals the unit count, so the whole list fits. Configuring the panel as type 37
	 * runs buildShop, which takes four more screens from the pool.
	 */
	private void buildTargetList() { screenId = 32; setStyle(0, 1, 2, 3512215, 0); setKeys(16388, 258, 264224, false); itemCount = GameCanvas.countTeam(11, -1); visibleRows = itemCount; cursorItem = GameCanvas.unitList.next; topItem = cursorItem; Screen panel = obtain(); panel.configure(37, 32, 56, 176, 208, false); panel.allocOptions(8); addChild(panel); }
	/**
	 * Callers set columns, visibleRows and the item nodes after init.
	 */
	private void buildGrid() { setStyle(-1, -1, -1, -1, 0); screenId = 22; setKeys(4112, 1032, 264224, false); }
	private void buildCommandPicker() { screenId = 16; itemCount = 3; setKeys(4112, 1032, 264224, false); }
	private void buildBattleSkills() {
		setStyle(0, 1, 2, 3512215, 0);
		screenId = 10;
		Screen list = obtain();
		// screenId is set before init(1) so the list's selection slot in selections is the one
		// cleared after building.
		list.screenId = screenId; list.init(1); list.setKeys(16388, 258, 264224, false); list.cursorItem = GameCanvas.actorSkills(); list.topItem = list.cursorItem; list.itemCount = list.cursorItem.length(); list.visibleRows = 3; addChild(list);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		Screen info = obtain(); info.configure(32, 10, 213, 220, UiLayout.boxHeight, true); info.optionArgs[0] = 1; addChild(info);
		addPending(list); addPending(info);
		info.setTextHeight(GameCanvas.measureText(GameCanvas.getString(715 + list.cursorItem.key), info.bounds[2] - 10, 0));
		setTextHeight(GameCanvas.measureText(GameCanvas.getString(971 + list.cursorItem.key), 90, 0));
	}
	private void buildBattleItems() {
		setStyle(0, 1, 2, 3512215, 0);
		screenId = 11;
		Screen list = obtain();
		list.screenId = screenId; list.init(1); addChild(list); list.visibleRows = 3;
		// As with the skills list, the first node of itemSlots[5] must exist, because its length
		// and key are read directly.
		list.setKeys(16388, 258, 264224, false); list.cursorItem = GameCanvas.itemSlots[5].next; list.topItem = list.cursorItem; list.itemCount = list.cursorItem.length();
		Screen info = obtain(); info.configure(32, 0, 213, 240, UiLayout.boxHeight, true); info.optionArgs[0] = 5; info.optionArgs[1] = list.cursorItem.key; info.setTextHeight(GameCanvas.measureText(GameCanvas.getString(79 + list.cursorItem.key), info.bounds[2] - 10, 0)); addChild(info);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		// Here the hint, not the info box, is pending with the list.
		addPending(list); addPending(hint);
	}
	private void buildInn() {
		setStyle(0, 1, 2, 3512215, 0); setKeys(16388, 258, 264224, true);
		screenId = 31; itemCount = 2;
		Screen child = obtain(); child.init(0); addChild(child);
	}
	/**
	 * This screen updates only gearSlots, while gearList updates the info box; gearList's text
	 * height is measured at its width minus 12.
	 */
	private void buildEquip() {
		screenId = 33; itemCount = 4; setStyle(15, 16, 17, 3576246, 0); setKeys(4112, 1032, 264224, true);
		Screen gearSlots = obtain(); gearSlots.configure(54, 82, 101, 116, 100, true); addChild(gearSlots);
		Screen gearList = obtain(); gearList.configure(55, 61, 101, 137, 100, true); addChild(gearList);
		Screen info = obtain(); info.configure(31, 42, 202, 156, 38, true);
		info.optionArgs[0] = 9; info.optionArgs[1] = gearSlots.cursorItem == null ? -1 : gearSlots.cursorItem.key; info.optionArgs[2] = 1;
		addChild(info);
		Screen partyPanel = obtain(); partyPanel.configure(56, 32, 56, 176, 208, false); addChild(partyPanel);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		gearList.addPending(info);
		if (gearList.cursorItem != null) { gearList.setTextHeight(GameCanvas.measureText(GameCanvas.getString(1103 + gearList.cursorItem.key), gearList.bounds[2] - 12, 0)); }
		addPending(gearSlots);
	}
	private void buildGearSlots() { screenId = 34; itemCount = 4; setStyle(-1, -1, -1, -1, 0); setKeys(16388, 258, 264224, true); allocOptions(8); addOption(-1); }
	private void buildGearList() {
		screenId = 35; visibleRows = 4; setStyle(-1, -1, -1, -1, 0); setKeys(16388, 258, 264224, false);
		GameCanvas.showList(0, this, GameCanvas.itemSlots[9]);
		// An empty list falls back to key 0 for the measured string.
		setTextHeight(GameCanvas.measureText(GameCanvas.getString(434 + (itemCount > 0 ? cursorItem.key : 0)), 85, 1));
	}
	private void buildPartyPanel() {
		setStyle(0, 1, 2, 3512215, 0); setKeys(0, 0, 264224, false); allocOptions(28);
		Screen partyStats = obtain(); partyStats.configure(57, 37, 76, 166, 184, false); addChild(partyStats);
	}
	private void buildPartyStats() {
		setStyle(6, 7, 8, 3512215, 0); setKeys(0, 0, 264224, false); allocOptions(28);
		Screen gearSummary = obtain(); gearSummary.configure(63, 32, 56, 176, 208, false); addChild(gearSummary);
		Screen message = obtain(); message.configure(45, 0, 0, 240, 320, false); addChild(message);
	}
	private void buildGearSummary() {
		setStyle(3, 4, 5, 3512215, 0);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
		Screen message = obtain(); message.configure(45, 0, 0, 240, 320, false); addChild(message);
	}
	/**
	 * The text height comes from the first node of itemSlots[10]; the hint is configured before
	 * the measurement but added after it.
	 */
	private void buildStory() {
		setStyle(0, 1, 2, 3512215, 0); setKeys(0, 0, 264224, false);
		cursorItem = GameCanvas.itemSlots[10].next;
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false);
		if (cursorItem != null) { setTextHeight(GameCanvas.measureText(GameCanvas.getString(1306 + cursorItem.key), bounds[2] - 10, 0)); }
		addChild(hint);
	}
	private void buildLinkBar() { setStyle(-1, -1, -1, 0, 0); }

	/**
	 * Each build resets purchaseState to 0.
	 */
	private void buildPurchase() { Screen hint = obtain(); setStyle(0, 1, 2, 16705994, 0); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint); GameCanvas.purchaseState = 0; }
	/**
	 * timeout is set after init has put it to -1, so 20 sticks; update counts it down from 20 to 0
	 * over twenty frames, and handleInput confirms on the twenty-first, since this screen has no
	 * keys.
	 */
	private void buildDelayed() { timeout = 20; Screen popup = obtain(); popup.init(45); addChild(popup); popup.visible = false; }
	private void buildBattleField() {
		setStyle(0, 1, 2, 3512215, 0); visible = true; setKeys(16388, 258, 264224, false);
		// countTeam receives -1 through textIndex.
		screenId = 27; textIndex = -1; itemCount = GameCanvas.countTeam(7, textIndex);
		cursorItem = GameCanvas.unitList.next; topItem = cursorItem;
		// screenType is set directly with no init, so this child keeps any fields that clearState
		// does not reset.
		Screen child = obtain(); child.screenType = 0; addChild(child);
		Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX, 140, UiLayout.rowHeight, false); addChild(hint);
	}
	private void buildForumEntry() { setStyle(-1, -1, -1, -1, 0); }
	private void buildLinkAnswer() { setStyle(0, 1, 2, 16705994, 0); }
	/**
	 * The hint is taller than the others: its y moves up by half of (rowHeight + 5) and its height
	 * is twice that sum, so a rowHeight of 20 gives an offset of 12 and a height of 50.
	 */
	private void buildForumPage() { setStyle(0, 1, 2, 16705994, 0); Screen forumEntry = obtain(); forumEntry.init(48); forumEntry.visible = false; addChild(forumEntry); Screen hint = obtain(); hint.configure(8, 50, UiLayout.buttonX - (UiLayout.rowHeight + 5 >> 1), 140, UiLayout.rowHeight + 5 << 1, false); addChild(hint); Screen linkAnswer = obtain(); linkAnswer.configure(67, 32, 56, 176, 208, false); addChild(linkAnswer); }
	private void buildSound() { setStyle(0, 1, 2, 5118791, 0); textIndex = 1525; }
}
