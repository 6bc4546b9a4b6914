package game.engine;

/**
 * Static character, move, attack and skill tables, indexed by kind 0..13 (0 the player, 8 the
 * summoned companion) or by frame set 0..13 (the character images c_*.png). The stage tables in
 * levelData are read from the stage files at run time, with scriptCounts giving their shape.
 */
public class StageData {
	/**
	 * {width, height} of each shared sprite, copied in by StageScreen.loadSceneImages.
	 */
	public static int[][] spriteSizes;
	/**
	 * [stage][section][k][row][col]: k 0 is the section header, k w + 1 is wave w. Filled by
	 * StageScreen.loadStageData.
	 */
	public static int[][][][][] levelData;
	/**
	 * {width, height} of every tile per scene, filled by StageScreen.loadLevelImages.
	 */
	public static int[][][] tileSizes;

	/**
	 * Row lengths of levelData[stage][section][k]: the header has a row of four and a row of
	 * characters, and every wave a row of two bounds and a row of four per monster.
	 */
	public static int[][][][] scriptCounts = {
			{ { { 4, 2 }, { 2 }, { 2, 4, 4 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 }, { 2, 4, 4, 4 } } },
			{ { { 4, 2 }, { 2, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4, 4, 4 } }, { { 4, 3 }, { 2, 4, 4, 4 } }, { { 4, 3 }, { 2, 4, 4 }, { 2, 4, 4, 4 } } },
			{ { { 4, 3 }, { 2, 4, 4 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } } },
			{ { { 4, 3 }, { 2, 4, 4, 4 }, { 2, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } } },
			{ { { 4, 2 }, { 2, 4, 4, 4 } }, { { 4, 3 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 }, { 2, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } } },
			{ { { 4, 2 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 } } },
			{ { { 4, 3 }, { 2, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 } }, { { 4, 3 }, { 2, 4, 4 }, { 2, 4, 4 }, { 2, 4, 4, 4 } } },
			{ { { 4, 3 }, { 2, 4, 4 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4, 4 } }, { { 4, 2 }, { 2, 4, 4 } } } };

