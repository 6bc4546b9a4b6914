package game.engine;

import game.data.GameData;

/**
 * A short-lived shot, hit area or picture in the world. Each tick it moves, plays one frame of
 * GameData.frameData[kind] and counts its duration down. StageScreen tests its box against the
 * actors and copies its draw fields into a draw row.
 *
 * frameData[kind] row 0 is {speed, fall, knockback, box width, box depth}: x pixels a frame along
 * the facing, height lost a frame more each frame (only the falling kind 2 has 1), the knockback
 * that hitTarget reads (0 in every set), and the hit box. Later rows are one frame each, a group of
 * three {image, dx, dy} per part; dy is negative upwards.
 */
public class Effect {
	/** A second or third part set to this is left out of the draw row. */
	static final int NO_PART = -99;
	/** Image slot of the shared sprites before StageScreen adds variant. */
	static final int SHARED_SPRITES = 1;

	/** Row of frameData; 0 or less is a free slot. */
	int kind;
	/** The hit value; 0 never hits. */
	int ttl;
	/** Owner: 0 the player's (hits monsters), above 0 a monster's (hits players), below 0 both. */
	int team;
	/** Hit type: 1 by weight, 2 by defense. */
	int power;
	/** 1 knocks a monster down; anything else knocks it back. */
	int knockback;
	/** Facing 10 left, 20 right, 60 centred; 60 hits players only on the ground. */
	byte direction;
	/** Current height above the ground. */
	int layer;
	/** Hit box in ground coordinates: x from boxLeft to boxRight, y from boxTop to boxBottom. */
	int boxLeft;
	int boxTop;
	int boxRight;
	int boxBottom;
	boolean visible;

	/** First part: x, image slot, image, height and facing. posY is the ground y of all parts. */
	int posX;
	int posY;
	int imageBase;
	int frameIndex;
	int flip;
	int style;
	/** Second part: image slot (NO_PART for none), image, x, height and facing. */
	int shadowId = NO_PART;
	int shadowFrame;
	int shadowScaleX;
	int shadowScaleY;
	int shadowAlpha;
	/** Third part: image slot (NO_PART for none), image, x, height and facing. */
	int overlayId = NO_PART;
	int overlayFrame;
	int overlayScale;
	int overlayAlpha;
	int overlayFlip;

	/** Ground x of the effect; posX adds the frame's dx to it. */
	private int x;
	private int speed;
	private int gravity;
	private int fallSpeed;
	/** Box x extent and half its y extent. */
	private int boxWidth;
	private int boxDepth;
	/** The box is centred on x; otherwise it reaches boxWidth ahead of x, as the image does. */
	private boolean centred;
	private int remaining;
	/** A path: start, offset covered over pathTicks frames; pathTicks 0 for none. */
	private int startX;
	private int startY;
	private int pathX;
	private int pathY;
	private int pathTicks;
	/** Frames played since activation. */
	private int age;

	/**
	 * Starts the effect of the given kind at x, height, y for duration frames. imageId is the
	 * owner (see team). Speed, fall and box come from frameData[kind] row 0.
	 */
	public void activate(int kind, int damage, int imageId, int direction, int x, int height, int y, int duration, int hitType, boolean visible) {
		this.kind = kind;
		ttl = damage;
		team = imageId;
		this.direction = (byte) direction;
		this.x = x;
		layer = height;
		posY = y;
		remaining = duration;
		power = hitType;
		this.visible = visible;
		byte[] head = GameData.frameData[kind][0];
		speed = head[0];
		gravity = head[1];
		knockback = head[2];
		boxWidth = head[3];
		boxDepth = head[4];
		centred = direction != 10 && direction != 20;
		fallSpeed = 0;
		pathTicks = 0;
		age = 0;
		update();
	}

	/**
	 * Like activate, but the effect moves from x, y by dx, dy over its duration instead of at the
	 * speed of row 0.
	 */
	public void activatePath(int kind, int damage, int imageId, int direction, int x, int height, int y, int dx, int dy, int duration, int hitType, boolean visible) {
		activate(kind, damage, imageId, direction, x, height, y, duration, hitType, visible);
		speed = 0;
		startX = x;
		startY = y;
		pathX = dx;
		pathY = dy;
		pathTicks = duration;
	}

	/**
	 * Counts the duration down, freeing the slot (kind 0) when it runs out or the effect has landed;
	 * otherwise moves, falls until it lands and shows the next frame.
	 */
	public void tick() {
		--remaining;
		// A falling effect strikes in the frame it lands, then is gone.
		if (remaining <= 0 || gravity > 0 && layer == 0) {
			kind = 0;
			return;
		}

		++age;
		if (direction == 20) {
			x += speed;
		} else if (direction == 10) {
			x -= speed;
		}

		if (pathTicks > 0) {
			x = startX + pathX * age / pathTicks;
			posY = startY + pathY * age / pathTicks;
		}

		if (gravity > 0 && layer > 0) {
			fallSpeed += gravity;
			layer -= fallSpeed;
			if (layer < 0) {
				layer = 0;
			}
		}

		update();
	}

	/** Fills the box and the draw fields from the position and the current frame. */
	private void update() {
		if (centred) {
			boxLeft = x - boxWidth / 2;
			boxRight = boxLeft + boxWidth;
		} else if (direction == 20) {
			boxLeft = x;
			boxRight = x + boxWidth;
		} else {
			boxLeft = x - boxWidth;
			boxRight = x;
		}

		boxTop = posY - boxDepth;
		boxBottom = posY + boxDepth;

		byte[][] frames = GameData.frameData[kind];
		// Frames loop when the duration outlasts them.
		byte[] frame = frames[1 + age % (frames.length - 1)];
		// Facing left mirrors the image, so the offsets are mirrored too.
		int side = direction == 10 ? -1 : 1;
		imageBase = SHARED_SPRITES;
		frameIndex = frame[0];
		posX = x + side * frame[1];
		flip = layer - frame[2];
		style = direction;
		if (frame.length >= 6) {
			shadowId = SHARED_SPRITES;
			shadowFrame = frame[3];
			shadowScaleX = x + side * frame[4];
			shadowScaleY = layer - frame[5];
			shadowAlpha = direction;
		} else {
			shadowId = NO_PART;
		}

		if (frame.length >= 9) {
			overlayId = SHARED_SPRITES;
			overlayFrame = frame[6];
			overlayScale = x + side * frame[7];
			overlayAlpha = layer - frame[8];
			overlayFlip = direction;
		} else {
			overlayId = NO_PART;
		}
	}
}
