package game.engine;

/**
 * What every fighter has on screen: its table row, position, facing and boxes, plus the state that
 * StageScreen keeps on each actor for AI, combos, drops and skills.
 */
public class Sprite {
	byte input;
	int frameSet;
	byte dir;
	byte moveKey;
	int posX;
	int posY;
	int boxLeft;
	int boxRight;
	int bodyLeft;
	int bodyRight;
	int bodyTop;
	int bodyBottom;
	int bodyHeight;
	boolean ready;
	boolean active;
	int aiState;
	byte stateTicks;
	int magic;
	byte horizontalMove;
	byte verticalMove;
	int chosenMove;
	int dropItem;
	int screenX;
	int spawnTimer;
	int hitMark;
	int sequenceIndex;
	boolean attacking;
	boolean fleeing;
	int score;
	int hitSource;
}
