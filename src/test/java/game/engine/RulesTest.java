/*
 * Exercises Actor's action priorities, frame timing and hit boxes directly. It reaches
 * StageScreen's private combat, input, skill, script and wave methods through the reflective call
 * and field helpers. Most tests first build a small world with a camera whose left edge is 100, so
 * x positions that scripts read or write are posX less 100. Some tests replace static StageData
 * tables: hitboxes is put back in a finally block, while levelData stays as freshly loaded.
 */
package game.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import game.data.GameData;

/** The fight and script rules, on actors and a StageScreen without a canvas. */
public class RulesTest {
	/**
	 * JUnit builds a new RulesTest for each test method, so each test gets a fresh screen, but the
	 * static StageData tables are shared between tests.
	 */
	StageScreen s = new StageScreen(null);

	static Actor actor(int kind) {
		Actor a = new Actor();
		a.loadKind((byte) kind);
		return a;
	}

	@Test
	public void higherActionsInterruptLowerOnesWaitAndRunOutsGiveWay() {
		Actor m = actor(1);
		m.handleKey(Actor.IDLE);
		m.handleKey(Actor.WALK);
		assertEquals("WALK replaces a running IDLE though it ranks lower", Actor.WALK, m.actionType);
		m.handleKey(2);
		assertEquals("a swing (20) interrupts WALK (10)", 2, m.actionType);
		m.handleKey(Actor.WALK);
		m.handleKey(2);
		assertEquals("a lower request waits, the same one does not restart", 2, m.actionType);
		// Each handleKey call spends one tick, the starting one included: the swing began at 35,
		// then the waiting WALK and the repeated swing spent two more.
		assertEquals(m.totalTicks - 3, m.remainingTicks);
		m.handleKey(9);
		m.handleKey(9);
		assertEquals("hurt (40) interrupts and restarts for a monster", 9, m.actionType);
		// The second hurt restarts a monster's hurt, so only the restarting call's tick is spent.
		assertEquals(m.totalTicks - 1, m.remainingTicks);
		Actor p = actor(0);
		p.handleKey(9);
		p.handleKey(9);
		assertEquals("the player's hurt does not restart", p.totalTicks - 2, p.remainingTicks);
		// Lower WALK requests only wait, so they tick the player's hurt down to zero.
		while (p.remainingTicks > 0) {
			p.handleKey(Actor.WALK);
		}
		p.handleKey(Actor.WALK);
		assertEquals("a run-out action gives way to any request", Actor.WALK, p.actionType);
	}

	@Test
	public void framesStepEveryTicksPerFrameAndBoxesMirrorWithFacing() {
		Actor m = actor(1);
		int[][] walk = StageData.moveFrames[m.characterType][Actor.WALK];
		m.moveKey = 30;
		m.handleKey(Actor.WALK);
		// Each walk frame lasts two ticks; tick 5, for example, must show slot 5 / 2 = 2 and that
		// step's image index.
		assertEquals(2 * walk.length, m.totalTicks);
		for (int t = 1; t < m.totalTicks; t++) {
			m.handleKey(Actor.WALK);
			assertEquals("tick " + t, t / 2, m.frameSlot);
			assertEquals(walk[t / 2][0], m.frameIndex);
		}
		int[][][] body = StageData.hitboxes;
		// The clone is shallow, so replacing element 0 of the copy leaves the real table's rows
		// untouched.
		StageData.hitboxes = body.clone();
		int[][] frames = new int[body[0].length][];
		// Every frame of set 0 shares one row, so the boxes are the same whichever frame the swing
		// shows.
		Arrays.fill(frames, new int[] { 30, 40, 10, 0, 4, 20 });
		StageData.hitboxes[0] = frames;
		try {
			Actor p = actor(0);
			int power = 0;
			for (int dir = 10; dir <= 20; dir += 10) {
				p.dir = (byte) dir;
				p.posX = 100;
				p.setAction(2);
				while (p.frameSlot < 2) {
					p.tick();
				}
				int x = p.posX;
				// Facing 10 mirrors facing 20 about posX: an edge pair (+a, +b) becomes (-b, -a),
				// so the box -10..+20 turns into -20..+10.
				int[] expected = dir == 20 ? new int[] { x - 10, x + 20, x - 6, x + 10, x - 6, x + 20 }
						: new int[] { x - 20, x + 10, x - 10, x + 6, x - 20, x + 6 };
				assertArrayEquals("facing " + dir, expected,
						new int[] { p.boxLeft, p.boxRight, p.bodyLeft, p.bodyRight, p.hitLeft, p.hitRight });
				assertEquals(p.posY - 5, p.bodyTop);
				power = p.attackPower;
				p.tick();
				assertEquals("only the hit step strikes", 0, p.attackPower);
			}
			// The strike power is step 2's first attackBoxes entry for action 2, plus column 4 of
			// row 0 in GameData.levelStats.
			assertEquals(StageData.attackBoxes[2][2][0] + GameData.levelStats[0][4], power);
		} finally {
			StageData.hitboxes = body;
		}
	}

