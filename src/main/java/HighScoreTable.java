/*
 * Keeps two nine-row high-score tables for a J2ME game, stores each in its own record store, and
 * shows, edits and uploads their rows. Each row is spread over parallel [table][slot] arrays, and
 * tableIndex selects the table that nearly every method reads and writes, including loadScores and
 * saveScores. insertScore places a new score and opens name editing. handleKey and handlePointer
 * then move the mode field between the list view, the text editors and the message screens, and
 * start LoginThread or SyncThread for network work. uploadScore builds an "add" command, encodes
 * it with xorChain and toHex, and sends it through httpGet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScoreTable {

	/**
	 * Values for mode; setState builds the message text only for CHECKING, PASSWORD_NEEDED,
	 * SENDING, SERVICE_ERROR, REFUSED and SYNCING.
	 */
	static final int EDIT_NAME = 0,
			EDIT_PASSWORD = 1,
			SHOW = 2,
			CHECKING = 3,
			PASSWORD_NEEDED = 4,
			SENDING = 5,
			SERVICE_ERROR = 6,
			REFUSED = 7,
			SYNCING = 8;
	public Font font = null;
	private Vector lines = null;
	Renderable host = null;
	StringBuffer nameText = new StringBuffer();
	StringBuffer passwordText = new StringBuffer();
	int version = 2;
	/**
	 * Multi-tap letters of the last digit key pressed in an edit mode; it is compared with the
	 * previous value to tell a repeated press from a new key.
	 */
	String keyLetters = null;
	private String gameTag = null;
	public int editSide = 0; // 0 edits nameText, 1 edits passwordText
	public int tableIndex = 0; // which highscore table
	int cursorPos = 0;
	int selectedRow = 0; // 当前光标所在行编号
	private int titleHeight = 0;
	int letterIndex = 0; // index into keyLetters; cycles when the same key is pressed again quickly
	private int tableCount = 0;
	public int rowHeight = 0;
	public int rowY = 0;
	public int titleX = 0;
	public int highlightColor = 0;
	public int rowTextY = 0;
	public int listX = 0;
	public int listWidth = 0;
	public int footerY = 0;
	public int labelX = 0;
	public int panelColor = 0;
	public int footerTextY = 0;
	public int labelStartX = 0;
	public int panelWidth = 0;
	public int mode = 0;
	public int screenWidth = 0;
	public int screenHeight = 0;
	private int titleY = 0;
	public int textX = 0;
	public int textY = 0;
	public int textWidth = 0;
	public int backColor = 0xFFFFFF;
	int padding = 0;
	private int originX = 0;
	private int originY = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	int nextMode = 0;
	private long lastKeyTime = 0;
	/**
	 * Server-side id of each row, or -1 when none is known; uploadScore fills it from an OK reply.
	 */
	int[][] serverIds = null;
	/**
	 * Rank shown before each row; -1 means no number is drawn, and paintRows treats a -1 or a jump
	 * in the next row as a gap.
	 */
	int[][] rankNumbers = null;
	/**
	 * True for rows holding a player's own score; insertEntry counts and relocates rows by this
	 * flag.
	 */
	private boolean[][] slotFilled = null;
	/**
	 * Rows marked editable, or a ranked row just before an unranked one, go to SyncThread on the
	 * right soft key instead of a login upload.
	 */
	boolean[][] slotEditable = null;
	String[][] names = null;
	String[][] passwords = null;
	private int[][] scores = null;
	private String currentName = "";

	/**
	 * On-screen keyboard keys in row order: 10, 9 and 7 letters, then the space at index 26,
	 * matching the hoveredKey values set in handlePointer.
	 */
	String[] letters = { "Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P", "A", "S", "D", "F", "G", "H", "J", "K",
			"L", "Z", "X", "C", "V", "B", "N", "M", " " };

	int cellWidth;
	private int keyboardHeight;
	private int keyRow;
	int keyboardLeft;
	int keyboardTop;
	/**
	 * -99 means no on-screen key is under the pointer.
	 */
	int hoveredKey = -99;
	/**
	 * Set by paintRows when the selected row is the one drawn as "...".
	 */
	boolean selectedOnTruncated = false;
	String scoreUrl = "http://scores.example/scoreservice.php?a=";
	String okPrefix = "ss:OK";
	private String errPrefix = "ss:ER";
	private int[] recordIds = null; // record ids per table

	/**
	 * Counts the filled rows of the current table only. The result is 0 to 9.
	 */
	int countFilledSlots() {
		int count = 0;
		for (int slot = HIGH_SCORE_CNT - 1; slot >= 0; slot--) {
			if (slotFilled[tableIndex][slot]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A score qualifies if it is positive and either beats the ninth row strictly or fewer than
	 * three rows are filled. Example: with defaults in table 0 the ninth row is 110, so 111
	 * qualifies and 110 does not unless under three rows are filled.
	 */
	public final boolean qualifies(int score) {
		return score > 0 && ((scores[tableIndex][HIGH_SCORE_CNT - 1] < score) || (countFilledSlots() < 3));
	}

	/**
	 * Size of every per-table array. paintRows, insertEntry and the record layout all loop over
	 * exactly this many rows.
	 */
	static final int HIGH_SCORE_CNT = 9; // top list size

	/**
	 * Fills both tables with placeholder rows, loads any stored data over them, then fixes a
	 * layout for a 360-pixel-wide screen. The parameters i, j and k are not used here.
	 */
	public HighScoreTable(String gameTag, Renderable host, Font f, int i, int j, int k, int x, int y, int width,
			int height) {
		this.gameTag = gameTag;
		this.host = host;
		font = f;
		mode = SHOW;
		tableCount = 2;

		originX = x;
		originY = y;
		viewWidth = width;
		viewHeight = height;

		nextMode = 10;
		keyLetters = "";
		// Integer division happens first. For width 300: 300/50 = 6, then 6*5 = 30.
		padding = width / 50 * 5; 
		recordIds = new int[2];

		serverIds = new int[2][HIGH_SCORE_CNT];
		rankNumbers = new int[2][HIGH_SCORE_CNT];
		slotFilled = new boolean[2][HIGH_SCORE_CNT];
		slotEditable = new boolean[2][HIGH_SCORE_CNT];
		names = new String[2][HIGH_SCORE_CNT];
		passwords = new String[2][HIGH_SCORE_CNT];
		scores = new int[2][HIGH_SCORE_CNT];

		for (int table = 0; table < 2; table++) {
			recordIds[table] = -1;
			for (int slot = 0; slot < HIGH_SCORE_CNT; slot++) {
				serverIds[table][slot] = -1;
				rankNumbers[table][slot] = slot + 1;
				names[table][slot] = "MOBILITY";
				passwords[table][slot] = "";
				// Placeholder scores fall by 10 per row and are offset by 100 per table. Table 0
				// runs 190 down to 110, and table 1 runs 290 down to 210.
				scores[table][slot] = (HIGH_SCORE_CNT - slot) * 10 + (table + 1) * 100;
				slotFilled[table][slot] = false;
				slotEditable[table][slot] = true;
			}
		}

		// load both tables from the record store
		loadScores();
		// Runs once with tableIndex 1, so the second table is loaded. tableIndex is then reset so
		// the first table is current.
		for (int tcur = 1; tcur < 2; tcur++) {
			tableIndex = 1;
			loadScores();
		}
		tableIndex = 0;

		screenWidth = 360;
		screenHeight = GameScreen.screenHeight;
		rowHeight = font.getHeight() + 6;
		titleHeight = font.getHeight() + 6;
		int margin = 10;
		listX = margin;
		titleX = listX;
		setTopY(0);
		labelStartX = 10;
		labelX = labelStartX;
		setFooterY(rowTextY + 6 + font.getHeight() + 3);
		// If the footer text plus a row still ends above the bottom title band, the rows move down
		// by one title height and the footer by two.
		if (footerTextY + 6 + font.getHeight() < screenHeight - titleHeight) {
			int shift = titleHeight;
			setTopY(shift);
			setFooterY(footerY + (shift << 1));
		}
		highlightColor = 0x012D31;
		listWidth = screenWidth - margin * 2;
		panelColor = 0x012D31;
		panelWidth = screenWidth - 20;
		textX = padding + 2;
		textY = rowTextY;
		textWidth = screenWidth - (padding << 1) - 4;
		cellWidth = 34;
		keyboardHeight = 6 * cellWidth;
		// With cellWidth 34 the 10-key row is 340 wide, so it starts at (360-340)/2 = 10. The
		// 6-cell-high keyboard sits at the bottom of the screen.
		keyboardLeft = (360 - 10 * cellWidth) >> 1;
		keyboardTop = GameScreen.screenHeight - keyboardHeight;

	}

	/**
	 * After insertEntry, selectedRow points at the new row. Editing then starts on that row's
	 * stored name, which is the last name entered.
	 */
	public final void insertScore(int score) {
		if (qualifies(score)) {
			setState(EDIT_NAME);
			insertEntry(-1, currentName, "", score, true, false);
			beginEdit(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], EDIT_NAME);
			nextMode = SHOW;
		}
	}

	/**
	 * Draws the rows of the current table into the view rectangle given to the constructor. It
	 * scrolls so the selected row stays inside the rectangle, and only the first gap in the
	 * ranking is collapsed to "...".
	 */
	void paintRows(Graphics g) {
		int rowWidth = viewWidth;
		int rowH = 6 + font.getHeight();
		int textY = 3;
		int textX = 3;

		int numberW = 3 + font.stringWidth("999") + 3;

		// scroll the list so that the selected row stays visible
		int scrollOffset = 0;
		// Shifts the list up so the selected row's bottom meets the view's bottom. Example: rowH
		// 20, viewHeight 100, selectedRow 6 gives 140 > 100, so scrollOffset is -40 and rows 2 to
		// 6 are visible.
		if (rowH * (selectedRow + 1) > viewHeight) {
			scrollOffset += (viewHeight - rowH * (selectedRow + 1));
		}

		g.translate(originX, originY + scrollOffset);
		g.setFont(font);
		g.setClip(0, -scrollOffset, viewWidth, viewHeight);

		boolean isTruncated = false;
		for (int row = 0; row < HIGH_SCORE_CNT; row++) {
			int rowY = row * rowH;
			// the first gap in the ranking is drawn as a "..." row
			if (!isTruncated && row < (HIGH_SCORE_CNT - 1) && (rankNumbers[tableIndex][row + 1] == -1 || rankNumbers[tableIndex][row + 1] > 1 + rankNumbers[tableIndex][row])) {
				host.drawRow(g, 0, rowY, rowWidth, rowH, false, row == selectedRow);
				g.drawString("...", numberW, row * rowH + textY, Graphics.TOP | Graphics.LEFT);
				isTruncated = true;
				selectedOnTruncated = (row == selectedRow);

			} else {

				host.drawRow(g, 0, row * rowH, rowWidth, rowH, slotFilled[tableIndex][row], row == selectedRow);
				// -1 marks a row without a rank number
				if (rankNumbers[tableIndex][row] != -1) {
					g.drawString(String.valueOf(rankNumbers[tableIndex][row]), numberW - 3,
							row * rowH + textY, Graphics.TOP | Graphics.RIGHT);
				}

				g.drawString(names[tableIndex][row], numberW, row * rowH + textY, Graphics.TOP | Graphics.LEFT);

				g.drawString(String.valueOf(scores[tableIndex][row]), viewWidth - textX - 3, row * rowH + textY, Graphics.TOP
						| Graphics.RIGHT);
			}
		}
		// Undoes the translation so later drawing on the same Graphics uses screen coordinates
		// again.
		g.translate(-originX, -originY - scrollOffset);
	}

	/**
	 * Draws the lines last built by setState, centred on the screen and one font height apart,
	 * starting at y.
	 */
	void paintTitle(Graphics g, int y) {
		g.setFont(font);
		for (int line = 0; line < lines.size(); line++) {
			g.drawString((String) lines.elementAt(line), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight();
		}
	}

	void drawText(Graphics g, String title) {
		host.drawText(g, title);
	}

	void drawHeader(Graphics g, String str) {
		host.drawHeader(g, str);
	}

	/**
	 * Keeps rowTextY one font height below rowY; handlePointer hit-tests the name field against
	 * rowTextY.
	 */
	private void setTopY(int y) {
		rowY = y;
		rowTextY = rowY + font.getHeight();
	}

	public final void setFooterY(int y) {
		footerY = y;
		footerTextY = footerY + font.getHeight();
	}

	/**
	 * Soft keys are matched by absolute value, so both signs of 6 and 7 count. Digit keys 2, 8, 4
	 * and 6 double as up, down, left and right. In the edit modes, however, digit keys are handled
	 * as letters before those directions are checked.
	 */
	protected final void handleKey(int keyCode) {
		boolean leftSoftKey = Math.abs(keyCode) == Math.abs(-6);
		boolean rightSoftKey = Math.abs(keyCode) == Math.abs(-7);
		boolean softKey = rightSoftKey || leftSoftKey;

		// 9999 matches no Canvas game action, so soft keys never count as a direction.
		int gameAction = 9999;
		if (!softKey) {
			gameAction = Game.gameScreen.getGameAction(keyCode);
		}

		boolean gameUp = gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2;
		boolean gameDown = gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8;
		boolean gameLeft = gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4;
		boolean gameRight = gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6;

		switch (mode) {
		case EDIT_NAME:
		case EDIT_PASSWORD:
			boolean isLetterKey = true;

			// Remembered so a different digit key is treated as a fresh press rather than a
			// repeat.
			String previousLetters = keyLetters;
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				keyLetters = "0";
				break;
			case Canvas.KEY_NUM1:
				keyLetters = "1";
				break;
			case Canvas.KEY_NUM2:
				keyLetters = "ABC2";
				break;
			case Canvas.KEY_NUM3:
				keyLetters = "DEF3";
				break;
			case Canvas.KEY_NUM4:
				keyLetters = "GHI4";
				break;
			case Canvas.KEY_NUM5:
				keyLetters = "JKL5";
				break;
			case Canvas.KEY_NUM6:
				keyLetters = "MNO6";
				break;
			case Canvas.KEY_NUM7:
				keyLetters = "PQRS7";
				break;
			case Canvas.KEY_NUM8:
				keyLetters = "TUV8";
				break;
			case Canvas.KEY_NUM9:
				keyLetters = "WXYZ9";
				break;
			default:
				lastKeyTime = 0;
				isLetterKey = false;
				break;
			}
			if (!previousLetters.equals(keyLetters)) {
				lastKeyTime = 0;
			}

			// a repeated key press within 500 ms cycles the current letter
			if (lastKeyTime + 500 < System.currentTimeMillis()) {
				// An append resets letterIndex, so the first letter of the key's group is typed.
				if (isLetterKey) {
					typeLetter(editSide, true);
				} else if (keyCode == Canvas.KEY_POUND || gameLeft) {
					switch (editSide) {
					case 0:
						if (cursorPos > 0) {
							cursorPos--;
							nameText.deleteCharAt(cursorPos);
						}
						break;

					case 1:
						if (cursorPos > 0) {
							cursorPos--;
							passwordText.deleteCharAt(cursorPos);
						}
						break;
					}
				} else if (gameDown) {
					if (mode == EDIT_PASSWORD) {
						if (editSide == 0) {
							beginEdit(nameText.toString(), passwordText.toString(), 1);
						}
					}
				} else if (gameUp) {
					if (mode == EDIT_PASSWORD) {
						if (editSide == 1) {
							beginEdit(nameText.toString(), passwordText.toString(), 0);
						}
					}
				} else if (leftSoftKey) {
					// In password mode the texts are already in nameText and passwordText, so
					// LoginThread is started. In name mode the edited name is written to the
					// selected row and saved.
					if (mode == EDIT_PASSWORD) {
						currentName = names[tableIndex][selectedRow];
						startUpload();
					} else {
						// -1 matches no case of either switch, so input is ignored until
						// setState(SHOW) runs.
						mode = -1;
						names[tableIndex][selectedRow] = nameText.toString();
						currentName = names[tableIndex][selectedRow];
						saveScores();
						setState(SHOW);
					}
				}
			} else {
				// Repeated press within 500 ms: the next letter replaces the last typed one.
				// Example: 2 twice gives 'A', then 'B'; a fifth press wraps back to 'A' after '2'.
				letterIndex++;
				if (letterIndex == keyLetters.length()) {
					letterIndex = 0;
				}
				typeLetter(editSide, false);
			}
			// Any key other than a digit clears the timer, so the next digit always starts a new
			// character.
			lastKeyTime = isLetterKey ? System.currentTimeMillis() : 0;
			return;

		case SHOW:
			if (rightSoftKey) {
				boolean beforeGap = false;
				// True when the selected row is ranked and the next row is unranked.
				if (selectedRow < HIGH_SCORE_CNT - 1 && rankNumbers[tableIndex][selectedRow] != -1 && rankNumbers[tableIndex][selectedRow + 1] == -1) {
					beforeGap = true;
				}
				if (slotEditable[tableIndex][selectedRow] || beforeGap) {
					setState(SYNCING);
					new SyncThread(this).start();
				} else {
					// an empty password is taken from filled rows with the same name, if they all agree
					if (passwords[tableIndex][selectedRow].equals("")) {
						String rowName = names[tableIndex][selectedRow];
						String knownPassword = null;
						for (int slot = 0; slot < HIGH_SCORE_CNT; slot++) {
							if (slotFilled[tableIndex][slot] && names[tableIndex][slot].equals(rowName)
									&& !passwords[tableIndex][slot].equals("")) {
								// A second, different password clears knownPassword and stops the
								// search. The user is then asked for the password instead.
								if (knownPassword == null || knownPassword.equals(passwords[tableIndex][slot])) {
									knownPassword = passwords[tableIndex][slot];
								} else {
									knownPassword = null;
									break;
								}
							}
						}

						if (knownPassword == null || knownPassword.equals("")) {
							setState(PASSWORD_NEEDED);
							return;
						}
						passwords[tableIndex][selectedRow] = knownPassword;
					}
					// The upload uses the row's stored name and password, not the texts left from
					// earlier editing.
					nameText = new StringBuffer(names[tableIndex][selectedRow]);
					passwordText = new StringBuffer(passwords[tableIndex][selectedRow]);
					startUpload();
				}
			} else if (leftSoftKey) {
				host.closeHighScores();
			} else if (gameDown) {
				if (selectedRow < HIGH_SCORE_CNT - 1) {
					selectedRow++;
				}
			} else if (gameUp) {
				if (selectedRow > 0) {
					selectedRow--;
				}
			} else if (gameLeft) {
				if (tableIndex > 0) {
					tableIndex--;
				}
			} else if (gameRight) {
				if (tableIndex < tableCount - 1) {
					tableIndex++;
				}
			}
			break;

		// Any key leaves the message and opens the password field of the selected row.
		case PASSWORD_NEEDED:
			setState(EDIT_PASSWORD);
			beginEdit(names[tableIndex][selectedRow], passwords[tableIndex][selectedRow], 1);
			return;

		case SERVICE_ERROR:
			setState(SHOW);
			return;

		case REFUSED:
			setState(SHOW);
			return;

		default:
			return;
		}
	}

	/**
	 * Loads both edit buffers and sets the cursor to the end of the field being edited. Because of
	 * that, typeLetter's replace mode always overwrites the last character.
	 */
	private void beginEdit(String name, String password, int side) {
		nameText = new StringBuffer(name);
		passwordText = new StringBuffer(password);
		editSide = side;
		letterIndex = 0;
		if (editSide == 0) {
			cursorPos = nameText.length();
			return;
		} else {
			cursorPos = passwordText.length();
			return;
		}
	}

	private void startUpload() {
		new LoginThread(this).start();
	}

	/**
	 * Writes one letter from keyLetters into the active field. With append it adds a new
	 * character; otherwise it overwrites the character before the cursor.
	 */
	void typeLetter(int side, boolean append) {
		if (append) {
			letterIndex = 0;
		}
		// Fields hold at most 8 characters. At 8, a new letter overwrites the last one instead of
		// being added.
		if (!append || cursorPos >= 8) {
			append = false;
		} else {
			cursorPos++;
		}
		switch (side) {
		case 0:
			if (append) {
				nameText.append(keyLetters.charAt(letterIndex));
				return;
			} else {
				nameText.setCharAt(cursorPos - 1, keyLetters.charAt(letterIndex));
				return;
			}

		case 1:
			if (append) {
				passwordText.append(keyLetters.charAt(letterIndex));
				return;
			} else {
				passwordText.setCharAt(cursorPos - 1, keyLetters.charAt(letterIndex));
				return;
			}
		}
	}

	/**
	 * Builds the message text for message states from host text ids 6, 5, 9, 7, 8 and 12. Other
	 * states keep the previous lines. Wrapping width is screenWidth - 20 = 340.
	 */
	void setState(int newState) {
		mode = newState;
		switch (mode) {
		case CHECKING:
			lines = wrapText(host.getText(6).toCharArray(), font, screenWidth - 20);
			break;

		case PASSWORD_NEEDED:
			lines = wrapText(host.getText(5).toCharArray(), font, screenWidth - 20);
			break;

		case SENDING:
			lines = wrapText(host.getText(9).toCharArray(), font, screenWidth - 20);
			break;

		case SERVICE_ERROR:
			lines = wrapText(host.getText(7).toCharArray(), font, screenWidth - 20);
			break;

		case REFUSED:
			lines = wrapText(host.getText(8).toCharArray(), font, screenWidth - 20);
			break;

		case SYNCING:
			lines = new Vector();
			lines.addElement(host.getText(12));
			break;
		}
	}

	/**
	 * Breaks text at spaces and newlines so each line is narrower than maxWidth. Example with
	 * 1-pixel chars and maxWidth 6: "AB CD EF" records breaks at 2 and 5, then the tail splits
	 * into "AB CD" and "EF".
	 */
	static Vector wrapText(char chars[], Font font, int maxWidth) {
		Vector vector = new Vector();
		int breakPos;
		int lineStart = 0;

		for (int pos = breakPos = 0; pos < chars.length; pos++) {
			if (chars[pos] != ' ' && chars[pos] != '\n') {
				continue;
			}
			if (font.charsWidth(chars, lineStart, pos - lineStart) < maxWidth) {
				if (chars[pos] == '\n') {
					vector.addElement(new String(chars, lineStart, pos - lineStart));
					lineStart = breakPos = pos + 1;
					continue;
				}
				breakPos = pos;
				continue;
			}

			// The text up to this break is too wide, so the line ends at the last space that
			// fitted. The next line starts after that space.
			vector.addElement(new String(chars, lineStart, breakPos - lineStart));
			lineStart = breakPos = breakPos + 1;
			if (chars[pos] == '\n') {
				// A newline that closed an overlong line is scanned again, so it still ends the
				// following line.
				pos--;
			}
		}

		// The tail is split at most once, at the last recorded break.
		if (lineStart < chars.length) {
			if (font.charsWidth(chars, lineStart, chars.length - lineStart) < maxWidth) {
				vector.addElement(new String(chars, lineStart, chars.length - lineStart));
			} else {
				vector.addElement(new String(chars, lineStart, breakPos - lineStart));
				vector.addElement(new String(chars, breakPos + 1, (chars.length - breakPos) - 1));
			}
		}
		return vector;
	}

	/**
	 * Uploads row i of the current table and returns -1 for no reply or an error reply, 0 for an
	 * OK reply, and 1 for any other reply.
	 */
	int uploadScore(int i) {
		StringBuffer stringbuffer = new StringBuffer();
		String command = "add," + names[tableIndex][i] + "," + passwords[tableIndex][i] + "," + getGameKey() + ","
				+ String.valueOf(scores[tableIndex][i]);

		String url = stringbuffer.append(scoreUrl).append(toHex(xorChain(command.toCharArray()))).toString();
		String response;
		// httpGet returns null on any exception, so network failures also give -1.
		if ((response = httpGet(url, true)) == null || response.startsWith(errPrefix)) {
			return -1;
		}
		if (response.startsWith(okPrefix)) {
			try {
				// The text after the OK prefix is parsed as the server id and stored for
				// selectedRow, not row i. A reply that does not parse leaves the id unchanged.
				serverIds[tableIndex][selectedRow] = Integer.parseInt(response
						.substring(okPrefix.length()));
			} catch (Exception exception) {
			}
			return 0;
		}
		return 1;
	}

	/**
	 * Linear search of the current table; returns the first row with that server id, or -1.
	 */
	int indexOfServerId(int serverId) {
		for (int index = 0; index < HIGH_SCORE_CNT; index++) {
			if (serverIds[tableIndex][index] == serverId) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Inserts a row into the current table in score order and pushes the ninth row out. When few
	 * rows are filled, it first removes the lowest unfilled row so the new entry gets a place.
	 * Afterwards selectedRow is the new row and ranks are renumbered.
	 */
	void insertEntry(int serverId, String name, String password, int score, boolean filled, boolean editable) {
		int index = findInsertIndex(score);
		int count = countFilledSlots();
		int slot;
		// A filled entry makes room while fewer than 3 rows are filled; an unfilled one while 3 or
		// fewer are. In both cases an unfilled row exists for the search below.
		if (filled && count < 3 || !filled && count <= 3) {
			// remove the lowest row that is not filled
			for (slot = HIGH_SCORE_CNT - 1; slotFilled[tableIndex][slot]; slot--) {
			}
			// Rows under the removed one move up a place and lose their rank number.
			for (; slot < HIGH_SCORE_CNT - 1; slot++) {
				serverIds[tableIndex][slot] = serverIds[tableIndex][slot + 1];
				rankNumbers[tableIndex][slot] = -1;

				names[tableIndex][slot] = names[tableIndex][slot + 1];
				passwords[tableIndex][slot] = passwords[tableIndex][slot + 1];
				scores[tableIndex][slot] = scores[tableIndex][slot + 1];
				slotFilled[tableIndex][slot] = slotFilled[tableIndex][slot + 1];
				slotEditable[tableIndex][slot] = slotEditable[tableIndex][slot + 1];
			}

			// A zero last score lets findInsertIndex find a place for any positive score.
			scores[tableIndex][HIGH_SCORE_CNT - 1] = 0;
			index = findInsertIndex(score);
		}
		// -1 means the score did not beat any row, so nothing is inserted and selectedRow is
		// unchanged.
		if (index != -1) {
			for (slot = HIGH_SCORE_CNT - 2; slot >= index; slot--) {
				serverIds[tableIndex][slot + 1] = serverIds[tableIndex][slot];
				rankNumbers[tableIndex][slot + 1] = rankNumbers[tableIndex][slot];
				names[tableIndex][slot + 1] = names[tableIndex][slot];
				passwords[tableIndex][slot + 1] = passwords[tableIndex][slot];
				scores[tableIndex][slot + 1] = scores[tableIndex][slot];
				slotFilled[tableIndex][slot + 1] = slotFilled[tableIndex][slot];
				slotEditable[tableIndex][slot + 1] = slotEditable[tableIndex][slot];
			}

			serverIds[tableIndex][index] = serverId;
			rankNumbers[tableIndex][index] = index + 1;
			names[tableIndex][index] = name;
			passwords[tableIndex][index] = password;
			scores[tableIndex][index] = score;
			slotFilled[tableIndex][index] = filled;
			slotEditable[tableIndex][index] = editable;
			selectedRow = index;

			// Walking up from the bottom, filled rows in slots 6 to 8 get no rank until the first
			// unfilled row is met. Every other row is numbered slot + 1.
			boolean isInGaps = false;
			for (slot = HIGH_SCORE_CNT - 1; slot >= 0; slot--) {
				if (slot >= 6 && !isInGaps && slotFilled[tableIndex][slot]) {
					rankNumbers[tableIndex][slot] = -1;
				} else {
					rankNumbers[tableIndex][slot] = slot + 1;
				}
				if (!slotFilled[tableIndex][slot]) {
					isInGaps = true;
				}
			}
		}
	}

	// each char is XORed with the previous plain char, the first one with the length
	static char[] xorChain(char clear[]) {
		// The array is changed in place. Example: "ab" has length 2, so 'a' 0x61 ^ 0x02 = 0x63 and
		// 'b' 0x62 ^ 0x61 = 0x03.
		char aux = (char) clear.length;
		for (int i = 0; i < clear.length; i++) {
			char s = clear[i];
			clear[i] = (char) (clear[i] ^ aux);
			aux = s;
		}

		return clear;
	}

	// hex of the low byte of each char, prefixed with "0x"
	static String toHex(char block[]) {
		// Two uppercase hex digits per char, high nibble first. The chars 0x63 and 0x03 give
		// "0x6303"; any bits above the low byte are dropped.
		String result = "0x";
		for (int i = 0; i < block.length; i++) {
			byte b;
			if ((b = (byte) (block[i] >> 4 & 0xf)) < 10) {
				result += (char) (48 + b);
			} else {
				result += (char) (65 + (b - 10));
			}

			if ((b = (byte) (block[i] & 0xf)) < 10) {
				result += (char) (48 + b);
			} else {
				result += (char) (65 + (b - 10));
			}
		}

		return result;
	}

	/**
	 * Table 0 uses the bare tag, and table 1 adds "2".
	 */
	String getGameKey() {
		return gameTag + (tableIndex <= 0 ? "" : String.valueOf(tableIndex + 1));
	}

	/**
	 * Returns the first row whose score is strictly lower. On a tie the new score goes below the
	 * existing one, and -1 means it beats no row.
	 */
	private int findInsertIndex(int score) {
		for (int slot = 0; slot < HIGH_SCORE_CNT; slot++) {
			if (score > scores[tableIndex][slot]) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Empty fields between two separators are kept, but a trailing empty field is not. Example:
	 * "a,,b," gives "a", "", "b".
	 */
	public static Vector splitString(String str, char cSplit) {
		Vector vcStr = new Vector();
		char sArr[] = str.toCharArray();
		int splitStartIdx = 0;
		for (int index = 0; index < sArr.length; index++) {
			if (sArr[index] == cSplit) {
				String substring = new String(sArr, splitStartIdx, index - splitStartIdx);
				splitStartIdx = index + 1;
				vcStr.addElement(substring);
			}
		}

		if (splitStartIdx < sArr.length) {
			vcStr.addElement(new String(sArr, splitStartIdx, sArr.length - splitStartIdx));
		}

		return vcStr;
	}

	/**
	 * Each byte read becomes one char without charset decoding. Without wholeResponse the stream
	 * is still read to its end, but only the first 5 chars are kept, which is enough to match the
	 * 5-char prefixes.
	 */
	static String httpGet(String url, boolean wholeResponse) {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		StringBuffer response = new StringBuffer();
		try {
			if ((httpConnection = (HttpConnection) Connector.open(url)) == null) {
				new Exception();
			}
			httpConnection.setRequestMethod("GET");
			inputStream = httpConnection.openInputStream();

			int read;
			while ((read = inputStream.read()) != -1) {
				// without wholeResponse only the first 5 chars are kept
				if (response.length() < 5 || wholeResponse) {
					response.append((char) read);
				}
			}

			Thread.yield();
		} catch (Exception e) {
			// Any failure while opening or reading yields null, which callers treat as no reply.
			response = null;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (IOException ioexception) {
			}
		}

		if (response != null) {
			return response.toString();
		}
		return null;
	}

	/**
	 * Reads the first record of store "HS" + tableIndex into the current table. The field order
	 * must match saveScores exactly: per row int id, int rank, name, password, int score, filled,
	 * editable, then the last entered name.
	 */
	private void loadScores() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("HS" + tableIndex, false);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			recordIds[tableIndex] = recordEnumeration.nextRecordId();
			byte data[] = recordStore.getRecord(recordIds[tableIndex]);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			for (int index = 0; index < HIGH_SCORE_CNT; index++) {
				int serverId = dataInputStream.readInt();
				serverIds[tableIndex][index] = serverId;
				rankNumbers[tableIndex][index] = dataInputStream.readInt();
				String name = dataInputStream.readUTF();
				names[tableIndex][index] = name;
				String password = dataInputStream.readUTF();
				passwords[tableIndex][index] = password;
				int score = dataInputStream.readInt();
				scores[tableIndex][index] = score;
				boolean slotIsFilled = dataInputStream.readBoolean();//PLZ keep the order!
				slotFilled[tableIndex][index] = slotIsFilled;
				boolean slotIsEditable = dataInputStream.readBoolean();
				slotEditable[tableIndex][index] = slotIsEditable;

			}

			currentName = dataInputStream.readUTF();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// A missing store or bad record rewrites the store from whatever is in memory. Rows
			// read before the failure stay in memory.
			saveScores();
		} finally {
			try {
				// Also reached after the close above and on failure paths. A second close or a
				// null store throws, and the throw is swallowed.
				recordStore.closeRecordStore();
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Writes the current table in the layout loadScores reads. Failures are ignored, so the
	 * in-memory table can differ from storage.
	 */
	public final void saveScores() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("HS" + tableIndex, true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			for (int index = 0; index < HIGH_SCORE_CNT; index++) {
				dataOutputStream.writeInt(serverIds[tableIndex][index]);
				dataOutputStream.writeInt(rankNumbers[tableIndex][index]);
				dataOutputStream.writeUTF(names[tableIndex][index]);
				dataOutputStream.writeUTF(passwords[tableIndex][index]);
				dataOutputStream.writeInt(scores[tableIndex][index]);
				dataOutputStream.writeBoolean(slotFilled[tableIndex][index]);
				dataOutputStream.writeBoolean(slotEditable[tableIndex][index]);
			}

			dataOutputStream.writeUTF(currentName);
			// -1 means this run has no record id yet, so a record is added and its id kept. Later
			// saves overwrite that record.
			if (recordIds[tableIndex] == -1) {
				recordIds[tableIndex] = recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0,
						byteArrayOutputStream.toByteArray().length);
			} else {
				recordStore.setRecord(recordIds[tableIndex], byteArrayOutputStream.toByteArray(), 0,
						byteArrayOutputStream.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable throwable) {
			}
		}
	}

	/**
	 * Maps taps onto the same actions as keys. Edit modes pick the field and the on-screen key,
	 * the list view uses screen regions as directions, and message screens treat any tap as a key
	 * press.
	 */
	protected final void handlePointer(int x, int y) {

		switch (mode) {
		case EDIT_NAME:
		case EDIT_PASSWORD:
			// A tap on the name row or the footer row selects that field for editing. This works
			// in either edit mode.
			if (x >= listX && x < listX + listWidth) {
				if (y >= rowTextY && y < rowTextY + rowHeight) {
					beginEdit(nameText.toString(), passwordText.toString(), 0);
				}
				if (y >= footerTextY && y < footerTextY + rowHeight) {
					beginEdit(nameText.toString(), passwordText.toString(), 1);
				}
			}
			// on-screen keyboard: rows of 10, 9 and 7 keys, then the space bar
			if (y > GameScreen.screenHeight - keyboardHeight && y < GameScreen.screenHeight - cellWidth) {
				// Only the top four of the keyboard's six cell rows have keys. The band ends one
				// cell above the screen bottom, so keyRow is 0 to 4.
				keyRow = (y - (GameScreen.screenHeight - keyboardHeight)) / cellWidth;
				// Example: keyboardLeft 10, x 100 gives (100-10)/34 = 2, which is "E". Only
				// hoveredKey is set here; no letter is typed by this method.
				if (keyRow == 0 && x > keyboardLeft && x < keyboardLeft + 10 * cellWidth) {
					hoveredKey = (x - keyboardLeft) / cellWidth;
				}

				if (keyRow == 1 && x > keyboardLeft + (cellWidth >> 1) && x < keyboardLeft + (cellWidth >> 1) + 9 * cellWidth) {
					hoveredKey = 10 + (x - (keyboardLeft + (cellWidth >> 1))) / cellWidth;
				}

				if (keyRow == 2 && x > (keyboardLeft + cellWidth) + (cellWidth >> 1) && x < (keyboardLeft + cellWidth) + (cellWidth >> 1) + 7 * cellWidth) {
					hoveredKey = 19 + (x - keyboardLeft - cellWidth - (cellWidth >> 1)) / cellWidth;
				}

				// The space bar is 7 cells wide and starts 2.5 cells in.
				if (keyRow == 3 && x > (keyboardLeft + (cellWidth << 1)) + (cellWidth >> 1) && x < (keyboardLeft + (cellWidth << 1)) + (cellWidth >> 1) + 7 * cellWidth) {
					hoveredKey = 26;
				}
			}
			break;

		case SHOW:
			// The top third scrolls up, the bottom third above the footer row scrolls down, and
			// the middle third's left and right 120 pixels switch tables.
			int band = GameScreen.screenHeight / 3;
			int bottomMargin = Game.gameScreen.rowHeight;
			if (y < band) {
				handleKey(Canvas.KEY_NUM2);
			}
			if (y >= GameScreen.screenHeight - band && y < GameScreen.screenHeight - bottomMargin) {
				handleKey(Canvas.KEY_NUM8);
			}
			if (y >= band && y < band * 2) {
				if (x < 120) {
					handleKey(Canvas.KEY_NUM4);
				}
				if (x >= 240) {
					handleKey(Canvas.KEY_NUM6);
				}
			}
			break;

		case PASSWORD_NEEDED:
		case SERVICE_ERROR:
		case REFUSED:
			// Digit 5 reaches the message cases of handleKey, which react to any key.
			handleKey(Canvas.KEY_NUM5);
			break;
		}
	}

}
