package game.engine;

/**
 * An item lying on the ground until player 0 walks over it or its life runs out.
 */
public class Pickup {
	/** 1 heals 500, 2 gives 60 magic; 0 or less is a free slot. Drawn as shared sprite kind + 25. */
	byte kind;
	int posX;
	int posY;
	/** Frames left to live; a dropped item gets 100. */
	int value;

	/** Counts the life down and frees the slot (kind 0) when it runs out. */
	public void tick() {
		--value;
		if (value <= 0) {
			kind = 0;
		}
	}
}
