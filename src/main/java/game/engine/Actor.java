/*
 * Runs one animated fighter. loadKind fills its stats from the StageData tables for a kind index,
 * handleKey decides whether a requested action replaces the running one, and tick advances the
 * actor by one game tick. Each tick first sets height and key state in prepareAction. On the first
 * tick of a frame it then loads that frame and moves the actor and its body box in applyAction.
 * Finally computeHitboxes derives the attack and effect boxes from that box. setAction resets the
 * frame step and tick counters that tick then consumes.
 */
package game.engine;

import game.data.GameData;

/**
 * Extends Sprite, whose fields (input, dir, moveKey, posX, posY, frameSet and the box edges) are
 * read and written throughout. Directions use 10 for left and 20 for right.
 */
public class Actor extends Sprite {
	/**
	 * Action ids index priorities, restartFlags and the move tables, so their order must match
	 * those 14 entries.
	 */
	public static final byte IDLE = 0;
	public static final byte WALK = 1;
	public static final byte JUMP = 2;
	public static final byte ATTACK = 3;
	public static final byte SPELL = 4;
	public static final byte HURT = 5;
	public static final byte BLOCK = 6;
	public static final byte DASH = 7;
	public static final byte DEFEND = 8;
	public static final byte SPECIAL = 9;
	public static final byte RECOVER = 10;
	public static final byte CHARGE = 11;
	public static final byte TAUNT = 12;
	public static final byte VICTORY = 13;

	byte characterType;
	byte phase;
	int speedX;
	int contactDamage;
	int speedY;
	int maxSpeedX;
	int level;
	int maxSpeedY;
	int timer;
	int health;
	int actionType;
	int frameIndex;
	int frameSlot;
	int remainingTicks;
	int ticksPerFrame;
	int frameStep;
	int tickCount;
	int totalTicks;
	int hitCount;
	int hitStun;
	int maxLife;
	int cooldown;
	int casting;
	int anchorX;
	int maxMagic;
	int attackPower;
	int shots;
	int weight;
	int defense;
	int aiType;
	int dashTimer;
	int experience;
	int shotCount;
	int stage;
	int shadowShape;
	int pauseTimer = 0;
	int hitLeft;
	int hitRight;
	int hitTop;
	int hitBottom;
	int attackInterval;
	int[][] attackRange;
	int hitSet;
	int hitFrame;
	int hitX;
	int hitHeight;
	int facing;
	int effectSet;
	int effectFrame;
	int effectX;
	int effectHeight;
	int effectFacing;
	boolean paused;
	boolean done;
	boolean locked;
	int maxTicks;
	int maxTime;
	int delay;
	int attackTick;
	byte[] priorities;
	byte[] restartFlags;
	int[] keyBuffer;
	int energy;
	int pendingTicks;
	int respawnFlag = -1;
	int lastHit = 0;
	int lastFrame;
	byte soundCue;
	byte effectId;
	int previousPhase;
	int lastAttacker;

	public Actor() {
		// priority of each action: a higher one may interrupt a running lower one
		priorities = new byte[] { 15, 10, 20, 20, 20, 20, 20, 43, 43, 40, 42, 35, 45, 20 };
		// actions that may restart themselves while still running
		restartFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
	}

