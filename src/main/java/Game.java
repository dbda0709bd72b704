import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp builds the game's parts in the order they need each other: the canvas
 * (GameSave reads its menu rows), the fonts, the images, the saved statistics, the sound and the
 * high score tables; then it shows the canvas and starts its frames.
 */
public final class Game extends MIDlet {
	/** The canvas; GameSave calls it screen and HighScoreTable gameScreen. */
	static GameScreen screen;
	static GameScreen gameScreen;
	private boolean started;

	protected void startApp() {
		if (this.started) {
			Display.getDisplay(this).setCurrent(screen);
			return;
		}
		this.started = true;
		screen = new GameScreen(this);
		gameScreen = screen;
		GameScreen.selectedLanguage = languageOf(System.getProperty("microedition.locale"));
		TextRenderer.initFonts();
		try {
			Assets.load();
		} catch (IOException missing) {
			throw new IllegalStateException("missing image: " + missing.getMessage());
		}
		GameScreen.gameState = new GameSave();
		GameScreen.sounds = new SoundPlayer();
		SoundPlayer.soundEnabled = true;
		SoundPlayer.musicEnabled = true;
		SoundPlayer.musicVolume = 80;
		int rowsTop = TextRenderer.fontHeight + 12;
		int rowsHeight = GameScreen.screenHeight - rowsTop - 2 * (TextRenderer.fontHeight + 8);
		screen.highScores = new HighScoreTable("bubbles", screen, TextRenderer.currentFont, 0, 0, 0, 10, rowsTop, 340, rowsHeight);
		String scoreUrl = this.getAppProperty("Score-URL");
		if (scoreUrl != null) {
			screen.highScores.scoreUrl = scoreUrl;
		}
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	/** The phone's locale to selectedLanguage: de, es, fr, it and sk have their own, the rest English. */
	static int languageOf(String locale) {
		String[] languages = {"en", "de", "es", "fr", "it", "sk"};
		for (int language = languages.length - 1; locale != null && language > 0; --language) {
			if (locale.startsWith(languages[language])) {
				return language;
			}
		}
		return 0;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		screen = null;
		SoundPlayer.stopMusic();
	}

	void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