	/**
	 * Invokes the first declared StageScreen method with this name, private ones included, and
	 * fails with the name if none exists. Names must not be overloaded, since the order of
	 * getDeclaredMethods is not fixed.
	 */
	Object call(String name, Object... args) throws Exception {
		for (Method method : StageScreen.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(s, args);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Finds only fields declared in StageScreen itself, not inherited ones.
	 */
	Field field(String name) throws Exception {
		Field f = StageScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Player 0 of kind 0 beside the companion, the given monsters, and a camera whose left edge is at 100. */
	Actor world(Actor... monsters) {
		s.players = new Actor[] { actor(0), actor(8) };
		s.monsters = monsters;
		s.camera = new Camera();
		s.camera.reset();
		s.camera.leftEdge = 100;
		return s.players[0];
	}

	@Test
	public void hitsTakePowerSquaredOverWeightOrDefense() throws Exception {
		Actor m = actor(1);
		Actor p = world(m);
		s.skillLevel = 4;
		p.dir = 20;
		p.actionType = 2;
		// The attacker's energy, 7, is what the monster records as hitSource below.
		p.energy = 7;
		m.posX = 100;
		m.weight = 10;
		m.defense = 5;
		call("applyHitToActor", 0, 0, 30);
		// A blow of power 30 against weight 10 takes 30 * 30 / 10 = 90 life, shown in anchorX.
		assertEquals("by weight", m.maxLife - 90, m.anchorX);
		// pushed 10 away from the blow, hurt, in state 6, taking that swing once, turned on its attacker
		assertArrayEquals(new int[] { 110, 9, 6, 7, 0 }, new int[] { m.posX, m.timer, m.aiState, m.hitSource, m.lastAttacker });
		// Action 4 equals skillLevel 4, the last swing the combo allows.
		p.actionType = 4;
		call("applyHitToActor", 0, 0, 30);
		// the last swing of the combo knocks down, facing the attacker, without the push
		assertArrayEquals(new int[] { 12, 10, 110 }, new int[] { m.timer, m.dir, m.posX });
		m.anchorX = 1000;
		// From 1000, type 1 takes 20 * 20 / 10 = 40 by weight and type 2 takes 400 / 5 = 80 by
		// defense; a last argument of 1 gives timer 12.
		call("hitTarget", 0, 20, 1, 0);
		assertArrayEquals("type 1: by weight", new int[] { 960, 9 }, new int[] { m.anchorX, m.timer });
		call("hitTarget", 0, 20, 2, 0);
		assertArrayEquals("type 2: by defense", new int[] { 880, 10 }, new int[] { m.anchorX, m.timer });
		call("hitTarget", 0, 20, 2, 1);
		assertEquals(12, m.timer);
		// In action 13 the monster only moves 4 and its timer reads 13.
		m.actionType = 13;
		call("hitTarget", 0, 20, 2, 1);
		assertArrayEquals("a rising monster is only nudged", new int[] { 114, 13 }, new int[] { m.posX, m.timer });
		field("lastHitIds").set(s, new int[2][1]);
		m.energy = 3;
		s.gameState[49] = 5;
		call("applyHitToPlayer", 0, 0, 20);
		assertEquals("the shield ignores blows", p.maxLife, p.anchorX);
		s.gameState[49] = 0;
		call("applyHitToPlayer", 0, 0, 20);
		// The player loses 20 * 20 / weight, and lastHitIds[0][0] takes the monster's energy, 3.
		assertArrayEquals(new int[] { p.maxLife - 400 / p.weight, 9, 3 },
				new int[] { p.anchorX, p.timer, ((int[][]) field("lastHitIds").get(s))[0][0] });
	}

	/** Holds (or releases) 5 for the given frames, as updateActors follows processPlayerInput. */
	List<Integer> hold(int key, int frames) throws Exception {
		List<Integer> swings = new ArrayList<Integer>();
		s.inputKey = key;
		for (int f = 0; f < frames; f++) {
			call("processPlayerInput");
			// Feeds the player's timer, as processPlayerInput left it, to handleKey, in the order
			// updateActors uses.
			s.players[0].handleKey(s.players[0].timer);
			int action = s.players[0].actionType;
			// get returns an Integer, so != unboxes it and compares values; each run of one action
			// is listed once.
			if (swings.isEmpty() || swings.get(swings.size() - 1) != action) {
				swings.add(action);
			}
		}
		return swings;
	}

	@Test
	public void heldFireChainsSwingsAfterAHitUpToSkillLevel() throws Exception {
		world();
		s.skillLevel = 4;
		field("activeSkill").set(s, -1);
		assertEquals("no hit, no chain", Arrays.asList(2), hold(4, 12));
		hold(-1, 2);
		assertEquals("two released frames keep the combo", 0, field("comboStep").get(s));
		// The third released frame resets comboStep to -1.
		hold(-1, 1);
		assertEquals(-1, field("comboStep").get(s));
		field("comboHits").set(s, 1);
		// After one landed hit, swings 2, 3 and 4 (skillLevel) chain, then the chain starts again
		// at 2.
		assertEquals("a landed hit chains up to skillLevel", Arrays.asList(2, 3, 4, 2), hold(4, 16));
	}

	@Test
	public void skillZeroGoesOnWithEveryEffectSlotBusy() throws Exception {
		world();
		// All 20 effect slots are busy, so skill 0 finds none free.
		s.effects = new Effect[20];
		for (int i = 0; i < 20; i++) {
			s.effects[i] = new Effect();
			s.effects[i].kind = 2;
		}
		s.skillTable = new int[4][8];
		s.skillTable[0][2] = 1;
		s.cameraData = new int[9];
		field("activeSkill").set(s, 0);
		field("sequenceStep").set(s, 0);
		call("updateSkills");
		assertEquals(1, field("sequenceStep").get(s));
	}

	@Test
	public void conditionsCompareActorFieldsAndGameState() throws Exception {
		Actor m = actor(2);
		Actor p = world(actor(1), m);
		p.timer = 3;
		p.posX = 130;
		p.posY = 44;
		p.bodyHeight = 5;
		p.dir = 20;
		p.moveKey = 40;
		// Fields 1..7 read timer, kind, x relative to the camera (130 - 100), y, bodyHeight, dir
		// and moveKey.
		int[] playerValues = { 3, 0, 30, 44, 5, 20, 40 };
		s.conditionTable = new int[2][];
		for (int field = 1; field <= 7; field++) {
			// Row {0, source, index, field, comparison, value}: source 1 is the player, and
			// comparison 10 tests equality.
			s.conditionTable[1] = new int[] { 0, 1, 0, field, 10, playerValues[field - 1] };
			assertTrue("player field " + field, (Boolean) call("evaluateCondition", 1));
		}
		m.posX = 150;
		m.maxTicks = -1;
		// On monster 1 (kind 2, x 150 - 100 = 50): kind == 2, x >= 50 and field 8 <= 0 hold, while
		// x > 50 fails. gameState[42] < 1 holds, and the unknown code 60 gives false.
		int[][] rows = { { 2, 1, 2, 10, 2 }, { 2, 1, 3, 40, 50 }, { 2, 1, 8, 50, 0 }, { 2, 1, 3, 20, 50 },
				{ 3, 42, 0, 30, 1 }, { 3, 42, 0, 60, 0 } };
		boolean[] results = { true, true, true, false, true, false };
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			s.conditionTable[1] = new int[] { 0, r[0], r[1], r[2], r[3], r[4] };
			assertEquals("row " + i, results[i], call("evaluateCondition", 1));
		}
	}

	@Test
	public void actionsWriteTheirTargetAndBlocksWaitForAllConditions() throws Exception {
		Actor m = actor(1);
		Actor p = world(m);
		s.actionTable = new int[2][];
		for (int target = 1; target <= 2; target++) {
			Actor a = target == 1 ? p : m;
			int[] values = { 12, 0, 30, 44, 5, 20, 40 };
			for (int field = 1; field <= 7; field++) {
				if (field != 2) {
					// Row {0, target, index, field, value} with target 1 the player, 2 a monster;
					// x 30 lands at posX 130.
					s.actionTable[1] = new int[] { 0, target, 0, field, values[field - 1] };
					call("runScriptAction", 1);
				}
			}
			assertArrayEquals(new int[] { 12, 130, 44, 5, 20, 40 },
					new int[] { a.timer, a.posX, a.posY, a.bodyHeight, a.dir, a.moveKey });
		}
		p.experience = 777;
		s.actionTable[1] = new int[] { 0, 1, 0, 2, 11 };
		call("runScriptAction", 1);
		s.actionTable[1] = new int[] { 0, 2, 0, 2, 7 };
		call("runScriptAction", 1);
		// both change kind; the player keeps his experience, the monster takes its kind's
		assertArrayEquals(new int[] { 11, 777, 7, StageData.experiences[7] }, new int[] { p.input, p.experience, m.input, m.experience });
		// Target 3 writes gameState[22]; this also sets gameState[1].
		s.actionTable[1] = new int[] { 0, 3, 22, 0, 1 };
		call("runScriptAction", 1);
		assertArrayEquals("opening a dialogue starts its counter", new int[] { 1, 1 }, new int[] { s.gameState[22], s.gameState[1] });
		s.camera.scrollX = -60;
		// Target 4 writes player 0's marker into gameState[23] and [24]: x is 130 plus scrollX -60
		// = 70.
		s.actionTable[1] = new int[] { 0, 4, 0, 1, 0 };
		call("runScriptAction", 1);
		assertArrayEquals(new int[] { 130 - 60, 44 + s.camera.centerY + s.camera.posY - 25 }, Arrays.copyOfRange(s.gameState, 23, 25));
		s.conditionTable = new int[][] { {}, { 0, 3, 5, 0, 10, 1 } };
		s.actionTable = new int[][] { {}, { 0, 3, 6, 0, 7 } };
		// One block: condition slot 1 tests gameState[5] == 1 and action slot 1 sets gameState[6]
		// to 7; 0 slots are empty.
		field("scriptBlocks").set(s, new byte[][][] { { { 1, 0, 0, 0 }, { 1, 0, 0, 0 } } });
		s.gameState[7] = 1;
		call("runScript");
		assertEquals(0, s.gameState[6]);
		s.gameState[5] = 1;
		s.cameraLocked = true;
		call("runScript");
		assertEquals("scripts wait while the camera is locked", 0, s.gameState[6]);
		s.cameraLocked = false;
		call("runScript");
		assertEquals(7, s.gameState[6]);
		// Once the block has run, scriptStep moves on to the next block.
		assertEquals(1, field("scriptStep").get(s));
	}

	@Test
	public void spawnWaveBuildsTheMonstersOfTheTableRows() throws Exception {
		world();
		s.cameraData = new int[9];
		StageData.levelData = new int[8][][][][];
		s.loadStageData(1);
		// Stage 1, section 1; with gameState[6] at 0 that is wave 0, held at levelData index 1.
		s.gameState[4] = s.gameState[5] = 1;
		call("spawnWave");
		int[][] rows = StageData.levelData[1][1][1];
		assertEquals(rows.length - 1, s.monsters.length);
		assertEquals("parked monsters count too", rows.length - 1, s.gameState[42]);
		for (int i = 0; i < s.monsters.length; i++) {
			Actor m = s.monsters[i];
			int[] row = rows[i + 1];
			assertArrayEquals(row, new int[] { m.input, m.posX, m.posY, m.dropItem });
			// A row with y 10000 or more is built and counted but is neither active nor ready.
			assertEquals("row " + i, row[2] < 10000, m.active && m.ready);
		}
		assertFalse("the first wave leaves the camera free", s.cameraLocked);
		assertArrayEquals(rows[0], new int[] { s.camera.leftBound, s.camera.rightBound });
		assertArrayEquals(new int[] { 1, 1, 0 }, Arrays.copyOf(s.cameraData, 3));
		Actor[] first = s.monsters;
		call("spawnWave");
		assertTrue("once per wave", first == s.monsters);
		s.loadStageData(0);
		// Stage 0, section 0, and gameState[6] 1 selects wave 1 at index 2; gameState[9] is
		// cleared with it, as the wave scripts in tools/Resources do.
		s.gameState[4] = s.gameState[5] = s.gameState[9] = 0;
		s.gameState[6] = 1;
		call("spawnWave");
		assertTrue("a later wave locks the camera", s.cameraLocked);
		assertEquals(StageData.levelData[0][0][2][0][0], s.camera.leftBound);
		assertEquals(StageData.levelData[0][0][2].length - 1, s.gameState[42]);
	}
}
