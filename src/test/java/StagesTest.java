import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.StageData;
import game.engine.StageScreen;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

/**
 * Plays stages II..VIII (gameState[4] 1..7) and the ending through the real MIDlet. To be quick the
 * player here kills every monster inside the camera bounds the way the game's own death starts
 * (anchorX below 0; in respawn mode 6 the boss only after 100 frames, in mode 2 one monster every 20
 * frames, in phase 3 after 30), keeps player 0's hit points full, walks right while a new wave locks
 * the camera, taps through dialogues, steers the phase-2 lightning onto a monster, and shortens a
 * countdown (gameState[41]) once it has run 30 frames. Sections, waves, scripts and stage ends all
 * come from the game. Actor fields are package-private (and this class cannot be in game.engine with
 * GameHarness in the default package), so they are read and written by reflection.
 */
public class StagesTest {
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	static {
		// Copies everything printed, so a stack trace from the game or the paint thread fails the test.
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
	}

	static PrintStream tee(PrintStream original) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				original.write(b);
				synchronized (console) {
					console.write(b);
				}
			}
		}, true);
	}

	GameHarness h;
	/** What playing showed, such as "bar 2.1.0" (stage.section.wave) or "mode 6 2.1" (stage.section). */
	final Set<String> seen = new TreeSet<>();
	/** Waves as "stage.section.wave" in the order they were spawned, and dialogue ids as they opened. */
	final List<String> waves = new ArrayList<>();
	final List<Integer> talks = new ArrayList<>();
	Object wave;
	int waveFrames, countdownFrames, held, lastMark, lastAimX, lastAimY;
	final int[] lastHp = new int[8], lastY = new int[8], outside = new int[8];
	boolean scriptChecked;

	@After
	public void stop() {
		if (h != null) {
			h.stop();
		}
		String printed;
		synchronized (console) {
			printed = console.toString();
			console.reset();
		}
		for (String line : printed.split("\n")) {
			assertFalse(line, line.startsWith("java.lang.") || line.startsWith("Exception in thread"));
		}
	}

	@Test
	public void stagesTwoToEightAreChosenPlayedThroughAndUnlockAndSaveTheNext() throws Exception {
		h = new GameHarness();
		h.enterStage(1); // unlocks stage II only; every later stage is unlocked by the save
		for (int stage = 1; stage <= 7; stage++) {
			if (stage > 1) {
				h.restart();
				choose(stage);
			}
			assertEquals(stage, g()[4]);
			waves.clear();
			playStage();
			List<String> expected = new ArrayList<>();
			for (int section = 0; section < StageData.scriptCounts[stage].length; section++) {
				for (int w = 1; w < StageData.scriptCounts[stage][section].length; w++) {
					expected.add(stage + "." + section + "." + (w - 1));
				}
			}
			assertEquals(expected, waves);
			assertEquals(Math.min(stage + 1, 7), g()[58]);
		}
		assertEquals(StageScreen.STATE_SCROLL, h.game.state);
	}

	@Test
	public void scriptedEventsShowAndPlayAsTheirCodeSays() throws Exception {
		h = new GameHarness();
		h.enterStage(0); // stage I's hint boxes: the first waits for right, the second for left
		h.waitUntil(() -> g()[38] == 1, 40);
		h.tap(GameHarness.RIGHT, 1);
		h.waitUntil(() -> g()[38] == 2, 5);
		h.tap(GameHarness.LEFT, 1);
		h.waitUntil(() -> g()[38] == 3, 5);
		h.restart();
		h.enterStage(1);
		while (h.game.state == StageScreen.STATE_PLAY) { // a cleared stage goes straight on to the next
			playStage();
		}
		assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), talks);
		for (String event : new String[] { "card 1", "card 2", "card 3", "card 4", "card 5", "card 6", "card 7",
				"mode 1 1.1", "return mode 1", "mode 2 1.2", "revive mode 2", "mode 3 2.0", "more living than slots in mode 3",
				"mode 6 2.1", "revive mode 6", "flash 2.1 boss down", "mode 5 3.1", "parked mode 5", "flash 3.2 boss down",
				"mode 4 4.0", "time 4.0", "revive summoned kind 5 mode 4", "phase 1 4.1", "time 4.1", "rain 4.1",
				"flash 4.3", "flash 4.3 boss down", "phase 2 5.0", "time 5.0", "bolt 5.0", "arrows move the aim",
				"struck by the steered lightning", "transformed 6.0 without magic", "phase 3 6.1", "time 6.1", "marker 6.1",
				"flash 6.3 boss down", "flash 7.2 boss down" }) {
			assertTrue(event + " in " + seen, seen.contains(event));
		}
		// Boss bars only where updateEnemies names them, the player transformed only in 6.0 and without
		// magic, and phase 3 keeps every living monster wandering (4) or attacking (3).
		List<String> only = new ArrayList<>();
		for (String event : seen) {
			if (event.contains("bar ") || event.startsWith("transformed") || event.startsWith("phase 3 ai")) {
				only.add(event);
			}
		}
		assertEquals(Arrays.asList("bar 2.1.0", "bar 3.2.0", "bar 4.3.0", "bar 6.3.2", "bar 7.2.0", "second bar 7.2.0",
				"transformed 6.0 without magic"), only);
	}

	@Test
	public void afterStageEightTheEndingScrollsTheWipePlaysAndTheMenuReturnsWithProgressSaved() throws Exception {
		h = new GameHarness();
		h.enterStage(7);
		playStage();
		assertEquals(StageScreen.STATE_SCROLL, h.game.state);
		assertEquals(1, h.game.slideKind);
		int y = h.game.slideY;
		h.waitFrames(10);
		assertTrue(h.game.slideY < y);
		h.tap('5', 1);
		h.waitUntil(() -> h.game.state == 14, 5);
		h.waitUntil(() -> h.game.state == StageScreen.STATE_MENU, 60);
		assertEquals(1, num(h.game, "cursor")); // "continue" is highlighted
		assertEquals(7, g()[58]);
		h.restart();
		choose(7);
	}

	int[] g() {
		return h.game.gameState;
	}

	/** From the start to the stage select, where the save must have unlocked this stage and no later one. */
	void choose(int stage) {
		h.toStageSelect();
		assertEquals(stage, g()[58]);
		for (int i = 0; i <= stage; i++) {
			h.tap(GameHarness.DOWN, 1);
			h.waitUntil(() -> g()[1] == 0, 10);
		}
		assertEquals(stage, g()[0]);
		h.tap(GameHarness.FIRE, 1);
		h.waitUntil(() -> h.game.state == StageScreen.STATE_PLAY && h.game.frameCounter > 0, 60);
	}

	/** Plays the stage that is running until the game leaves it, for the next stage or the ending. */
	void playStage() {
		int stage = g()[4];
		for (int frame = 0; h.game.state == StageScreen.STATE_PLAY && g()[4] == stage; frame++) {
			assertTrue("stage " + stage + " did not end; waves " + waves, frame < 4000);
			step();
			h.waitFrames(1);
		}
		hold(0);
		checkScriptRan();
	}

	void step() {
		int[] g = g();
		Object[] monsters = (Object[]) get(h.game, "monsters");
		Object player = ((Object[]) get(h.game, "players"))[0];
		Object camera = get(h.game, "camera");
		if (g[7] == 0 || g[8] == 0) { // the stage or section is loading: the script that ended must have run out
			checkScriptRan();
			return;
		}
		if (g[9] == 0) { // the wave is about to spawn
			return;
		}
		scriptChecked = false;
		String at = g[4] + "." + g[5];
		if (monsters != wave) {
			wave = monsters;
			waves.add(at + "." + g[6]);
			waveFrames = 0;
		}
		set(player, "anchorX", num(player, "maxLife"));
		if (g[22] == 1 && g[18] >= 0 && (talks.isEmpty() || talks.get(talks.size() - 1) != g[18])) {
			talks.add(g[18]);
		}
		note(g[16] > 0, "card " + g[4]);
		note(g[41] > 0, "time " + at);
		note(g[64] > 0, "flash " + at + (g[33] > 0 && g[31] <= 0 ? " boss down" : ""));
		note(g[40] > 0, "phase " + g[40] + " " + at);
		note(g[39] > 0, "mode " + g[39] + " " + at);
		note(g[33] > 0, "bar " + at + "." + g[6]);
		note(g[34] > 0, "second bar " + at + "." + g[6]);
		note(num(player, "input") == 11, "transformed " + at + (g[27] == 0 ? " without magic" : " with magic"));
		note(g[23] != lastMark, "marker " + at);
		lastMark = g[23];
		note(g[42] > monsters.length, "more living than slots in mode " + g[39]);
		for (Object effect : (Object[]) get(h.game, "effects")) {
			note(num(effect, "kind") > 0 && g[40] == 1 && num(effect, "team") < 0, "rain " + at);
			note(num(effect, "kind") > 0 && g[40] == 2 && num(effect, "ttl") == 400, "bolt " + at);
		}
		boolean locked = (Boolean) get(h.game, "cameraLocked");
		Object target = null;
		for (int i = 0; i < monsters.length; i++) {
			Object m = monsters[i];
			int hp = num(m, "anchorX"), x = num(m, "posX"), y = num(m, "posY");
			if (waveFrames > 0) {
				boolean summoned = num(m, "input") == 5 && g[39] == 4;
				note(lastHp[i] <= 0 && hp > 0, "revive " + (summoned ? "summoned kind 5 " : "") + "mode " + g[39]);
				note(lastY[i] > 10000 && y < 10000, "return mode " + g[39]);
				note(lastY[i] < 10000 && y > 10000, "parked mode " + g[39]);
				note(lastHp[i] > 0 && hp <= 0 && g[40] == 2, "struck by the steered lightning");
			}
			lastHp[i] = hp;
			lastY[i] = y;
			boolean alive = (Boolean) get(m, "active") && hp > 0 && y < 10000;
			boolean inside = x >= num(camera, "leftEdge") && x <= num(camera, "rightEdge");
			outside[i] = alive && !inside && !locked && g[3] == 0 && waveFrames > 0 ? outside[i] + 1 : 0;
			assertTrue("monster " + i + " of wave " + at + "." + g[6] + " stays out of bounds", outside[i] < 150);
			note(g[40] == 3 && alive && waveFrames > 0 && !Arrays.asList(3, 4, 6, 7).contains(num(m, "aiState")),
					"phase 3 ai " + num(m, "aiState"));
			boolean rising = num(m, "input") == 5 && num(m, "spawnTimer") > 0;
			boolean notYet = waveFrames == 0 || i == 0 && g[39] == 6 && waveFrames < 100 || g[39] == 2 && waveFrames < 20 * i
					|| g[40] == 3 && countdownFrames < 30;
			if (alive && inside && !rising && target == null) {
				target = m;
			}
			if (alive && inside && !rising && !notYet && g[3] == 0 && g[40] != 2) {
				set(m, "anchorX", -1);
			}
		}
		waveFrames++;
		countdownFrames = g[41] > 0 ? countdownFrames + 1 : 0;
		if (g[41] > 20 && countdownFrames > 30 && (g[40] != 2 || seen.contains("struck by the steered lightning"))) {
			g[41] = 20;
		}
		if (g[22] == 1 && g[3] == 1) {
			hold(0);
			h.tap(GameHarness.FIRE, 1);
		} else if (g[40] == 2 && target != null) {
			int dx = num(target, "posX") - g[59], dy = num(target, "posY") - g[60];
			note(countdownFrames > 1 && held != 0 && (g[59] != lastAimX || g[60] != lastAimY), "arrows move the aim");
			lastAimX = g[59];
			lastAimY = g[60];
			hold(dx > 6 ? GameHarness.RIGHT : dx < -6 ? GameHarness.LEFT : dy > 3 ? GameHarness.DOWN : dy < -3 ? GameHarness.UP : 0);
		} else {
			hold(locked ? GameHarness.RIGHT : 0);
		}
	}

	/** Every block after the one the script stopped at is empty padding. */
	void checkScriptRan() {
		if (!scriptChecked) {
			scriptChecked = true;
			byte[][][] blocks = (byte[][][]) get(h.game, "scriptBlocks");
			for (int b = num(h.game, "scriptStep"); b < blocks.length; b++) {
				assertEquals("block " + b + " of the script of " + g()[4] + "." + g()[5] + " never ran", "[0, 0, 0, 0][0, 0, 0, 0]",
						Arrays.toString(blocks[b][0]) + Arrays.toString(blocks[b][1]));
			}
		}
	}

	void hold(int key) {
		if (key != held) {
			if (held != 0) {
				h.release(held);
			}
			if (key != 0) {
				h.press(key);
			}
			held = key;
		}
	}

	void note(boolean happened, String event) {
		if (happened) {
			seen.add(event);
		}
	}

	static Field field(Object owner, String name) {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new AssertionError("no field " + name);
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	static void set(Object owner, String name, int value) {
		try {
			field(owner, name).setInt(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
