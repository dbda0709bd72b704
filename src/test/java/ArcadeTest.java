/*
 * Tests arcade mode end to end through the Phone harness. Each test starts the phone, unlocks
 * arcade under the Game.screen lock, then drives menus and keys while reading or setting GameSave,
 * Board and Player2 fields. The board edits are made inside synchronized (Game.screen) blocks. The
 * record helper reads raw RecordStore bytes so a test can compare the saved STATS data before and
 * after a failed continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ArcadeTest {
	private GameSave game;
	private Board board;

	@Before
	public void start() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
		this.game = GameScreen.gameState;
		this.board = this.game.board;
		synchronized (Game.screen) {
			this.game.arcadeUnlocked = true;
		}
	}

	private void startArcade() {
		Phone.chooseMenuRow("Arcade");
		assertEquals(GameScreen.PLAYING, GameScreen.screenState);
		assertTrue(this.game.gameOver);
		// The harness waits until a piece is loaded, since -1979 means the shooter holds none.
		Phone.waitFor("the first piece", () -> this.game.player.itemKind != -1979);
	}

	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// Reads only the record that the enumeration returns first.
		byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return data;
	}

	@Test
	public void aClearedBoardGoesOnAndAFullOneEndsTheGame() {
		this.startArcade();
		assertEquals(0, this.game.level);
		synchronized (Game.screen) {
			// Fills row zero with kind 2 across every column and loads a kind 2 piece, so a single
			// shot should clear the board.
			LevelTest.layRowZero(this.board, 2, 0, this.board.cols - 1);
			this.game.player.itemKind = 2;
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("the cleared board", () -> GameScreen.screenState == GameScreen.WON);
		int score = this.game.player.displayScore;
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.PLAYING, GameScreen.screenState);
		assertEquals(1, this.game.level);
		// The score reached on level 0 carries over unchanged into level 1.
		assertEquals(score, this.game.player.displayScore);
		assertTrue(this.board.countRows() >= 5);
		synchronized (Game.screen) {
			for (int col = 0; col < this.board.cols; ++col) {
				// Fills the row next to the bottom with kinds cycling 0, 1, 2, 3, and targetScore
				// is cut to 1; the test then expects the game to be lost.
				this.board.cells[this.board.rows - 2][col] = col % 4;
			}
			this.game.targetScore = 1;
		}
		Phone.waitFor("the game's end", () -> GameScreen.screenState == GameScreen.LOST);
		assertEquals(1, this.game.completedLevels);
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.HIGH_SCORES, GameScreen.screenState);
		// The lost game's score is expected to take first place in table 0 with name editing open.
		assertEquals(0, Game.screen.highScores.tableIndex);
		assertEquals(HighScoreTable.EDIT_NAME, Game.screen.highScores.mode);
	}

	@Test
	public void aLeftArcadeGameContinuesWithItsBoardShooterAndScore() {
		this.startArcade();
		int[][] cells = new int[this.board.rows][];
		synchronized (Game.screen) {
			this.game.player.displayScore = 345;
			this.game.player.angle = 60;
			this.board.cells[3][3] = 1;
			for (int row = 0; row < this.board.rows; ++row) {
				// Clones each row so the snapshot stays fixed when the board changes later.
				cells[row] = this.board.cells[row].clone();
			}
		}
		int kind = this.game.player.itemKind;
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		assertEquals(GameScreen.MAP, GameScreen.screenState);
		synchronized (Game.screen) {
			// Starting a new game in between means the continued game's board and score must come
			// back from the saved arcade store.
			this.game.startNewGame();
		}
		Phone.chooseMenuRow("Continue arcade");
		assertEquals(GameScreen.PLAYING, GameScreen.screenState);
		for (int row = 0; row < this.board.rows; ++row) {
			assertArrayEquals(cells[row], this.board.cells[row]);
		}
		assertEquals(345, this.game.player.displayScore);
		assertEquals(60, this.game.player.angle);
		assertEquals(kind, this.game.player.itemKind);
	}

	@Test
	public void aMissingOrDamagedArcadeStoreLeavesTheStatistics() throws Exception {
		synchronized (Game.screen) {
			this.game.gamesPlayed = 7;
			this.game.save("STATS", true);
			assertFalse(this.game.load("ARCADE", false));
		}
		byte[] stats = record("STATS");
		RecordStore arcade = RecordStore.openRecordStore("ARCADE", true);
		// Three bytes stand for a damaged arcade record; continuing must return to the menu and
		// leave STATS byte-for-byte unchanged.
		arcade.addRecord(new byte[] {1, 2, 3}, 0, 3);
		arcade.closeRecordStore();
		Phone.chooseMenuRow("Continue arcade");
		assertEquals(GameScreen.MENU, GameScreen.screenState);
		assertArrayEquals(stats, record("STATS"));
		assertEquals(7, this.game.gamesPlayed);
	}
}
