/**
 * The shooter and its shot. posX16 and posY16 hold the shot's position at 16 times the pixel
 * value, velX and velY move them each step. itemKind is the loaded piece, -1979 for none.
 */
final class Player2 {
	int x;
	int y;
	int originX;
	int originY;
	int angle;
	/** 1 while the launch animation plays. */
	int mode;
	int frame;
	int trailLength;
	int timer;
	/** Wall bounces of the shot in flight; they multiply its points. */
	int hits;
	int posX16;
	int posX;
	int posY16;
	int posY;
	int launchAngle;
	int bounceCount;
	int velX;
	int velY;
	int itemKind = -1979;
	int displayScore;
	int minX;
	int maxX;

	void addScore(int points) {
		this.displayScore += points;
		GameScreen.gameState.statsDirty = true;
	}
}
