import javax.microedition.lcdui.Graphics;

/** What HighScoreTable asks of the screen that shows it. */
interface Renderable {
	void drawRow(Graphics g, int x, int y, int width, int height, boolean filled, boolean selected);

	void drawText(Graphics g, String text);

	void drawHeader(Graphics g, String text);

	void closeHighScores();

	String getText(int id);
}
