import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import game.data.GameData;
import game.engine.Actor;
import game.engine.StageData;
import game.engine.StageScreen;

/** Plays stage I in the real MIDlet. Package-private fields are read and set by reflection (num, get, set). */
public class FightTest {
	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, SOFT_6 = GameHarness.SOFT_6, SOFT_7 = GameHarness.SOFT_7;
	GameHarness h;
	StageScreen g;

	@Before
	public void start() throws Exception {
		h = new GameHarness();
		g = h.game;
	}

	@After
	public void stop() {
		h.stop();
	}

	@Test
	public void stageSelectScrollsTheIntroThenLoadsAndDrawsTheWorld() {
		// A save at level 10 is continued.
		h.waitUntil(() -> g.state == StageScreen.STATE_MENU, 70);
		h.waitFrames(1);
		g.gameState[65] = 10;
		g.writeSave();
		h.restart();
		g = h.game;
		h.toStageSelect();
		keys(FIRE);
		h.waitUntil(() -> g.state == StageScreen.STATE_SCROLL && g.slideKind == 0, 5);
		int y = g.slideY;
		hold(DOWN, 6);
		assertTrue("8 scrolls the text back", g.slideY > y);
		y = g.slideY;
		hold(UP, 6);
		assertTrue("2 scrolls it on faster than it rises", y - g.slideY >= 12);
		keys(FIRE);
		h.waitUntil(() -> g.state == StageScreen.STATE_PLAY && g.frameCounter > 0, 60);
		h.waitFrames(2);
		assertTrue(g.state == StageScreen.STATE_PLAY && StageData.levelData[0] != null);
		int shown = 0;
		for (int[][] layer : (int[][][]) get(g, "mapDraw")) {
			shown += Arrays.stream(layer).mapToInt(cell -> cell[3]).sum();
		}
		assertTrue("map cells in view", ((int[][][]) get(g, "mapCells"))[0].length > 0 && shown > 0);
		assertTrue("the player, ready, is drawn", num(player(), "ready") == 1 && num(g, "drawCount") >= 1);
		assertEquals("HUD life bar", GameData.levelStats[9][0], g.gameState[28]);
		assertEquals("full life", g.gameState[28], g.gameState[26]);
		assertTrue("level card and first hint", g.gameState[16] > 0 && g.gameState[38] == 1);
	}

