package game.engine;

/**
 * A fixed 240x200 view with its centre at 120,100.
 */
public class Camera {
	public int[] frameOffsets;
	public int scrollY;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int screenWidth;
	public int scrollX;
	public int posY;
	public int offsetX;
	public int frameHeight;
	public int marginY;
	public int tableIndex;
	public int level;
	public int baseY;
	public int actorIndex;
	public int groundY;
	public int originX;

	public void reset() {
		scrollX = 0;
		scrollY = 0;
		posY = -2;
		screenWidth = 240;
		screenHeight = 200;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		baseY = 0;
		// The ground sits 48 below baseY.
		groundY = baseY + 48;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void loadFrame(int set, int frame, int slot) {
		// Reads row slot + 1, so slot 0 uses the frame's second row.
		actorIndex = StageData.levelData[set][frame][slot + 1][0][0];
		offsetX = StageData.levelData[set][frame][slot + 1][0][1];
	}
}