	/**
	 * The kind index selects a row in every StageData table. Kind 0 is handled as the player: it
	 * reads levelStats by stage, defaulting stage to 1 when it is 0, gets a longer maxTime and
	 * cannot restart SPECIAL. Every other kind gets its experience value instead. anchorX starts
	 * equal to maxLife, and dashTimer starts at its floor of -5, so no dash effect shows until
	 * something raises it.
	 */
	public void loadKind(byte input) {
		this.input = input;
		phase = 0;
		frameSet = StageData.frameSets[input];
		characterType = StageData.characterTypes[input];
		timer = 0;
		actionType = 0;
		hitCount = 0;
		maxLife = StageData.maxLives[input];
		anchorX = maxLife;
		weight = StageData.weights[input];
		defense = StageData.defenses[input];
		shadowShape = StageData.shadowShapes[input];
		attackInterval = StageData.attackIntervals[input];
		attackRange = StageData.attackRanges[input];
		maxSpeedX = StageData.maxSpeeds[input][0];
		maxSpeedY = StageData.maxSpeeds[input][1];
		ticksPerFrame = StageData.ticksPerFrame[input];
		frameStep = 0;
		if (input == 0) {
			if (stage == 0) {
				stage = 1;
			}

			maxMagic = GameData.levelStats[stage - 1][1];
			maxTime = 50;
			restartFlags[9] = 0;
		} else {
			maxTime = 16;
		}

		maxTicks = maxTime;
		if (input != 0) {
			experience = StageData.experiences[input];
		}

		dir = 10;
		hitStun = 0;
		lastFrame = 0;
		ready = true;
		active = true;
		previousPhase = -1;
		lastAttacker = -1;
		dashTimer = -5;
		delay = 0;
	}

	/**
	 * The while loop runs once and serves only as a breakable block. A request is taken when the
	 * current action has run out, when the request has strictly higher priority, when it repeats
	 * an action whose restart flag is set, or when it is WALK over a running IDLE. Otherwise it is
	 * dropped. Either way the actor still ticks. Example: WALK (priority 10) during a running
	 * ATTACK (20) is ignored, while DASH (43) replaces it.
	 */
	public void handleKey(int action) {
		while (true) {
			if (remainingTicks <= 0) {
				setAction(action);
				break;
			}
			if (priorities[action] > priorities[actionType]) {
				setAction(action);
				break;
			}
			if (action == actionType) {
				if (restartFlags[action] > 0) {
					setAction(action);
					break;
				}
				break;
			}
			if (action == WALK && actionType == IDLE) {
				setAction(action);
			}
			break;
		}

		tick();
	}

	/**
	 * Duration is ticksPerFrame times the frame count of the action. Example: 3 ticks per frame
	 * and 4 frames gives 12 ticks. The result is narrowed to byte, so it holds its value only
	 * while the product is at most 127.
	 */
	public void setAction(int action) {
		actionType = action;
		frameSlot = 0;
		frameStep = 0;
		tickCount = 0;
		// TAUNT lasts one tick per frame because prepareAction zeroes tickCount on every TAUNT
		// tick, so each tick starts a new frame.
		if (action == TAUNT) {
			remainingTicks = ((byte) (StageData.moveFrames[characterType][TAUNT].length));
		} else {
			remainingTicks = ((byte) (ticksPerFrame * StageData.moveFrames[characterType][action].length));
		}

		totalTicks = remainingTicks;
		// Every action from JUMP through DEFEND adds one to energy when it starts.
		if (actionType >= 2 && actionType <= 8) {
			energy += 1;
		}
	}

	/**
	 * Frame data is loaded and movement applied only when tickCount is 0, so they happen once per
	 * frame, while hitboxes are recomputed on every tick. applyAction must run before
	 * computeHitboxes because the attack box is built from the body box it sets. frameStep
	 * advances only after the hitboxes are computed, so both use the step being shown. Example
	 * with 2 ticks per frame: ticks 1 and 2 show step 0, and tick 3 loads step 1.
	 */
	public void tick() {
		prepareAction();
		if (tickCount == 0) {
			frameIndex = StageData.moveFrames[characterType][actionType][frameStep][0];
			frameSlot = frameStep;
			applyAction();
		}

		computeHitboxes();
		if (tickCount == 0) {
			frameStep += 1;
			if (frameStep >= StageData.moveFrames[characterType][actionType].length) {
				frameStep = 0;
			}
		}

		tickCount += 1;
		if (tickCount >= ticksPerFrame) {
			tickCount = 0;
		}

		remainingTicks -= 1;
	}

