import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The playing field. Phase 1, the one phase a level enters, is a board of pieces: rows x cols
 * cells, row 0 at the top, every other row shifted right by half a cell (which ones flips with
 * each row pushed in from the top, counted by turnCount). cells[r][c] holds a piece kind, -1979
 * for an empty cell. A shot lands in the free cell next to what it touches; three or more joined
 * pieces of a kind pop, and pieces no longer joined to row 0 fall.
 */
final class Board {
	int rows;
	int cols;
	int[][] cells;
	/** Pieces per column, counted by updateTotals. */
	int[] columnFill;
	int[] bagA;
	int[] bagB;
	int[] bagC;
	int[] bagD;
	int[] bagE;
	int[] bagF;
	int[] rowQueue;
	/** Pieces that fell this level. */
	int cleared;
	/** Size of the last group popped. */
	int combo;
	/** Shots in a row that popped a group. */
	int chain;
	/** Rows pushed in from the top since setupBoard. */
	int turnCount;
	boolean gameWon;
	boolean animating;
	/** The next piece, which the coin carries to the shooter. */
	int dropCol;
	int dropRow;
	int cursorX;
	int cursorY;
	int slideX;
	int slideY;
	/** Pieces landed this level. */
	int placed;
	/** Shots fired this level. */
	int moves;
	/** Pieces popped or fallen this level. */
	int scoreGained;
	int multiplier;
	boolean needsRefresh;
	/** Set once a piece stands in the last row: the board is full. */
	boolean reachedTop;
	boolean bonusPending;
	/** The level is over; startFall then runs the ball that drops on the board. */
	boolean levelDone;
	boolean bonusShown;
	int hoverCol;
	int hoverRow;
	int phase;
	/** Centre of cell (0, 0). */
	int originX;
	int originY;
	int offsetX;
	int offsetY;
	int cellSpacing;
	int rowSpacing;
	int boardLeft;
	int boardRight;
	/** Top edge of row 0. */
	int baseY;
	boolean warningActive;
	int fallStartY;
	int fallEndY;
	int targetRow;
	int targetCol;
	int pointerIndex;
	/** Pieces popped this level. */
	int popCount;
	int spinTick;
	int lastOffset;
	int wobbleX;
	int wobbleY;
	int wobbleOffsetY;
	private int kindCount = 4;
	private int pieceCount;

	Board() {
		this.rows = 10;
		this.cols = 11;
		this.layoutBoard();
	}

