/*
 * Loads all eight stages through StageScreen's own loaders, and for each section its map and its
 * script. It checks that every kind, frame set, tile, condition, action and dialogue index they
 * hold points at data that exists. The dialogues array is filled across all scripts and checked
 * last, so some script must open each dialogue. A second test checks that each move frame of all
 * 14 kinds has an image in its frame set's file.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import game.data.GameData;

/**
 * Loads every stage table, map and script through StageScreen's own loaders and checks that every
 * index they hold lands on something that exists.
 */
public class StageContentTest {
	StageScreen screen = new StageScreen(null);

	@Test
	public void everyStageLoadsWholeWithEveryIndexInRange() throws Exception {
		// cameraData and an empty levelData are set before loading, as RulesTest does for
		// spawnWave.
		screen.cameraData = new int[9];
		StageData.levelData = new int[8][][][][];
		boolean[] dialogues = new boolean[GameData.dialogue.length];
		for (int stage = 0; stage < 8; stage++) {
			screen.loadStageData(stage);
			int[][][][] sections = StageData.levelData[stage];
			assertNotNull("stage " + stage, sections);
			for (int section = 0; section < sections.length; section++) {
				String where = "stage " + stage + " section " + section;
				// Part 0 of a section holds the header {scene, script, map, track} in row 0 and
				// the frame sets to load in row 1.
				int[] header = sections[section][0][0];
				int scene = header[0];
				assertTrue(where, scene >= 0 && scene < 6 && header[3] >= 0 && header[3] <= 6);
				for (int character : sections[section][0][1]) {
					assertTrue(where, character >= 0 && character < 14);
				}
				// Parts from 1 on are waves: row 0 the {left, right} bounds, at least a screen
				// wide, then one {kind, x, y, drop} row per monster, kind 0 excluded.
				for (int k = 1; k < sections[section].length; k++) {
					int[][] wave = sections[section][k];
					assertTrue(where, wave[0][1] - wave[0][0] >= screen.screenWidth);
					for (int row = 1; row < wave.length; row++) {
						assertTrue(where, wave[row][0] >= 1 && wave[row][0] < 14 && wave[row][3] >= 0 && wave[row][3] <= 2);
						// A monster's frame set must be among those the section loads.
						assertTrue(where + " kind loaded", contains(sections[section][0][1], StageData.frameSets[wave[row][0]]));
					}
				}

				// loadMapHeader must return 0; each cell's tile index must have an image in file 4
				// + scene.
				assertEquals(where, 0, screen.loadMapHeader(header[2], scene));
				assertTrue(where, screen.mapLayers >= 8);
				for (int layer = 0; layer < 8; layer++) {
					for (int[] cell : screen.mapCells[layer]) {
						assertTrue(where + " tile " + cell[0], screen.imageSizes[4 + scene][cell[0]] > 0);
					}
				}

				checkScript(header[1], dialogues);
			}
		}

		for (int d = 0; d < dialogues.length; d++) {
			assertTrue("dialogue " + d + " shown", dialogues[d]);
		}
	}

	@Test
	public void everyMoveFrameOfEveryKindHasAnImage() {
		for (int kind = 0; kind < 14; kind++) {
			int set = StageData.frameSets[kind];
			// The frame set's file holds one image per hitbox row of that set.
			assertEquals(screen.imageSizes[11 + set].length, StageData.hitboxes[set].length);
			for (int[][] action : StageData.moveFrames[StageData.characterTypes[kind]]) {
				assertTrue(action.length > 0);
				for (int[] step : action) {
					assertTrue("kind " + kind + " frame " + step[0], screen.imageSizes[11 + set][step[0]] > 0);
				}
			}
		}
	}

	/**
	 * Block row 0 holds condition indices and row 1 action indices, 0 for an empty slot. Indices
	 * are signed bytes, so the >= 0 checks also catch values that wrapped negative.
	 */
	void checkScript(int script, boolean[] dialogues) throws Exception {
		Method load = StageScreen.class.getDeclaredMethod("loadScriptData", int.class);
		load.setAccessible(true);
		load.invoke(screen, script);
		byte[][][] blocks = (byte[][][]) field("scriptBlocks");
		for (byte[][] block : blocks) {
			for (byte condition : block[0]) {
				assertTrue(condition >= 0 && condition < screen.conditionTable.length);
				int[] row = screen.conditionTable[condition];
				assertTrue("script " + script, condition == 0 || row[1] >= 1 && row[1] <= 3 && row[4] % 10 == 0);
			}
			for (byte action : block[1]) {
				assertTrue(action >= 0 && action < screen.actionTable.length);
				int[] row = screen.actionTable[action];
				assertTrue("script " + script, action == 0 || row[1] >= 1 && row[1] <= 4);
				// An action that writes gameState[18] marks dialogue row[4] as shown.
				if (action > 0 && row[1] == 3 && row[2] == 18) {
					dialogues[row[4]] = true;
				}
			}
		}
	}

	/**
	 * Unlike RulesTest's helper, this returns the field's current value on screen.
	 */
	Object field(String name) throws Exception {
		Field f = StageScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(screen);
	}

	/**
	 * Linear search; an empty array gives false.
	 */
	static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}
}
