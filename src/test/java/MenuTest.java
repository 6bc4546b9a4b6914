import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.data.GameData;
import game.engine.StageData;
import game.engine.StageScreen;
import java.lang.reflect.Field;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** Drives the real MIDlet by key events from the logo through the main menu, its sub screens and
 * loading to the stage select; also checks the packed image loader and the save record. */
public class MenuTest {
	private GameHarness h;

	@After
	public void stop() {
		if (h != null) {
			h.stop();
		}
	}

	/** Taps each key and waits one more frame, so the game has handled it even if the press came
	 * between its input step and its repaint. */
	private void key(int... codes) {
		for (int code : codes) {
			h.tap(code, 1);
			h.waitFrames(1);
		}
	}

	/** Taps keys[2i] and expects value to be keys[2i + 1] after it. */
	private void steps(IntSupplier value, int... keys) {
		for (int i = 0; i < keys.length; i += 2) {
			key(keys[i]);
			assertEquals("after key " + i / 2 + " (" + keys[i] + ")", keys[i + 1], value.getAsInt());
		}
	}

	/** Waits until the game leaves the state (and a frame more, as the logo sets state 4 before
	 * initSave and the cursor) and returns the highest frame counter gameState[0] seen in it. */
	private int counterUntilLeaving(int state, int maxFrames) {
		int[] max = { 0 };
		h.waitUntil(() -> {
			int counter = h.game.gameState[0];
			max[0] = h.game.state == state ? Math.max(max[0], counter) : max[0];
			return h.game.state != state;
		}, maxFrames);
		h.waitFrames(1);
		return max[0];
	}

	private void toMenu() {
		counterUntilLeaving(StageScreen.STATE_SPLASH, 70);
	}

	/** subMode and cursor are package-private in game.engine. */
	private int sub() {
		return (Integer) field(h.game, "subMode");
	}

	private void assertMenu(int cursor) {
		assertEquals(StageScreen.STATE_MENU, h.game.state);
		assertEquals(StageScreen.SUB_MAIN, sub());
		assertEquals(cursor, field(h.game, "cursor"));
	}

	private static Object field(Object owner, String name) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void freshStartShowsLogoThenMenuOnEntry0AndNewGameLoadsToStageSelect() throws Exception {
		h = new GameHarness();
		assertEquals(StageScreen.STATE_SPLASH, h.game.state);
		assertNull(field(h.game, "musicPlayer"));
		int logoFrames = counterUntilLeaving(StageScreen.STATE_SPLASH, 70);
		assertTrue("logo frames " + logoFrames, logoFrames >= 58 && logoFrames <= 60);
		assertMenu(0);
		assertEquals(false, h.game.hasSave);
		assertEquals(0, h.game.volumeLevel);
		// The menu track is loaded (which one is not visible; it stays silent at volume 0).
		assertNotNull(field(h.game, "musicPlayer"));

		// Six entries, wrapping both ways.
		steps(() -> (Integer) field(h.game, "cursor"), GameHarness.UP, 5, GameHarness.DOWN, 0, '8', 1, '8', 2, '8', 3,
				'8', 4, '8', 5, '8', 0, '2', 5, '2', 4);
		key(GameHarness.DOWN, GameHarness.DOWN);
		assertMenu(0);

		// Without a save, entry 0 goes straight to loading, with a story tip.
		StageData.spriteSizes = null;
		StageData.levelData = null;
		StageData.tileSizes = null;
		h.game.gameState[58] = 3;
		key(GameHarness.FIRE);
		assertEquals(StageScreen.STATE_LOADING, h.game.state);
		assertTrue("tip " + h.game.gameState[62], h.game.gameState[62] >= 0 && h.game.gameState[62] <= 3);
		int loadingFrames = counterUntilLeaving(StageScreen.STATE_LOADING, 70);
		assertTrue("loading frames " + loadingFrames, loadingFrames >= 58 && loadingFrames <= 60);
		assertEquals(StageScreen.STATE_STAGE_SELECT, h.game.state);
		// Step 2 makes the players, 3 the shared sprites and their sizes, 5 the empty stage caches
		// and 6 the scene's own images; 8 reads the record back (no stage past 0 open).
		assertEquals(2, ((Object[]) field(h.game, "players")).length);
		Object[][] scene = (Object[][]) field(h.game, "sceneImages");
		assertTrue(scene[0].length > 0 && scene[0][0] != null && scene[1][0] != null);
		assertEquals(37, StageData.spriteSizes.length);
		assertTrue(StageData.spriteSizes[0][0] > 0 && StageData.spriteSizes[36][1] > 0);
		assertEquals(8, StageData.levelData.length);
		assertNull(StageData.levelData[0]);
		assertEquals(6, StageData.tileSizes.length);
		assertEquals(0, h.game.gameState[58]);

		// Only stage 0 is open, so neither direction moves.
		key(GameHarness.DOWN, GameHarness.UP);
		assertEquals(0, h.game.gameState[0]);
		assertEquals(0, h.game.gameState[1]);
		key(GameHarness.SOFT_7);
		assertMenu(0);
	}