	/** A new board: filledRows rows from firstRow on with pieces of kinds 0..kinds-1, and the counts at 0. */
	final void setupBoard(int filledRows, int kinds, int firstRow) {
		this.kindCount = kinds;
		this.turnCount = 0;
		this.chain = 0;
		this.popCount = 0;
		this.cleared = 0;
		this.clearCells();
		for (int r = firstRow; r < firstRow + filledRows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				this.cells[r][c] = MathUtil.randomInt(kinds);
			}
		}
		this.updateTotals();
	}

	/** Places the board in the middle of the 360 px width, under the header. */
	final void layoutBoard() {
		this.cellSpacing = Assets.cellSize;
		this.rowSpacing = Assets.cellSize * 7 / 8;
		int width = this.cols * this.cellSpacing + this.cellSpacing / 2;
		this.boardLeft = (360 - width) / 2;
		this.boardRight = this.boardLeft + width;
		this.baseY = Assets.headerHeight + 2;
		this.originX = this.boardLeft + this.cellSpacing / 2;
		this.originY = this.baseY + this.cellSpacing / 2;
		this.needsRefresh = true;
	}

	final void clearCells() {
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				this.cells[r][c] = -1979;
			}
		}
		Assets.boardDirty = true;
	}

	/** Counts the pieces per column and in all; a piece in the last row sets reachedTop. */
	final void updateTotals() {
		this.pieceCount = 0;
		for (int c = 0; c < this.cols; ++c) {
			this.columnFill[c] = 0;
			for (int r = 0; r < this.rows; ++r) {
				if (this.cells[r][c] != -1979) {
					++this.columnFill[c];
					++this.pieceCount;
					if (r == this.rows - 1) {
						this.reachedTop = true;
					}
				}
			}
		}
	}

	final boolean isEmpty() {
		return this.pieceCount == 0;
	}

	/** How deep the pieces reach: the last row holding one, plus one. */
	final int countRows() {
		for (int r = this.rows - 1; r >= 0; --r) {
			for (int c = 0; c < this.cols; ++c) {
				if (this.cells[r][c] != -1979) {
					return r + 1;
				}
			}
		}
		return 0;
	}

	/** Chooses the next piece among the kinds still on the board. */
	final void spawnRow() {
		int[] present = new int[this.kindCount];
		int count = 0;
		for (int kind = 0; kind < this.kindCount; ++kind) {
			if (this.holds(kind)) {
				present[count++] = kind;
			}
		}
		this.dropCol = count == 0 ? MathUtil.randomInt(this.kindCount) : present[MathUtil.randomInt(count)];
	}

	private boolean holds(int kind) {
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				if (this.cells[r][c] != -1979 && levelKindOf(this.cells[r][c]) == kind) {
					return true;
				}
			}
		}
		return false;
	}

	/** Moves every row down by one and fills row 0 with new pieces. */
	final void pushRow() {
		int[] top = this.cells[this.rows - 1];
		for (int r = this.rows - 1; r > 0; --r) {
			this.cells[r] = this.cells[r - 1];
		}
		this.cells[0] = top;
		for (int c = 0; c < this.cols; ++c) {
			top[c] = MathUtil.randomInt(this.kindCount);
		}
		++this.turnCount;
		Assets.boardDirty = true;
		this.updateTotals();
	}

	/** Runs the clock of the ball that drops once the level is over. */
	final void startFall() {
		if (this.levelDone) {
			++this.fallStartY;
		}
	}

	final int cellX(int row, int col) {
		return this.originX + col * this.cellSpacing + (((row + this.turnCount) & 1) == 1 ? this.cellSpacing / 2 : 0);
	}

	final int cellY(int row) {
		return this.originY + row * this.rowSpacing;
	}

	/** Draws the rows into the back buffer when they changed, then the buffer to the screen. */
	final void paint(Graphics g) {
		if (Assets.boardDirty || this.needsRefresh) {
			Graphics layer = Assets.backBuffer;
			layer.setClip(0, 0, 360, GameScreen.screenHeight);
			layer.drawImage(Assets.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			layer.drawImage(Assets.boardFrame, this.boardLeft - 2, this.baseY - 2, Graphics.TOP | Graphics.LEFT);
			int half = this.cellSpacing / 2;
			Sprite piece = Assets.slotSprite;
			for (int r = 0; r < this.rows; ++r) {
				for (int c = 0; c < this.cols; ++c) {
					if (this.cells[r][c] != -1979) {
						piece.setFrame(levelKindOf(this.cells[r][c]));
						piece.setPosition(this.cellX(r, c) - half, this.cellY(r) - half);
						piece.paint(layer);
					}
				}
			}
			// the line that no piece may reach
			layer.setColor(16777215);
			layer.fillRect(this.boardLeft, this.cellY(this.rows - 1) - half, this.boardRight - this.boardLeft, 1);
			Assets.boardDirty = false;
			this.needsRefresh = false;
		}
		g.drawImage(Assets.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Points for count pieces; a fallen piece counts double. */
	final int computeScore(int count, boolean fallen) {
		return count * (fallen ? 20 : 10);
	}

	/** True when a shot centred at (x, y) has reached row 0 or touches a piece. */
	final boolean touches(int x, int y) {
		if (y <= this.originY) {
			return true;
		}
		int reach = this.cellSpacing * 7 / 8;
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				if (this.cells[r][c] != -1979) {
					int dx = this.cellX(r, c) - x;
					int dy = this.cellY(r) - y;
					if (dx * dx + dy * dy < reach * reach) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Puts kind into the free cell nearest to (x, y) among those in row 0 or beside a piece, and
	 * returns its index row * cols + col, or -1 when there is none.
	 */
	final int placePiece(int x, int y, int kind) {
		int best = -1;
		int bestDistance = Integer.MAX_VALUE;
		int[] around = new int[6];
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				if (this.cells[r][c] != -1979) {
					continue;
				}
				boolean held = r == 0;
				for (int n = this.neighbours(r, c, around) - 1; n >= 0 && !held; --n) {
					held = this.cells[around[n] / this.cols][around[n] % this.cols] != -1979;
				}
				int dx = this.cellX(r, c) - x;
				int dy = this.cellY(r) - y;
				if (held && dx * dx + dy * dy < bestDistance) {
					bestDistance = dx * dx + dy * dy;
					best = r * this.cols + c;
				}
			}
		}
		if (best != -1) {
			this.cells[best / this.cols][best % this.cols] = kind;
			++this.placed;
			Assets.boardDirty = true;
		}
		return best;
	}

	/** Pops the group joined to (row, col) when it holds three or more of its kind; returns how many popped. */
	final int popGroup(int row, int col) {
		int kind = levelKindOf(this.cells[row][col]);
		boolean[] seen = new boolean[this.rows * this.cols];
		int[] group = new int[this.rows * this.cols];
		int[] around = new int[6];
		int size = 1;
		group[0] = row * this.cols + col;
		seen[group[0]] = true;
		for (int i = 0; i < size; ++i) {
			for (int n = this.neighbours(group[i] / this.cols, group[i] % this.cols, around) - 1; n >= 0; --n) {
				int next = around[n];
				int value = this.cells[next / this.cols][next % this.cols];
				if (!seen[next] && value != -1979 && levelKindOf(value) == kind) {
					seen[next] = true;
					group[size++] = next;
				}
			}
		}
		if (size < 3) {
			return 0;
		}
		for (int i = 0; i < size; ++i) {
			this.cells[group[i] / this.cols][group[i] % this.cols] = -1979;
		}
		this.combo = size;
		this.popCount += size;
		this.scoreGained += size;
		Assets.boardDirty = true;
		return size;
	}

	/** Drops every piece no longer joined to row 0; returns how many fell. */
	final int resolveCombo() {
		boolean[] held = new boolean[this.rows * this.cols];
		int[] queue = new int[this.rows * this.cols];
		int[] around = new int[6];
		int size = 0;
		for (int c = 0; c < this.cols; ++c) {
			if (this.cells[0][c] != -1979) {
				held[c] = true;
				queue[size++] = c;
			}
		}
		for (int i = 0; i < size; ++i) {
			for (int n = this.neighbours(queue[i] / this.cols, queue[i] % this.cols, around) - 1; n >= 0; --n) {
				int next = around[n];
				if (!held[next] && this.cells[next / this.cols][next % this.cols] != -1979) {
					held[next] = true;
					queue[size++] = next;
				}
			}
		}
		int fallen = 0;
		for (int r = 0; r < this.rows; ++r) {
			for (int c = 0; c < this.cols; ++c) {
				if (this.cells[r][c] != -1979 && !held[r * this.cols + c]) {
					this.cells[r][c] = -1979;
					++fallen;
				}
			}
		}
		this.cleared += fallen;
		this.scoreGained += fallen;
		Assets.boardDirty = true;
		return fallen;
	}

	/** Writes the indexes of the cells touching (row, col) into out and returns how many. */
	private int neighbours(int row, int col, int[] out) {
		// a shifted row touches columns col and col + 1 of the rows above and below it, another row col - 1 and col
		int first = ((row + this.turnCount) & 1) == 1 ? col : col - 1;
		int count = this.addCell(out, 0, row, col - 1);
		count = this.addCell(out, count, row, col + 1);
		count = this.addCell(out, count, row - 1, first);
		count = this.addCell(out, count, row - 1, first + 1);
		count = this.addCell(out, count, row + 1, first);
		return this.addCell(out, count, row + 1, first + 1);
	}

	private int addCell(int[] out, int count, int row, int col) {
		if (row < 0 || row >= this.rows || col < 0 || col >= this.cols) {
			return count;
		}
		out[count] = row * this.cols + col;
		return count + 1;
	}

	/** The progress bar's whole: the pieces removed this level and those still on the board, never 0. */
	final int totalCellTimeOf() {
		int total = this.scoreGained + this.pieceCount;
		return total > 0 ? total : 1;
	}

	/** The scroll offset in the given direction. */
	final int getOffset(int direction) {
		return this.slideX * direction;
	}

	/** A stored kind to its slotSprite frame: 209 (a landed 9) and the decorated 600-899 drop their hundreds. */
	static int levelKindOf(int kind) {
		return kind % 100;
	}
}