	/**
	 * Runs once per frame, with frameStep still pointing at the step being shown.
	 */
	private void applyAction() {
		switch (actionType) {
			case WALK:
				// move keys: 10 left, 20 right, 30 up, 40 down
				switch (moveKey) {
					case 10:
						dir = 10;
						if (speedX > 0) {
							speedX = 0;
						}

						// Reversing direction first zeroes the speed, then speed grows by 2 per
						// frame up to the limit. Example with maxSpeedX 5: speeds go 2, 4, then 5.
						if (speedX >= -maxSpeedX + 2) {
							speedX -= 2;
						} else {
							speedX = -maxSpeedX;
						}

						posX += speedX;
						break;
					case 20:
						dir = 20;
						if (speedX < 0) {
							speedX = 0;
						}

						if (speedX <= maxSpeedX - 2) {
							speedX += 2;
						} else {
							speedX = maxSpeedX;
						}

						posX += speedX;
						break;
					case 30:
						if (speedY > 0) {
							speedY = 0;
						}

						// Vertical speed grows by 1 per frame until it reaches exactly maxSpeedY,
						// then stays there, because there is no clamping branch. Example with
						// maxSpeedY 3: -1, -2, -3, -3.
						if (speedY >= -maxSpeedY + 1) {
							speedY -= 1;
						}

						posY += speedY;
						break;
					case 40:
						if (speedY < 0) {
							speedY = 0;
						}

						if (speedY <= maxSpeedY - 1) {
							speedY += 1;
						}

						posY += speedY;
					default:
						break;
				}
				break;
			case BLOCK:
				if (frameStep > 0 && frameStep % 3 == 0) {
					energy += 1;
				}
				break;
			case VICTORY:
				// maxLife >> 1 is half of maxLife. With maxLife 100, kind 5 switches from frame 0
				// to frame 1 once anchorX is 50 or less.
				if (input == 5 && anchorX <= maxLife >> 1
						&& frameIndex == 0) {
					frameIndex = 1;
				}
				break;
		}

		// frame step follows the move key, or the facing when no key is held (100)
		if (moveKey == 20 || dir == 20 && moveKey == 100) {
			posX += StageData.moveFrames[characterType][actionType][frameStep][1];
		} else if (moveKey == 10 || dir == 10 && moveKey == 100) {
			posX -= StageData.moveFrames[characterType][actionType][frameStep][1];
		}

		// Facing right, hitbox column 2 places the box's left edge behind posX, column 0 is its
		// width, and columns 4 and 5 bound the body from the left edge. Facing left mirrors the
		// same values around posX. Example: posX 100, width 40, offset 15 and body 10..30 gives
		// box 85..125 and body 95..115 facing right, or box 75..115 and body 85..105 facing left.
		if (dir == 20) {
			boxLeft = posX - StageData.hitboxes[frameSet][frameIndex][2];
			boxRight = boxLeft + StageData.hitboxes[frameSet][frameIndex][0];
			bodyLeft = boxLeft + StageData.hitboxes[frameSet][frameIndex][4];
			bodyRight = boxLeft + StageData.hitboxes[frameSet][frameIndex][5];
		} else if (dir == 10) {
			boxRight = posX + StageData.hitboxes[frameSet][frameIndex][2];
			boxLeft = boxRight - StageData.hitboxes[frameSet][frameIndex][0];
			bodyLeft = boxRight - StageData.hitboxes[frameSet][frameIndex][5];
			bodyRight = boxRight - StageData.hitboxes[frameSet][frameIndex][4];
		}

		// The depth band is a fixed 10 units around posY, whatever the frame.
		bodyTop = posY - 5;
		bodyBottom = posY + 5;
	}

