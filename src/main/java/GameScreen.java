/*
 * Runs the game on a single canvas whose own thread times the frames: each loop runs one game step
 * while a level is played, under the canvas lock, then repaints and waits for the paint to finish.
 * Keys and pointer presses take the same lock, so they never interleave with a step or a paint.
 * screenState decides both what paint draws over GameSave's drawing and what each key does, while
 * the high score screen hands drawing and keys to highScores. A level starts from startQuest or
 * the menu, goes through beginLevel and play, advances in step and landShot, stops in endLevel and
 * is followed by afterLevel. The menu panel keeps its rows in menuLabels and menuValues, with
 * menuActions mapping each row to what it does.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's one canvas. Its thread runs the frames: the game step while a level is played, then a
 * repaint. GameSave draws the map, the cell panel, the menu and the level; this class draws the
 * parts they call, the pause and end messages and the high score screen, and turns keys and
 * pointer presses into moves.
 */
final class GameScreen extends Canvas implements Runnable, Renderable {
	/**
	 * The values of screenState that paint and keyPressed switch on.
	 */
	static final int MAP = 11, CELL_PANEL = 12, MENU = 13, PLAYING = 14, PAUSED = 15, WON = 16, LOST = 17,
			HIGH_SCORES = 30;
	/** What the menu panel shows. */
	static final int PANEL_MENU = 0, PANEL_STATS = 1, PANEL_HELP = 2, PANEL_NOTICE = 3, PANEL_RESET = 4;
	/** The menu's rows. */
	static final int ROW_ARCADE = 0, ROW_CONTINUE = 1, ROW_SCORES = 2, ROW_STATS = 3, ROW_HELP = 4, ROW_SOUND = 5,
			ROW_MUSIC = 6, ROW_RESET = 7, ROW_EXIT = 8;
	/**
	 * The fill colour of panels, buttons, the score field and the high score header.
	 */
	private static final int PANEL_COLOR = 15128735;

	/**
	 * Taken from the full-screen canvas; every layout here pairs it with a fixed width of 360 px.
	 */
	static int screenHeight;
	/**
	 * GameSave.formatTime writes into this buffer, and showStatistics reads it straight after each
	 * call.
	 */
	static StringBuffer textBuffer = new StringBuffer();
	/** 0 en, 1 de, 2 es, 3 fr, 4 it, 5 sk. */
	static int selectedLanguage;
	static GameSave gameState;
	static int screenState = MAP;
	/**
	 * Raised once per loop of run, whatever the state.
	 */
	static long frameCounter;
	static SoundPlayer sounds;

	/** The rows of the cell panel and of the menu panel. */
	Vector menuLabels = new Vector();
	/**
	 * Holds the value of the row with the same index in menuLabels.
	 */
	Vector menuValues = new Vector();
	/** The marked row of the menu panel; 1000 marks none. */
	int menuCursor = 1000;
	/** The unlocked item the notice names, an index of scoreValues. */
	int selectedEpisode;
	/**
	 * Wrapped text drawn under the panel rows; null shows none.
	 */
	String footerText;
	/** The names of the twelve items unlockItem unlocks. */
	String[] scoreValues;
	/** Height of the soft-key buttons. */
	int rowHeight;
	/** 1 while a panel slides in, -1 while it slides out, 0 at rest. */
	int transitionDirection;
	/** How far in a sliding panel is, in percent, at each step. */
	int[] transitionCurve = {0, 20, 40, 60, 75, 87, 95, 100};
	/**
	 * The index into transitionCurve of the current slide step.
	 */
	int transitionStep;
	HighScoreTable highScores;
	/**
	 * One of the PANEL_ values; menuKey decides from it which keys do anything.
	 */
	int panelMode;
	/** The action of each menu row. */
	private int[] menuActions = new int[9];

	private final Game midlet;
	/**
	 * Width of the widest row's label and value plus 16, which panelWidth builds on.
	 */
	private int labelWidth;
	/** The state a sliding-out panel leaves for. */
	private int nextState;
	/** -1 while the aim turns left, 1 right. */
	private int turning;
	/**
	 * True when the level counts timeLimit down to zero; otherwise timeLimit counts the played
	 * time up.
	 */
	private boolean timedLevel;
	/**
	 * The time limit at the start, so recordWin can work out how much of it was used.
	 */
	private int timeAtStart;
	/** The cell's count before this try, put back when the player leaves the level. */
	private int countBefore;
	/** An item was unlocked by the level just won; its notice comes next. */
	private boolean unlockPending;
	private boolean levelWon;

	/**
	 * A pool of 80 sparks with positions in sixteenths of a pixel; a life of 0 or less marks a
	 * free slot.
	 */
	private int[] sparkX = new int[80];
	private int[] sparkY = new int[80];
	private int[] sparkSpeedX = new int[80];
	private int[] sparkSpeedY = new int[80];
	private int[] sparkLife = new int[80];
	/**
	 * A pool of eight score texts; a text is dropped when all are in use.
	 */
	private int[] popupX = new int[8];
	private int[] popupY = new int[8];
	private int[] popupLife = new int[8];
	private String[] popupText = new String[8];
	/**
	 * A pool of four rising images, reused the same way as the popups.
	 */
	private int[] bannerX = new int[4];
	private int[] bannerY = new int[4];
	private int[] bannerLife = new int[4];
	private Image[] bannerImage = new Image[4];

	GameScreen(Game midlet) {
		this.midlet = midlet;
		// Full-screen mode comes before getHeight, so the height read here is that of the full
		// screen.
		this.setFullScreenMode(true);
		GameScreen.screenHeight = this.getHeight();
	}

