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
	int boxLeftAlt;
	int boxRightAlt;
	int bodyTop;
	int bodyBottom;
	int frameOffsetX;
	boolean ready;
	boolean active;
	int hitPoints;
	byte comboCount;
	int damage;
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
