/*
 * Checks the map's cell panel and the rules that open cells. rows flattens the panel's labels and
 * values into one "label=value;" string for comparison. Flag 1 marks a locked cell: FIRE on cell 8
 * with flag 1 leaves the panel open. The thresholds test sets stars per group of ten and reads
 * which flags updateCellFlags clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class MapTest {
	@Before
	public void start() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
	}

	private static String rows() {
		GameScreen screen = Game.screen;
		StringBuilder rows = new StringBuilder();
		for (int row = 0; row < screen.menuLabels.size(); ++row) {
			rows.append(screen.menuLabels.elementAt(row)).append('=').append(screen.menuValues.elementAt(row)).append(';');
		}
		return rows.toString();
	}

	@Test
	public void cellPanelShowsTheCellsRowsAndLockedCellsDoNotStart() {
		GameSave game = GameScreen.gameState;
		synchronized (Game.screen) {
			// Cell 1 gets 2 stars, 1500 points, 75500 ms and level 1. The total reads 1500 from
			// every cell's panel, and 75500 ms shows as 01:15.
			game.cellStars[1] = 2;
			game.cellScore[1] = 1500;
			game.cellTime[1] = 75500;
			game.cellLevel[1] = 1;
		}
		Phone.openCell(0);
		assertEquals(GameScreen.CELL_PANEL, GameScreen.screenState);
		assertEquals("Not won yet=;Total score=1500;", rows());
		Phone.press(Phone.RIGHT);
		assertEquals("Score=1500;Time=01:15;Medal=#m1;Total score=1500;", rows());
		// DOWN moves from column 1 to the lower half at 6, and two RIGHT presses reach 8.
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT);
		assertEquals(8, game.cursorCol);
		assertEquals(1, game.cellFlag[8]);
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.CELL_PANEL, GameScreen.screenState);
		// SOFT_LEFT goes from panel to map, map to menu and menu back to map.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GameScreen.MAP, GameScreen.screenState);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GameScreen.MENU, GameScreen.screenState);
		assertEquals("High scores", Game.screen.menuLabels.elementAt(0));
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(GameScreen.MAP, GameScreen.screenState);
	}

	@Test
	public void cellsOpenAtTheirGroupsThresholds() {
		GameSave game = GameScreen.gameState;
		synchronized (Game.screen) {
			game.reset();
			game.cellStars[0] = 1;
			game.cellStars[1] = 1;
			// With cell 2 lost at 100 stars, cell 3 stays locked; three won cells of row 0 are
			// needed.
			game.cellStars[2] = 100;
			game.updateCellFlags();
			assertEquals(1, game.cellFlag[3]);
			game.cellStars[2] = 3;
			for (int cell = 10; cell < 14; ++cell) {
				game.cellStars[cell] = 1;
			}
			game.cellStars[30] = 1;
			game.cellStars[31] = 1;
			game.updateCellFlags();
		}
		// Row 0's three wins open cells 3 to 7 but not 8. Row 1's four wins open up to 15 but not
		// 16. Row 3's two open 32 but not 33, and untouched row 2 keeps 23 locked.
		assertEquals(0, game.cellFlag[3]);
		assertEquals(0, game.cellFlag[7]);
		assertEquals(1, game.cellFlag[8]);
		assertEquals(0, game.cellFlag[15]);
		assertEquals(1, game.cellFlag[16]);
		assertEquals(0, game.cellFlag[32]);
		assertEquals(1, game.cellFlag[33]);
		assertFalse(game.cellFlag[23] == 0);
	}
}