	/** Called once the parts are loaded: names the items, plays the title tune and starts the frames. */
	void start() {
		this.rowHeight = TextRenderer.fontHeight + 8;
		this.scoreValues = new String[12];
		for (int item = 0; item < 12; ++item) {
			// Item n belongs to group n / 3 + 1 and takes medal name "m" + n % 3, so item 7 reads
			// as group 3 with "m1".
			this.scoreValues[item] = TextRenderer.getString("grp") + " " + (item / 3 + 1) + ": "
					+ TextRenderer.getString("m" + item % 3);
		}
		GameScreen.screenState = MAP;
		GameScreen.sounds.playTitleMusic();
		new Thread(this).start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		// Stops once Game.screen is no longer this canvas, as destroyApp leaves it null.
		while (Game.screen == this) {
			long now = System.currentTimeMillis();
			synchronized (this) {
				if (GameScreen.screenState == PLAYING) {
					// A long pause reaches the game as at most 200 ms, so one step never jumps
					// far; after a 1 s stall the step gets 200.
					this.step((int) Math.min(now - last, 200));
				}
			}
			last = now;
			++GameScreen.frameCounter;
			this.repaint();
			// Waits for the paint to finish, so the time measured below includes the drawing.
			this.serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				// Frames aim at 40 ms: 10 ms of work sleeps 30, and 35 ms or more still sleeps 5
				// so other threads get a turn.
				Thread.sleep(spent < 35 ? 40 - spent : 5);
			} catch (InterruptedException stop) {
				// An interrupt ends the frame thread.
				return;
			}
		}
	}

	// ---------------------------------------------------------------- drawing

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		if (GameScreen.screenState == HIGH_SCORES) {
			this.paintHighScores(g);
			return;
		}
		GameScreen.gameState.paint(g);
		// Set again so the overlays below cover the whole screen, whatever clip the drawing before
		// left.
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		TextRenderer.useSmallFont(8);
		switch (GameScreen.screenState) {
			case PLAYING:
				this.drawButton(g, Assets.panelSprite, TextRenderer.getString("pause"));
				break;
			case PAUSED:
				this.paintMessage(g, TextRenderer.getString("paused"), null);
				this.drawButton(g, Assets.panelSprite, TextRenderer.getString("leave"));
				this.drawRightButton(g, Assets.panelSprite, TextRenderer.getString("resume"));
				break;
			case WON:
			case LOST:
				String title;
				// gameOver marks an arcade game, so arcade and quest levels show different end
				// titles.
				if (GameScreen.gameState.gameOver) {
					title = TextRenderer.getString(GameScreen.screenState == WON ? "cleared" : "over");
				} else {
					title = TextRenderer.getString(GameScreen.screenState == WON ? "won" : "lost");
				}
				this.paintMessage(g, title, TextRenderer.getString("1") + ": " + GameScreen.gameState.player.displayScore);
				this.drawRightButton(g, Assets.panelSprite, TextRenderer.getString("ok"));
				break;
		}
	}

	private void paintMessage(Graphics g, String title, String line) {
		// One or two text lines plus 24 px of padding; with a 16 px font and a second line that is
		// 56 px.
		int height = TextRenderer.fontHeight * (line == null ? 1 : 2) + 24;
		int y = (GameScreen.screenHeight - height) / 2;
		g.setColor(PANEL_COLOR);
		// Drawn 60 px in and 240 px wide, centred on the 360 px width.
		drawFrame9(g, Assets.panelSprite, 60, y, 240, height);
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		g.setColor(0);
		TextRenderer.drawTextCentered(title, y + 12 + TextRenderer.fontHeight, g);
		if (line != null) {
			TextRenderer.drawTextCentered(line, y + 12 + 2 * TextRenderer.fontHeight, g);
		}
	}

	/** A panel of the sprite's eight border frames (corners and edges) filled with the current colour. */
	static void drawFrame9(Graphics g, Sprite sprite, int x, int y, int width, int height) {
		// The frame width serves as the border size both across and down.
		int size = sprite.getWidth();
		g.fillRect(x, y, width, height);
		// The top and bottom edge tiles repeat every size pixels, clipped to the space between the
		// corners so the last tile cannot cover a corner.
		g.setClip(x + size, y, width - 2 * size, height);
		for (int edgeX = x + size; edgeX < x + width - size; edgeX += size) {
			drawFrame(g, sprite, 1, edgeX, y);
			drawFrame(g, sprite, 6, edgeX, y + height - size);
		}
		// The left and right edges are clipped the same way between the top and bottom corners.
		g.setClip(x, y + size, width, height - 2 * size);
		for (int edgeY = y + size; edgeY < y + height - size; edgeY += size) {
			drawFrame(g, sprite, 3, x, edgeY);
			drawFrame(g, sprite, 4, x + width - size, edgeY);
		}
		// The corners go last, over the ends of the edges; the clip stays on the panel, so callers
		// set it back afterwards.
		g.setClip(x, y, width, height);
		drawFrame(g, sprite, 0, x, y);
		drawFrame(g, sprite, 2, x + width - size, y);
		drawFrame(g, sprite, 5, x, y + height - size);
		drawFrame(g, sprite, 7, x + width - size, y + height - size);
	}

	private static void drawFrame(Graphics g, Sprite sprite, int frame, int x, int y) {
		sprite.setFrame(frame);
		sprite.setPosition(x, y);
		sprite.paint(g);
	}

	static void vibrate(int millis) {
		// Goes through Game.screen, so it needs the canvas still in place.
		Display.getDisplay(Game.screen.midlet).vibrate(millis);
	}

	/** Measures the widest label and value of the panel rows. */
	void measureColumns() {
		this.labelWidth = 0;
		for (int row = 0; row < this.menuLabels.size(); ++row) {
			int width = TextRenderer.measureText(this.menuLabels.elementAt(row).toString())
					+ TextRenderer.measureText(this.menuValues.elementAt(row).toString()) + 16;
			if (width > this.labelWidth) {
				this.labelWidth = width;
			}
		}
	}

	/** The height of the panel that holds the rows and the footer. */
	int measureMenu() {
		// The top and bottom borders plus a fontHeight + 4 line per row; with a 6 px border, a 16
		// px font and 3 rows that is 12 + 60 = 72, before any footer lines.
		int height = 2 * Assets.panelSprite.getHeight() + this.menuLabels.size() * (TextRenderer.fontHeight + 4);
		if (this.footerText != null) {
			height += this.footerLines().size() * TextRenderer.fontHeight + 4;
		}
		return height;
	}

	private int panelWidth() {
		int width = this.labelWidth + 2 * Assets.panelSprite.getWidth() + 8;
		// The width is held between 220 and 340 px, so a long row cannot push the panel past the
		// screen.
		return width < 220 ? 220 : (width > 340 ? 340 : width);
	}

	private Vector footerLines() {
		// Wraps to the panel's inner width, the same width the rows are drawn in.
		return HighScoreTable.wrapText(this.footerText.toCharArray(), TextRenderer.currentFont,
				this.panelWidth() - 2 * Assets.panelSprite.getWidth() - 8);
	}

	/** Draws a label and its value (a value "#m<n>" is medal n) and returns the row's height. */
	int drawRow(Graphics g, String label, String value, int x, int y, int width, int height) {
		g.setColor(0);
		g.setFont(TextRenderer.currentFont);
		g.drawString(label, x + 2, y, Graphics.TOP | Graphics.LEFT);
		// n must be a decimal number: 0 draws bronze, 1 silver and 2 gold, and any other number
		// draws nothing.
		if (value.startsWith("#m")) {
			Image medal = medalImage(Integer.parseInt(value.substring(2)));
			if (medal != null) {
				g.drawImage(medal, x + width - 2, y, Graphics.TOP | Graphics.RIGHT);
			}
		} else {
			g.drawString(value, x + width - 2, y, Graphics.TOP | Graphics.RIGHT);
		}
		// Returns the height it was given, not one it measured, so the caller's rows stay evenly
		// spaced.
		return height;
	}

	private static Image medalImage(int medal) {
		switch (medal) {
			case 0:
				return Assets.medalBronze;
			case 1:
				return Assets.medalSilver;
			case 2:
				return Assets.medalGold;
		}
		return null;
	}

	/** The menu panel: its rows, menuCursor's row marked, footerText under them; it slides in from below. */
	void drawPanel(Graphics g, Sprite sprite) {
		int width = this.panelWidth();
		int height = this.measureMenu();
		int x = (360 - width) / 2;
		// Centred in the space above the soft-key buttons.
		int y = (GameScreen.screenHeight - this.rowHeight - height) / 2;
		if (this.transitionDirection != 0) {
			// While sliding, the panel is pushed down by the part of the curve not yet reached:
			// with screenHeight 320, y 100 and a curve value of 40, it moves down 220 * 60 / 100 =
			// 132 px to 232.
			y += (GameScreen.screenHeight - y) * (100 - this.transitionCurve[this.transitionStep]) / 100;
		}
		g.setColor(PANEL_COLOR);
		drawFrame9(g, sprite, x, y, width, height);
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		int border = sprite.getWidth();
		int lineHeight = TextRenderer.fontHeight + 4;
		int rowY = y + sprite.getHeight();
		for (int row = 0; row < this.menuLabels.size(); ++row) {
			// Only the marked row gets a highlight; menuCursor 1000 matches no row.
			if (row == this.menuCursor) {
				g.setColor(16777215);
				g.fillRect(x + border, rowY, width - 2 * border, lineHeight);
			}
			rowY += this.drawRow(g, this.menuLabels.elementAt(row).toString(), this.menuValues.elementAt(row).toString(),
					x + border + 2, rowY + 2, width - 2 * border - 4, lineHeight);
		}
		if (this.footerText != null) {
			Vector lines = this.footerLines();
			g.setColor(0);
			g.setFont(TextRenderer.currentFont);
			rowY += 4;
			for (int line = 0; line < lines.size(); ++line) {
				// Centred on x 180, half of the 360 px width.
				g.drawString((String) lines.elementAt(line), 180, rowY, Graphics.TOP | Graphics.HCENTER);
				rowY += TextRenderer.fontHeight;
			}
		}
	}

	/** The left soft key's button. */
	void drawButton(Graphics g, Sprite sprite, String text) {
		this.drawSoftButton(g, sprite, text, false);
	}

	void drawRightButton(Graphics g, Sprite sprite, String text) {
		this.drawSoftButton(g, sprite, text, true);
	}

	private void drawSoftButton(Graphics g, Sprite sprite, String text, boolean right) {
		// Just wide enough for the text and both borders; the right button ends at the screen's
		// right edge.
		int width = TextRenderer.measureText(text) + 2 * sprite.getWidth() + 8;
		int x = right ? 360 - width : 0;
		int y = GameScreen.screenHeight - this.rowHeight;
		g.setColor(PANEL_COLOR);
		drawFrame9(g, sprite, x, y, width, this.rowHeight);
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		g.setColor(0);
		g.setFont(TextRenderer.currentFont);
		g.drawString(text, x + width / 2, y + (this.rowHeight - TextRenderer.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** Moves a sliding panel one step on; a panel that has slid out leaves for nextState. */
	void advanceTransition() {
		if (this.transitionDirection > 0) {
			// Sliding in stops at the curve's last index, where the panel stands fully in place.
			if (++this.transitionStep >= this.transitionCurve.length - 1) {
				this.transitionDirection = 0;
			}
		} else if (this.transitionDirection < 0) {
			if (--this.transitionStep <= 0) {
				this.transitionDirection = 0;
				// After sliding out, the step is put back at the last index, so the next panel
				// shows fully in place unless slideIn starts it again from 0.
				this.transitionStep = this.transitionCurve.length - 1;
				GameScreen.screenState = this.nextState;
			}
		}
	}

	private void slideIn(int state) {
		// The new state shows at once, starting from curve value 0, where drawPanel places the
		// panel at the bottom edge.
		GameScreen.screenState = state;
		this.transitionDirection = 1;
		this.transitionStep = 0;
	}

	private void slideOut(int state) {
		// The current state stays on screen, counting down from the present step, until
		// advanceTransition reaches step 0.
		this.nextState = state;
		this.transitionDirection = -1;
	}

	// ---------------------------------------------------------------- particles, popups and banners

	void clearPopups() {
		for (int i = 0; i < this.popupLife.length; ++i) {
			this.popupLife[i] = 0;
		}
	}

	void resetAnimation() {
		for (int i = 0; i < this.sparkLife.length; ++i) {
			this.sparkLife[i] = 0;
		}
	}

	void clearBanners() {
		for (int i = 0; i < this.bannerLife.length; ++i) {
			this.bannerLife[i] = 0;
		}
	}

	void spawnSpark(int x, int y) {
		for (int i = 0; i < this.sparkLife.length; ++i) {
			// Takes the first free slot; when all 80 sparks are alive the new one is dropped.
			if (this.sparkLife[i] <= 0) {
				this.sparkX[i] = x << 4;
				this.sparkY[i] = y << 4;
				// A sideways speed of -32..32 sixteenths, up to 2 px a frame; the upward speed is
				// -48..16, so most sparks start rising.
				this.sparkSpeedX[i] = MathUtil.randomInt(65) - 32;
				this.sparkSpeedY[i] = MathUtil.randomInt(65) - 48;
				// Each spark lives 8 to 15 painted frames.
				this.sparkLife[i] = 8 + MathUtil.randomInt(8);
				return;
			}
		}
	}

	void spawnSparks(int x, int y) {
		for (int i = 0; i < 5; ++i) {
			this.spawnSpark(x, y);
		}
	}

	void spawnSparksTen(int x, int y) {
		for (int i = 0; i < 10; ++i) {
			this.spawnSpark(x, y);
		}
	}

	/** A "+points" text rising from (x, y), with the chain when it is more than one shot long. */
	void addPopupText(int x, int y, int chain, int points) {
		for (int i = 0; i < this.popupLife.length; ++i) {
			if (this.popupLife[i] <= 0) {
				this.popupX[i] = x;
				this.popupY[i] = y;
				// 120 points on a chain of 3 reads "+120 x3", and on a chain of 1 just "+120".
				this.popupText[i] = "+" + points + (chain > 1 ? " x" + chain : "");
				this.popupLife[i] = 25;
				return;
			}
		}
	}

	void addBanner(int x, int y, Image image) {
		for (int i = 0; i < this.bannerLife.length; ++i) {
			if (this.bannerLife[i] <= 0) {
				this.bannerX[i] = x;
				this.bannerY[i] = y;
				this.bannerImage[i] = image;
				this.bannerLife[i] = 30;
				return;
			}
		}
	}

	void paintParticles(Graphics g) {
		g.setClip(0, 0, 360, GameScreen.screenHeight);
		g.setColor(16777164);
		for (int i = 0; i < this.sparkLife.length; ++i) {
			if (this.sparkLife[i] > 0) {
				// Sparks move only as they are painted, one step per frame, and gravity adds 4
				// sixteenths of downward speed each time.
				--this.sparkLife[i];
				this.sparkX[i] += this.sparkSpeedX[i];
				this.sparkY[i] += this.sparkSpeedY[i];
				this.sparkSpeedY[i] += 4;
				g.fillRect(this.sparkX[i] >> 4, this.sparkY[i] >> 4, 2, 2);
			}
		}
	}

	void paintPopups(Graphics g) {
		g.setColor(16777215);
		g.setFont(TextRenderer.currentFont);
		for (int i = 0; i < this.popupLife.length; ++i) {
			if (this.popupLife[i] > 0) {
				--this.popupLife[i];
				// A popup rises 1 px per frame over its 25 frames.
				--this.popupY[i];
				g.drawString(this.popupText[i], this.popupX[i], this.popupY[i], Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	void paintBanners(Graphics g) {
		for (int i = 0; i < this.bannerLife.length; ++i) {
			if (this.bannerLife[i] > 0) {
				--this.bannerLife[i];
				// A banner rises 1 px per frame from where it was added, 30 px by the end of its
				// life.
				g.drawImage(this.bannerImage[i], this.bannerX[i], this.bannerY[i] - (30 - this.bannerLife[i]),
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	// ---------------------------------------------------------------- input

	protected synchronized void keyPressed(int keyCode) {
		boolean leftSoftKey = keyCode == -6;
		boolean rightSoftKey = keyCode == -7;
		// The soft keys get no game action, so a soft key never also counts as fire or a
		// direction.
		int action = leftSoftKey || rightSoftKey ? 0 : this.getGameAction(keyCode);
		if (GameScreen.screenState == HIGH_SCORES) {
			// The high score screen gets every raw key, even while a panel is sliding.
			this.highScores.handleKey(keyCode);
			return;
		}
		if (this.transitionDirection != 0) {
			// Other keys are ignored while a panel is sliding.
			return;
		}
		// The number keys 2, 4, 5, 6 and 8 stand in for the directions and fire.
		boolean fire = action == FIRE || keyCode == KEY_NUM5;
		boolean up = action == UP || keyCode == KEY_NUM2;
		boolean down = action == DOWN || keyCode == KEY_NUM8;
		boolean left = action == LEFT || keyCode == KEY_NUM4;
		boolean right = action == RIGHT || keyCode == KEY_NUM6;
		GameSave game = GameScreen.gameState;
		switch (GameScreen.screenState) {
			case MAP:
				if (leftSoftKey) {
					this.openMenu();
					this.slideIn(MENU);
				} else if (fire) {
					game.refreshLabels();
					this.slideIn(CELL_PANEL);
				} else if ((up || left) && game.cursorRow > 0) {
					--game.cursorRow;
				} else if ((down || right) && (game.cursorRow + 1) * 10 <= game.countStarredCells() && game.cursorRow < 3) {
					++game.cursorRow;
				}
				break;
			case CELL_PANEL:
				if (leftSoftKey) {
					this.slideOut(MAP);
					return;
				}
				if (fire || rightSoftKey) {
					// The panel has ten cells in two rows of five; only a cell whose flag is 0 can
					// be played.
					if (game.cellFlag[game.cursorRow * 10 + game.cursorCol] == 0) {
						this.startQuest(game.cursorRow * 10 + game.cursorCol);
					}
					return;
				}
				if (left && game.cursorCol % 5 > 0) {
					--game.cursorCol;
				} else if (right && game.cursorCol % 5 < 4) {
					++game.cursorCol;
				} else if (up && game.cursorCol >= 5) {
					game.cursorCol -= 5;
				} else if (down && game.cursorCol < 5) {
					game.cursorCol += 5;
				}
				game.refreshLabels();
				break;
			case MENU:
				this.menuKey(leftSoftKey, fire || rightSoftKey, up, down);
				break;
			case PLAYING:
				// The star key also pauses; turning is cleared so the aim does not keep turning
				// after resume.
				if (leftSoftKey || keyCode == KEY_STAR) {
					this.turning = 0;
					GameScreen.screenState = PAUSED;
				} else if (left || right) {
					this.turning = left ? -1 : 1;
					// A press turns the aim 2 degrees at once, and step keeps turning it 2 degrees
					// a frame until keyReleased.
					this.turn(this.turning * 2);
				} else if (fire) {
					this.fire();
				}
				break;
			case PAUSED:
				if (leftSoftKey) {
					this.leaveLevel();
				} else if (fire || rightSoftKey) {
					GameScreen.screenState = PLAYING;
				}
				break;
			case WON:
			case LOST:
				if (fire || rightSoftKey) {
					this.afterLevel();
				}
				break;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Releasing any key stops the aim turning.
		this.turning = 0;
	}

	protected synchronized void pointerPressed(int x, int y) {
		// Presses in the bottom button row act as the left soft key in the left third and the
		// right soft key in the right third; the middle third does nothing.
		if (y >= GameScreen.screenHeight - this.rowHeight && (x < 120 || x >= 240)) {
			this.keyPressed(x < 120 ? -6 : -7);
		} else if (GameScreen.screenState == HIGH_SCORES) {
			this.highScores.handlePointer(x, y);
		}
	}

	/** A release over the on-screen key that the press chose types its letter. */
	protected synchronized void pointerReleased(int x, int y) {
		HighScoreTable table = this.highScores;
		// Acts only while a name or password is being edited and the press was over a key.
		if (GameScreen.screenState != HIGH_SCORES || table.mode > HighScoreTable.EDIT_PASSWORD || table.hoveredKey < 0) {
			return;
		}
		int pressedKey = table.hoveredKey;
		table.hoveredKey = -99;
		// hoveredKey is cleared first, so after handlePointer at the release point it matches the
		// pressed key only if the release is over that same key.
		table.handlePointer(x, y);
		if (table.hoveredKey == pressedKey) {
			table.keyLetters = table.letters[pressedKey];
			table.typeLetter(table.editSide, true);
		}
		table.hoveredKey = -99;
	}

	// ---------------------------------------------------------------- the menu panel

	private void addMenuRow(int action, String label, String value) {
		// Rows are added in order, so a row's index in menuActions matches its index in
		// menuLabels; nine rows fill the array.
		this.menuActions[this.menuLabels.size()] = action;
		this.menuLabels.addElement(label);
		this.menuValues.addElement(value);
	}

	private static String onOff(boolean on) {
		return TextRenderer.getString(on ? "on" : "off");
	}

	/** Fills the panel with the menu's rows. */
	void openMenu() {
		this.showPanel(PANEL_MENU);
		// Some rows only appear sometimes, so a row's position differs from its ROW_ value and
		// menuActions maps one to the other.
		if (GameScreen.gameState.arcadeUnlocked) {
			this.addMenuRow(ROW_ARCADE, TextRenderer.getString("mArcade"), "");
		}
		if (arcadeSaved()) {
			this.addMenuRow(ROW_CONTINUE, TextRenderer.getString("mContinue"), "");
		}
		this.addMenuRow(ROW_SCORES, TextRenderer.getString("mScores"), "");
		this.addMenuRow(ROW_STATS, TextRenderer.getString("mStats"), "");
		this.addMenuRow(ROW_HELP, TextRenderer.getString("mHelp"), "");
		this.addMenuRow(ROW_SOUND, TextRenderer.getString("mSound"), onOff(SoundPlayer.soundEnabled));
		this.addMenuRow(ROW_MUSIC, TextRenderer.getString("mMusic"), onOff(SoundPlayer.musicEnabled));
		this.addMenuRow(ROW_RESET, TextRenderer.getString("mReset"), "");
		this.addMenuRow(ROW_EXIT, TextRenderer.getString("mExit"), "");
		this.menuCursor = 0;
		this.measureColumns();
	}

	private static boolean arcadeSaved() {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores returns null when the MIDlet has no record stores, which the loop
		// allows for.
		for (int i = 0; stores != null && i < stores.length; ++i) {
			if (stores[i].equals("ARCADE")) {
				return true;
			}
		}
		return false;
	}

	private void menuKey(boolean back, boolean fire, boolean up, boolean down) {
		if (this.panelMode == PANEL_NOTICE) {
			// Closing the notice clears unlockPending, so afterLevel goes on to the high scores or
			// the map this time.
			if (back || fire) {
				this.unlockPending = false;
				this.footerText = null;
				this.afterLevel();
			}
			return;
		}
		if (back) {
			// Back from a sub-panel returns to the menu; back from the menu slides out to the map.
			if (this.panelMode == PANEL_MENU) {
				this.slideOut(MAP);
			} else {
				this.openMenu();
			}
			return;
		}
		if (this.panelMode == PANEL_RESET && fire) {
			GameScreen.gameState.resetAll();
			this.footerText = null;
			this.slideOut(MAP);
			return;
		}
		// The statistics and help panels answer only to back.
		if (this.panelMode != PANEL_MENU) {
			return;
		}
		if (up && this.menuCursor > 0) {
			--this.menuCursor;
		} else if (down && this.menuCursor < this.menuLabels.size() - 1) {
			++this.menuCursor;
		} else if (fire) {
			this.chooseMenuRow(this.menuActions[this.menuCursor]);
		}
	}

	private void chooseMenuRow(int action) {
		GameSave game = GameScreen.gameState;
		switch (action) {
			case ROW_ARCADE:
				// gameOver marks the game as arcade, starting from level 0.
				game.gameOver = true;
				game.level = 0;
				++game.gamesPlayed;
				game.startNewGame();
				this.beginLevel();
				break;
			case ROW_CONTINUE:
				this.continueArcade();
				break;
			case ROW_SCORES:
				this.showHighScores();
				break;
			case ROW_STATS:
				this.showStatistics();
				break;
			case ROW_HELP:
				this.showHelp();
				break;
			case ROW_SOUND:
				SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
				// Only the changed row's value is replaced, so the cursor stays where it is.
				this.menuValues.setElementAt(onOff(SoundPlayer.soundEnabled), this.menuCursor);
				break;
			case ROW_MUSIC:
				SoundPlayer.musicEnabled = !SoundPlayer.musicEnabled;
				this.menuValues.setElementAt(onOff(SoundPlayer.musicEnabled), this.menuCursor);
				if (SoundPlayer.musicEnabled) {
					GameScreen.sounds.playMainMusic();
				} else {
					SoundPlayer.stopMusic();
				}
				break;
			case ROW_RESET:
				this.showPanel(PANEL_RESET);
				this.menuLabels.addElement(TextRenderer.getString("rAsk"));
				this.menuValues.addElement("");
				this.footerText = TextRenderer.getString("rHow");
				break;
			case ROW_EXIT:
				this.midlet.exit();
				break;
		}
	}

	/** Empties the panel for other contents, with no row marked. */
	private void showPanel(int mode) {
		this.panelMode = mode;
		this.menuLabels.removeAllElements();
		this.menuValues.removeAllElements();
		// menuCursor 1000 marks no row, so the panel shows no highlight.
		this.menuCursor = 1000;
		this.footerText = null;
	}

	private void addStatisticsRow(String key, String value) {
		this.menuLabels.addElement(TextRenderer.getString(key));
		this.menuValues.addElement(value);
	}

	void showStatistics() {
		GameSave game = GameScreen.gameState;
		this.showPanel(PANEL_STATS);
		this.addStatisticsRow("17", String.valueOf(game.totalScore()));
		this.addStatisticsRow("sDone", game.percentComplete() + "%");
		this.addStatisticsRow("sCells", String.valueOf(game.countStarredCells()));
		this.addStatisticsRow("m2", String.valueOf(game.countCellsAtLevel(2)));
		this.addStatisticsRow("m1", String.valueOf(game.countCellsAtLevel(1)));
		this.addStatisticsRow("m0", String.valueOf(game.countCellsAtLevel(0)));
		// formatTime fills textBuffer, which the next row reads before the buffer is used again.
		GameSave.formatTime(game.totalCellTime());
		this.addStatisticsRow("sTime", GameScreen.textBuffer.toString());
		this.addStatisticsRow("sCount", String.valueOf(game.totalCellCount()));
		this.addStatisticsRow("sLevels", String.valueOf(game.completedLevels));
		this.addStatisticsRow("sGames", String.valueOf(game.gamesPlayed));
		this.addStatisticsRow("sPlays", String.valueOf(game.totalPlays));
		GameSave.formatTime(game.totalTime);
		this.addStatisticsRow("sPlayed", GameScreen.textBuffer.toString());
		this.measureColumns();
	}

	void showHelp() {
		this.showPanel(PANEL_HELP);
		StringBuffer text = new StringBuffer();
		TextRenderer.readLocalizedFile("/help.txt", text);
		this.footerText = text.toString().trim();
		this.measureColumns();
	}

	private void showHighScores() {
		this.highScores.setState(HighScoreTable.SHOW);
		GameScreen.screenState = HIGH_SCORES;
		GameScreen.sounds.playAmbientMusic();
	}

	// ---------------------------------------------------------------- the levels

	/** Plays quest cell `cell`: the level is the cell. */
	void startQuest(int cell) {
		GameSave game = GameScreen.gameState;
		game.gameOver = false;
		game.level = cell;
		++game.gamesPlayed;
		// The cell's count is cleared for this try; leaveLevel puts back the saved value if the
		// player leaves.
		this.countBefore = game.cellCount[cell];
		game.cellCount[cell] = 0;
		game.startNewGame();
		this.beginLevel();
	}

	/** Starts the level GameSave's level names, with the first piece on its way to the shooter. */
	private void beginLevel() {
		GameSave game = GameScreen.gameState;
		// Zeroed before startLevel; if it is still 0 at the first step, that step pushes a row at
		// once and sets the next goal.
		game.targetScore = 0;
		game.startLevel();
		// A positive limit gives a countdown; otherwise timeLimit counts the time played.
		this.timedLevel = game.timeLimit > 0;
		this.timeAtStart = game.timeLimit;
		this.play();
	}

	/** Shows the level and plays on, with a piece on its way to an empty shooter. */
	private void play() {
		GameSave game = GameScreen.gameState;
		if (game.player.itemKind == -1979) {
			// An empty shooter, itemKind -1979, gets its next piece through hitPlayer.
			game.hitPlayer();
		}
		this.transitionDirection = 0;
		GameScreen.screenState = PLAYING;
		GameScreen.sounds.playLevelMusic();
	}

	/** Goes on with the arcade game that leaving saved; the menu stays when it cannot be loaded. */
	private void continueArcade() {
		GameSave game = GameScreen.gameState;
		game.gameOver = true;
		game.startNewGame();
		// A load failure leaves the player on the menu, rebuilt.
		if (!game.load("ARCADE", false)) {
			this.openMenu();
			return;
		}
		game.loadTheme(0);
		game.speedLimit = 50;
		this.timedLevel = false;
		this.play();
	}

	/** Leaves from the pause: an arcade game is saved to go on later, a quest try is dropped. */
	private void leaveLevel() {
		GameSave game = GameScreen.gameState;
		// An arcade game is saved under "ARCADE" so the menu's continue row can load it later.
		if (game.gameOver) {
			game.save("ARCADE", false);
			GameScreen.screenState = MAP;
		} else {
			game.cellCount[game.level] = this.countBefore;
			game.refreshLabels();
			GameScreen.screenState = CELL_PANEL;
		}
		this.transitionDirection = 0;
		GameScreen.sounds.playMainMusic();
	}

	private void turn(int degrees) {
		Player2 player = GameScreen.gameState.player;
		player.angle += degrees;
		// The aim stays between 15 and 165 degrees.
		if (player.angle < 15) {
			player.angle = 15;
		}
		if (player.angle > 165) {
			player.angle = 165;
		}
	}

	/** Launches the loaded piece; paint plays the launch and then sets the shot's velocity. */
	private void fire() {
		Player2 player = GameScreen.gameState.player;
		// Only a loaded shooter that is idle and not already moving can fire, and each launch
		// counts as one move.
		if (player.itemKind != -1979 && player.mode == 0 && player.velY == 0) {
			player.mode = 1;
			player.frame = 0;
			++GameScreen.gameState.board.moves;
		}
	}

	/** One frame of play: the clock, the next row, the aim, the shot and the walkers. */
	private void step(int elapsed) {
		GameSave game = GameScreen.gameState;
		Board board = game.board;
		Player2 player = game.player;
		if (this.timedLevel) {
			game.timeLimit -= elapsed;
			// When the countdown reaches zero the level ends as won.
			if (game.timeLimit <= 0) {
				game.timeLimit = 0;
				this.endLevel(true);
				return;
			}
		} else {
			game.timeLimit += elapsed;
		}
		// targetScore counts the milliseconds to the next row pushed in from the top
		game.targetScore -= elapsed;
		if (game.targetScore <= 0) {
			board.pushRow();
			// A new walker comes only when a slot is free, marked -1979.
			if (hasFreeSlot(game.slotTypes)) {
				game.spawnEnemy();
			}
			game.setLevelGoal(game.targetForLevel());
			// A pushed row that reaches the last row ends the level as lost.
			if (board.reachedTop) {
				this.endLevel(false);
				return;
			}
		}
		if (this.turning != 0) {
			this.turn(this.turning * 2);
		}
		if (player.itemKind != -1979 && player.mode == 0 && player.velY != 0) {
			// The shot moves two steps a frame, and stops after the step that lands it.
			for (int move = 0; move < 2; ++move) {
				if (this.moveShot(player, board)) {
					break;
				}
			}
		}
		this.moveObjects(game);
	}

	private static boolean hasFreeSlot(int[] slotTypes) {
		for (int slot = 0; slot < slotTypes.length; ++slot) {
			if (slotTypes[slot] == -1979) {
				return true;
			}
		}
		return false;
	}

	/** Moves the shot one step, off the side walls; true once it has landed. */
	private boolean moveShot(Player2 player, Board board) {
		player.posX16 += player.velX;
		player.posY16 += player.velY;
		// Positions are kept in sixteenths of a pixel and shifted down to whole pixels.
		player.posX = player.posX16 >> 4;
		player.posY = player.posY16 >> 4;
		if (player.posX < player.minX || player.posX > player.maxX) {
			int wall = player.posX < player.minX ? player.minX : player.maxX;
			// Bounces the shot back by the distance it overshot: posX 5 against minX 10 becomes
			// 15, and hits counts the bounce.
			player.posX = 2 * wall - player.posX;
			player.posX16 = player.posX << 4;
			player.velX = -player.velX;
			++player.hits;
		}
		if (!board.touches(player.posX, player.posY)) {
			return false;
		}
		this.landShot(player, board);
		return true;
	}

	/** Lands the shot, pops and drops what it joined, scores, and reloads or ends the level. */
	void landShot(Player2 player, Board board) {
		GameSave game = GameScreen.gameState;
		int index = board.placePiece(player.posX, player.posY, player.itemKind);
		player.itemKind = -1979;
		player.velX = 0;
		player.velY = 0;
		// placePiece returns -1 when no free cell is held, and that case is treated as a full
		// board.
		if (index >= 0) {
			int row = index / board.cols;
			int x = board.cellX(row, index % board.cols);
			int y = board.cellY(row);
			int popped = board.popGroup(row, index % board.cols);
			if (popped > 0) {
				int fallen = board.resolveCombo();
				++board.chain;
				// The multiplier follows the chain but stops at 4.
				board.multiplier = board.chain < 4 ? board.chain : 4;
				// Popped pieces score 10, fallen ones 20, times bounces plus one, times the
				// multiplier when it is 2 or more: 3 popped, 2 fallen, 1 bounce and a chain of 2
				// give (30 + 40) * 2 * 2 = 280.
				int points = (board.computeScore(popped, false) + board.computeScore(fallen, true)) * (player.hits + 1)
						* (board.multiplier >= 2 ? board.multiplier : 1);
				player.addScore(points);
				this.addPopupText(x, y, board.chain, points);
				this.spawnSparks(x, y);
				for (int piece = 0; piece < popped; ++piece) {
					// Called once for each popped piece.
					game.countAttempt(1);
				}
				GameScreen.sounds.playClick();
				GameScreen.vibrate(30);
				if (board.multiplier == 2) {
					this.addBanner(x, y, Assets.medalGold);
					GameScreen.sounds.playSound(2, 4, 10);
				} else if (board.multiplier == 3) {
					this.addBanner(x, y, Assets.medalSilver);
				} else if (board.multiplier == 4) {
					this.addBanner(x, y, Assets.medalBronze);
				}
			} else {
				// A shot that pops nothing breaks the chain.
				board.chain = 0;
				board.multiplier = 0;
			}
			// Recounts the pieces and sets reachedTop when a piece stands in the last row.
			board.updateTotals();
		} else {
			board.reachedTop = true;
		}
		// A full board loses before an empty one can win; otherwise the shooter is loaded again.
		if (board.reachedTop) {
			this.endLevel(false);
		} else if (board.isEmpty()) {
			this.endLevel(true);
		} else {
			game.hitPlayer();
		}
	}

	/** Walkers move across by their speeds and leave at the far side; rings turn. */
	private void moveObjects(GameSave game) {
		for (int slot = 0; slot < game.slotTypes.length; ++slot) {
			switch (game.slotTypes[slot]) {
				case 6:
				case 7:
					// spawnEnemy's walkers cross once, one percent of the width a step
					if (++game.slotOffset[slot] > 100) {
						game.slotTypes[slot] = -1979;
					}
					break;
				case 13:
				case 16:
				case 17:
					// The offset wraps between -100 and 99: 98 plus a speed of 5 gives 103, which
					// becomes -97.
					game.slotOffset[slot] = (byte) (game.slotOffset[slot] + game.slotSpeed[slot]);
					if (game.slotOffset[slot] >= 100) {
						game.slotOffset[slot] -= 200;
					} else if (game.slotOffset[slot] < -100) {
						game.slotOffset[slot] += 200;
					}
					break;
				case 23:
					// Held below 360 degrees.
					game.slotAngle[slot] = (game.slotAngle[slot] + game.slotSpeed[slot]) % 360;
					break;
			}
		}
	}

	/** Ends the level: the board stops, the result is kept, and the end message waits for a key. */
	void endLevel(boolean won) {
		GameSave game = GameScreen.gameState;
		Board board = game.board;
		// levelDone starts the ball that Board.startFall drops, with its counters cleared.
		board.levelDone = true;
		board.targetRow = -1;
		board.fallStartY = 0;
		board.fallEndY = 0;
		game.player.velX = 0;
		game.player.velY = 0;
		this.turning = 0;
		// An arcade game keeps its result only when lost, a quest win is recorded, and a quest
		// loss resets the cell.
		if (game.gameOver) {
			if (!won) {
				game.finishLevel();
			}
		} else if (won) {
			this.recordWin();
		} else {
			game.resetCell(true);
			game.updateCellFlags();
		}
		GameScreen.sounds.playAlert();
		this.levelWon = won;
		GameScreen.screenState = won ? WON : LOST;
	}

	/** Keeps the won cell's score, time, count, stars and medal, and opens what the win earned. */
	private void recordWin() {
		GameSave game = GameScreen.gameState;
		int cell = game.level;
		// For a timed level this is the time used: a 60000 limit with 15000 left records 45000.
		game.cellTime[cell] = this.timedLevel ? this.timeAtStart - game.timeLimit : game.timeLimit;
		game.player.addScore(game.checkMedal(cell));
		int score = game.player.displayScore;
		// 2000 points or more earn medal 2, 1000 or more medal 1, anything less medal 0; the cell
		// gets one star more than its medal.
		int medal = score >= 2000 ? 2 : (score >= 1000 ? 1 : 0);
		game.cellScore[cell] = score;
		game.cellStars[cell] = (byte) (medal + 1);
		game.cellLevel[cell] = (byte) medal;
		game.updateCellFlags();
		// Ten starred cells open the arcade row of the menu.
		if (game.countStarredCells() >= 10) {
			game.arcadeUnlocked = true;
		}
		game.finishLevel();
		// The item is three per ten cells plus the medal: cell 14 with medal 1 gives item 4.
		this.unlockPending = game.unlockItem(cell / 10 * 3 + medal);
	}

	/** What follows the end message: the next arcade level, an unlock notice, the high scores or the map. */
	private void afterLevel() {
		GameSave game = GameScreen.gameState;
		// A won arcade level goes straight on to the next one.
		if (game.gameOver && this.levelWon) {
			++game.level;
			this.beginLevel();
			return;
		}
		if (this.unlockPending) {
			this.showPanel(PANEL_NOTICE);
			this.menuLabels.addElement(this.scoreValues[this.selectedEpisode]);
			this.menuValues.addElement("+" + GameSave.bonusForItem(this.selectedEpisode));
			this.footerText = TextRenderer.getString("34");
			this.measureColumns();
			GameScreen.screenState = MENU;
			return;
		}
		// A finished arcade game offers its score to table 0 and a quest win to table 1; losing a
		// quest level offers nothing.
		if ((game.gameOver || this.levelWon) && this.offerScore(game.gameOver ? 0 : 1, game.player.displayScore)) {
			return;
		}
		GameScreen.sounds.playMainMusic();
		if (game.gameOver) {
			GameScreen.screenState = MAP;
		} else {
			game.refreshLabels();
			GameScreen.screenState = CELL_PANEL;
		}
	}

	/** Offers score to high score table `table`; true when it qualifies and the name is asked for. */
	private boolean offerScore(int table, int score) {
		this.highScores.tableIndex = table;
		if (!this.highScores.qualifies(score)) {
			return false;
		}
		this.highScores.insertScore(score);
		GameScreen.screenState = HIGH_SCORES;
		GameScreen.sounds.playAmbientMusic();
		return true;
	}

	// ---------------------------------------------------------------- the high score screen

	private void paintHighScores(Graphics g) {
		HighScoreTable table = this.highScores;
		TextRenderer.useSmallFont(8);
		g.setColor(73009);
		g.fillRect(0, 0, 360, GameScreen.screenHeight);
		table.drawHeader(g, TextRenderer.getString(table.tableIndex == 0 ? "hs0" : "hs1"));
		switch (table.mode) {
			case HighScoreTable.EDIT_NAME:
			case HighScoreTable.EDIT_PASSWORD:
				this.paintField(g, table.rowTextY, TextRenderer.getString("name"), table.nameText.toString(), table.editSide == 0);
				StringBuffer hidden = new StringBuffer();
				// The password shows as one '*' per character.
				for (int i = 0; i < table.passwordText.length(); ++i) {
					hidden.append('*');
				}
				this.paintField(g, table.footerTextY, TextRenderer.getString("pass"), hidden.toString(), table.editSide == 1);
				this.paintKeyboard(g, table);
				this.drawButton(g, Assets.panelSprite, TextRenderer.getString("ok"));
				break;
			case HighScoreTable.SHOW:
				table.paintRows(g);
				g.setClip(0, 0, 360, GameScreen.screenHeight);
				table.drawText(g, TextRenderer.getString("hsHint"));
				this.drawButton(g, Assets.panelSprite, TextRenderer.getString("44"));
				this.drawRightButton(g, Assets.panelSprite, TextRenderer.getString("online"));
				break;
			default:
				g.setColor(16777215);
				table.paintTitle(g, GameScreen.screenHeight / 3);
				if (table.mode == HighScoreTable.PASSWORD_NEEDED || table.mode == HighScoreTable.SERVICE_ERROR
						|| table.mode == HighScoreTable.REFUSED) {
					this.drawRightButton(g, Assets.panelSprite, TextRenderer.getString("ok"));
				}
				break;
		}
	}

	private void paintField(Graphics g, int y, String label, String text, boolean selected) {
		HighScoreTable table = this.highScores;
		this.drawRow(g, table.listX, y, table.listWidth, table.rowHeight, true, selected);
		g.drawString(label + ": " + text + (selected ? "_" : ""), table.listX + 4, y + 3, Graphics.TOP | Graphics.LEFT);
	}

	/** The on-screen keyboard: rows of 10, 9 and 7 letters, then the space bar. */
	private void paintKeyboard(Graphics g, HighScoreTable table) {
		int size = table.cellWidth;
		// where each row starts, in half keys from keyboardLeft
		int[] rowIndent = {0, 1, 3, 5};
		for (int key = 0; key < table.letters.length; ++key) {
			// Keys 0-9 form the first row, 10-18 the second, 19-25 the third, and key 26 the last.
			int row = key < 10 ? 0 : (key < 19 ? 1 : (key < 26 ? 2 : 3));
			int first = row == 0 ? 0 : (row == 1 ? 10 : (row == 2 ? 19 : 26));
			int x = table.keyboardLeft + rowIndent[row] * size / 2 + (key - first) * size;
			int y = table.keyboardTop + row * size;
			// Key 26 is the space bar, seven keys wide.
			int width = key == 26 ? 7 * size : size;
			this.drawRow(g, x + 1, y + 1, width - 2, size - 2, false, key == table.hoveredKey);
			g.drawString(table.letters[key], x + width / 2, y + (size - TextRenderer.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public void drawRow(Graphics g, int x, int y, int width, int height, boolean filled, boolean selected) {
		g.setColor(selected ? 3964356 : (filled ? PANEL_COLOR : 16777215));
		g.fillRect(x, y, width, height - 1);
		// Leaves the text colour set for the caller's drawString: light on a selected row, dark
		// otherwise.
		g.setColor(selected ? 16777215 : 0);
	}

	public void drawText(Graphics g, String text) {
		g.setColor(16777215);
		g.setFont(TextRenderer.currentFont);
		// Sits just above the soft-key buttons, centred on the screen.
		g.drawString(text, 180, GameScreen.screenHeight - this.rowHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void drawHeader(Graphics g, String text) {
		g.setColor(PANEL_COLOR);
		g.fillRect(0, 0, 360, this.rowHeight);
		g.setColor(0);
		g.setFont(TextRenderer.currentFont);
		g.drawString(text, 180, (this.rowHeight - TextRenderer.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
	}

	public void closeHighScores() {
		GameScreen.screenState = MAP;
		GameScreen.sounds.playMainMusic();
	}

	/** HighScoreTable's texts, kept under the keys "t5" to "t12" of the string table. */
	public String getText(int id) {
		// Text id n is read from the string table key "t" + n.
		return TextRenderer.getString("t" + id);
	}
}