	@Test
	public void walkAttackChainKillAndCollectTheDrops() {
		h.enterStage(0);
		Actor p = player();
		// The hints ask for right, left, up and down in turn; the digit of each way follows.
		int[][] ways = { { RIGHT, '6', 1, 0 }, { LEFT, '4', -1, 0 }, { UP, '2', 0, -1 }, { DOWN, '8', 0, 1 } };
		for (int[] way : ways) {
			for (int k = 0; k < 2; k++) {
				int x = num(p, "posX"), y = num(p, "posY");
				hold(way[k], 3);
				assertEquals("key " + way[k], way[2], Integer.signum(num(p, "posX") - x));
				assertEquals("key " + way[k], way[3], Integer.signum(num(p, "posY") - y));
				assertTrue(way[2] == 0 || num(p, "dir") == (way[2] > 0 ? 20 : 10));
			}
		}
		assertEquals(5, g.gameState[38]);
		keys(FIRE, '3', '9', SOFT_7);
		assertEquals(-1, g.gameState[38]);
		keys(SOFT_7);
		h.waitUntil(() -> g.gameState[22] == 1, 10);
		skipTalk();
		h.waitUntil(() -> monsters().length == 2, 10);
		g.gameState[49] = 100000; // the shield keeps monster blows from breaking the combo
		assertEquals("arrow to the right", 20, g.gameState[25]);
		h.press(RIGHT); // the locked camera scrolls on as the player walks right
		h.waitUntil(() -> g.gameState[25] == 0, 80);
		int scroll = num(get(g, "camera"), "scrollX");
		h.waitFrames(10);
		h.release(RIGHT);
		assertEquals(120, num(get(g, "camera"), "leftEdge"));
		assertTrue("the camera follows", num(get(g, "camera"), "scrollX") < scroll);

		Actor m = monsters()[0], other = monsters()[1];
		set(g, "skillLevel", 4);
		set(m, "maxLife", 2000, "anchorX", 2000);
		set(other, "posY", 20000); // parked, out of the way of the swings
		int hp = 2000, placedX = place(m, p, 18);
		boolean pushed = false, down = false;
		List<Integer> swings = new ArrayList<Integer>();
		h.press(FIRE);
		for (int f = 0; f < 60 && !(down && swings.size() >= 4); f++) {
			h.waitFrames(1);
			int action = num(p, "actionType");
			if (action >= 2 && action <= 6 && (swings.isEmpty() || swings.get(swings.size() - 1) != action)) {
				swings.add(action);
			}
			if (num(m, "anchorX") < hp) {
				pushed |= num(m, "posX") - placedX >= 10;
				hp = num(m, "anchorX");
				assertEquals("the hit monster's bar", 2000, g.gameState[36]);
			}
			down |= num(m, "actionType") == 12;
			if (!down && num(m, "posX") - num(p, "posX") > 22) {
				placedX = place(m, p, 18);
			}
		}
		h.release(FIRE);
		assertEquals("held 5 chains skillLevel swings", "[2, 3, 4, 2]", swings.subList(0, 4).toString());
		assertTrue("hit, pushed back, knocked down by the last swing", hp < 2000 && pushed && down);

		int xp = num(p, "experience");
		h.waitUntil(() -> num(m, "actionType") != 12 && num(m, "actionType") != 13, 60);
		set(m, "anchorX", 10);
		set(other, "dropItem", 2, "anchorX", 0, "posY", 30);
		place(m, p, 18);
		hold(FIRE, 6);
		assertTrue("killed by a blow", num(m, "anchorX") <= 0);
		h.waitUntil(() -> g.gameState[42] == 0, 80);
		assertEquals("experience of a kind 2 and a kind 1", xp + 350, num(p, "experience"));
		assertEquals("the next wave's arrow", 20, g.gameState[25]);
		Object[] drops = new Object[3];
		for (Object pickup : (Object[]) get(g, "pickups")) {
			drops[num(pickup, "kind")] = pickup;
		}
		assertTrue("a heal and a magic drop", drops[1] != null && drops[2] != null);
		set(p, "anchorX", 1000);
		walkOver(drops[1]);
		assertEquals(1500, num(p, "anchorX"));
		set(p, "magic", 0);
		walkOver(drops[2]);
		assertTrue(num(p, "magic") >= 60);
	}

