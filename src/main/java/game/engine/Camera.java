package game.engine;

public class Camera {
	public int[] frameOffsets;
	public int scrollY;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int screenWidth;
	public int scrollX;
	public int posY;
	public int rightBound;
	public int leftEdge;
	public int marginY;
	public int tableIndex;
	public int level;
	public int baseY;
	public int leftBound;
	public int groundY;
	public int rightEdge;

	public void reset() {
		scrollX = 0;
		scrollY = 0;
		posY = -2;
		screenWidth = 240;
		screenHeight = 200;
		// The centre is half the screen size, here 120 by 100.
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		baseY = 0;
		groundY = baseY + 48;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void loadWave(int stage, int section, int wave) {
		// Reads row wave + 1, so wave 0 uses the section's second row.
		leftBound = StageData.levelData[stage][section][wave + 1][0][0];
		rightBound = StageData.levelData[stage][section][wave + 1][0][1];
	}
}
