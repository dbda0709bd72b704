import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet in the emulator's headless mode and works its keys, as a player would. */
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private Phone() {
	}

	/** Starts the game with memory record stores and Score-URL pointing at scoreUrl. */
	static void start(String scoreUrl) throws IOException {
		start(scoreUrl, "memory");
	}

	/** rms "file" keeps the stores under user.home, so that a second start finds them. */
	static void start(String scoreUrl, String rms) throws IOException {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Game,,Game\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n");
			out.write("Score-URL: " + scoreUrl + "\n");
		}
		GameScreen previous = Game.screen;
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--resizableDevice", "360", "320",
				"--propertiesjad", jad.getPath(), "Game"});
		waitFor("the map", () -> Game.screen != previous && GameScreen.screenState == GameScreen.MAP);
		frames(2);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** Waits until the game has drawn count more frames. */
	static void frames(int count) {
		long target = GameScreen.frameCounter + count;
		waitFor(count + " frames", () -> GameScreen.frameCounter >= target);
	}

	/** Presses and releases a key, then lets any sliding panel come to rest. */
	static void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			Game.screen.keyPressed(keyCode);
			Game.screen.keyReleased(keyCode);
			waitFor("the panel at rest", () -> Game.screen.transitionDirection == 0);
			frames(1);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException stop) {
			throw new IllegalStateException(stop);
		}
	}

	/** From the map, opens cell `cell`: its group, then the cell in the panel. */
	static void openCell(int cell) {
		GameSave game = GameScreen.gameState;
		assertTrue("on the map", GameScreen.screenState == GameScreen.MAP);
		while (game.cursorRow < cell / 10) {
			press(DOWN);
		}
		press(FIRE);
		int target = cell % 10;
		if (target / 5 != game.cursorCol / 5) {
			press(target >= 5 ? DOWN : UP);
		}
		while (game.cursorCol % 5 != target % 5) {
			press(game.cursorCol % 5 < target % 5 ? RIGHT : LEFT);
		}
	}

	/** Chooses the menu row whose label is `label`. */
	static void chooseMenuRow(String label) {
		press(SOFT_LEFT);
		GameScreen screen = Game.screen;
		while (!label.equals(screen.menuLabels.elementAt(screen.menuCursor))) {
			press(DOWN);
		}
		press(FIRE);
	}
}
