/*
 * Checks the Sound and Music switches and the players SoundPlayer keeps. Its private static fields
 * are read and written by reflection. Proxy-made Player objects record their close calls.
 * switchRow flips a menu row, notes its new value and returns to the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class SoundTest {
	@Before
	public void start() throws Exception {
		Phone.start("http://localhost:1/scoreservice.php?a=");
	}

	private static Object soundField(String name) throws Exception {
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setSoundField(String name, Object value) throws Exception {
		Field field = SoundPlayer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A prefetched player that notes its close under `name`. */
	private static Player player(List<String> closed, String name) {
		// close is noted and getState answers PREFETCHED. Methods returning long get 0L, since a
		// null returned for a primitive type would throw on unboxing. Others get null.
		return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> {
			if (method.getName().equals("close")) {
				closed.add(name);
			}
			if (method.getName().equals("getState")) {
				return Player.PREFETCHED;
			}
			return method.getReturnType() == long.class ? (Object) 0L : null;
		});
	}

	/** Flips the menu row `label` and returns to the map. */
	private static String switchRow(String label) {
		Phone.chooseMenuRow(label);
		// Read before leaving, since SOFT_LEFT returns from the menu to the map.
		String value = (String) Game.screen.menuValues.elementAt(Game.screen.menuCursor);
		Phone.press(Phone.SOFT_LEFT);
		return value;
	}

	@Test
	public void withSoundOnAPopPlaysAPopClip() throws Exception {
		// Sound starts on, so the first flip shows off and the second on.
		assertEquals("off", switchRow("Sound"));
		assertFalse(SoundPlayer.soundEnabled);
		assertEquals("on", switchRow("Sound"));
		GameSave game = GameScreen.gameState;
		Phone.openCell(0);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the first piece", () -> game.player.itemKind != -1979);
		synchronized (Game.screen) {
			LevelTest.layRowZero(game.board, 0, 0, game.board.cols - 1);
			// A kind-1 cell breaks the all-kind-0 row, which in LevelTest ends in WON; here the
			// screen is still expected in PLAYING.
			game.board.cells[0][0] = 1;
			game.player.itemKind = 0;
			// Cleared under the lock, so only a clip from this shot ends the wait.
			setSoundField("wavPath", null);
		}
		Phone.press(Phone.FIRE);
		Phone.waitFor("a clip", () -> {
			try {
				return soundField("wavPath") != null;
			} catch (Exception noField) {
				throw new IllegalStateException(noField);
			}
		});
		// The pop clip is one of /p1.wav to /p4.wav.
		assertTrue(((String) soundField("wavPath")).matches("/p[1-4]\\.wav"));
		assertEquals(GameScreen.PLAYING, GameScreen.screenState);
	}

	@Test
	public void musicOffStopsTheTunesAndOnStartsTheMapsTune() throws Exception {
		PrintStream console = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The emulator writes to System.err, so it is captured and restored in finally.
		System.setErr(new PrintStream(output, true));
		try {
			assertEquals("off", switchRow("Music"));
			assertNull(soundField("musicPlayer"));
			Phone.chooseMenuRow("High scores");
			// With music off, opening High scores must not try the ambient tune.
			assertFalse(output.toString().contains("playAmbientMusic"));
			Phone.press(Phone.SOFT_LEFT);
			assertEquals("on", switchRow("Music"));
			// without a sound device the emulator reports the tune it could not open
			assertTrue(soundField("musicPlayer") != null || output.toString().contains("SoundPlayer.playMainMusic"));
		} finally {
			System.setErr(console);
		}
	}

	@Test
	public void aNewTuneClosesTheTuneAndTheClipsItReplaces() throws Exception {
		// A synchronised list, since close may come from the game's thread.
		List<String> closed = new Vector<>();
		synchronized (Game.screen) {
			setSoundField("musicPlayer", player(closed, "tune"));
			((Player[]) soundField("sfxPlayers"))[0] = player(closed, "clip");
		}
		Phone.chooseMenuRow("High scores");
		// Opening High scores closes the old tune first, then the clip.
		assertEquals(Arrays.asList("tune", "clip"), closed);
	}
}
