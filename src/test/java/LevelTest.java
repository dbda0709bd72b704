/*
 * Checks play on the board after a fresh Phone.start per test. Tests either play through keys and
 * the frame thread, or call board methods directly under Game.screen's lock. layRowZero, also used
 * by SoundTest, builds a known row 0. Cases cover where shots land, popping three or more of a
 * kind, dropping unheld pieces, the timed win, the last-row loss and the unlocking of cells after
 * a win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
	private GameSave game;
	private Board board;

	@Before
	public void start() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
		// Read again after each start, so the fields point at this start's game and board.
		this.game = GameScreen.gameState;
		this.board = this.game.board;
	}

	/** Empties the board and puts `kind` in row 0's columns from..to; no row comes in for a minute. */
	static void layRowZero(Board board, int kind, int from, int to) {
		board.clearCells();
		for (int col = from; col <= to; ++col) {
			board.cells[0][col] = kind;
		}
		// Recounts the totals after the cells are written directly; columnFill, checked after a
		// fall, comes from this.
		board.updateTotals();
		GameScreen.gameState.targetScore = 60000;
	}

	/** Starts cell `cell` as the cell panel does, in the frame thread's lock. */
	private void startQuest(int cell) {
		synchronized (Game.screen) {
			Game.screen.startQuest(cell);
		}
	}

	@Test
	public void aShotFromTheCellPanelPopsTheRowAndWinsTheCell() {
		Phone.openCell(0);
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.PLAYING, GameScreen.screenState);
		// Waits until itemKind leaves -1979, then swaps in a full kind-0 row and a kind-0 shot.
		Phone.waitFor("the first piece", () -> this.game.player.itemKind != -1979);
		synchronized (Game.screen) {
			layRowZero(this.board, 0, 0, this.board.cols - 1);
			this.game.player.itemKind = 0;
		}
		Phone.press(Phone.LEFT);
		// One LEFT press turns the aim to 88 before the shot.
		assertEquals(88, this.game.player.angle);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the level's end", () -> GameScreen.screenState != GameScreen.PLAYING);
		assertEquals(GameScreen.WON, GameScreen.screenState);
		assertEquals(12, this.board.popCount);
		// 12 pops bring at least 120 points, and the cell keeps the shown score and the pop count.
		assertTrue(this.game.player.displayScore >= 120);
		assertEquals(this.game.player.displayScore, this.game.cellScore[0]);
		assertEquals(12, this.game.cellCount[0]);
		assertTrue(this.game.cellStars[0] > 0 && this.game.cellStars[0] < 100);
		// A won cell holds between 1 and 99 stars (100 marks a loss), with its level one below.
		assertEquals(this.game.cellStars[0] - 1, this.game.cellLevel[0]);
	}

	@Test
	public void aShotLandsBesideWhatHoldsItAndPopsThreeOfAKind() {
		synchronized (Game.screen) {
			this.game.startNewGame();
			layRowZero(this.board, 0, 3, 5);
			this.board.cells[0][6] = 1;
			// aimed at an empty spot far down the board, the piece still hangs from row 0
			int index = this.board.placePiece(this.board.cellX(6, 7), this.board.cellY(6), 1);
			assertEquals(1, index / this.board.cols);
			assertEquals(0, this.board.popGroup(1, index % this.board.cols));
			assertEquals(1, this.board.cells[1][index % this.board.cols]);
			// A kind-0 piece at row 1, column 3 gets index cols + 3 and joins [0][3..5]. Those
			// four pop, [0][4] reads -1979, and the kind-1 cell [0][6] stays.
			index = this.board.placePiece(this.board.cellX(1, 3), this.board.cellY(1), 0);
			assertEquals(this.board.cols + 3, index);
			assertEquals(4, this.board.popGroup(1, 3));
			assertEquals(-1979, this.board.cells[0][4]);
			assertEquals(1, this.board.cells[0][6]);
		}
	}

	@Test
	public void piecesNoLongerJoinedToTheTopFall() {
		synchronized (Game.screen) {
			this.game.startNewGame();
			layRowZero(this.board, 0, 0, 2);
			this.board.cells[0][8] = 3;
			int index = this.board.placePiece(this.board.cellX(1, 1), this.board.cellY(1), 2);
			// The kind-2 piece in row 1 and a kind-3 cell under it hang only from the kind-0
			// cells.
			this.board.cells[2][index % this.board.cols] = 3;
			assertEquals(3, this.board.popGroup(0, 0));
			// Once the three kind-0 cells pop, those two pieces hold to nothing and fall. The lone
			// kind-3 cell at [0][8] stays in row 0, so column 8 still counts 1.
			assertEquals(2, this.board.resolveCombo());
			assertEquals(3, this.board.cells[0][8]);
			this.board.updateTotals();
			assertEquals(1, this.board.columnFill[8]);
		}
	}

	@Test
	public void aTimedLevelIsWonWhenItsClockRunsOut() {
		synchronized (Game.screen) {
			// Stars on cells 0 to 2 open cell 3, whose limit is 60000. Cutting it to 100 lets the
			// clock run out quickly.
			this.game.cellStars[0] = this.game.cellStars[1] = this.game.cellStars[2] = 1;
			this.game.updateCellFlags();
			this.startQuest(3);
			assertEquals(60000, this.game.timeLimit);
			this.game.timeLimit = 100;
		}
		Phone.waitFor("the level's end", () -> GameScreen.screenState != GameScreen.PLAYING);
		assertEquals(GameScreen.WON, GameScreen.screenState);
		assertEquals(0, this.game.timeLimit);
		// The cell records 60000, not the 100 that was left.
		assertEquals(60000, this.game.cellTime[3]);
	}

	@Test
	public void aPieceInTheLastRowLosesAndMarksTheCell() {
		synchronized (Game.screen) {
			this.game.cellStars[0] = 2;
			this.game.cellScore[0] = 900;
			this.startQuest(0);
			for (int col = 0; col < this.board.cols; ++col) {
				for (int row = 0; row < this.board.rows - 1; ++row) {
					// Every row but the last is filled with kinds 0 to 3 repeating by column.
					this.board.cells[row][col] = col % 4;
				}
			}
			this.game.targetScore = 1;
		}
		Phone.waitFor("the level's end", () -> GameScreen.screenState != GameScreen.PLAYING);
		assertEquals(GameScreen.LOST, GameScreen.screenState);
		// The loss replaces the earlier 2 stars and 900 points with 100 and 0, and the panel
		// offers a replay.
		assertEquals(100, this.game.cellStars[0]);
		assertEquals(0, this.game.cellScore[0]);
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.CELL_PANEL, GameScreen.screenState);
		assertEquals("Lost: play it again", Game.screen.menuLabels.elementAt(0));
	}

	@Test
	public void aWinOpensTheGroupsNextCellsAndAnItem() {
		synchronized (Game.screen) {
			// Stars on cells 0 and 1 alone leave cell 3 with flag 1, which is locked.
			this.game.cellStars[0] = this.game.cellStars[1] = 1;
			this.game.updateCellFlags();
			assertEquals(1, this.game.cellFlag[3]);
			this.startQuest(2);
			this.game.player.displayScore = 1200;
			Game.screen.endLevel(true);
		}
		for (int cell = 3; cell <= 7; ++cell) {
			// Winning cell 2 clears the flags of cells 3 to 7, but cell 8 keeps 1, and the win
			// also sets unlockFlags[1].
			assertEquals(0, this.game.cellFlag[cell]);
		}
		assertEquals(1, this.game.cellFlag[8]);
		assertEquals(1, this.game.cellLevel[2]);
		assertEquals(1, this.game.unlockFlags[1]);
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.MENU, GameScreen.screenState);
		assertEquals(1, Game.screen.selectedEpisode);
		assertEquals("New item unlocked!", Game.screen.footerText);
	}
}
