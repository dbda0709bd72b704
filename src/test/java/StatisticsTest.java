/*
 * Checks the statistics rows, reset and help after winCellZero. winCellZero sets a 1000 ms limit
 * and 1500 points, ends the level won and walks back to the map. Reset is compared byte for byte
 * with the STATS record read at the start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class StatisticsTest {
	private GameSave game;

	@Before
	public void start() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
		this.game = GameScreen.gameState;
	}

	private static String row(String label) {
		GameScreen screen = Game.screen;
		return (String) screen.menuValues.elementAt(screen.menuLabels.indexOf(label));
	}

	/** Wins quest cell 0 with 1500 points after one second and goes back to the map. */
	private void winCellZero() {
		synchronized (Game.screen) {
			Game.screen.startQuest(0);
			this.game.timeLimit = 1000;
			this.game.player.displayScore = 1500;
			Game.screen.endLevel(true);
		}
		// Two FIREs reach name entry, the first SOFT_LEFT confirms the name, and the second leaves
		// for the map.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
		assertEquals(GameScreen.MAP, GameScreen.screenState);
	}

	@Test
	public void statisticsShowTheWonLevel() {
		this.winCellZero();
		Phone.chooseMenuRow("Statistics");
		// The total reads 1650 after a win set at 1500 points.
		assertEquals("1650", row("Total score"));
		assertEquals("1", row("Cells won"));
		assertEquals("1", row("Silver"));
		assertEquals("0", row("Gold"));
		assertEquals(1000, this.game.totalCellTime());
		// The 1000 ms limit shows as 00:01.
		assertEquals("00:01", row("Time in cells"));
		assertEquals("1", row("Games finished"));
		assertEquals("1", row("Games started"));
		assertEquals("2%", row("Cells scored"));
	}

	@Test
	public void resetTakesEveryCellBackToItsStart() throws Exception {
		// Taken before any change, so after reset the STATS record must equal it again.
		byte[] atStart = ArcadeTest.record("STATS");
		synchronized (Game.screen) {
			// Stars on cells 0 to 2 open cell 3, which the win keeps open until reset locks it
			// again.
			this.game.cellStars[0] = this.game.cellStars[1] = this.game.cellStars[2] = 1;
			this.game.updateCellFlags();
		}
		this.winCellZero();
		assertEquals(0, this.game.cellFlag[3]);
		assertFalse(Arrays.equals(atStart, ArcadeTest.record("STATS")));
		Phone.chooseMenuRow("Reset progress");
		assertEquals("Reset all progress?", Game.screen.menuLabels.elementAt(0));
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.MAP, GameScreen.screenState);
		assertArrayEquals(atStart, ArcadeTest.record("STATS"));
		assertEquals(1, this.game.cellFlag[3]);
		assertEquals(0, this.game.countStarredCells());
	}

	@Test
	public void helpShowsTheHelpText() {
		Phone.chooseMenuRow("Help");
		// Help opens as a panel mode of the screen, checked by panelMode rather than screenState.
		assertEquals(GameScreen.PANEL_HELP, Game.screen.panelMode);
		assertTrue(Game.screen.footerText.startsWith("Aim with left and right"));
	}
}
