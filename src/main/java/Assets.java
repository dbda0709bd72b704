/*
 * Loads every image and sprite sheet from the jar once, through load, and keeps them in static
 * fields for the screens to draw with. Most sizes are read off the loaded images rather than
 * fixed, so load must run before any layout reads them, and it needs GameScreen.screenHeight and
 * TextRenderer.glyphChars to be set already. backImage and backBuffer hold the board's drawn rows,
 * and boardDirty tells Board.paint when to draw them again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The images, sprite sheets and sizes the screens draw with, loaded from the jar's PNGs at start.
 * The sizes are read off the images where an image gives them.
 */
final class Assets {
	static Image backgroundImage;
	static Image selectionImage;
	static Image emptyCellImage;
	static Image filledCellImage;
	static Image cellCursorImage;
	static Image digitImage;
	static Image ballImage;
	static Image boardBackground;
	static Image boardFrame;
	static Image boardWave;
	static Image medalGold;
	static Image medalSilver;
	static Image medalBronze;
	static Sprite panelSprite;
	static Sprite dotLarge;
	static Sprite dotSmall;
	static Sprite iconSpriteA;
	static Sprite iconSpriteB;
	static Sprite scrollSprite;
	static Sprite markerSprite;
	static Sprite coinSprite;
	static Sprite puffSprite;
	static Sprite tileSprite;
	static Sprite pinSprite;
	static Sprite starSprite;
	static Sprite slotSprite;
	static Sprite pointerSprite;
	static Sprite lightningSprite;
	static Sprite arrowLeft;
	static Sprite arrowRight;
	static int cellSize;
	static int iconSize;
	static int iconInsetA;
	static int iconInsetB;
	static int iconInsetC;
	static int iconInsetD;
	/**
	 * These defaults are not read from any image and keep their values after load.
	 */
	static int headerHeight = 20;
	static int footerBarY = 16;
	static int footerBarHeight = 3;
	static int barHeight;
	static int digitAdvance;
	static int slotWidth;
	static int slotUnit;
	static int spriteWidth;
	static int ringSize;
	static int tileWidth;
	static int tileHeight;
	static int markerSize;
	static int coinInsetX = 100;
	static int coinInsetY = 50;
	/** The board's rows are drawn into this image's Graphics and copied to the screen. */
	static Image backImage;
	/**
	 * The Graphics of backImage; Board.paint draws the rows through it while boardDirty or its own
	 * refresh flag is set.
	 */
	static Graphics backBuffer;
	/** Asks Board.paint to draw the cached rows again. */
	static boolean boardDirty = true;

	/**
	 * Any missing image except the board background makes Image.createImage throw, and the
	 * IOException leaves this method.
	 */
	static void load() throws IOException {
		backgroundImage = Image.createImage("/map.png");
		selectionImage = Image.createImage("/select.png");
		emptyCellImage = Image.createImage("/cell.png");
		filledCellImage = Image.createImage("/locked.png");
		cellCursorImage = Image.createImage("/cursor.png");
		digitImage = Image.createImage("/digits.png");
		ballImage = Image.createImage("/ball.png");
		boardFrame = Image.createImage("/frame.png");
		boardWave = Image.createImage("/wave.png");
		medalBronze = Image.createImage("/m0.png");
		medalSilver = Image.createImage("/m1.png");
		medalGold = Image.createImage("/m2.png");
		panelSprite = sprite("/panel.png", 8);
		dotLarge = sprite("/dotl.png", 5);
		dotSmall = sprite("/dots.png", 3);
		iconSpriteA = sprite("/icona.png", 11);
		iconSpriteB = sprite("/iconb.png", 10);
		scrollSprite = sprite("/wall.png", 6);
		markerSprite = sprite("/marker.png", 8);
		coinSprite = sprite("/coin.png", 6);
		puffSprite = sprite("/puff.png", 5);
		tileSprite = sprite("/tile.png", 5);
		pinSprite = sprite("/pin.png", 4);
		starSprite = sprite("/star.png", 3);
		slotSprite = sprite("/piece.png", 15);
		pointerSprite = sprite("/pointer.png", 2);
		lightningSprite = sprite("/ring.png", 1);
		arrowLeft = sprite("/walker.png", 2);
		// Two separate Sprite objects are built from the same sheet, so each keeps its own frame
		// and position.
		arrowRight = sprite("/walker.png", 2);
		cellSize = slotSprite.getWidth();
		iconSize = emptyCellImage.getWidth();
		iconInsetA = iconSpriteA.getWidth();
		iconInsetB = iconSpriteA.getHeight();
		iconInsetC = iconSpriteB.getWidth();
		iconInsetD = iconSpriteB.getHeight();
		barHeight = digitImage.getHeight();
		// Pixels from one glyph to the next: the strip width divided by the glyph count, plus one,
		// so a 100 px strip of 10 glyphs gives 11.
		digitAdvance = digitImage.getWidth() / TextRenderer.glyphChars.length() + 1;
		slotWidth = arrowLeft.getWidth();
		slotUnit = arrowLeft.getHeight();
		spriteWidth = pinSprite.getWidth();
		ringSize = lightningSprite.getWidth();
		tileWidth = tileSprite.getWidth();
		tileHeight = tileSprite.getHeight();
		markerSize = markerSprite.getWidth();
		// 360 px matches the fixed width that Board and GameScreen lay out against.
		backImage = Image.createImage(360, GameScreen.screenHeight);
		backBuffer = backImage.getGraphics();
		// The first background goes through loadImage, so unlike the other images a missing one
		// here does not make load throw.
		loadImage("/b1.png");
	}

	/** A sheet of frames side by side, each as high as the image. */
	private static Sprite sprite(String path, int frames) throws IOException {
		Image sheet = Image.createImage(path);
		// The frame width is whole pixels: a 150 px sheet cut into 15 frames gives 10 px frames,
		// and any remainder on the right is never shown.
		return new Sprite(sheet, sheet.getWidth() / frames, sheet.getHeight());
	}

	/** Loads a theme's board background; a missing image keeps the one there is. */
	static void loadImage(String path) {
		try {
			boardBackground = Image.createImage(path);
			// Asks the board to draw its rows again over the new background.
			boardDirty = true;
		} catch (IOException missing) {
		}
	}
}