	/**
	 * Runs on every tick, before any frame is loaded, so it sets height and key state for the step
	 * about to be used.
	 */
	private void prepareAction() {
		if (pauseTimer > 0) {
			pauseTimer -= 1;
		}

		// Apart from WALK, TAUNT, SPECIAL and RECOVER, moveKey is forced to 100 (no key), so any
		// frame step in other actions moves the actor toward its facing.
		if (actionType != WALK && actionType != TAUNT && actionType != SPECIAL && actionType != RECOVER) {
			moveKey = 100;
		}

		bodyHeight = 0;
		bodyHeight += StageData.moveFrames[characterType][actionType][frameStep][2];
		if (input == 8) {
			shadowShape = 1;
		}

		if (input == 5) {
			shadowShape = 1;
		}

		switch (actionType) {
			case ATTACK:
				if (input == 8 && frameStep % 2 == 0) {
					shadowShape = 2;
				}
				break;
			case SPELL:
				if (input == 7) {
					anchorX += 20;
				}
				break;
			case TAUNT:
				// Sets the key opposite to the facing while dir stays the same, so each frame step
				// moves the actor backward.
				moveKey = dir == 10 ? (byte) 20 : (byte) 10;
				tickCount = 0;
				break;
			case VICTORY:
				if (input == 5) {
					shadowShape = -1;
				}
				break;
		}

	}

	/**
	 * Clears the attack state first, so an action with no attack data (attack index 0) leaves
	 * power 0, sets at -99 and edges at -1000. Each attackBoxes row gives power, hit frame or -1,
	 * offset from the leading box edge, and height. An optional second group gives effect frame,
	 * offset and height.
	 */
	private void computeHitboxes() {
		bodyHeight -= StageData.hitboxes[frameSet][frameIndex][3];
		attackPower = 0;
		hitSet = -99;
		effectSet = -99;
		hitLeft = -1000;
		hitRight = -1000;
		if (StageData.attackIndices[input][actionType] > 0) {
			attackPower = StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][0];
			// the player's hits gain the bonus of the current level
			if (input == 0 && attackPower > 0) {
				attackPower += GameData.levelStats[stage - 1][4];
			}

			hitFrame = StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][1];
			// A separate hit frame spans from the back of the body box to hitX plus that frame's
			// width. Example facing right: boxLeft 85, offset 20 and width 30 give hitX 105 and a
			// hit span of 85..135.
			if (hitFrame != -1) {
				hitSet = frameSet;
				facing = dir;
				if (facing == 20) {
					hitX = boxLeft + StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][2];
					hitLeft = boxLeft;
					hitRight = hitX + StageData.hitboxes[frameSet][hitFrame][0];
				} else if (facing == 10) {
					hitX = boxRight - StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][2];
					hitRight = boxRight;
					hitLeft = hitX - StageData.hitboxes[frameSet][hitFrame][0];
				}
			} else {
				facing = dir;
				if (facing == 20) {
					hitLeft = bodyLeft;
					hitRight = boxRight;
				} else if (facing == 10) {
					hitRight = bodyRight;
					hitLeft = boxLeft;
				}
			}

			hitTop = posY - 5;
			hitBottom = posY + 5;
			hitHeight = bodyHeight + StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][3];
			if (StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep].length > 4) {
				effectFrame = StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][4];
				if (effectFrame != -1) {
					effectSet = frameSet;
				}

				effectFacing = dir;
				if (effectFacing == 20) {
					effectX = boxLeft + StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][5];
				} else if (effectFacing == 10) {
					effectX = boxRight - StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][5];
				}

				effectHeight = bodyHeight + StageData.attackBoxes[StageData.attackIndices[input][actionType]][frameStep][6];
			}
		}

		// The effect faces away from the held key. dashTimer counts down to a floor of -5, and a
		// positive value shows frames counting down to 0. Example: from 3 the frames shown are 2,
		// 1, then 0, and on the last one the effect moves 8 units behind the facing.
		if (actionType == SPECIAL || actionType == RECOVER) {
			// While dashTimer is positive, effectSet -2 marks a dash effect showing frame dashTimer
			// - 1.
			if (dashTimer > 0) {
				effectSet = -2;
				effectFrame = dashTimer - 1;
			}

			effectX = posX;
			effectHeight = 25;
			effectFacing = moveKey == 20 ? 10 : 20;
			if (dashTimer == 1) {
				effectX = dir == 20 ? effectX - 8 : effectX + 8;
			}

			if (dashTimer > -5) {
				dashTimer -= 1;
			}
		}

	}
}