	public static byte[] frameSets = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	public static byte[] characterTypes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	/**
	 * Hit points. The player's come from GameData.levelStats instead, which cut the top level's
	 * life given here to the player's level.
	 */
	public static int[] maxLives = { 3000, 300, 400, 350, 300, 600, 500, 900, 600, 800, 1300, 2000, 450, 650 };
	public static int[] weights = { 10, 9, 12, 9, 8, 10, 9, 14, 10, 12, 16, 12, 10, 10 };
	public static int[] defenses = { 10, 9, 12, 9, 8, 10, 9, 14, 10, 12, 16, 12, 10, 10 };
	/**
	 * Shadow shape: 0 large, 1 small.
	 */
	public static int[] shadowShapes = { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 };
	/**
	 * Frames an AI attack holds before the monster chooses again.
	 */
	public static int[] attackIntervals = { 2, 2, 3, 2, 2, 3, 2, 3, 2, 3, 4, 2, 2, 2 };
	/**
	 * {reach x, reach y} of moves 2 and 3.
	 */
	public static int[][][] attackRanges = { { { 24, 6 }, { 24, 6 } }, { { 24, 6 }, { 28, 6 } },
			{ { 22, 6 }, { 26, 6 } }, { { 110, 6 }, { 40, 16 } }, { { 140, 5 }, { 140, 5 } },
			{ { 26, 6 }, { 30, 8 } }, { { 120, 6 }, { 160, 40 } }, { { 26, 6 }, { 120, 6 } },
			{ { 24, 6 }, { 24, 6 } }, { { 26, 6 }, { 34, 6 } }, { { 30, 8 }, { 34, 8 } },
			{ { 24, 6 }, { 24, 6 } }, { { 110, 6 }, { 110, 6 } }, { { 120, 6 }, { 160, 40 } } };
	public static int[][] maxSpeeds = { { 6, 3 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 3, 2 }, { 4, 2 }, { 3, 2 },
			{ 4, 2 }, { 5, 3 }, { 4, 2 }, { 3, 1 }, { 6, 3 }, { 3, 2 }, { 3, 2 } };
	public static int[] ticksPerFrame = { 1, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2 };
	/**
	 * Experience a kill gives the player.
	 */
	public static int[] experiences = { 0, 150, 200, 200, 180, 400, 300, 600, 0, 500, 900, 0, 260, 360 };
	/**
	 * Row of attackBoxes for each of the 14 actions, 0 for none.
	 */
	public static byte[][] attackIndices = { { 0, 0, 2, 2, 2, 2, 3, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 6, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Per row and step of the action: {power (negative: a shot of that power), hit frame (-1: own
	 * box), hit x, hit height}. Rows 1..3 strike on step 2, rows 4 and 5 shoot on step 1, and
	 * row 6 shoots on steps 1 and 2.
	 */
	public static int[][][] attackBoxes = { {},
			{ { 0, -1, 0, 0 }, { 0, -1, 0, 0 }, { 20, -1, 0, 0 }, { 0, -1, 0, 0 } },
			{ { 0, -1, 0, 0 }, { 0, -1, 0, 0 }, { 30, -1, 0, 0 }, { 0, -1, 0, 0 } },
			{ { 0, -1, 0, 0 }, { 0, -1, 0, 0 }, { 40, -1, 0, 0 }, { 0, -1, 0, 0 } },
			{ { 0, -1, 0, 0 }, { -20, -1, 0, 0 }, { 0, -1, 0, 0 }, { 0, -1, 0, 0 } },
			{ { 0, -1, 0, 0 }, { -30, -1, 0, 0 }, { 0, -1, 0, 0 }, { 0, -1, 0, 0 } },
			{ { 0, -1, 0, 0 }, { -20, -1, 0, 0 }, { -20, -1, 0, 0 }, { 0, -1, 0, 0 } } };
	/**
	 * HUD portrait (an image of a1.h) per kind.
	 */
	public static int[] monsterClass = { 51, 52, 53, 54, 55, 56, 57, 58, 59, 52, 53, 51, 54, 57 };
	/**
	 * [2] and [3]: the kind may use move 2 and move 3.
	 */
	public static byte[][] monsterFlags = { { 0, 0, 1, 1 }, { 0, 0, 1, 1 }, { 0, 0, 1, 1 }, { 0, 0, 1, 1 },
			{ 0, 0, 1, 0 }, { 0, 0, 1, 1 }, { 0, 0, 1, 1 }, { 0, 0, 1, 1 }, { 0, 0, 1, 0 }, { 0, 0, 1, 1 },
			{ 0, 0, 1, 1 }, { 0, 0, 1, 1 }, { 0, 0, 1, 0 }, { 0, 0, 1, 1 } };
	/**
	 * [skill][power, cost, duration] = {base, step per level}.
	 */
	public static int[][][] skillCurves = { { { 30, 10 }, { 20, 2 }, { 0, 0 } }, { { 40, 10 }, { 40, 4 }, { 30, 10 } },
			{ { 0, 0 }, { 50, 5 }, { 100, 20 } }, { { 0, 0 }, { 60, 5 }, { 300, 60 } } };

	/**
	 * Images of every frame set, indexed by set then frame: {width, height, anchor x, anchor
	 * height, inner left, inner right}. All character frames share one placeholder size.
	 */
	public static int[][][] hitboxes;
	/**
	 * [type][action 0..13][step] = {frame, dx, height}, built from STEPS and each type's frames.
	 */
	public static int[][][][] moveFrames;

	/**
	 * Image count of each frame set, as in StageScreen.imageSizes.
	 */
	static final int[] FRAME_COUNTS = { 33, 10, 7, 6, 6, 11, 12, 21, 10, 12, 7, 4, 6, 12 };
	static final int[] BODY = { 32, 48, 16, 0, 8, 24 };
	/**
	 * Frames with an image, per type. Type 9 leaves out frames 5 and 6, which stage 7 releases.
	 */
	static final int[][] FRAMES = { { 0, 1, 2, 3, 4, 8, 9, 10, 11, 12 }, { 0, 1, 2, 3, 6, 8, 9 },
			{ 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
			{ 0, 1, 2, 5, 6, 7, 8, 9, 10, 11 }, { 1, 2, 3, 4, 6, 7, 9, 11, 13, 15 }, { 5, 6, 7 },
			{ 0, 2, 7, 8, 9, 10, 11 }, { 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3, 4, 5 },
			{ 0, 1, 2, 5, 6, 7, 8, 9, 10, 11 } };
	/**
	 * Steps of each action as {position in the type's frame list, dx, height}: 0 idle, 1 walk,
	 * 2..6 swings, 7 casting, 8 beaten, 9 hurt, 10 knocked back, 11 dying, 12 knocked down (16
	 * steps, since deaths wait for steps 13 and 15), 13 rising.
	 */
	static final int[][][] STEPS = { { { 0, 0, 0 }, { 0, 0, 0 } },
			{ { 1, 0, 0 }, { 2, 0, 0 }, { 1, 0, 0 }, { 2, 0, 0 } },
			{ { 3, 0, 0 }, { 4, 2, 0 }, { 4, 2, 0 }, { 3, 0, 0 } },
			{ { 5, 0, 0 }, { 6, 2, 0 }, { 6, 2, 0 }, { 5, 0, 0 } },
			{ { 3, 0, 0 }, { 5, 3, 0 }, { 6, 3, 0 }, { 3, 0, 0 } },
			{ { 4, 0, 0 }, { 6, 3, 4 }, { 5, 3, 0 }, { 4, 0, 0 } },
			{ { 5, 0, 0 }, { 4, 4, 8 }, { 6, 4, 0 }, { 3, 0, 0 } },
			{ { 7, 0, 0 }, { 7, 0, 0 }, { 7, 0, 0 }, { 7, 0, 0 } },
			{ { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 }, { 8, 0, 0 } },
			{ { 8, 3, 0 }, { 8, 2, 0 }, { 8, 0, 0 } },
			{ { 8, 6, 0 }, { 8, 5, 0 }, { 8, 4, 0 }, { 8, 3, 0 }, { 8, 2, 0 }, { 8, 1, 0 } },
			{ { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 } },
			{ { 8, 4, 0 }, { 8, 4, 8 }, { 8, 4, 14 }, { 8, 4, 16 }, { 8, 4, 14 }, { 8, 4, 8 }, { 9, 2, 0 },
					{ 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 }, { 9, 0, 0 },
					{ 9, 0, 0 }, { 9, 0, 0 } },
			{ { 9, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } } };

	static {
		hitboxes = new int[FRAME_COUNTS.length][][];
		moveFrames = new int[FRAMES.length][STEPS.length][][];
		for (int set = 0; set < FRAME_COUNTS.length; set++) {
			hitboxes[set] = new int[FRAME_COUNTS[set]][];
			for (int frame = 0; frame < FRAME_COUNTS[set]; frame++) {
				hitboxes[set][frame] = BODY;
			}
		}

		for (int type = 0; type < FRAMES.length; type++) {
			for (int action = 0; action < STEPS.length; action++) {
				moveFrames[type][action] = new int[STEPS[action].length][];
				for (int step = 0; step < STEPS[action].length; step++) {
					int[] s = STEPS[action][step];
					moveFrames[type][action][step] = new int[] { FRAMES[type][s[0] % FRAMES[type].length], s[1], s[2] };
				}
			}
		}
	}
}