	@Test
	public void withSaveMenuStartsOnEntry1ContinueKeepsItAndNewGameAsksBeforeWiping() throws Exception {
		h = new GameHarness();
		toMenu();
		// The first run wrote the default record, so the next start finds a save.
		h.restart();
		toMenu();
		assertMenu(1);
		assertEquals(true, h.game.hasSave);

		// Entry 1 keeps the save: loading reads stage 2 back although memory says 0.
		h.game.gameState[58] = 2;
		h.game.writeSave();
		h.game.gameState[58] = 0;
		key(GameHarness.FIRE);
		assertEquals(StageScreen.STATE_LOADING, h.game.state);
		h.waitUntil(() -> h.game.state == StageScreen.STATE_STAGE_SELECT, 70);
		assertEquals(2, h.game.gameState[58]);

		// The stage select slides one stage a press and stays within 0..2.
		int[][] moves = { { GameHarness.DOWN, 1 }, { GameHarness.DOWN, 2 }, { '8', 2 }, { GameHarness.UP, 1 },
				{ '2', 0 }, { GameHarness.UP, 0 } };
		for (int[] move : moves) {
			int before = h.game.gameState[0];
			key(move[0]);
			assertEquals(move[1], h.game.gameState[0]);
			assertEquals("sliding", before != move[1], h.game.gameState[1] > 0);
			h.waitUntil(() -> h.game.gameState[1] == 0, 10);
		}
		key(GameHarness.SOFT_7);
		assertMenu(1);

		// Entry 0 asks first; the soft key goes back without touching the save.
		key(GameHarness.UP, GameHarness.FIRE);
		assertEquals(StageScreen.STATE_MENU, h.game.state);
		assertEquals(StageScreen.SUB_CONFIRM_NEW, sub());
		key(GameHarness.SOFT_7);
		assertMenu(1);
		assertEquals(2, h.game.gameState[58]);

		// Confirming with 5 wipes the save and goes on to loading, which reads the wiped record.
		key(GameHarness.UP, GameHarness.FIRE);
		assertEquals(StageScreen.SUB_CONFIRM_NEW, sub());
		key('5');
		assertEquals(StageScreen.STATE_LOADING, h.game.state);
		h.waitUntil(() -> h.game.gameState[0] > 8, 12);
		assertEquals(StageScreen.STATE_LOADING, h.game.state);
		assertEquals(0, h.game.gameState[58]);
	}

	@Test
	public void soundHelpAndAboutReturnToTheMenuAndExitEndsTheMidlet() throws Exception {
		h = new GameHarness();
		toMenu();
		key(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
		assertEquals(StageScreen.SUB_SOUND, sub());
		steps(() -> h.game.volumeLevel, GameHarness.LEFT, 0, GameHarness.UP, 1, GameHarness.RIGHT, 2, '2', 3, '6', 4,
				GameHarness.UP, 5, GameHarness.RIGHT, 5, GameHarness.DOWN, 4, GameHarness.LEFT, 3, '8', 2, '4', 1,
				GameHarness.DOWN, 0, GameHarness.LEFT, 0, GameHarness.UP, 1);
		key('5');
		assertMenu(0);
		assertEquals(1, h.game.volumeLevel);

		// Help pages run 0..controlsHelp.length / itemsPerPage.
		key(GameHarness.UP, GameHarness.UP, GameHarness.UP);
		assertMenu(3);
		key(GameHarness.FIRE);
		assertEquals(StageScreen.SUB_HELP, sub());
		assertEquals(1, GameData.controlsHelp.length / h.game.itemsPerPage);
		steps(() -> h.game.listScroll, GameHarness.UP, 0, GameHarness.DOWN, 1, '8', 1, '2', 0, GameHarness.UP, 0);
		key(GameHarness.SOFT_7);
		assertMenu(0);

		key(GameHarness.UP, GameHarness.UP, GameHarness.FIRE);
		assertEquals(StageScreen.SUB_ABOUT, sub());
		key(GameHarness.SOFT_7);
		assertMenu(0);

		key(GameHarness.UP);
		assertMenu(5);
		key(GameHarness.FIRE);
		h.waitUntil(() -> GameMIDlet.instance == null, 10);
		assertTrue(h.game.quit);
	}

	private static int pngInt(byte[] packed, int at) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = value << 8 | (packed[at + i] - 1) & 0xff;
		}
		return value;
	}

	@Test
	public void packedImageFilesLoadEveryImageTheirSizesList() throws Exception {
		h = new GameHarness();
		String[] paths = (String[]) field(h.game, "imagePaths");
		int[][] sizes = (int[][]) field(h.game, "imageSizes");
		assertEquals(paths.length, sizes.length);
		for (int file = 0; file < paths.length; file++) {
			int n = sizes[file].length;
			if (n == 0) {
				continue;
			}
			Image[] images = h.game.loadImageSlice(file, 0, n - 1);
			assertEquals(paths[file], n, images.length);
			// Each image is a PNG stored with every byte raised by one; its header gives the size.
			byte[] packed = MenuTest.class.getResourceAsStream(paths[file]).readAllBytes();
			for (int i = 0, at = 0; i < n; at += sizes[file][i++]) {
				String which = paths[file] + " image " + i;
				assertEquals(which, sizes[file][i] > 0, images[i] != null);
				if (images[i] != null) {
					assertEquals(which, pngInt(packed, at + 16), images[i].getWidth());
					assertEquals(which, pngInt(packed, at + 20), images[i].getHeight());
				}
			}
		}
	}

	@Test
	public void saveRecordSurvivesARestart() throws Exception {
		h = new GameHarness();
		toMenu();
		int[] slots = { 58, 65, 66, 57, 52, 53, 54, 55, 56 };
		int[] values = { 5, 7, 1234, 3, 4, 2, 1, 5, 3 };
		for (int i = 0; i < slots.length; i++) {
			h.game.gameState[slots[i]] = values[i];
		}
		h.game.writeSave();
		h.restart();
		// The logo leaves these slots alone, so the record is read during it. loadSave also fills
		// the players and the skill table, which loading step 2 creates.
		h.game.loadStage(2);
		h.game.loadSave();
		assertArrayEquals(values, IntStream.of(slots).map(slot -> h.game.gameState[slot]).toArray());
	}
}