	@Test
	public void magicShiftsCastsAndEachSkillActs() throws Exception {
		h.enterStage(0);
		toFirstWave();
		Actor p = player(), m = monsters()[0], m1 = monsters()[1];
		set(m, "anchorX", 50000); // lasts through every skill, the lightning's repeated hits too
		set(m1, "anchorX", 50000);
		int[][] skills = (int[][]) get(g, "skillTable");
		learn(skills, 2);
		keys('9');
		int second = num(g, "selectedSkill");
		keys('9');
		assertEquals("9 skips unlearned skills", 20, second * 10 + num(g, "selectedSkill"));
		learn(skills, 1);
		learn(skills, 3);
		keys('9', '9', '9');
		assertEquals(3, num(g, "selectedSkill"));
		skills[3][2] = 0; // unlearned while selected, as a reset leaves it
		cast(100);
		assertTrue("not learned the magic", g.gameState[50] > 25 && g.gameState[50] <= 40);
		learn(skills, 3);
		keys('9');
		cast(5);
		assertTrue("not enough power", g.gameState[50] > 5 && g.gameState[50] <= 20);

		// Skill 0: six markers and one moving hit, from a casting player.
		place(m, p, 20);
		set(m, "posY", num(p, "posY") + 10);
		cast(100);
		h.waitUntil(() -> num(g, "activeSkill") == 0, 3);
		assertEquals(7, num(p, "timer"));
		int hits = 0, marks = 0;
		for (Object e : (Object[]) get(g, "effects")) {
			hits += num(e, "kind") == 1 && num(e, "ttl") == skills[0][3] ? 1 : 0;
			marks += num(e, "kind") == 1 && num(e, "ttl") == 0 ? 1 : 0;
		}
		assertTrue(hits == 1 && marks == 6);
		h.waitUntil(() -> num(g, "activeSkill") == -1, 12);
		assertTrue("the moving hit struck", num(m, "anchorX") < 50000);
		assertTrue(num(p, "magic") < 100 - skills[0][4] + 3);

		// Skill 1: lightning ahead, while every monster is held in state 6.
		keys('9');
		set(p, "dir", 20);
		place(m, p, 50);
		place(m1, p, -70);
		int life = num(m, "anchorX");
		cast(100);
		h.waitUntil(() -> num(g, "activeSkill") == 1, 3);
		h.waitFrames(1);
		int heldX = num(m1, "posX");
		for (int f = 0; f < 10; f++) {
			h.waitFrames(1);
			assertTrue("held", num(m1, "aiState") == 6 && num(m1, "posX") == heldX);
		}
		assertTrue("struck by the lightning", num(m, "anchorX") < life);
		h.waitUntil(() -> num(g, "activeSkill") == -1, skills[1][5]);

		// Skill 2: the shield; a monster's blows do nothing while it lasts.
		keys('9');
		cast(100);
		h.waitUntil(() -> g.gameState[49] > 0, 3);
		life = num(p, "anchorX");
		boolean struck = false;
		for (int f = 0; f < 80 && !struck; f++) {
			place(m1, p, 20);
			h.waitFrames(1);
			struck = num(m1, "attackPower") > 0;
		}
		h.waitFrames(2);
		assertTrue("a monster struck within the shield", struck && g.gameState[49] > 0);
		assertEquals(life, num(p, "anchorX"));

		// Skill 3: the companion comes out ahead, fights a monster, then dies.
		keys('9');
		Actor friend = ((Actor[]) get(g, "players"))[1];
		cast(100);
		h.waitUntil(() -> num(friend, "active") == 1, 3);
		assertTrue(num(friend, "input") == 8 && Math.abs(num(friend, "posX") - num(p, "posX")) == 30);
		set(friend, "score", 80); // a shorter life than the skill's
		set(m, "lastAttacker", -1);
		h.waitUntil(() -> place(m, p, 50) > 0 && num(m, "lastAttacker") == 1, 80);
		h.waitUntil(() -> num(friend, "active") == 0 && num(friend, "anchorX") < 0, 100);
	}

	@Test
	public void dialogueAdvancesWithFiveAndTheCutsceneHoldsInputAndAi() {
		h.enterStage(0);
		Actor p = player();
		h.press(RIGHT); // walking when the next section's dialogue starts, and held on through it
		g.gameState[5] = 1; // section 1: a monster and dialogue 1
		g.gameState[8] = 0;
		h.waitUntil(() -> g.gameState[22] == 1 && g.gameState[18] == 1, 60);
		Actor m = monsters()[0];
		set(m, "timer", 0, "aiState", 0); // idle: a running AI would choose its next state at once
		h.waitFrames(1);
		int x = num(p, "posX");
		hold(RIGHT, 5);
		int walked = num(p, "posX") - x;
		assertEquals("AI is held", 0, num(m, "aiState"));
		String[][] talk = GameData.dialogue[1];
		for (int speech = 0; speech < talk.length; speech++) {
			for (int line = 0; line < talk[speech].length; line++) {
				assertEquals(speech + "." + line, speech * 100 + line * 10 + speech % 2,
						g.gameState[19] * 100 + g.gameState[20] * 10 + g.gameState[21]);
				assertEquals(1, g.gameState[3]);
				keys(FIRE);
			}
		}
		assertEquals(-1, g.gameState[18]);
		h.waitUntil(() -> g.gameState[3] == 0 && num(m, "aiState") != 0, 10);
		x = num(p, "posX");
		hold(LEFT, 3);
		assertTrue("input is back", num(p, "posX") < x);
		// The talk's script stops the walk under way: update skips processPlayerInput while
		// gameState[3] is 1, but updateActors still plays players[0].timer.
		assertEquals("the player stands during the cutscene", 0, walked);
	}

	@Test
	public void enoughExperienceRaisesTheLevel() {
		h.enterStage(0);
		Actor p = player();
		int points = g.gameState[57];
		set(p, "anchorX", 500, "magic", 0, "experience", GameData.levelStats[0][5]);
		h.waitUntil(() -> num(p, "stage") == 2, 3);
		h.waitFrames(1);
		assertEquals("a point", points + 1, g.gameState[57]);
		assertTrue("refilled", num(p, "anchorX") == GameData.levelStats[1][0] && num(p, "magic") == GameData.levelStats[1][1]);
		assertTrue("the message shows", g.gameState[37] == 1 && g.gameState[30] > 0);
		assertEquals("frozen while it shows", 0, num(p, "active"));
		h.waitUntil(() -> g.gameState[37] == 0, 25);
		assertEquals(1, num(p, "active"));
	}

