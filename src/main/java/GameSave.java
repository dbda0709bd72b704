/*
 * Keeps the game's saved statistics and its live level state, writes and reads both through MIDP
 * record stores, and paints the level-select and in-game screens from that same state. The "STATS"
 * path stores 40 per-cell results, lifetime counters and 12 unlock flags through writeStats and
 * readStats, which must keep the same field order. The progress path stores the level settings,
 * the 25 object slots, the Board and the Player2 fields through writeProgress and readProgress.
 * startNewGame sizes the board and resets the shooter. startLevel seeds a board and then calls
 * setTimeLimit and spawnObjects. paint reads the slot arrays and also advances their animation
 * phases, so every drawn frame moves the objects on by one step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * One instance holds two kinds of data: the statistics (the cell arrays, the counters and
 * unlockFlags) and the running level (the slots, player and board). save and load pick which kind
 * to serialise through their statsOnly flag.
 */
final class GameSave {
    /**
     * When true, the alternate rule set runs everywhere: countAttempt counts plays instead of cell
     * attempts, setTimeLimit drops the time limit, targetForLevel uses its level-scaled formula,
     * unlockItem refuses, and the HUD adds the speedLimit and level boxes.
     */
    boolean gameOver;
    int level;
    int timeLimit;
    int targetScore;
    int goal;
    int shotCount;
    /**
     * Set by initPlayer. While true, paint redraws the header background and every HUD box on each
     * header pass, instead of only on the throttled frames.
     */
    private boolean initialized;
    /**
     * Asks paint to redraw the score box on its next header pass; paint clears it after drawing.
     */
    boolean statsDirty;
    /**
     * The same kind of request for the two extra HUD boxes of the gameOver mode; paint clears it
     * once they are drawn.
     */
    boolean needsRedraw;
    Player2 player;
    Board board;
    /**
     * Copied from Assets.cellSize in initPlayer; paint divides object x positions by cellWidth to
     * find the board column under them.
     */
    int cellWidth;
    int cellHalf;
    /**
     * The slot arrays run in parallel, one entry per slot 0..24. slotTypes holds each slot's
     * object kind, and every loop here skips an entry equal to -1979. The other arrays mean
     * different things for different kinds: for kind 5, slotRow holds a board column and slotAngle
     * holds the carried piece.
     */
    int[] slotTypes = new int[25];
    byte[] slotState;
    byte[] slotPhase;
    byte[] slotOffset;
    byte[] slotRow;
    byte[] slotCol;
    int[] slotY;
    int[] slotAngle;
    int[] slotSpeed;
    int[] slotX;
    /**
     * The kind-4 slot chosen in spawnObjects; hitPlayer starts its launch animation.
     */
    private int focusSlot;
    private int selectedSlot;
    /**
     * Slot of the most recent walker placed by spawnEnemy; spawnObjects sets it to -1979 before
     * picking new slots.
     */
    int lastSlot;
    /**
     * cursorRow picks a group of ten cells. cursorCol 0..4 is the top row of the panel and 5..9
     * the bottom row, so the cell index is cursorRow * 10 + cursorCol.
     */
    int cursorRow;
    int cursorCol;
    /**
     * All cell arrays get 40 entries in the constructor. A cellStars value of 1..99 counts as
     * earned, and 100 marks a cell cleared by resetCell. A non-zero cellFlag means the cell is
     * locked. After reset, cellTime and cellLevel hold -1.
     */
    int[] cellScore = null;
    int[] cellHits = null;
    int[] cellTime = null;
    int[] cellCount = null;
    byte[] cellFlag = null;
    byte[] cellLevel = null;
    byte[] cellStars = null;
    /**
     * One byte per unlockable item, with 1 meaning unlocked. The index matches bonusForItem's
     * cases 0..11.
     */
    byte[] unlockFlags = null;
    int maxMoves;
    boolean toggle;
    /**
     * totalTime, totalPlays, completedLevels and gamesPlayed are written to STATS; playTime is in
     * neither record. resetAll clears all five, while reset keeps them.
     */
    long totalTime;
    long playTime;
    long totalPlays;
    int completedLevels;
    int gamesPlayed;
    private long lastTime;
    /**
     * When true, totalScore adds bonusForItem points for every unlocked item.
     */
    boolean arcadeUnlocked;
    int bonusPoints;
    int speedLimit;
    /**
     * Set to the very Vector objects held by Game.screen, so refreshLabels rewrites the screen's
     * menu rows in place.
     */
    private Vector labelList;
    private Vector valueList;
    /**
     * Open only inside save and load; load sets it back to null when it finishes.
     */
    private RecordStore store = null;
    private int bgColor;
    private int fillColor;
    private int borderColor;
    private int accentColor;
    /**
     * Indexed 0..2 by the ratio of targetScore to goal when paint colours the time box.
     */
    private int[] levelColors = {14510384, 15956289, 16356975};
    /**
     * Lets the first header pass through even in the states where the header is otherwise redrawn
     * only every third frame.
     */
    boolean firstFrame = true;
    /**
     * Sixteen map positions on the level-select screen. Every fifth one (0, 5, 10, 15) is the
     * large marker for a group of ten cells.
     */
    int[] dotX = {178, 191, 206, 220, 218, 249, 263, 248, 238, 220, 194, 158, 116, 90, 67, 50};
    int[] dotY = {44, 82, 100, 118, 135, 146, 185, 210, 243, 267, 288, 292, 258, 222, 183, 122};
    /**
     * Counts from -120 up to 120 and then wraps. It advances once per dot drawn. While it is
     * negative the cursor images show, and its size sets how far the small dots bob.
     */
    private int animTick = 0;

	/**
	 * The arrays are allocated before load because readStats writes into them by index. If no
	 * STATS store exists yet, load ends in resetAll, which fills in defaults and writes a fresh
	 * record. updateCellFlags then recomputes the locks from the loaded stars, replacing the
	 * stored flag bytes.
	 */
	GameSave() {
		this.cellScore = new int[40];
		this.cellHits = new int[40];
		this.cellTime = new int[40];
		this.cellCount = new int[40];
		this.cellFlag = new byte[40];
		this.cellLevel = new byte[40];
		this.cellStars = new byte[40];
		this.unlockFlags = new byte[12];
		// Game.screen must already exist when this constructor runs, or these reads fail.
		this.labelList = Game.screen.menuLabels;
		this.valueList = Game.screen.menuValues;
		this.player = new Player2();
		this.board = new Board();
		this.slotTypes = new int[25];
		this.slotState = new byte[25];
		this.slotPhase = new byte[25];
		this.slotOffset = new byte[25];
		this.slotRow = new byte[25];
		this.slotCol = new byte[25];
		this.slotY = new int[25];
		this.slotAngle = new int[25];
		this.slotSpeed = new int[25];
		this.slotX = new int[25];
		this.gameOver = false;
		// Must come after all the arrays above; readStats and a possible resetAll index them.
		this.load("STATS", true);
		this.updateCellFlags();
	}

	/**
	 * Clears every per-cell result and unlock but keeps the lifetime counters. Times and levels
	 * get -1 rather than 0. Once the stars are zero, updateCellFlags locks again every cell that
	 * needs earned stars, and STATS is rewritten.
	 */
	final void reset() {
		this.cursorRow = 0;
		this.cursorCol = 0;
		int idx = this.cellScore.length - 1;
		while (idx >= 0) {
			this.cellScore[idx] = 0;
			this.cellHits[idx] = 0;
			this.cellTime[idx] = -1;
			this.cellCount[idx] = 0;
			this.cellFlag[idx] = 0;
			this.cellLevel[idx] = -1;
			this.cellStars[idx] = 0;
			--idx;
		}
		idx = this.unlockFlags.length - 1;
		while (idx >= 0) {
			this.unlockFlags[idx] = 0;
			--idx;
		}
		this.updateCellFlags();
		// lastTime and arcadeUnlocked belong to the stats record, so they are cleared here
		// together with the cell data.
		this.lastTime = 0L;
		this.arcadeUnlocked = false;
		this.save("STATS", true);
	}

	/**
	 * reset has already saved once. The counters are cleared after that, so the second save is
	 * needed for the stored record to hold the zeroed counters.
	 */
	final void resetAll() {
		this.reset();
		this.playTime = 0L;
		this.totalPlays = 0L;
		this.totalTime = 0L;
		this.completedLevels = 0;
		this.gamesPlayed = 0;
		this.save("STATS", true);
	}

	/**
	 * Handles each group of ten cells (0-9, 10-19, 20-29, 30-39) on its own. It counts the cells
	 * with 1..99 stars and opens later cells in that group once the count reaches a threshold; 0
	 * means open and 1 locked. Cells 0-2, 10-13, 20-22 and 30-31 are never written here. Example:
	 * three earned cells in group 0 open cells 3-7, while 8 and 9 stay locked until the count
	 * reaches 8.
	 */
	final void updateCellFlags() {
		int openCount = 0;
		int i = 0;
		while (i < 10) {
			if (this.cellStars[i] > 0 && this.cellStars[i] < 100) {
				++openCount;
			}
			++i;
		}
		i = 7;
		while (i >= 3) {
			this.cellFlag[i] = (byte)(openCount >= 3 ? 0 : 1);
			--i;
		}
		i = 9;
		while (i >= 8) {
			this.cellFlag[i] = (byte)(openCount >= 8 ? 0 : 1);
			--i;
		}
		// Group two: 14-15 need 4 earned cells, 16-17 need 6, and 18-19 need 8.
		openCount = 0;
		i = 0;
		while (i < 10) {
			if (this.cellStars[i + 10] > 0 && this.cellStars[i + 10] < 100) {
				++openCount;
			}
			++i;
		}
		i = 5;
		while (i >= 4) {
			this.cellFlag[i + 10] = (byte)(openCount >= 4 ? 0 : 1);
			--i;
		}
		i = 7;
		while (i >= 6) {
			this.cellFlag[i + 10] = (byte)(openCount >= 6 ? 0 : 1);
			--i;
		}
		i = 9;
		while (i >= 8) {
			this.cellFlag[i + 10] = (byte)(openCount >= 8 ? 0 : 1);
			--i;
		}
		// Group three: 23-25 need 3 earned cells and 26-29 need 6.
		openCount = 0;
		i = 0;
		while (i < 10) {
			if (this.cellStars[i + 20] > 0 && this.cellStars[i + 20] < 100) {
				++openCount;
			}
			++i;
		}
		i = 5;
		while (i >= 3) {
			this.cellFlag[i + 20] = (byte)(openCount >= 3 ? 0 : 1);
			--i;
		}
		i = 9;
		while (i >= 6) {
			this.cellFlag[i + 20] = (byte)(openCount >= 6 ? 0 : 1);
			--i;
		}
		openCount = 0;
		i = 0;
		while (i < 10) {
			if (this.cellStars[i + 30] > 0 && this.cellStars[i + 30] < 100) {
				++openCount;
			}
			++i;
		}
		// In the last group the thresholds are 2 for cell 32, 3 for 33-35, 6 for 36, 7 for 37 and
		// 8 for 38-39.
		this.cellFlag[32] = (byte)(openCount >= 2 ? 0 : 1);
		i = 5;
		while (i >= 3) {
			this.cellFlag[i + 30] = (byte)(openCount >= 3 ? 0 : 1);
			--i;
		}
		this.cellFlag[36] = (byte)(openCount >= 6 ? 0 : 1);
		this.cellFlag[37] = (byte)(openCount >= 7 ? 0 : 1);
		i = 9;
		while (i >= 8) {
			this.cellFlag[i + 30] = (byte)(openCount >= 8 ? 0 : 1);
			--i;
		}
	}

	/**
	 * paint calls this on GameScreen.gameState once per popped cell. In gameOver mode each call
	 * adds one to playTime and totalPlays. Otherwise it adds one to the current level's cellCount,
	 * so level must be 0..39.
	 */
	final void countAttempt(int amount) {
		if (this.gameOver) {
			++this.playTime;
			++this.totalPlays;
			return;
		}
		int n = this.level;
		this.cellCount[n] = this.cellCount[n] + 1;
	}

