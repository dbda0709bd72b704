/*
 * Drives the high score table as a player would. winWith starts quest cell 0, sets the shown
 * score, ends the level as won and presses through to the table. The tests then type names on the
 * keypad and on the on-screen keyboard, or insert rows directly. The class-wide user.home lets a
 * second file-store start read what the first wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreTest {
	/**
	 * Port 1 on localhost: OnlineTest shows that sending to it ends in SERVICE_ERROR, so no test
	 * here gets an answer from a score service.
	 */
	private static final String NO_SERVICE = "http://localhost:1/scoreservice.php?a=";

	/** The file record stores of the restart go to a home of their own. */
	@BeforeClass
	public static void home() throws Exception {
		// Runs once before the class, so both file-store starts share one fresh directory and find
		// no stores from earlier runs.
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
	}

	/** Wins quest cell 0 with `score` and goes on to the name entry. */
	private static HighScoreTable winWith(int score) {
		// Holding the screen's lock keeps the frame thread out between the quest start, the score
		// and endLevel.
		synchronized (Game.screen) {
			Game.screen.startQuest(0);
			GameScreen.gameState.player.displayScore = score;
			Game.screen.endLevel(true);
		}
		Phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(GameScreen.HIGH_SCORES, GameScreen.screenState);
		return Game.screen.highScores;
	}

	@Test
	public void aNameTypedOnTheKeypadIsKeptAfterARestart() throws Exception {
		Phone.start(NO_SERVICE, "file");
		HighScoreTable table = winWith(500);
		assertEquals(1, table.tableIndex);
		assertEquals(HighScoreTable.EDIT_NAME, table.mode);
		// Two presses of 2 cycle to B, and the 600 ms pause closes that letter. Then 3 types D and
		// SOFT_LEFT confirms "BD".
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
		Phone.sleep(600);
		Phone.press(Canvas.KEY_NUM3, Phone.SOFT_LEFT);
		assertEquals(HighScoreTable.SHOW, table.mode);
		// The same user.home is read back, so the name typed before the restart is in table 1, row
		// 0.
		Phone.start(NO_SERVICE, "file");
		table = Game.screen.highScores;
		table.tableIndex = 1;
		assertEquals("BD", table.names[1][0]);
		assertTrue(table.qualifies(501));
		Phone.chooseMenuRow("High scores");
		assertEquals(GameScreen.HIGH_SCORES, GameScreen.screenState);
	}

	@Test
	public void scoresArePlacedByValueAndLowOnesLoseTheirRank() throws Exception {
		// From the starting rows, 150 lands at row 5 with rank 6 and 10 lands at row 8 with rank
		// -1. Then 900 takes row 0, moving MID to row 6 while LOW keeps row 8.
		Phone.start(NO_SERVICE);
		HighScoreTable table = Game.screen.highScores;
		synchronized (Game.screen) {
			table.insertEntry(-1, "MID", "", 150, true, false);
			assertEquals(5, table.selectedRow);
			assertEquals(6, table.rankNumbers[0][5]);
			table.insertEntry(-1, "LOW", "", 10, true, false);
			assertEquals(8, table.selectedRow);
			assertEquals(-1, table.rankNumbers[0][8]);
			table.insertEntry(-1, "TOP", "", 900, true, false);
			assertEquals(0, table.selectedRow);
			assertEquals("MID", table.names[0][6]);
			assertEquals("LOW", table.names[0][8]);
			assertFalse(table.qualifies(5));
			assertTrue(table.qualifies(200));
		}
	}

	@Test
	public void aRepeatedKeyCyclesItsLettersAndAPauseStartsANewOne() throws Exception {
		Phone.start(NO_SERVICE);
		HighScoreTable table = winWith(300);
		// Three presses of 2 cycle A, B, C. After a pause another 2 starts a new A, giving "CA",
		// and # then removes the last letter.
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2);
		assertEquals("C", table.nameText.toString());
		Phone.sleep(600);
		Phone.press(Canvas.KEY_NUM2);
		assertEquals("CA", table.nameText.toString());
		Phone.sleep(600);
		Phone.press(Canvas.KEY_POUND);
		assertEquals("C", table.nameText.toString());
	}

	@Test
	public void aKeyAfterADeleteOrOnAFullNameTypesItsOwnFirstLetter() throws Exception {
		Phone.start(NO_SERVICE);
		HighScoreTable table = winWith(300);
		// # removes the A, so the next 2 starts again at A rather than cycling to B.
		Phone.press(Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM2);
		assertEquals("A", table.nameText.toString());
		// Alternating 3 and 2 fills eight letters, "ADADADAD". On that full name the first 7
		// replaces the last letter with P, three more presses cycle it to S, and 0 then puts 0
		// there.
		Phone.press(Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM2,
				Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7);
		assertEquals("ADADADAS", table.nameText.toString());
		Phone.press(Canvas.KEY_NUM0);
		assertEquals("ADADADA0", table.nameText.toString());
	}

	@Test
	public void theOnScreenKeyboardTypesTheKeyReleasedOn() throws Exception {
		Phone.start(NO_SERVICE);
		HighScoreTable table = winWith(300);
		// Rows are staggered: the first keys of rows 0 to 3 start 0, 0.5, 1.5 and 2.5 key widths
		// in. Each x is 2 px inside that key and each y mid-row.
		int size = table.cellWidth;
		int[] rowStart = {table.keyboardLeft + 2, table.keyboardLeft + size / 2 + 2, table.keyboardLeft + size * 3 / 2 + 2,
				table.keyboardLeft + size * 5 / 2 + 2};
		for (int row = 0; row < 4; ++row) {
			int y = table.keyboardTop + row * size + size / 2;
			Game.screen.pointerPressed(rowStart[row], y);
			Game.screen.pointerReleased(rowStart[row], y);
		}
		Game.screen.pointerPressed(rowStart[0] + size, table.keyboardTop + 2);
		Game.screen.pointerReleased(rowStart[0] + 3 * size, table.keyboardTop + 2);
		assertEquals("QAZ ", table.nameText.toString());
	}
}