	@Test
	public void abilityScreenSpendsPointsAndResets() {
		h.enterStage(0);
		Actor p = player();
		set(p, "stage", 3, "experience", GameData.levelStats[1][5]);
		g.gameState[57] = 2;
		keysTo(13, SOFT_7);
		int[][] skills = (int[][]) get(g, "skillTable");
		keys(FIRE, FIRE); // spend points; row 0: one more swing
		assertEquals(3, num(g, "skillLevel"));
		assertEquals(1, g.gameState[57]);
		keys(DOWN, DOWN, FIRE, FIRE); // row 2: learn skill 1, then no points are left
		assertTrue(skills[1][2] == 1 && skills[1][4] == StageData.skillCurves[1][1][0] && g.gameState[54] == 1);
		assertEquals(0, g.gameState[57]);
		keys(SOFT_7, DOWN, FIRE, FIRE); // back, reset, confirm
		assertEquals("a level is lost", 2, num(p, "stage"));
		assertEquals("points back", 1, g.gameState[57]);
		assertTrue(num(g, "skillLevel") == 2 && skills[1][2] == 0 && num(p, "experience") == GameData.levelStats[0][5]);
		keysTo(StageScreen.STATE_PLAY, SOFT_7);
	}

	@Test
	public void pauseMenuAndHidingTheCanvas() {
		h.enterStage(0);
		keysTo(StageScreen.STATE_PLAY, SOFT_6); // no pause under the level card
		h.waitUntil(() -> g.gameState[16] == 0, 40);
		keysTo(StageScreen.STATE_PAUSE, SOFT_6);
		keysTo(StageScreen.STATE_PLAY, FIRE); // resume
		int volume = g.volumeLevel;
		keysTo(StageScreen.STATE_MENU, SOFT_6, DOWN, FIRE, RIGHT); // sound, louder
		assertEquals(volume + 1, g.volumeLevel);
		keysTo(StageScreen.STATE_MENU, FIRE, DOWN, DOWN, FIRE, DOWN); // back to the pause menu, help, scroll
		assertEquals(1, g.listScroll);
		keysTo(StageScreen.STATE_PAUSE, SOFT_7);
		keysTo(StageScreen.STATE_PLAY, FIRE);

		// No audio line here, so a stand-in player records what the game asks of the music.
		int[] music = { Player.STARTED };
		set(g, "musicPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
				(proxy, method, args) -> {
					if (method.getName().equals("start") || method.getName().equals("stop")) {
						music[0] = method.getName().equals("start") ? Player.STARTED : Player.PREFETCHED;
					}
					return method.getName().equals("getState") ? music[0] : null;
				}));
		h.canvas.hideNotify();
		assertEquals(StageScreen.STATE_INTERRUPTED, g.state);
		assertEquals("music paused", Player.PREFETCHED, music[0]);
		long frames = g.frameCounter;
		h.waitFrames(3);
		assertEquals("the world waits", frames, g.frameCounter);
		h.canvas.showNotify();
		assertEquals("music resumed", Player.STARTED, music[0]);
		keys(FIRE);
		h.waitUntil(() -> g.state == StageScreen.STATE_PLAY && g.frameCounter > frames, 5);