	/**
	 * The layout must match readStats byte for byte: eight header fields, then cells from 39 down
	 * to 0, then the unlock flags from 11 down to 0. That is 41 header bytes, plus 40 * 19 cell
	 * bytes, plus 12 = 813 bytes. Errors are swallowed here, so save stores whatever the buffer
	 * holds at that point.
	 */
	private void writeStats(DataOutputStream out) {
		try {
			out.writeLong(this.totalTime);
			out.writeLong(this.totalPlays);
			out.writeInt(this.completedLevels);
			out.writeInt(this.gamesPlayed);
			out.writeLong(this.lastTime);
			out.writeBoolean(this.arcadeUnlocked);
			out.writeInt(this.cursorRow);
			out.writeInt(this.cursorCol);
			int i = this.cellScore.length - 1;
			while (i >= 0) {
				System.out.println(String.valueOf(i) + " : " + this.cellScore[i]);
				out.writeInt(this.cellScore[i]);
				out.writeInt(this.cellHits[i]);
				out.writeInt(this.cellTime[i]);
				out.writeInt(this.cellCount[i]);
				out.writeByte(this.cellFlag[i]);
				out.writeByte(this.cellLevel[i]);
				out.writeByte(this.cellStars[i]);
				--i;
			}
			i = this.unlockFlags.length - 1;
			while (i >= 0) {
				out.writeByte(this.unlockFlags[i]);
				--i;
			}
		}
		catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Writes five level ints, then 25 slots of 25 bytes each (one int, five bytes, four ints),
	 * then five more ints, then the Board and Player2 fields. The Board and player sections each
	 * have their own catch, so a failure in one still lets the next be attempted. readProgress
	 * mirrors this exact order.
	 */
	private void writeProgress(DataOutputStream out) {
		int i;
		try {
			out.writeInt(this.level);
			out.writeInt(this.timeLimit);
			out.writeInt(this.goal);
			out.writeInt(this.targetScore);
			out.writeInt(this.shotCount);
			for (i = 0; i < 25; ++i) {
				out.writeInt(this.slotTypes[i]);
				out.writeByte(this.slotState[i]);
				out.writeByte(this.slotPhase[i]);
				out.writeByte(this.slotOffset[i]);
				out.writeByte(this.slotRow[i]);
				out.writeByte(this.slotCol[i]);
				out.writeInt(this.slotY[i]);
				out.writeInt(this.slotAngle[i]);
				out.writeInt(this.slotSpeed[i]);
				out.writeInt(this.slotX[i]);
			}
			out.writeInt(this.focusSlot);
			out.writeInt(this.selectedSlot);
			out.writeInt(this.lastSlot);
			out.writeInt(this.maxMoves);
			out.writeInt(this.bonusPoints);
			Board board = this.board;
			try {
				// The number of cells written depends on the board's rows and cols at save time.
				// readProgress reads with the current board's size, so both must match, for
				// example the 10 x 11 board that startNewGame sets.
				for (i = 0; i < board.rows; ++i) {
					for (int j = 0; j < board.cols; ++j) {
						out.writeInt(board.cells[i][j]);
					}
				}
				out.writeInt(board.cleared);
				out.writeInt(board.combo);
				for (i = 0; i < board.cols; ++i) {
					out.writeInt(board.columnFill[i]);
				}
				out.writeInt(board.turnCount);
				out.writeBoolean(board.gameWon);
				out.writeBoolean(board.animating);
				out.writeInt(board.dropCol);
				out.writeInt(board.dropRow);
				out.writeInt(board.cursorX);
				out.writeInt(board.cursorY);
				out.writeInt(board.slideX);
				out.writeInt(board.slideY);
				out.writeInt(board.chain);
				out.writeInt(board.placed);
				out.writeInt(board.moves);
				out.writeInt(board.scoreGained);
				out.writeInt(board.multiplier);
				// readProgress hands the existing bag arrays to MathUtil.readArray, so their
				// lengths at load time must equal the ones written here.
				MathUtil.writeArray(board.bagA, out);
				MathUtil.writeArray(board.bagB, out);
				MathUtil.writeArray(board.bagC, out);
				MathUtil.writeArray(board.bagD, out);
				MathUtil.writeArray(board.bagE, out);
				MathUtil.writeArray(board.bagF, out);
			}
			catch (Throwable throwable) {
			}
			Player2 player = this.player;
			try {
				out.writeInt(player.x);
				out.writeInt(player.y);
				out.writeInt(player.angle);
				out.writeInt(player.mode);
				out.writeInt(player.frame);
				out.writeInt(player.trailLength);
				out.writeInt(player.timer);
				out.writeInt(player.hits);
				out.writeInt(player.posX16);
				out.writeInt(player.posX);
				out.writeInt(player.posY16);
				out.writeInt(player.posY);
				out.writeInt(player.launchAngle);
				out.writeInt(player.bounceCount);
				out.writeInt(player.velX);
				out.writeInt(player.velY);
				out.writeInt(player.itemKind);
				out.writeInt(player.displayScore);
			}
			catch (Throwable throwable) {
			}
		}
		catch (Throwable throwable) {
			return;
		}
	}

	/**
	 * Reads the progress record in writeProgress's order into the existing arrays, Board and
	 * Player2. Any failure before the Board section reaches the outer catch, which hands it on to
	 * load as a failed load; STATS is left as it is.
	 */
	private void readProgress(DataInputStream in) {
		int i;
		try {
			this.level = in.readInt();
			this.timeLimit = in.readInt();
			this.goal = in.readInt();
			this.targetScore = in.readInt();
			this.shotCount = in.readInt();
			for (i = 0; i < 25; ++i) {
				this.slotTypes[i] = in.readInt();
				this.slotState[i] = in.readByte();
				this.slotPhase[i] = in.readByte();
				this.slotOffset[i] = in.readByte();
				this.slotRow[i] = in.readByte();
				this.slotCol[i] = in.readByte();
				this.slotY[i] = in.readInt();
				this.slotAngle[i] = in.readInt();
				this.slotSpeed[i] = in.readInt();
				this.slotX[i] = in.readInt();
			}
			this.focusSlot = in.readInt();
			this.selectedSlot = in.readInt();
			this.lastSlot = in.readInt();
			this.maxMoves = in.readInt();
			this.bonusPoints = in.readInt();
			Board board = this.board;
			// Marks the board for redrawing before its fields change, so the restored layout is
			// painted.
			board.needsRefresh = true;
			try {
				for (i = 0; i < board.rows; ++i) {
					for (int j = 0; j < board.cols; ++j) {
						board.cells[i][j] = in.readInt();
					}
				}
				board.cleared = in.readInt();
				board.combo = in.readInt();
				for (i = 0; i < board.cols; ++i) {
					board.columnFill[i] = in.readInt();
				}
				board.turnCount = in.readInt();
				board.gameWon = in.readBoolean();
				board.animating = in.readBoolean();
				board.dropCol = in.readInt();
				board.dropRow = in.readInt();
				board.cursorX = in.readInt();
				board.cursorY = in.readInt();
				board.slideX = in.readInt();
				board.slideY = in.readInt();
				board.chain = in.readInt();
				board.placed = in.readInt();
				board.moves = in.readInt();
				board.scoreGained = in.readInt();
				board.multiplier = in.readInt();
				MathUtil.readArray(board.bagA, in);
				MathUtil.readArray(board.bagB, in);
				MathUtil.readArray(board.bagC, in);
				MathUtil.readArray(board.bagD, in);
				MathUtil.readArray(board.bagE, in);
				MathUtil.readArray(board.bagF, in);
			}
			catch (Throwable throwable) {
			}
			// Runs even when the Board read stopped part-way, because the inner catch lets control
			// continue here.
			board.updateTotals();
			Player2 player = this.player;
			try {
				player.x = in.readInt();
				player.y = in.readInt();
				player.angle = in.readInt();
				player.mode = in.readInt();
				player.frame = in.readInt();
				player.trailLength = in.readInt();
				player.timer = in.readInt();
				player.hits = in.readInt();
				player.posX16 = in.readInt();
				player.posX = in.readInt();
				player.posY16 = in.readInt();
				player.posY = in.readInt();
				player.launchAngle = in.readInt();
				player.bounceCount = in.readInt();
				player.velX = in.readInt();
				player.velY = in.readInt();
				player.itemKind = in.readInt();
				player.displayScore = in.readInt();
			}
			catch (Throwable throwable) {
			}
		}
		catch (Throwable throwable) {
			throw new IllegalStateException("damaged progress record");
		}
	}

	/**
	 * Reads the 813-byte layout that writeStats produces. A shorter or damaged record ends in an
	 * exception, and resetAll then replaces every statistic with defaults and saves them.
	 */
	private void readStats(DataInputStream in) {
		try {
			this.totalTime = in.readLong();
			this.totalPlays = in.readLong();
			this.completedLevels = in.readInt();
			this.gamesPlayed = in.readInt();
			this.lastTime = in.readLong();
			this.arcadeUnlocked = in.readBoolean();
			this.cursorRow = in.readInt();
			this.cursorCol = in.readInt();
			int i = this.cellScore.length - 1;
			while (i >= 0) {
				this.cellScore[i] = in.readInt();
				this.cellHits[i] = in.readInt();
				this.cellTime[i] = in.readInt();
				this.cellCount[i] = in.readInt();
				this.cellFlag[i] = in.readByte();
				this.cellLevel[i] = in.readByte();
				this.cellStars[i] = in.readByte();
				--i;
			}
			i = this.unlockFlags.length - 1;
			while (i >= 0) {
				this.unlockFlags[i] = in.readByte();
				--i;
			}
		}
		catch (Throwable throwable) {
			this.resetAll();
			return;
		}
	}

	/**
	 * The store is deleted first, so after a successful save it holds exactly one record, the one
	 * load reads as the first enumerated id. Any exception deletes the store again, so a
	 * half-written store is not left. The close in finally may run a second time; its exception is
	 * ignored.
	 */
	public final void save(String name, boolean statsOnly) {
		GameSave.deleteStore(name);
		try {
			this.store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			if (statsOnly) {
				this.writeStats(out);
			} else {
				this.writeProgress(out);
			}
			// toByteArray runs twice, but both calls return the same content, so the offset and
			// length describe the whole buffer.
			this.store.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
			this.store.closeRecordStore();
		}
		catch (Exception error) {
			GameSave.deleteStore(name);
		}
		finally {
			if (this.store != null) {
				try {
					this.store.closeRecordStore();
				}
				catch (Exception error) {
				}
			}
		}
	}

	/**
	 * A missing store throws inside deleteRecordStore; the catch turns that into no action.
	 */
	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception exception) {
			return;
		}
	}

	/**
	 * Opens without creating, so a store that does not exist throws. A missing store, an empty
	 * enumeration or a read error of STATS lead to resetAll; a failed progress load leaves the
	 * statistics alone. The result is true when the record was read, false otherwise. The finally
	 * block sets store to null and asks for garbage collection.
	 */
	public final boolean load(String name, boolean statsOnly) {
		try {
			this.store = RecordStore.openRecordStore(name, false);
			// Only the first id from an unordered enumeration is read; save's delete-then-add
			// keeps each store at one record.
			int recordId = this.store.enumerateRecords(null, null, false).nextRecordId();
			byte[] data = this.store.getRecord(recordId);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (statsOnly) {
				this.readStats(in);
			} else {
				this.readProgress(in);
			}
			this.store.closeRecordStore();
		}
		catch (Exception error) {
			if (statsOnly) {
				this.resetAll();
			}
			return false;
		}
		finally {
			if (this.store != null) {
				try {
					this.store.closeRecordStore();
				}
				catch (Exception ex) {
				}
			}
			this.store = null;
			System.gc();
		}
		return true;
	}

	/**
	 * Points for each unlock index. Anything outside 0..11 gives 0. Example: items 1 and 11
	 * unlocked add 500 + 1000 = 1500 to totalScore.
	 */
	static int bonusForItem(int type) {
		switch (type) {
			case 0: {
				return 100;
			}
			case 1: {
				return 500;
			}
			case 2: {
				return 100;
			}
			case 3: {
				return 200;
			}
			case 4: {
				return 100;
			}
			case 5: {
				return 200;
			}
			case 6: {
				return 500;
			}
			case 7: {
				return 100;
			}
			case 8: {
				return 250;
			}
			case 9: {
				return 500;
			}
			case 10: {
				return 500;
			}
			case 11: {
				return 1000;
			}
		}
		return 0;
	}

	/**
	 * Sums all 40 cell scores. When arcadeUnlocked is set, it also adds the bonus of each unlocked
	 * item whose index is below Game.screen.scoreValues.length, so that length must not exceed the
	 * 12 entries of unlockFlags.
	 */
	final int totalScore() {
		int total = 0;
		int i = 39;
		while (i >= 0) {
			total += this.cellScore[i];
			--i;
		}
		if (this.arcadeUnlocked) {
			int count = Game.screen.scoreValues.length;
			i = 0;
			while (i < count) {
				if (this.unlockFlags[i] == 1) {
					total += GameSave.bonusForItem(i);
				}
				++i;
			}
		}
		return total;
	}

	/**
	 * Cells cleared by reset hold -1; they are left out of the sum.
	 */
	final int totalCellTime() {
		int total = 0;
		int i = 39;
		while (i >= 0) {
			total += Math.max(this.cellTime[i], 0);
			--i;
		}
		return total;
	}

	final int totalCellCount() {
		int total = 0;
		int i = 39;
		while (i >= 0) {
			total += this.cellCount[i];
			--i;
		}
		return total;
	}

	/**
	 * Cells cleared by reset hold -1 and only match a level argument of -1.
	 */
	final int countCellsAtLevel(int level) {
		int count = 0;
		int i = 39;
		while (i >= 0) {
			if (this.cellLevel[i] == level) {
				++count;
			}
			--i;
		}
		return count;
	}

	/**
	 * Leaves out 0 (never earned) and 100 (cleared by resetCell); updateCellFlags and
	 * drawLevelSelect depend on this same range.
	 */
	final int countStarredCells() {
		int count = 0;
		int i = 39;
		while (i >= 0) {
			if (this.cellStars[i] > 0 && this.cellStars[i] < 100) {
				++count;
			}
			--i;
		}
		return count;
	}

	/**
	 * Scales a count out of 40 to a percentage: 40 scored cells give 400 / 4 = 100, and 13 give
	 * 130 / 4 = 32 after integer division.
	 */
	final int percentComplete() {
		int count = 0;
		int i = 39;
		while (i >= 0) {
			if (this.cellScore[i] > 0) {
				++count;
			}
			--i;
		}
		return count * 10 / 4;
	}

	/**
	 * Refused in gameOver mode. Otherwise it acts only the first time an index is unlocked: it
	 * saves STATS and points the menu at the new item, and a repeat call returns false with no
	 * side effect. index must be 0..11.
	 */
	final boolean unlockItem(int index) {
		if (this.gameOver) {
			return false;
		}
		if (this.unlockFlags[index] != 1) {
			this.unlockFlags[index] = 1;
			this.save("STATS", true);
			Game.screen.menuCursor = 1000;
			Game.screen.selectedEpisode = index;
			Game.screen.footerText = TextRenderer.lookupString("34");
			return true;
		}
		return false;
	}

	/**
	 * Sizes the board at 11 columns by 10 rows. The four large bags get 110 entries, rowQueue gets
	 * 11 * 9 = 99 (one row fewer), and bagE and bagF get 7 each. Every cell is set to -1979 before
	 * clearCells runs. readProgress fills these same arrays, so a progress load needs them
	 * allocated first.
	 */
	final void startNewGame() {
		this.playTime = 0L;
		this.goal = 0;
		Board board;
		(board = this.board).cols = 11;
		board.rows = 10;
		board.columnFill = new int[board.cols];
		board.bagA = new int[board.cols * board.rows];
		board.bagB = new int[board.cols * board.rows];
		board.bagC = new int[board.cols * board.rows];
		board.bagD = new int[board.cols * board.rows];
		board.rowQueue = new int[board.cols * (board.rows - 1)];
		board.bagF = new int[7];
		board.bagE = new int[7];
		board.cells = new int[board.rows][];
		int i = 0;
		while (i < board.rows) {
			board.cells[i] = new int[board.cols];
			int j = 0;
			while (j < board.cols) {
				board.cells[i][j] = -1979;
				++j;
			}
			++i;
		}
		board.clearCells();
		this.initPlayer();
	}

	/**
	 * Places the shooter at (184, 281), with its launch origin 2 px left and 5 px down at (182,
	 * 286), aiming at 90 degrees with 8 trail markers and no loaded item. minX and maxX sit half a
	 * cell inside the board edges; paint reflects the aiming trail off them.
	 */
	final void initPlayer() {
		this.board.clearCells();
		Player2 playerRef = this.player;
		playerRef.x = 184;
		playerRef.y = 281;
		playerRef.originX = playerRef.x - 2;
		playerRef.originY = playerRef.y + 5;
		playerRef.mode = 0;
		playerRef.frame = 0;
		playerRef.angle = 90;
		playerRef.trailLength = 8;
		playerRef.itemKind = -1979;
		playerRef.displayScore = 0;
		playerRef.minX = GameScreen.gameState.board.boardLeft + Assets.cellSize / 2;
		playerRef.maxX = GameScreen.gameState.board.boardRight - Assets.cellSize / 2;
		playerRef.timer = 3000;
		this.cellWidth = Assets.cellSize;
		this.cellHalf = Assets.cellSize / 2;
		Game.screen.clearPopups();
		Game.screen.resetAnimation();
		this.initialized = true;
	}

	/**
	 * In gameOver mode there is no time limit and the goal comes from targetForLevel. In the other
	 * mode goal starts at 1000, and the listed levels then replace it through setLevelGoal.
	 * Unlisted levels keep goal 1000 and skip setLevelGoal, so targetScore, maxMoves and shotCount
	 * keep their previous values. Example: level 38 gets 180000 ms, shown by formatTime as
	 * "03:00", and a goal of 5000.
	 */
	final void setTimeLimit() {
		if (this.gameOver) {
			this.timeLimit = 0;
			this.setLevelGoal(this.targetForLevel());
			return;
		}
		this.goal = 1000;
		switch (this.level) {
			case 20: 
			case 21: 
			case 22: {
				this.timeLimit = 60000;
				this.setLevelGoal(this.targetForLevel());
				return;
			}
			case 23: 
			case 24: 
			case 36: {
				this.timeLimit = 30000;
				this.setLevelGoal(this.targetForLevel());
				return;
			}
			case 3: 
			case 4: {
				this.timeLimit = 60000;
				this.setLevelGoal(this.targetForLevel());
				return;
			}
			case 5: 
			case 6: 
			case 7: {
				this.timeLimit = 90000;
				this.setLevelGoal(this.targetForLevel());
				return;
			}
			case 10: 
			case 11: 
			case 12: 
			case 13: {
				this.timeLimit = 0;
				this.setLevelGoal(this.targetForLevel());
				return;
			}
			case 38: {
				this.timeLimit = 180000;
				this.setLevelGoal(5000);
				return;
			}
			case 39: {
				this.timeLimit = 240000;
				this.setLevelGoal(7000);
				return;
			}
		}
		this.timeLimit = 0;
	}

	/**
	 * Shuffles the slot kinds and then takes a free kind-4 slot as focusSlot, with angle, phase
	 * and state at 0. Levels 23 and 24 add rows of walkers across the width, and level 25 adds
	 * four kind-23 objects spaced 90 degrees apart.
	 */
	final void spawnObjects() {
		MathUtil.shuffle(this.slotTypes);
		this.lastSlot = -1979;
		int slot = MathUtil.pickFreeSlot(this.slotTypes, 4);
		this.focusSlot = slot;
		this.slotAngle[slot] = 0;
		this.slotPhase[this.focusSlot] = 0;
		this.slotState[this.focusSlot] = 0;
		int ringSlot;
		if (this.level > 22 && this.level < 25) {
			int offset;
			// The offsets from -100 to 100 are spread over as many walkers as fit across 720 px.
			// If slotWidth were 30, then 30 + 6 = 36 and 720 / 36 = 20, so step = 200 / 20 = 10
			// and the offsets run -100, -90, ... 90.
			int step = 200 / (720 / (Assets.slotWidth + Assets.slotWidth / 5));
			int i = offset = -100;
			while (i < 100) {
				// Each offset gets a kind-16 walker moving at speed 2 and, one and a half slot
				// units lower, a kind-17 walker moving at speed 1. Level 24 also adds a kind-13
				// object four units down, moving at -1.
				int walkerSlot = MathUtil.pickFreeSlot(this.slotTypes, 16);
				this.slotOffset[walkerSlot] = (byte)offset;
				this.slotY[walkerSlot] = 10;
				this.slotSpeed[walkerSlot] = 2;
				this.slotPhase[walkerSlot] = 0;
				walkerSlot = MathUtil.pickFreeSlot(this.slotTypes, 17);
				this.slotOffset[walkerSlot] = (byte)offset;
				this.slotY[walkerSlot] = 10 + Assets.slotUnit * 3 / 2;
				this.slotSpeed[walkerSlot] = 1;
				this.slotPhase[walkerSlot] = 0;
				if (this.level == 24) {
					int lightningSlot = MathUtil.pickFreeSlot(this.slotTypes, 13);
					this.slotPhase[lightningSlot] = 0;
					this.slotOffset[lightningSlot] = (byte)offset;
					this.slotY[lightningSlot] = 10 + (Assets.slotUnit << 2);
					this.slotSpeed[lightningSlot] = -1;
				}
				i = offset += step;
			}
		}
		if (this.level == 25) {
			int angle = 0;
			while (angle < 360) {
				ringSlot = MathUtil.pickFreeSlot(this.slotTypes, 23);
				this.slotOffset[ringSlot] = (byte)angle;
				this.slotAngle[ringSlot] = angle;
				this.slotSpeed[ringSlot] = 1;
				this.slotPhase[ringSlot] = 0;
				angle += 90;
			}
		}
	}

	/**
	 * Sets the four header colours and loads the background image for themes 0..3. Any other value
	 * leaves the colours and image unchanged.
	 */
	final void loadTheme(int theme) {
		switch (theme) {
			case 0: {
				this.bgColor = 8343559;
				this.fillColor = 4269824;
				this.borderColor = 263936;
				this.accentColor = 11891985;
				Assets.loadImage("/b1.png");
				break;
			}
			case 1: {
				this.bgColor = 5355737;
				this.fillColor = 3049380;
				this.borderColor = 1399156;
				this.accentColor = 7462911;
				Assets.loadImage("/b2.png");
				break;
			}
			case 2: {
				this.bgColor = 4107472;
				this.fillColor = 5421529;
				this.borderColor = 1267822;
				this.accentColor = 7397374;
				Assets.loadImage("/b3.png");
				break;
			}
			case 3: {
				this.bgColor = 5601539;
				this.fillColor = 4218117;
				this.borderColor = 264448;
				this.accentColor = 7378440;
				Assets.loadImage("/b4.png");
				break;
			}
		}
	}

	/**
	 * Resets the board's per-level fields for the level the caller has set and lets setupBoard
	 * build the rows. It picks a pointer cell, lays out the board and spawns a row. setTimeLimit
	 * has to come after this, because targetForLevel reads board.moves and countRows and
	 * setLevelGoal reads board.originY. The object slots are freed before spawnObjects picks from
	 * them.
	 */
	final void startLevel() {
		this.bonusPoints = 0;
		this.toggle = false;
		this.speedLimit = 50;
		this.loadTheme(0);
		Board board;
		(board = this.board).slideY = 0;
		board.multiplier = 0;
		board.scoreGained = 0;
		board.needsRefresh = true;
		board.reachedTop = false;
		board.bonusPending = false;
		board.levelDone = false;
		board.bonusShown = false;
		board.hoverCol = -1;
		board.hoverRow = -1;
		board.cursorX = -1;
		board.placed = 0;
		board.moves = 0;
		board.phase = 1;
		board.setupBoard(5, 4, 0);
		// Picks a random cell in row 2 or 3. With 11 columns and random results 1 and 4, the index
		// is (2 + 1) * 11 + 4 = 37.
		int chosen = (2 + MathUtil.randomInt(2)) * board.cols + MathUtil.randomInt(board.cols);
		board.cursorX = chosen;
		board.layoutBoard();
		board.updateTotals();
		board.spawnRow();
		this.setTimeLimit();
		for (int slot = 24; slot >= 0; --slot) {
			this.slotTypes[slot] = -1979;
		}
		this.spawnObjects();
		Game.screen.clearPopups();
		Game.screen.clearBanners();
	}

	/**
	 * In gameOver mode the target is 100 while few moves have been made and the board is not yet
	 * full; otherwise it drops with the level. Example for level 9: levelBase = 2 + 10 / 2 = 7 and
	 * rowReserve = 4 - 10 / 5 = 2. If moves < 7 * cols and countRows() < rows - 2, the result is
	 * 100; otherwise it is 15000 - 0 * 300 - 9 * 150 = 13650.
	 */
	final int targetForLevel() {
		if (this.gameOver) {
			int levelBase = 2 + (this.level + 1) / 2;
			int rowReserve = 4 - (this.level + 1) / 5;
			if (rowReserve < 2) {
				rowReserve = 2;
			}
			if (this.board.moves < levelBase * this.board.cols && this.board.countRows() < this.board.rows - rowReserve) {
				return 100;
			}
			return 15000 - this.level / 10 * 300 - this.level % 10 * 150;
		}
		// Phase 5 of the board overrides every per-level target.
		if (this.board.phase == 5) {
			return 18000;
		}
		switch (this.level) {
			case 10: 
			case 11: {
				return 15000;
			}
			case 12: 
			case 13: {
				return 25000;
			}
			case 3: {
				return 10000;
			}
			case 4: {
				return 15000;
			}
			case 5: 
			case 6: {
				return 25000;
			}
			// On a 10-row, 11-column board the move limit is 10 / 6 * 5 * 11 = 55. The target is
			// 200 only while fewer than 7 rows are filled and fewer than 55 moves have been made.
			case 38: {
				if (this.board.reachedTop) {
					return 20000;
				}
				if (this.board.countRows() < this.board.rows - 3 && this.board.moves < this.board.rows / 6 * 5 * this.board.cols) {
					return 200;
				}
				return 12000;
			}
			case 39: {
				if (this.board.reachedTop) {
					return 20000;
				}
				// With 10 rows the limit is (10 / 5 << 2) * 11 = 88 moves, and fewer than 8 rows
				// must be filled.
				if (this.board.countRows() < this.board.rows - 2 && this.board.moves < (this.board.rows / 5 << 2) * this.board.cols) {
					return 200;
				}
				return 18000;
			}
		}
		return 20000;
	}

	/**
	 * targetScore and goal start equal, so the HUD bar starts full, and shotCount goes back to
	 * zero. maxMoves copies board.originY.
	 */
	final void setLevelGoal(int target) {
		this.targetScore = target;
		this.goal = this.targetScore;
		this.maxMoves = this.board.originY;
		this.shotCount = 0;
	}

	/**
	 * refreshLabels uses this result: kind 0 shows a count with label "3", kind 2 a count with
	 * label "4", and kind 1 a formatted time.
	 */
	static int levelKind(int level) {
		switch (level) {
			case 36: 
			case 38: 
			case 39: 
			case 3: 
			case 4: 
			case 5: 
			case 6: 
			case 7: {
				return 0;
			}
			case 23: 
			case 24: {
				return 2;
			}
		}
		return 1;
	}

	/**
	 * Returns a 150 bonus when the cell's recorded time is under that level's limit in ms. Levels
	 * 3-7, 24, 36, 38 and 39 have no case and always return 0.
	 */
	final int checkMedal(int level) {
		switch (level) {
			case 0: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 1: {
				if (this.cellTime[level] < 80000) {
					return 150;
				}
				break;
			}
			case 2: {
				if (this.cellTime[level] < 80000) {
					return 150;
				}
				break;
			}
			case 8: {
				if (this.cellTime[level] < 55000) {
					return 150;
				}
				break;
			}
			case 9: {
				if (this.cellTime[level] < 65000) {
					return 150;
				}
				break;
			}
			case 10: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 11: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 12: {
				if (this.cellTime[level] < 120000) {
					return 150;
				}
				break;
			}
			case 13: {
				if (this.cellTime[level] < 90000) {
					return 150;
				}
				break;
			}
			case 14: {
				if (this.cellTime[level] < 90000) {
					return 150;
				}
				break;
			}
			case 15: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 16: {
				if (this.cellTime[level] < 65000) {
					return 150;
				}
				break;
			}
			case 17: {
				if (this.cellTime[level] < 70000) {
					return 150;
				}
				break;
			}
			case 18: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 19: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 20: {
				if (this.cellTime[level] < 200000) {
					return 150;
				}
				break;
			}
			case 21: {
				if (this.cellTime[level] < 120000) {
					return 150;
				}
				break;
			}
			case 22: {
				if (this.cellTime[level] < 120000) {
					return 150;
				}
				break;
			}
			case 23: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 25: {
				if (this.cellTime[level] < 100000) {
					return 150;
				}
				break;
			}
			case 26: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 27: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 28: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 29: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
			case 30: {
				if (this.cellTime[level] < 60000) {
					return 150;
				}
				break;
			}
			case 31: {
				if (this.cellTime[level] < 140000) {
					return 150;
				}
				break;
			}
			case 32: {
				if (this.cellTime[level] < 110000) {
					return 150;
				}
				break;
			}
			case 33: {
				if (this.cellTime[level] < 90000) {
					return 150;
				}
				break;
			}
			case 34: {
				if (this.cellTime[level] < 120000) {
					return 150;
				}
				break;
			}
			case 35: {
				if (this.cellTime[level] < 120000) {
					return 150;
				}
				break;
			}
			case 37: {
				if (this.cellTime[level] < 50000) {
					return 150;
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * Adds the level's configured timeLimit, not the time actually taken, to totalTime. It saves
	 * STATS and deletes the ARCADE store.
	 */
	final void finishLevel() {
		this.totalTime += this.timeLimit;
		++this.completedLevels;
		this.save("STATS", true);
		GameSave.deleteStore("ARCADE");
	}

	/**
	 * Star value 100 marks the cell as reset: countStarredCells and updateCellFlags skip it, and
	 * refreshLabels shows label "52" for it.
	 */
	final void resetCell(boolean confirmed) {
		this.cellCount[this.level] = 0;
		this.cellScore[this.level] = 0;
		this.cellStars[this.level] = 100;
		this.save("STATS", true);
	}

	/**
	 * Starts the focus slot's launch animation in paint. State 3 counts its phase up to 11 and
	 * moves to state 4. State 4 then steps the angle from 105 by 20 (125, 145, 165, 185) until it
	 * passes 180, and then loads the shooter.
	 */
	final void hitPlayer() {
		this.player.hits = 0;
		this.slotAngle[this.focusSlot] = 105;
		this.slotState[this.focusSlot] = 3;
		this.slotPhase[this.focusSlot] = 0;
		GameScreen.gameState.board.animating = false;
	}

	/**
	 * At most one kind-6 or kind-7 walker exists at a time; if one is found, nothing is spawned.
	 * Above level 37 the two kinds alternate through toggle, and below that a random draw picks
	 * one.
	 */
	final void spawnEnemy() {
		int i = 24;
		while (i >= 0) {
			if (this.slotTypes[i] != -1979) {
				if (this.slotTypes[i] == 6) {
					return;
				}
				if (this.slotTypes[i] == 7) {
					return;
				}
			}
			--i;
		}
		if (this.level > 37) {
			if (this.toggle) {
				this.lastSlot = MathUtil.pickFreeSlot(this.slotTypes, 6);
			} else {
				this.lastSlot = MathUtil.pickFreeSlot(this.slotTypes, 7);
			}
			this.toggle = !this.toggle;
		} else {
			this.lastSlot = MathUtil.pickFreeSlot(this.slotTypes, MathUtil.randomInt(100) % 2 == 0 ? 6 : 7);
		}
		this.slotOffset[this.lastSlot] = 0;
		this.slotRow[this.lastSlot] = -1;
		this.slotPhase[this.lastSlot] = 0;
		this.slotY[this.lastSlot] = Assets.slotUnit / 4;
		Board board;
		(board = GameScreen.gameState.board).cursorY = -1;
	}

	/**
	 * Draws whatever GameScreen.textBuffer holds, so callers fill the buffer first. The width
	 * leaves one digit of margin on each side: six characters at an 8 px advance give (6 + 2) * 8
	 * - 2 = 62. It returns the width so callers can chain boxes; with rightAlign, x is the right
	 * edge.
	 */
	private int drawScoreBox(Graphics g, int x, boolean rightAlign) {
		int textWidth = (GameScreen.textBuffer.length() + 2) * Assets.digitAdvance - 2;
		if (rightAlign) {
			x -= textWidth;
		}
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		g.setColor(3049380);
		g.fillRect(x, 1, textWidth, Assets.barHeight + 1);
		g.setColor(this.borderColor);
		g.drawRect(x, 1, 1, Assets.barHeight + 1);
		g.drawRect(x + textWidth - 1, 1, 1, Assets.barHeight + 1);
		TextRenderer.drawDigits(g, Assets.digitImage, GameScreen.textBuffer.toString(), x + Assets.digitAdvance, 2);
		return textWidth;
	}

	/**
	 * Builds mm:ss in GameScreen.textBuffer by inserting at the front. For 75500 ms: 75 s is 1 min
	 * and 15 s, so the buffer becomes "15", then ":15", "1:15" and "01:15". Minutes of 100 or more
	 * give three digits.
	 */
	static void formatTime(long millis) {
		long seconds = millis / 1000L;
		long minutes = seconds / 60L;
		long remainder = seconds % 60L;
		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(remainder);
		if (GameScreen.textBuffer.length() < 2) {
			GameScreen.textBuffer.insert(0, '0');
		}
		GameScreen.textBuffer.insert(0, ':');
		GameScreen.textBuffer.insert(0, minutes);
		if (minutes < 10L) {
			GameScreen.textBuffer.insert(0, '0');
		}
	}

	/**
	 * Draws the map of 16 dots. Large dots show whether a group of ten cells has been reached, and
	 * small dots light up one by one as the earned-star count rises.
	 */
	private void drawLevelSelect(Graphics g) {
		int i;
		if (Assets.backgroundImage != null) {
			g.drawImage(Assets.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(7208423);
			g.fillRect(0, 0, 360, GameScreen.screenHeight);
		}
		Sprite dotLarge = Assets.dotLarge;
		Sprite dotSmall = Assets.dotSmall;
		int totalDots = this.dotX.length;
		int starCount = this.countStarredCells();
		i = 0;
		while (i < totalDots) {
			if (i % 5 == 0) {
				// Group marker i / 5 needs (i / 5) * 10 earned cells. With 12 earned, dot 0 shows
				// frame 1, dot 5 shows frame 2, and dot 10 stays at frame 0.
				if (starCount < i / 5 * 10) {
					dotLarge.setFrame(0);
				} else {
					dotLarge.setFrame(i / 5 + 1);
				}
				dotLarge.setPosition(this.dotX[i], this.dotY[i]);
				dotLarge.paint(g);
				if (i / 5 == this.cursorRow && this.animTick < 0) {
					g.drawImage(Assets.selectionImage, this.dotX[i] - 2, this.dotY[i] - 2, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				int verticalOffset = 0;
				if (starCount < i) {
					dotSmall.setFrame(0);
				} else {
					if (i < 10) {
						dotSmall.setFrame(2);
					} else {
						dotSmall.setFrame(1);
					}
					// The bob is |animTick / 40|, which is 0..3 px, in opposite directions for
					// even and odd dots.
					verticalOffset = Math.abs(this.animTick / 40) * (i % 2 == 0 ? 1 : -1);
				}
				dotSmall.setPosition(this.dotX[i], this.dotY[i] + verticalOffset);
				dotSmall.paint(g);
			}
			// animTick advances per dot, so one pass of the map moves it 16 steps.
			if (this.animTick < 120) {
				++this.animTick;
			} else {
				this.animTick = -120;
			}
			++i;
		}
	}

	/**
	 * Rebuilds the info rows for the selected cell from scratch: a reset cell, an earned cell with
	 * its score, count or time and level, or a cell not yet earned. The total score always comes
	 * last. measureColumns runs after the lists change, so the screen measures the new rows.
	 */
	final void refreshLabels() {
		int row = this.cursorRow * 10;
		int index = row + this.cursorCol;
		this.labelList.removeAllElements();
		this.valueList.removeAllElements();
		if (this.cellStars[index] == 100) {
			this.labelList.addElement(TextRenderer.lookupString("52"));
			this.valueList.addElement("");
		} else if (this.cellStars[index] > 0) {
			int kind;
			this.labelList.addElement(TextRenderer.lookupString("1"));
			this.valueList.addElement(String.valueOf(this.cellScore[index]));
			if ((kind = GameSave.levelKind(index)) == 0) {
				this.labelList.addElement(TextRenderer.lookupString("3"));
				this.valueList.addElement(String.valueOf(this.cellCount[index]));
			} else if (kind == 2) {
				this.labelList.addElement(TextRenderer.lookupString("4"));
				this.valueList.addElement(String.valueOf(this.cellCount[index]));
			} else {
				GameSave.formatTime(this.cellTime[index]);
				this.labelList.addElement(TextRenderer.lookupString("5"));
				this.valueList.addElement(GameScreen.textBuffer.toString());
			}
			// The level row appears only once the cell has a positive score.
			if (this.cellScore[index] > 0) {
				this.labelList.addElement(TextRenderer.lookupString("6"));
				this.valueList.addElement("#m" + this.cellLevel[index]);
			}
		} else {
			this.labelList.addElement(TextRenderer.lookupString("21"));
			this.valueList.addElement("");
		}
		this.labelList.addElement(TextRenderer.lookupString("17"));
		this.valueList.addElement(String.valueOf(this.totalScore()));
		Game.screen.measureColumns();
	}

	/**
	 * Builds a cell icon in four layered passes: a base sprite chosen by cell group, then small
	 * overlays at set corners. The inset values centre each sprite inside the iconSize square.
	 * Cells with no case in a pass simply get no overlay from it.
	 */
	private static void drawCellIcon(Graphics g, int x, int y, int level) {
		int inLeft = (Assets.iconSize - Assets.iconInsetA) / 2;
		int inTop = (Assets.iconSize - Assets.iconInsetB) / 2;
		int outLeft = (Assets.iconSize - Assets.iconInsetC) / 2;
		int outTop = (Assets.iconSize - Assets.iconInsetD) / 2;
		int outRight = Assets.iconSize - Assets.iconInsetC;
		int outBottom = Assets.iconSize - Assets.iconInsetD;
		Sprite iconLarge = Assets.iconSpriteA;
		Sprite iconSmall = Assets.iconSpriteB;
		switch (level) {
			case 0: 
			case 1: 
			case 2: 
			case 8: 
			case 9: {
				iconLarge.setFrame(1);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 3: 
			case 4: 
			case 5: 
			case 6: 
			case 7: {
				iconLarge.setFrame(0);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 10: 
			case 11: 
			case 12: 
			case 13: {
				iconLarge.setFrame(3);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 14: 
			case 15: {
				iconSmall.setFrame(2);
				iconSmall.setPosition(x + outLeft, y + outTop);
				iconSmall.paint(g);
				break;
			}
			case 16: 
			case 17: {
				iconLarge.setFrame(6);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 18: 
			case 19: {
				iconLarge.setFrame(7);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 20: 
			case 21: 
			case 22: 
			case 37: {
				iconLarge.setFrame(4);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 23: 
			case 24: {
				iconLarge.setFrame(9);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 26: 
			case 27: 
			case 28: 
			case 29: {
				iconLarge.setFrame(10);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 30: 
			case 31: 
			case 32: {
				iconLarge.setFrame(2);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 33: 
			case 34: 
			case 35: {
				iconLarge.setFrame(5);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
			case 38: 
			case 39: {
				iconLarge.setFrame(8);
				iconLarge.setPosition(x + inLeft, y + inTop);
				iconLarge.paint(g);
				break;
			}
		}
		switch (level) {
			case 26: 
			case 27: {
				iconSmall.setFrame(4);
				iconSmall.setPosition(x + outLeft, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 28: {
				iconSmall.setFrame(4);
				iconSmall.setPosition(x + outLeft, y + outTop);
				iconSmall.paint(g);
				break;
			}
			case 36: {
				iconSmall.setFrame(4);
				iconSmall.setPosition(x, y + Assets.iconInsetD / 3);
				iconSmall.paint(g);
				iconSmall.setPosition(x + outRight, y);
				iconSmall.paint(g);
				break;
			}
		}
		switch (level) {
			case 1: 
			case 2: 
			case 4: 
			case 5: 
			case 15: 
			case 17: 
			case 19: 
			case 27: 
			case 28: 
			case 31: 
			case 35: 
			case 39: {
				iconSmall.setFrame(0);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 6: 
			case 7: 
			case 8: 
			case 9: 
			case 24: {
				iconSmall.setFrame(1);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 22: {
				iconSmall.setFrame(2);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 34: {
				iconSmall.setFrame(6);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 21: 
			case 29: 
			case 37: {
				iconSmall.setFrame(3);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 36: 
			case 10: {
				iconSmall.setFrame(5);
				iconSmall.setPosition(x + outTop, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 32: {
				iconSmall.setFrame(8);
				iconSmall.setPosition(x + outTop, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 12: {
				iconSmall.setFrame(7);
				iconSmall.setPosition(x + outTop, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			case 13: {
				iconSmall.setFrame(9);
				iconSmall.setPosition(x + outTop, y + outBottom);
				iconSmall.paint(g);
				break;
			}
			// Cell 11 gets two overlays from this pass, one at the top-left of the lower edge and
			// one at the bottom-right corner.
			case 11: {
				iconSmall.setFrame(5);
				iconSmall.setPosition(x + outTop, y + outBottom);
				iconSmall.paint(g);
				iconSmall.setFrame(0);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
			}
		}
		switch (level) {
			case 2: 
			case 5: 
			case 7: 
			case 9: 
			case 28: 
			case 29: {
				iconSmall.setFrame(0);
				iconSmall.setPosition(x, y + outBottom);
				iconSmall.paint(g);
				return;
			}
			case 25: {
				iconSmall.setFrame(4);
				iconSmall.setPosition(x + outLeft, y + outTop);
				iconSmall.paint(g);
				iconSmall.setFrame(1);
				iconSmall.setPosition(x + outTop, y);
				iconSmall.paint(g);
				iconSmall.setPosition(x + outBottom, y + outBottom);
				iconSmall.paint(g);
				iconSmall.setPosition(x, y + outBottom);
				iconSmall.paint(g);
				break;
			}
		}
	}

	/**
	 * Dispatches on GameScreen.screenState. States 11, 12 and 13 draw the level select, and states
	 * 14-18 and 20 draw the game board and HUD.
	 */
	final void paint(Graphics g) {
		switch (GameScreen.screenState) {
			case 13: {
				this.drawLevelSelect(g);
				Game.screen.drawPanel(g, Assets.panelSprite);
				Game.screen.advanceTransition();
				Game.screen.drawButton(g, Assets.panelSprite, TextRenderer.getString("44"));
				break;
			}
			case 11: {
				this.drawLevelSelect(g);
				Game.screen.advanceTransition();
				Game.screen.drawButton(g, Assets.panelSprite, TextRenderer.getString("0"));
				break;
			}
			// The panel is five icons wide plus gaps and borders. With iconSize 30 and a 10 px
			// sprite, panelWidth = 150 + 18 + 20 = 188 and offsetX = (360 - 188) / 2 = 86. The
			// same offset is used as the top margin.
			case 12: {
				this.drawLevelSelect(g);
				TextRenderer.useSmallFont(8);
				int lineHeight = TextRenderer.fontHeight + 2;
				int padding = Assets.panelSprite.getWidth();
				int borderInset = Assets.panelSprite.getWidth();
				int panelWidth = 5 * Assets.iconSize + 18 + padding * 2;
				int panelHeight = 2 * Assets.iconSize + borderInset * 2 + 6;
				int offsetX = (360 - panelWidth) / 2;
				int row = this.cursorRow * 10;
				int panelY = offsetX;
				if (Game.screen.transitionDirection != 0) {
					// The transition curve is a percentage. The fixed-point expression works out
					// to curve * height / 100; for curve 50 and height 80, 50 << 16 = 3276800, /
					// 25600 = 128, * 20480 = 2621440, >> 16 = 40. At 100 the panel rests at
					// offsetX; at 0 it sits above the screen.
					panelY = offsetX - (offsetX + panelHeight - ((Game.screen.transitionCurve[Game.screen.transitionStep] << 8 << 8) / 25600 * (offsetX + panelHeight << 8) >> 8 >> 8));
				}
				g.setColor(15128735);
				GameScreen.drawFrame9(g, Assets.panelSprite, offsetX, panelY, panelWidth, panelHeight);
				g.setClip(0, 0, 360, GameScreen.screenHeight);
				int baseY = panelY + borderInset + 3;
				int col = 0;
				int x = offsetX + padding + 3;
				while (col < 5) {
					// A non-zero flag draws the locked image, and only open cells get an icon.
					if (this.cellFlag[row + col] != 0) {
						g.drawImage(Assets.filledCellImage, x, baseY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(Assets.emptyCellImage, x, baseY, Graphics.TOP | Graphics.LEFT);
						GameSave.drawCellIcon(g, x, baseY, row + col);
					}
					if (col == this.cursorCol && this.animTick < 0) {
						g.drawImage(Assets.cellCursorImage, x - 1, baseY - 1, Graphics.TOP | Graphics.LEFT);
					}
					x += Assets.iconSize + 3;
					++col;
				}
				baseY += Assets.iconSize + 3;
				col = 0;
				x = offsetX + padding + 3;
				while (col < 5) {
					if (this.cellFlag[row + 5 + col] != 0) {
						g.drawImage(Assets.filledCellImage, x, baseY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(Assets.emptyCellImage, x, baseY, Graphics.TOP | Graphics.LEFT);
						GameSave.drawCellIcon(g, x, baseY, row + 5 + col);
					}
					// The bottom row holds cursor columns 5..9, so the cursor is matched against
					// col + 5.
					if (col + 5 == this.cursorCol && this.animTick < 0) {
						g.drawImage(Assets.cellCursorImage, x - 1, baseY - 1, Graphics.TOP | Graphics.LEFT);
					}
					x += Assets.iconSize + 3;
					++col;
				}
				int menuY = offsetX + panelHeight + 1;
				int menuHeight = Game.screen.measureMenu();
				if (Game.screen.transitionDirection != 0) {
					// The menu panel slides in from below by the same percentage rule.
					menuY += menuHeight - ((Game.screen.transitionCurve[Game.screen.transitionStep] << 8 << 8) / 25600 * (menuHeight << 8) >> 8 >> 8);
				}
				g.setColor(15128735);
				GameScreen.drawFrame9(g, Assets.panelSprite, offsetX, menuY, panelWidth, menuHeight);
				Assets.panelSprite.getWidth();
				// The info rows are drawn only once the transition has finished.
				if (Game.screen.transitionDirection == 0) {
					int contentX = Assets.panelSprite.getWidth();
					int cy = menuY + Assets.panelSprite.getHeight();
					int rows = this.labelList.size();
					int ri = 0;
					while (ri < rows) {
						cy += Game.screen.drawRow(g, this.labelList.elementAt(ri).toString(), this.valueList.elementAt(ri).toString(), offsetX + contentX, cy, panelWidth - contentX * 2, lineHeight) + 2;
						++ri;
					}
				}
				Game.screen.advanceTransition();
				Game.screen.drawButton(g, Assets.panelSprite, TextRenderer.getString("44"));
				// The right-hand button is offered only for open cells.
				if (this.cellFlag[this.cursorRow * 10 + this.cursorCol] == 0) {
					Game.screen.drawRightButton(g, Assets.panelSprite, TextRenderer.getString("58"));
				}
				break;
			}
			case 14: 
			case 15: 
			case 16: 
			case 17: 
			case 18: 
			case 20: {
				Board board = this.board;
				// In phase 3, rowQueue is laid out as rows that snake back and forth, each row
				// running the other way.
				if (board.phase == 3) {
					Sprite slotSprite = Assets.slotSprite;
					int queueLength = board.rowQueue.length;
					int direction = 1;
					int rowHeight = board.cellSpacing + 2;
					// Row height shrinks on short screens: spacing - 1 at 130 px or less, spacing
					// alone up to 160, spacing + 2 otherwise.
					if (GameScreen.screenHeight <= 130) {
						rowHeight = board.cellSpacing - 1;
					} else if (GameScreen.screenHeight <= 160) {
						rowHeight = board.cellSpacing;
					}
					int halfRow = rowHeight / 2;
					g.setClip(0, Assets.headerHeight + 1, 360, GameScreen.screenHeight);
					// the rows are cached in the back buffer and only redrawn when they moved or changed
					Graphics layer = g;
					// The rows are redrawn into the back buffer only when the scroll offset
					// changed or something set Assets.boardDirty.
					if (board.lastOffset != board.getOffset(1) || Assets.boardDirty) {
						int rowY = 0;
						int cellX = board.offsetX;
						(layer = Assets.backBuffer).drawImage(Assets.boardBackground, -board.originX + board.offsetX, -board.originY, Graphics.TOP | Graphics.LEFT);
						for (int index = 0; index < queueLength; index++) {
							int shift = 0;
							if (index % board.cols == board.cols - 1 && direction == 1) {
								// End cells shift vertically by spinTick / 65 of half a row, since
								// 16640 is 65 << 8. Example: spinTick 13 and halfRow 10 give
								// 851968 / 16640 = 51, * 2560 = 130560, >> 16 = 1.
								shift = halfRow - ((board.spinTick << 8 << 8) / 16640 * (halfRow << 8) >> 8 >> 8);
							}
							if (index % board.cols == 0 && direction == 1) {
								shift = -((board.spinTick << 8 << 8) / 16640 * (halfRow << 8) >> 8 >> 8);
							}
							if (index % board.cols == board.cols - 1 && direction == -1) {
								shift = halfRow - ((board.spinTick << 8 << 8) / 16640 * (halfRow << 8) >> 8 >> 8);
							}
							if (index % board.cols == 0 && direction == -1) {
								shift = -((board.spinTick << 8 << 8) / 16640 * (halfRow << 8) >> 8 >> 8);
							}
							// At each new row the direction flips and the x position steps one
							// cell back, so the next row starts under the end of the previous one.
							if (index > 0 && index % board.cols == 0) {
								rowY += rowHeight;
								direction = -direction;
								cellX += board.cellSpacing * direction;
							}
							if (board.rowQueue[index] != -1979) {
								int offset = board.getOffset(direction);
								board.lastOffset = Math.abs(offset);
								slotSprite.setPosition(cellX + offset, rowY + shift);
								slotSprite.setFrame(board.rowQueue[index]);
								slotSprite.paint(layer);
								if (board.combo > 0) {
									int bagValue;
									// A cell pops when the front value of bagA, taken mod 500,
									// equals its queue index. That value is removed and the cell
									// emptied, and the combo counts down.
									if ((bagValue = MathUtil.peekBag(board.bagA, 0)) % 500 == index) {
										GameScreen.sounds.playClick();
										Game.screen.spawnSparks(cellX + offset, rowY + shift);
										MathUtil.removeFromBag(board.bagA, bagValue);
										--board.combo;
										--board.popCount;
										board.rowQueue[index] = -1979;
										GameScreen.gameState.countAttempt(1);
										GameScreen.vibrate(30);
										if (board.combo == 0) {
											// When the combo reaches zero, the award is the chain
											// score times (hits + 1) when hits are positive, times
											// a multiplier of at least 1, times the chain.
											// Example: score 50, 2 hits, multiplier 3 and chain 2
											// give moveBonus 150, add 900 points, and show a popup
											// of 450.
											int moveBonus = board.computeScore(board.chain, false) * (GameScreen.gameState.player.hits > 0 ? GameScreen.gameState.player.hits + 1 : 1);
											int multiplier = board.multiplier >= 2 ? board.multiplier : 1;
											GameScreen.gameState.player.addScore(moveBonus * multiplier * board.chain);
											Game.screen.addPopupText(cellX + offset, rowY + shift, board.chain, moveBonus * multiplier);
											board.resolveCombo();
										}
									}
									// Multipliers 2, 3 and 4 each show a different banner once the
									// combo is over; only 2 also plays a sound.
									if (board.combo == 0) {
										if (board.multiplier == 2) {
											Game.screen.addBanner(cellX + offset, rowY + shift, Assets.medalGold);
											GameScreen.sounds.playSound(2, 4, 10);
										}
										if (board.multiplier == 3) {
											Game.screen.addBanner(cellX + offset, rowY + shift, Assets.medalSilver);
										}
										if (board.multiplier == 4) {
											Game.screen.addBanner(cellX + offset, rowY + shift, Assets.medalBronze);
										}
									}
								}
								// The pointer sits on the outer side of its cell, mirrored by the
								// row's direction. It flips between two frames every three ticks
								// and gives off sparks every six.
								if (index == board.pointerIndex) {
									Assets.pointerSprite.setPosition(cellX + offset + board.offsetX - (direction == 1 ? Assets.pointerSprite.getWidth() : 0), rowY + shift);
									Assets.pointerSprite.setFrame(board.spinTick % 6 / 3);
									Assets.pointerSprite.setTransform(direction == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
									Assets.pointerSprite.paint(layer);
									if (board.spinTick % 6 == 0) {
										Game.screen.spawnSparksTen(cellX + offset + Assets.pointerSprite.getWidth() * (direction == 1 ? -1 : 1) + board.originX, rowY + shift + board.originY);
									}
								}
							}
							cellX += board.cellSpacing * direction;
						}
						Assets.boardDirty = false;
					}
					g.drawImage(Assets.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					g.drawImage(Assets.boardFrame, board.originX - board.offsetX, board.originY, Graphics.TOP | Graphics.LEFT);
					// While the warning is active, a line is drawn across the last row. Sparks
					// appear on even frames and a white line on every fourth frame.
					if (board.warningActive && !board.reachedTop) {
						layer.setClip(0, 0, 360, GameScreen.screenHeight);
						int lineHeight = board.cellSpacing + 2;
						if (GameScreen.screenHeight <= 130) {
							lineHeight = board.cellSpacing - 1;
						} else if (GameScreen.screenHeight <= 160) {
							lineHeight = board.cellSpacing;
						}
						int lineY = board.baseY + lineHeight * (board.rows - 1);
						if (GameScreen.frameCounter % 2L == 0L) {
							for (int sparkX = 0; sparkX < 360; sparkX += Assets.cellSize) {
								Game.screen.spawnSpark(sparkX, lineY);
							}
						}
						if (GameScreen.frameCounter % 4L == 0L) {
							layer.setColor(16777215);
							layer.fillRect(0, lineY, 360, 1);
						}
					}
				}
				if (board.phase == 1) {
					board.paint(g);
					int fallTick;
					// After the level ends, a ball drops for the first 46 ticks onto one occupied
					// cell in row 2 or below.
					if (board.levelDone && (fallTick = board.fallStartY - board.fallEndY) < 46) {
						if (board.targetRow == -1) {
							board.targetCol = -1;
							int filled = 0;
							for (int r = 2; r < board.rows; r++) {
								for (int c = 0; c < board.cols; c++) {
									if (board.cells[r][c] != -1979) {
										filled++;
									}
								}
							}
							// The loop stops at the first occupied cell where --pick <= 0, so a
							// pick of 0 or 1 both select the first occupied cell.
							int pick = MathUtil.randomInt(filled);
							search: for (int r = 2; r < board.rows; r++) {
								for (int c = 0; c < board.cols; c++) {
									if (board.cells[r][c] != -1979 && --pick <= 0) {
										board.targetRow = r;
										board.targetCol = c;
										break search;
									}
								}
							}
						}
						if (board.targetCol >= 0 && board.targetRow > 0) {
							int ballHeight = Assets.ballImage.getHeight();
							int ballHalf = Assets.ballImage.getWidth() / 2;
							// Height above the target is |fallTick - 23| / 23 of the ball's
							// height, since 5888 is 23 << 8. At tick 23 the ball sits on the cell,
							// and at ticks 0 and 46 it is one ball-height above.
							int ballY = -(((Math.abs(fallTick - 23) << 8 << 8) / 5888 * (ballHeight << 8) >> 8 >> 8) + (Assets.ballImage.getHeight() - (board.originY + board.targetRow * board.rowSpacing + board.offsetY)));
							g.drawImage(Assets.ballImage, board.originX + board.targetCol * board.cellSpacing - ballHalf, ballY, Graphics.TOP | Graphics.LEFT);
							// At the impact tick, the target cell becomes 308 and the cache is
							// marked dirty so the change is redrawn.
							if (fallTick == 23) {
								MathUtil.randomInt(100);
								board.cells[board.targetRow][board.targetCol] = 308;
								Assets.boardDirty = true;
								Game.screen.spawnSparksTen(board.originX + board.targetCol * board.cellSpacing + board.offsetX, board.originY + board.targetRow * board.rowSpacing + board.offsetY);
								Game.screen.spawnSparksTen(board.originX + board.targetCol * board.cellSpacing + board.offsetX, board.originY + board.targetRow * board.rowSpacing + board.offsetY);
							}
						}
					}
				}
				if (board.phase == 4) {
					int waveWidth = Assets.boardWave.getWidth();
					int waveHalf = Assets.boardWave.getHeight() / 2;
					int boardTop = Assets.headerHeight + 1;
					g.setClip(0, boardTop, 360, GameScreen.screenHeight - boardTop);
					g.drawImage(Assets.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					board.paint(g);
					// Wave tiles are laid from past the right edge down to one width beyond the
					// left edge. The start is offset by the target column's position so the waves
					// keep pace with the board.
					for (int waveX = waveWidth + 360 + (board.targetCol * board.cellSpacing + board.getOffset(0)) % waveWidth; waveX >= -waveWidth; waveX -= waveWidth) {
						g.drawImage(Assets.boardWave, waveX, board.originY - waveHalf, Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(Assets.ballImage, board.originX + board.targetCol * board.cellSpacing + board.getOffset(0) - board.wobbleX, -board.wobbleY + board.wobbleOffsetY, Graphics.TOP | Graphics.LEFT);
				}
				// Phase 5 draws a floor row (left cap, middle tiles, right cap) and a pole in the
				// centre stacked upward until it leaves the top. With 40 px tiles, 9 fit, tileX =
				// 0 and poleX = 160.
				if (board.phase == 5) {
					board.paint(g);
					int floorY = board.originY;
					g.setClip(0, Assets.headerHeight + 1, 360, GameScreen.screenHeight);
					int tileCount = 360 / Assets.tileWidth;
					int tileX = (360 - tileCount * Assets.tileWidth) / 2;
					int tileY = floorY - Assets.tileHeight;
					Sprite tileSprite = Assets.tileSprite;
					tileSprite.setFrame(0);
					tileSprite.setPosition(tileX, tileY);
					tileSprite.paint(g);
					tileSprite.setFrame(1);
					int tileRunX = tileX + Assets.tileWidth;
					for (int t = 1; t < tileCount - 1; t++) {
						tileSprite.setPosition(tileRunX, tileY);
						tileSprite.paint(g);
						tileRunX += Assets.tileWidth;
					}
					tileSprite.setFrame(3);
					tileSprite.setPosition(tileRunX, tileY);
					tileSprite.paint(g);
					int poleX = (360 - Assets.tileWidth) / 2;
					tileSprite.setFrame(2);
					tileSprite.setPosition(poleX, tileY);
					tileSprite.paint(g);
					tileSprite.setFrame(4);
					for (int poleY = tileY - Assets.tileHeight; poleY > -Assets.tileHeight; poleY -= Assets.tileHeight) {
						tileSprite.setPosition(poleX, poleY);
						tileSprite.paint(g);
					}
					g.setClip(0, 0, 360, GameScreen.screenHeight);
				}
				// Phase 6 keeps per-column sprite data in the first three board rows: row 0 is the
				// frame, row 1 is x, and row 2 divided by 4 (>> 2) is y.
				if (board.phase == 6) {
					int boardTop = Assets.headerHeight + 1;
					g.setClip(0, boardTop, 360, GameScreen.screenHeight - boardTop);
					g.drawImage(Assets.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
					Sprite slotSprite = Assets.slotSprite;
					for (int c = board.cols - 1; c >= 0; c--) {
						if (board.cells[0][c] != -1979) {
							slotSprite.setPosition(board.cells[1][c], board.cells[2][c] >> 2);
							slotSprite.setFrame(board.cells[0][c]);
							slotSprite.paint(g);
						}
					}
				}
				// The side walls sit 14 px inside the screen edge unless the board's own edges are
				// farther in. The do-while draws at least one wall segment even on a very short
				// screen.
				int clipTop = Assets.headerHeight + 1;
				g.setClip(0, clipTop, 360, GameScreen.screenHeight - clipTop);
				Sprite arrowSheet = Assets.scrollSprite;
				int arrowW = arrowSheet.getWidth();
				int arrowH = arrowSheet.getHeight();
				int arrowLeft = this.board.boardLeft - arrowW;
				arrowLeft = arrowLeft > 0 ? 0 : arrowLeft;
				int arrowRight = this.board.boardRight;
				arrowRight = arrowRight + arrowW < 360 ? 360 - arrowW : arrowRight;
				int clipBottom = GameScreen.screenHeight;
				arrowLeft += 14;
				arrowRight -= 14;
				clipBottom -= 20;
				g.setClip(0, clipTop, 360, clipBottom - clipTop);
				int arrowY = 0;
				do {
					arrowSheet.setFrame(2);
					arrowSheet.setPosition(arrowLeft, arrowY);
					arrowSheet.paint(g);
					arrowSheet.setFrame(3);
					arrowSheet.setPosition(arrowRight, arrowY);
					arrowSheet.paint(g);
				} while ((arrowY += arrowH) < clipBottom);
				arrowSheet.setFrame(0);
				arrowSheet.setPosition(arrowLeft, Assets.headerHeight);
				arrowSheet.paint(g);
				arrowSheet.setFrame(1);
				arrowSheet.setPosition(arrowRight, Assets.headerHeight);
				arrowSheet.paint(g);
				int bottomY = clipBottom - arrowSheet.getHeight() + 2;
				arrowSheet.setFrame(4);
				arrowSheet.setPosition(arrowLeft, bottomY);
				arrowSheet.paint(g);
				arrowSheet.setFrame(5);
				arrowSheet.setPosition(arrowRight, bottomY);
				arrowSheet.paint(g);
				// aiming trail, reflected at the side walls
				Player2 player = this.player;
				int markerHalf = Assets.markerSize / 2;
				Sprite marker = Assets.markerSprite;
				int markerFrame;
				if ((markerFrame = Board.levelKindOf(player.itemKind)) < 0 || markerFrame > 6) {
					markerFrame = 7;
				}
				marker.setFrame(markerFrame);
				int trailY = player.originY;
				// Markers are spaced 12 px apart along the aim. MathUtil.cos and sin are scaled by
				// 256, hence the >> 8. At 90 degrees x stays at originX and y rises 12 px per
				// step.
				for (int step = 0; step < player.trailLength && trailY > 0; step++) {
					int trailX = player.originX - (MathUtil.cos(player.angle) * ((step + 1) * 12) >> 8);
					trailY = player.originY - (MathUtil.sin(player.angle) * ((step + 1) * 12) >> 8);
					// The trail reflects off minX and maxX up to twice. If it is still left of
					// minX after that, y is set to -100, which ends the loop through its trailY >
					// 0 test.
					if (trailX < player.minX) {
						trailX = player.minX - (trailX - player.minX);
					}
					if (trailX > player.maxX) {
						trailX = player.maxX - (trailX - player.maxX);
					}
					if (trailX < player.minX) {
						trailX = player.minX - (trailX - player.minX);
					}
					if (trailX > player.maxX) {
						trailX = player.maxX - (trailX - player.maxX);
					}
					if (trailX < player.minX) {
						trailY = -100;
					}
					marker.setPosition(trailX - markerHalf, trailY - markerHalf);
					marker.paint(g);
				}
				// The puff animation runs at 3 ticks per frame in launch mode and 5 otherwise.
				Sprite puff = Assets.puffSprite;
				if (player.mode == 1) {
					puff.setFrame(player.frame / 3);
				} else {
					puff.setFrame(player.frame / 5);
				}
				puff.setPosition(player.x - puff.getWidth() / 2, player.y);
				puff.paint(g);
				int heldHalf = Assets.cellSize / 2;
				int heldY = player.originY - heldHalf;
				if (player.mode == 1) {
					switch (player.frame / 3) {
						case 2: 
						case 4: {
							++heldY;
							break;
						}
						case 3: {
							heldY += 4;
						}
					}
				}
				int launchY = heldY;
				// Launch mode runs 15 ticks. At the end the shot is set up: it starts at the
				// origin, position is kept at 16 times the pixel value (<< 4), it has 2 bounces,
				// and its velocity is half of -cos and -sin of the launch angle.
				if (player.frame < (player.mode == 1 ? 14 : 9)) {
					player.frame = player.frame + 1;
				} else {
					if (player.mode == 1) {
						player.mode = 0;
						player.posY = player.originY;
						player.posY16 = player.posY << 4;
						player.bounceCount = 2;
						player.launchAngle = player.angle;
						player.velX = -MathUtil.cos(player.launchAngle) / 2;
						player.velY = -MathUtil.sin(player.launchAngle) / 2;
					}
					player.frame = 0;
				}
				if (player.itemKind != -1979) {
					int itemHalf = Assets.cellSize / 2;
					int itemY = player.posY - itemHalf;
					if (player.mode == 1) {
						itemY = launchY;
					}
					int itemFrame = Board.levelKindOf(player.itemKind);
					// Item kinds in 600..699, 700..799 and 800..899 get a star, frame 14 or frame
					// 12 drawn over the base piece; kind 15 also gives off sparks.
					boolean starred = player.itemKind >= 600 && player.itemKind < 700;
					boolean frozen = player.itemKind >= 700 && player.itemKind < 800;
					boolean cracked = player.itemKind >= 800 && player.itemKind < 900;
					Sprite slotSprite = Assets.slotSprite;
					slotSprite.setFrame(itemFrame);
					slotSprite.setPosition(player.posX - itemHalf, itemY);
					slotSprite.paint(g);
					if (starred) {
						Sprite star = Assets.starSprite;
						star.setPosition(player.posX - itemHalf, itemY);
						star.setFrame(Math.abs((int)(GameScreen.frameCounter % 12L) / 4));
						star.paint(g);
					}
					if (frozen) {
						slotSprite.setFrame(14);
						slotSprite.paint(g);
					}
					if (cracked) {
						slotSprite.setFrame(12);
						slotSprite.paint(g);
					}
					if (player.itemKind == 15) {
						Game.screen.spawnSparksTen(player.posX, player.posY);
					}
				}
				// Walks every slot from high to low index. Drawing each object also advances its
				// animation state.
				for (int slot = 24; slot >= 0; slot--) {
					if (this.slotTypes[slot] != -1979) {
						switch (this.slotTypes[slot]) {
							case 4: {
								int frame = this.slotPhase[slot] / 2;
								int coinX = 360 - Assets.coinInsetX;
								int coinY = GameScreen.screenHeight - Assets.coinInsetY;
								coinY -= 30;
								Sprite coin = Assets.coinSprite;
								coin.setPosition(coinX, coinY);
								coin.setFrame(frame);
								coin.paint(g);
								this.board.startFall();
								Sprite slotSprite = Assets.slotSprite;
								int nextKind;
								boolean starred = (nextKind = GameScreen.gameState.board.dropCol) >= 600 && nextKind < 700;
								boolean frozen = nextKind >= 700 && nextKind < 800;
								boolean cracked = nextKind >= 800 && nextKind < 900;
								slotSprite.setFrame(Board.levelKindOf(GameScreen.gameState.board.dropCol));
								// States 0 and 3 draw the next piece riding the coin. State 4
								// flies it along an ellipse centred at (240, 255) with radii 67 by
								// 45. Once the angle passes 180 it resets the slot and loads that
								// piece into the shooter.
								if (this.slotState[slot] != 0 && this.slotState[slot] != 3) {
									if (this.slotState[slot] == 4) {
										int flyX = 240 + (MathUtil.cos(this.slotAngle[slot]) * 67 >> 8);
										int flyY = 255 + (MathUtil.sin(this.slotAngle[slot]) * 45 >> 8);
										slotSprite.setPosition(flyX, flyY);
										slotSprite.paint(g);
										Game.screen.spawnSparksTen(flyX + this.cellHalf, flyY + this.cellHalf);
										if (this.slotAngle[slot] < 180) {
											this.slotAngle[slot] += 20;
											break;
										}
										this.slotPhase[slot] = 0;
										this.slotState[slot] = 0;
										Player2 shooter = GameScreen.gameState.player;
										int loadedKind = GameScreen.gameState.board.dropCol;
										shooter.posX = shooter.originX;
										shooter.posX16 = shooter.posX << 4;
										shooter.posY = shooter.originY;
										shooter.posY16 = shooter.posY << 4;
										shooter.velX = 0;
										shooter.velY = 0;
										shooter.bounceCount = 0;
										shooter.itemKind = loadedKind;
										GameScreen.gameState.board.spawnRow();
									}
									break;
								}
								// Fixed offsets per coin frame trace the path the next piece takes
								// across the coin animation.
								switch (frame) {
									case 0: {
										coinX += 45;
										coinY -= 9;
										break;
									}
									case 1: {
										coinX += 45;
										coinY -= 9;
										break;
									}
									case 2: {
										coinX += 38;
										coinY += 3;
										break;
									}
									case 3: {
										coinX += 25;
										coinY += 20;
										break;
									}
									case 4: {
										coinX += 18;
										coinY += 33;
										break;
									}
									case 5: {
										coinX += 2;
										coinY += 39;
									}
								}
								slotSprite.setPosition(coinX, coinY);
								slotSprite.paint(g);
								if (starred) {
									Sprite star = Assets.starSprite;
									star.setPosition(coinX, coinY);
									star.setFrame(Math.abs((int)(GameScreen.frameCounter % 12L) / 4));
									star.paint(g);
								}
								if (frozen) {
									slotSprite.setFrame(14);
									slotSprite.paint(g);
								}
								if (cracked) {
									slotSprite.setFrame(12);
									slotSprite.paint(g);
								}
								// State 3 adds sparks and counts its phase up to 11 before
								// switching to state 4.
								if (this.slotState[slot] == 3) {
									Game.screen.spawnSparksTen(coinX + this.cellHalf, coinY + this.cellHalf);
									if (this.slotPhase[slot] < 11) {
										this.slotPhase[slot] = (byte)(this.slotPhase[slot] + 1);
										break;
									}
									this.slotState[slot] = 4;
								}
								break;
							}
							case 5: {
								// x is slotOffset as a percentage of 360 px, since 92160 is 360 <<
								// 8. An offset of 50 gives 128 * 92160 >> 16 = 180.
								int pinX = (this.slotOffset[slot] << 8 << 8) / 25600 * 92160 >> 8 >> 8;
								// The pin acts only when it is over the column stored in slotRow
								// and still carries a piece.
								if ((pinX - (GameScreen.gameState.board.boardLeft - this.cellHalf)) / this.cellWidth == this.slotRow[slot] && this.slotAngle[slot] != -1979) {
									g.setColor(16711680);
									Board bdCheck = GameScreen.gameState.board;
									int rowIdx = this.slotCol[slot] + 1;
									byte colIdx = this.slotRow[slot];
									boolean blocked;
									if (rowIdx > bdCheck.rows - 1) {
										bdCheck.reachedTop = true;
										blocked = true;
									} else if (rowIdx > 0) {
										int aboveRow = rowIdx - 1;
										if (bdCheck.cells[aboveRow][colIdx] != -1979) {
											// The target row is slotCol + 1. The piece stops when
											// the cell above is filled or, depending on the row's
											// parity, the left or right diagonal neighbour above
											// is filled. Going past the last row sets reachedTop
											// instead.
											blocked = true;
										} else if (rowIdx % 2 == 0) {
											blocked = colIdx > 0 && bdCheck.cells[aboveRow][colIdx - 1] != -1979;
										} else {
											blocked = colIdx < bdCheck.cols - 2 && bdCheck.cells[aboveRow][colIdx + 1] != -1979;
										}
									} else {
										blocked = false;
									}
									if (blocked) {
										Board bdPlace = GameScreen.gameState.board;
										int placeRow = this.slotCol[slot] + 1;
										byte placeCol = this.slotRow[slot];
										int place = this.slotAngle[slot];
										if (placeRow > bdPlace.rows - 1) {
											bdPlace.reachedTop = true;
										} else if (bdPlace.cells[placeRow][placeCol] == -1979) {
											// Piece kind 9 is stored as 209 when it lands.
											if (place == 9) {
												place += 200;
											}
											bdPlace.cells[placeRow][placeCol] = place;
											Assets.boardDirty = true;
											bdPlace.placed = bdPlace.placed + 1;
											Game.screen.spawnSparksTen(bdPlace.originX + placeCol * bdPlace.cellSpacing + bdPlace.offsetX, bdPlace.originY + placeRow * bdPlace.rowSpacing + bdPlace.offsetY);
											bdPlace.updateTotals();
										}
										// The carried value becomes -1979 after a drop, so the pin
										// stops placing pieces.
										this.slotAngle[slot] = -1979;
									}
								}
								Sprite pin = Assets.pinSprite;
								pin.setFrame(Math.abs(this.slotPhase[slot] / 2));
								pin.setPosition(pinX - Assets.spriteWidth + this.cellWidth / 4 * 3, this.slotY[slot]);
								pin.paint(g);
								if (this.slotOffset[slot] % 4 == 0) {
									Game.screen.spawnSparksTen(pinX - Assets.spriteWidth / 2, this.slotY[slot] + 30);
								}
								if (this.slotAngle[slot] != -1979) {
									Sprite carried = Assets.slotSprite;
									carried.setFrame(this.slotAngle[slot]);
									carried.setPosition(pinX - this.cellHalf, this.slotY[slot]);
									carried.paint(g);
								}
								// The phase swings from -7 to 7 and the frame uses its absolute
								// value, so the animation plays forward and then back.
								if (this.slotPhase[slot] < 7) {
									this.slotPhase[slot] = (byte)(this.slotPhase[slot] + 1);
									break;
								}
								this.slotPhase[slot] = -7;
								break;
							}
							case 6: 
							case 7: 
							case 13: 
							case 16: 
							case 17: {
								// Kinds 6 and 16 are mirrored to enter from the right. slotRow
								// records the column under each walker, and slotX records where it
								// was drawn.
								boolean backward = this.slotTypes[slot] == 6 || this.slotTypes[slot] == 16;
								int walkerX = (this.slotOffset[slot] << 8 << 8) / 25600 * 92160 >> 8 >> 8;
								int walkerY = this.slotY[slot];
								if (backward) {
									walkerX = 360 - walkerX;
								}
								int left = GameScreen.gameState.board.boardLeft - this.cellHalf;
								this.slotRow[slot] = (byte)((walkerX - left) / this.cellWidth);
								Sprite walker;
								if (this.slotTypes[slot] == 13) {
									(walker = Assets.lightningSprite).setFrame(0);
									// Kind 13 bobs down by up to 1 px instead of cycling arrow
									// frames.
									walkerY += Math.abs(this.slotPhase[slot] / 3);
								} else {
									(walker = backward ? Assets.arrowRight : Assets.arrowLeft).setFrame(Math.abs(this.slotPhase[slot] / 3));
								}
								int drawX = walkerX - (backward ? Assets.slotWidth : 0);
								this.slotX[slot] = drawX;
								walker.setPosition(drawX, walkerY);
								walker.paint(g);
								if (this.slotPhase[slot] < 5) {
									this.slotPhase[slot] = (byte)(this.slotPhase[slot] + 1);
									break;
								}
								this.slotPhase[slot] = -5;
								break;
							}
							case 23: {
								Sprite ring = Assets.lightningSprite;
								// The ring moves on a circle centred at x 180, with a horizontal
								// radius that keeps it on screen and a vertical radius of 180.
								ring.setPosition(180 + (MathUtil.cos(this.slotAngle[slot]) * ((360 - Assets.ringSize) / 2) >> 8) - Assets.ringSize / 2, MathUtil.sin(this.slotAngle[slot]) * 180 >> 8);
								ring.paint(g);
								break;
							}
						}
					}
				}
				Game.screen.paintParticles(g);
				Game.screen.paintPopups(g);
				Game.screen.paintBanners(g);
				// in states 18 and 20 the header is only refreshed every third frame
				if (!this.firstFrame && GameScreen.frameCounter % 3L != 0L && (GameScreen.screenState == 18 || GameScreen.screenState == 20)) {
					return;
				}
				this.firstFrame = false;
				// The header background is drawn only while initialized is set; the boxes below
				// draw over it.
				if (this.initialized) {
					g.setColor(this.bgColor);
					g.fillRect(0, 0, 360, Assets.headerHeight);
					g.setColor(this.fillColor);
					g.fillRect(0, Assets.footerBarY, 360, Assets.footerBarHeight);
					g.setColor(this.accentColor);
					g.fillRect(0, 3, 360, 1);
					g.setColor(this.borderColor);
					g.drawRect(0, 0, 360, Assets.headerHeight);
				}
				int hudX = 0;
				if (this.statsDirty || this.initialized) {
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(this.player.displayScore);
					// The score is padded on the left to six characters with 'O', which glyphChars
					// includes as a drawable glyph.
					while (GameScreen.textBuffer.length() < 6) {
						GameScreen.textBuffer.insert(0, 'O');
					}
					TextRenderer.glyphChars = "0123456789:O";
					hudX = 4 + this.drawScoreBox(g, 4, false);
					this.statsDirty = false;
				}
				if (this.initialized || GameScreen.frameCounter % 5L == 0L) {
					GameSave.formatTime(this.timeLimit);
					// The time box carries a bar when there is a goal. It is filled solid while
					// shotCount is positive, and in proportion to targetScore / goal during phase
					// 1.
					if (this.goal > 0) {
						int boxX = hudX + 4;
						int boxW = (GameScreen.textBuffer.length() + 2) * Assets.digitAdvance - 2;
						g.setClip(0, 0, 360, GameScreen.screenHeight);
						g.setColor(3049380);
						g.fillRect(boxX, 1, boxW, Assets.barHeight + 1);
						if (this.shotCount > 0) {
							g.setColor(65280);
							g.fillRect(boxX, 1, boxW, Assets.barHeight + 1);
						} else if (this.board.phase == 1) {
							if (this.goal > 3000) {
								int barIdx;
								// The index works out to 2 * targetScore / goal, clamped to 0..2.
								// With targetScore 15000 and goal 20000: 983040000 / 5120000 =
								// 192, << 9 = 98304, >> 16 = 1.
								if ((barIdx = (this.targetScore << 8 << 8) / (this.goal << 8) << 9 >> 8 >> 8) < 0) {
									barIdx = 0;
								}
								if (barIdx > 2) {
									barIdx = 2;
								}
								g.setColor(this.levelColors[barIdx]);
							}
							// Fill width is targetScore / goal of the box width, so when the two
							// are equal the bar is full.
							g.fillRect(boxX, 1, (this.targetScore << 8 << 8) / (this.goal << 8) * (boxW << 8) >> 8 >> 8, Assets.barHeight + 1);
						}
						g.setColor(this.borderColor);
						g.drawRect(boxX, 1, 1, Assets.barHeight + 1);
						g.drawRect(boxX + boxW - 1, 1, 1, Assets.barHeight + 1);
						TextRenderer.drawDigits(g, Assets.digitImage, GameScreen.textBuffer.toString(), boxX + Assets.digitAdvance, 2);
						hudX = hudX + (4 + boxW);
					} else {
						hudX += 4 + this.drawScoreBox(g, hudX + 4, false);
					}
				}
				// gameOver mode adds the speedLimit box, padded to 5 characters, and the level box
				// showing level + 1, padded to 2.
				if (this.gameOver && (this.needsRedraw || this.initialized)) {
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(this.speedLimit);
					while (GameScreen.textBuffer.length() < 5) {
						GameScreen.textBuffer.insert(0, 'O');
					}
					TextRenderer.glyphChars = "0123456789:O";
					int nextX = hudX + (4 + this.drawScoreBox(g, hudX + 4, false));
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(this.level + 1);
					while (GameScreen.textBuffer.length() < 2) {
						GameScreen.textBuffer.insert(0, 'O');
					}
					TextRenderer.glyphChars = "0123456789:O";
					hudX = nextX + (4 + this.drawScoreBox(g, nextX + 4, false));
					this.needsRedraw = false;
				}
				int barLeft = hudX + 4;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append(this.board.multiplier);
				if (GameScreen.textBuffer.length() < 2) {
					GameScreen.textBuffer.insert(0, '0');
				}
				// The multiplier box is right-aligned at x 356, and the progress bar fills the
				// space between the left boxes and it.
				int barRight = 352 - this.drawScoreBox(g, 356, true);
				if (this.board.phase != 3) {
					g.setClip(0, 0, 360, GameScreen.screenHeight);
					int barW = barRight - barLeft;
					int barH = Assets.barHeight;
					int barX = barRight - barW;
					g.setColor(2520724);
					g.fillRect(barX, 2, barW, barH);
					// The bar shows scoreGained as a fraction of board.totalCellTimeOf() across
					// barW, using the same 8.8 fixed-point pattern as the other bars.
					int progress = (this.board.scoreGained << 8 << 8) / (this.board.totalCellTimeOf() << 8) * (barW << 8) >> 8 >> 8;
					g.setColor(16645371);
					g.fillRect(barX, 2, progress, barH);
					g.setColor(16447844);
					g.fillRect(barX, 4, progress, barH - 2);
					g.setColor(this.borderColor);
					g.drawRect(barX, 2, barW, barH - 1);
				}
				break;
			}
		}
	}
}
