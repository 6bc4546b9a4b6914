/*
 * Tests Effect on its own by building effects with activate or activatePath, stepping them with
 * tick, and checking the public-facing fields each tick leaves behind. Expected values come from
 * the arguments passed or from GameData.frameData rows.
 */
package game.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.data.GameData;

public class EffectTest {
	@Test
	public void pathMovesByItsOffsetOverItsDurationThenFreesTheSlot() {
		Effect e = new Effect();
		e.activatePath(1, 30, 0, 60, 100, 0, 50, 40, 20, 8, 2, false);
		for (int i = 1; i < 8; i++) {
			e.tick();
			assertTrue("alive after " + i + " ticks", e.kind > 0);
			// Integer division makes the path move in truncated steps: after 4 ticks the left edge
			// is 100 + 160 / 8 - 2 = 118.
			assertEquals(100 + 40 * i / 8 - 2, e.boxLeft);
			assertEquals(50 + 20 * i / 8 - 4, e.boxTop);
		}
		// The eighth tick uses up the duration of 8, and kind 0 marks the slot as free again.
		e.tick();
		assertEquals(0, e.kind);
	}

	@Test
	public void shotMovesAtItsSpeedAlongItsFacing() {
		byte[] head = GameData.frameData[10][0];
		Effect left = new Effect();
		left.activate(10, 9, 12, 10, 200, 40, 80, 6, 2, true);
		Effect right = new Effect();
		right.activate(10, 9, 12, 20, 200, 40, 80, 6, 2, true);
		left.tick();
		left.tick();
		right.tick();
		right.tick();
		// Facing 10 moves left by head[0] each tick, while facing 20 moves right, so two ticks
		// shift each box by 2 * head[0] from 200.
		assertEquals(200 - 2 * head[0], left.boxRight);
		assertEquals(200 - 2 * head[0] - head[3], left.boxLeft);
		assertEquals(200 + 2 * head[0], right.boxLeft);
		assertEquals(80 - head[4], right.boxTop);
		assertEquals(40, right.layer);
	}

	@Test
	public void fallingEffectStrikesWhereItLandsThenIsGone() {
		Effect meteor = new Effect();
		meteor.activate(2, 9, 6, 60, 100, 240, 50, 60, 2, true);
		Effect pillar = new Effect();
		pillar.activate(12, 0, 0, 60, 100, 120, 50, 20, 2, true);
		int last = 240;
		// The meteor's layer must drop on every tick, or this loop would never end.
		while (meteor.layer > 0) {
			meteor.tick();
			pillar.tick();
			assertTrue(meteor.layer < last);
			last = meteor.layer;
			assertEquals(120, pillar.layer);
		}
		// The frame it lands it is on the ground, where checkEffectHits lets it strike once.
		assertTrue(meteor.kind > 0);
		assertEquals(0, meteor.flip);
		meteor.tick();
		assertEquals(0, meteor.kind);
		// The pillar, which does not fall, ran its 20 frames out before the meteor landed.
		assertEquals(0, pillar.kind);
	}

	@Test
	public void drawFieldsFollowFrameData() {
		Effect e = new Effect();
		e.activate(8, 9, 3, 10, 100, 65, 50, 6, 2, true);
		assertEquals(Effect.NO_PART, e.shadowId);
		e.tick();
		e.tick();
		// frameData[8] row 3: {23, 11, -26, 23, 40, -39, 23, 27, -52}, mirrored for facing 10.
		assertEquals(23, e.frameIndex);
		// With facing 10 the x offset is subtracted (100 - 11), and the y offset -26 is also
		// subtracted, giving 65 + 26.
		assertEquals(100 - 11, e.posX);
		assertEquals(65 + 26, e.flip);
		assertEquals(10, e.style);
		assertEquals(1, e.shadowId);
		assertEquals(100 - 40, e.shadowScaleX);
		assertEquals(65 + 39, e.shadowScaleY);
		assertEquals(1, e.overlayId);
		assertEquals(100 - 27, e.overlayScale);
		assertEquals(65 + 52, e.overlayAlpha);
		assertEquals(10, e.overlayFlip);
		e.tick();
		e.tick();
		// Row 5 has two parts.
		assertEquals(Effect.NO_PART, e.overlayId);
	}
}