		keys(SOFT_6, UP, FIRE); // the cursor wraps to "back to the main menu"
		h.waitUntil(() -> g.state == StageScreen.STATE_MENU, 10);
		assertEquals(0, num(g, "subMode"));
		assertNull(get(g, "players"));
	}

	@Test
	public void dyingShowsTheFailedScreenAndLeavesToTheMenu() {
		h.enterStage(0);
		set(player(), "anchorX", 0);
		h.waitUntil(() -> g.state == 16, 120);
		keys(SOFT_6); // the soft key that the failed screen labels
		h.waitUntil(() -> g.state == StageScreen.STATE_MENU, 10);
		assertNull(get(g, "players"));
	}

	@Test
	public void clearingStageOneSavesAndUnlocksStageTwo() {
		h.enterStage(0);
		assertEquals(0, g.gameState[58]);
		g.gameState[5] = 2; // the last section of stage I
		g.gameState[8] = 0;
		h.waitUntil(() -> g.gameState[22] == 1 && g.gameState[18] == 2, 60);
		skipTalk();
		for (Actor m : monsters()) {
			set(m, "anchorX", 0);
		}
		h.waitUntil(() -> g.gameState[6] == 1 && monsters().length == 3, 80);
		set(player(), "posX", 300); // past the screen centre: the camera scrolls on to wave 1
		h.waitUntil(() -> g.gameState[25] == 0, 30);
		for (Actor m : monsters()) {
			set(m, "anchorX", 0);
		}
		h.waitUntil(() -> g.gameState[4] == 1, 80);
		assertEquals(1, g.gameState[58]);
		h.restart();
		g = h.game;
		h.toStageSelect();
		assertEquals("saved", 1, g.gameState[58]);
		keys(DOWN);
		h.waitUntil(() -> g.gameState[0] == 1, 10);
	}

	/** Taps each key for a frame, then lets a frame pass. */
	void keys(int... codes) {
		for (int code : codes) {
			h.tap(code, 1);
			h.waitFrames(1);
		}
	}

	/** Taps the keys and expects the state they lead to. */
	void keysTo(int state, int... codes) {
		keys(codes);
		assertEquals(state, g.state);
	}

	void hold(int code, int frames) {
		h.press(code);
		h.waitFrames(frames);
		h.release(code);
		h.waitFrames(1);
	}

	/** Ends the dialogue being shown, as its last line does. */
	void skipTalk() {
		g.gameState[18] = -1;
		g.gameState[22] = 0;
		h.waitUntil(() -> g.gameState[3] == 0, 5);
	}

	/** From the start of stage I, past the hints and dialogue 0 to wave 1, with the camera moved on. */
	void toFirstWave() {
		g.gameState[38] = -1;
		h.waitUntil(() -> g.gameState[22] == 1, 10);
		skipTalk();
		h.waitUntil(() -> monsters().length == 2, 10);
		g.gameState[49] = 100000;
		set(player(), "posX", 300, "posY", 20);
		h.waitUntil(() -> g.gameState[25] == 0, 40);
		g.gameState[49] = 0;
	}

	/** Gives the player that much magic, lets the HUD see it, and presses 3. */
	void cast(int magic) {
		set(player(), "magic", magic);
		h.waitFrames(1);
		keys('3');
	}

	void learn(int[][] skills, int skill) throws Exception {
		skills[skill][2] = 1;
		Method refresh = StageScreen.class.getDeclaredMethod("refreshSkill", int.class);
		refresh.setAccessible(true);
		refresh.invoke(g, skill);
	}

	/** Puts the actor dx ahead of the player (on his y), facing him; returns its x. */
	static int place(Actor a, Actor p, int dx) {
		set(a, "posX", num(p, "posX") + dx, "posY", num(p, "posY"), "dir", dx > 0 ? 10 : 20);
		return num(p, "posX") + dx;
	}

	/** Puts the player 30 to the left of the pickup and walks right until it is taken. */
	void walkOver(Object pickup) {
		set(player(), "posX", num(pickup, "posX") - 30, "posY", num(pickup, "posY"));
		h.press(RIGHT);
		h.waitUntil(() -> num(pickup, "kind") == 0, 20);
		h.release(RIGHT);
		h.waitFrames(1);
	}

	Actor player() {
		return ((Actor[]) get(g, "players"))[0];
	}

	Actor[] monsters() {
		Actor[] monsters = (Actor[]) get(g, "monsters");
		return monsters == null ? new Actor[0] : monsters;
	}

	static Field field(Class<?> c, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return field(c.getSuperclass(), name);
		}
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** An int, byte or boolean (1 for true) field. */
	static int num(Object owner, String name) {
		Object v = get(owner, name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	/** Sets fields by name and value pairs; an Integer fits a byte field. */
	static void set(Object owner, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			Field f = field(owner.getClass(), (String) pairs[i]);
			try {
				f.set(owner, f.getType() == byte.class ? (Object) ((Integer) pairs[i + 1]).byteValue() : pairs[i + 1]);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
	}
}
