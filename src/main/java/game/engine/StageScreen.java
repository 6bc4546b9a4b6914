/*
 * Runs a scrolling action game's screens as a state machine kept in state. Each frame advance()
 * first applies any pending key through handleInput and then runs update(), while runState hands
 * the current state's images and data to the canvas. During play, update calls a fixed chain of
 * steps: wave spawning, input and AI, then skills, movement, camera, collisions, drawing order and
 * the level script. Images, level tables, maps and scripts are read from resources as packed bytes
 * or big-endian ints. Progress is kept as nine ints in record 1 of the "Level" record store, and
 * gameState is the array shared with the canvas through setStats.
 */
package game.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.data.GameData;

public class StageScreen {
    /**
     * Set to "MenuImage" once drawMenu loads the menu images, and back to "null" at the start of
     * every update, so it holds the last marker written in this class.
     */
    public String statusText = "";
    /**
     * Becomes true when entry 5 of the main menu is confirmed; nothing in this class clears it
     * again.
     */
    public boolean quit = false;
    /**
     * Receives the image arrays for the current state from runState, and the whole gameState array
     * from update every frame.
     */
    public ImageBinder canvas;
    /**
     * Images 0..2 of resource file 0, loaded on first need by loadTitleScreen or drawOverlay. The
     * splash step in update nulls each entry, and unloadLevel drops the array.
     */
    public Image[] titleImages;
    /**
     * Shared state handed to canvas.setStats every frame. Slots used here include: [0] frame
     * counter, [4]/[5]/[6] stage, section and wave, [7]/[8]/[9] startup flags, [18..22] dialogue,
     * [26..29] player 0's anchorX, magic, maxLife and maxMagic, [42] living monsters, [43..46]
     * skill availability, [49] shield, [52..58] saved progress, [65] level and [66] experience.
     */
    public int[] gameState = new int[70];
    /**
     * The one music player in use. loadMusic closes any earlier player before creating a new one,
     * and volumeControl belongs to whichever player was created last.
     */
    Player musicPlayer;
    VolumeControl volumeControl;
    /**
     * Volume step from 0 to 5, kept by the sound screen and applied as level * 20 on
     * VolumeControl's 0..100 scale, so step 3 gives 60. At step 0 the callers leave the music
     * stopped instead of starting it.
     */
    public int volumeLevel = 0;
    /**
     * True once a record has been found or written. The main menu then opens with cursor 1, and
     * entry 0 asks for confirmation before wiping progress.
     */
    public boolean hasSave = false;
    public int loadFlag;
    /**
     * Set by initScreenMetrics to a 240 by 204 screen centred at 120, 102. updateCamera compares
     * player screen positions against centerX.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Opened afresh in each save method and closed again in its finally block, so no record store
     * stays open between calls.
     */
    private RecordStore recordStore;
    private final int initialId = 1;
    public final int noneId = -1;
    public final int zeroId = 0;
    public final int oneId = 1;
    public final int twoId = 2;
    public final int threeId = 3;
    public final int fourId = 4;
    public final int fiveId = 5;
    public final int sixId = 6;
    public final int sevenId = 7;
    public final int eightId = 8;
    public final int nineId = 9;
    public final int tenId = 10;
    public final int elevenId = 11;
    public final int twelveId = 12;
    public final int thirteenId = 13;
    /**
     * Key code of the last press from setInput. It becomes -1 once the key has been released and
     * consumed, which processPlayerInput treats as no key.
     */
    public int inputKey = 0;
    /**
     * Only slot 4 is used in this class. While key 4 is down it counts 1..20 frames held, and
     * after release it counts down from -2 to -20. Combos continue while it is above -4, which
     * covers the first two frames after release.
     */
    public int[] timers = new int[10];
    /**
     * setInput raises inputReady and inputPending. handleInput runs only while both are set, and
     * most states clear inputPending so that a press acts once. processPlayerInput raises keyFree
     * after reading the key and releaseInput raises keyHeld; update drops the key only when both
     * are true. A press released before the play loop has read it therefore still counts for one
     * frame.
     */
    boolean inputReady = false;
    boolean inputPending = true;
    boolean keyFree = true;
    boolean keyHeld = true;
    public final byte slot0 = 0;
    public final byte slot1 = 1;
    public final byte slot2 = 2;
    public final byte slot3 = 3;
    public final byte slot4 = 4;
    public final byte slot5 = 5;
    public final byte slot6 = 6;
    public final byte slot7 = 7;
    public final byte slot8 = 8;
    public final byte slot9 = 9;
    public final byte slot10 = 10;
    public final byte slot11 = 11;
    public final byte slot12 = 12;
    public final byte slot13 = 13;
    public final byte slot14 = 14;
    public final byte slot15 = 15;
    public final byte slot16 = 16;
    public final byte slot17 = 17;
    public final byte slot18 = -1;
    /**
     * Current screen. Besides the named constants, runState, update and handleInput also use -1,
     * 13 (the ability screens), 14, 16 and 17 as literal values.
     */
    public int state = 0;

    public static final int STATE_SPLASH = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_STAGE_SELECT = 3;
    public static final int STATE_MENU = 4;
    public static final int STATE_SCROLL = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_PLAY = 7;
    public static final int STATE_PAUSE = 8;
    public static final int STATE_INTERRUPTED = 9;
    /**
     * Sub-screen inside the menu state (main, sound, help, about, confirm) and inside state 13
     * (SUB_ABILITY, 6 and SUB_CONFIRM_RESET).
     */
    int subMode = 0;

    public static final int SUB_MAIN = 0;
    public static final int SUB_SOUND = 1;
    public static final int SUB_HELP = 2;
    public static final int SUB_ABOUT = 3;
    public static final int SUB_CONFIRM_NEW = 4;
    public static final int SUB_ABILITY = 5;
    public static final int SUB_CONFIRM_RESET = 7;
    public static final int SUB_8 = 8;
    public static final int SUB_9 = 9;
    public static final int SUB_10 = 10;
    public static final int SUB_11 = 11;
    public static final int SUB_12 = 12;
    public static final int SUB_13 = 13;
    public static final int SUB_14 = 14;
    /**
     * Shared menu cursor whose range depends on the screen: 0..5 on the main menu, 7..10 on the
     * pause screen, 11..12 on the ability screen and 13..14 on the reset confirmation.
     */
    int cursor = 0;
    /**
     * 0 when help was opened from the main menu and 1 when it was opened from the pause screen;
     * leaving help returns to the matching screen.
     */
    int pageIndex = 0;
    /**
     * 0 when the sound screen was opened from the main menu and 1 when it was opened from the
     * pause screen. It selects which track is restarted on leaving.
     */
    int subPhase = 0;
    /**
     * Help page, kept between 0 and controlsHelp.length / itemsPerPage by handleInput.
     */
    public int listScroll = 0;
    public int itemsPerPage = 8;
    /**
     * slideY is the y of the scrolling text, lowered by slideSpeed each frame in update. slideKind
     * picks the text from GameData.introText and what follows it: play after 0, state 14 after 1.
     */
    public int slideY = 0;
    public int slideKind = 0;
    public int slideSpeed = 1;
    /**
     * All images of resource file 1, loaded by drawMenu. While a stage loads, freeImages drops
     * entries 0..11 and 33 onward and keeps 12..32.
     */
    Image[] menuImages;
    Image[] bgImages;
    public Random random = new Random();
    /**
     * Play frames since startMission. Unlike gameState[0], it is not wrapped.
     */
    public long frameCounter;
    /**
     * Player 0's experience when the current mission started.
     */
    public int startExperience;
    /**
     * One 21-int row per sprite, rebuilt by buildDrawList. [0] is the y used for sorting, [1] the
     * shadow shape, [3] x, [6]/[7] image slot and frame, and [8]..[10] anchor x, height and
     * direction. A second image follows in [11]..[15] and a third in [16]..[20]. -99 in [1], [11]
     * or [16] marks that part as absent.
     */
    int[][] drawList;
    int drawCount;
    /**
     * Camera values passed to the canvas: [0..2] stage, section and wave, [3] scene, [4] scroll x,
     * [5] camera centre y, [6]/[7] the camera's scrollY and posY taken at mission start, and [8]
     * the tile count from the map header.
     */
    int[] cameraData;
    /**
     * [0] is the controlled hero and [1] a companion of kind 8 that skill 3 brings into play.
     * monsters holds the current wave and is rebuilt by spawnWave.
     */
    Actor[] players;
    Actor[] monsters;
    Camera camera;
    /**
     * Image sets by slot: [0] comes from file 2, [1] from file 3, [variantBase + s] holds the
     * backgrounds of scene s and [monsterOffset + c] the frames of character c. With variantBase 2
     * and monsterOffset 9, scene 1 sits in slot 3 and character 8 in slot 17.
     */
    Image[][] sceneImages;
    /**
     * Fixed pools of 20 effects and 10 pickups. A slot whose kind is 0 or less is free and is
     * reused by spawnHitbox, findFreeEffect or spawnPickup.
     */
    Effect[] effects;
    Pickup[] pickups;
    /**
     * Four skills by eight values, of which [2] level, [3] power, [4] magic cost and [5] duration
     * are used. refreshSkill derives [3]..[5] from the level, and updateSkills sets the cost of an
     * unlearned skill to 9999 so that it reads as unaffordable.
     */
    int[][] skillTable;

    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    public static final byte ACTION_15 = 15;
    public static final byte ACTION_16 = 16;
    public static final byte ACTION_17 = 17;
    public static final byte ACTION_18 = 18;
    public static final byte ACTION_19 = 19;
    public static final byte ACTION_20 = 20;
    public static final byte ACTION_21 = 21;
    public static final byte ACTION_22 = 22;
    public static final byte ACTION_23 = 23;
    public static final byte ACTION_24 = 24;
    public static final byte ACTION_25 = 25;
    public static final byte ACTION_26 = 26;
    public static final byte ACTION_27 = 27;
    public static final byte ACTION_28 = 28;
    public static final byte ACTION_29 = 29;
    public static final byte ACTION_30 = 30;
    public static final byte ACTION_31 = 31;
    public static final byte ACTION_32 = 32;
    public static final byte ACTION_33 = 33;
    public static final byte ACTION_34 = 34;
    public static final byte ACTION_35 = 35;
    public static final byte ACTION_36 = 36;
    public static final byte ACTION_37 = 37;
    public static final byte ACTION_38 = 38;
    public static final byte ACTION_39 = 39;
    public static final byte ACTION_40 = 40;
    public static final byte ACTION_41 = 41;
    public static final byte ACTION_42 = 42;
    public static final byte ACTION_43 = 43;
    public static final byte ACTION_44 = 44;
    public static final byte ACTION_45 = 45;
    public static final byte ACTION_46 = 46;
    public static final byte ACTION_47 = 47;
    public static final byte ACTION_48 = 48;
    public static final byte ACTION_49 = 49;
    public static final byte ACTION_50 = 50;
    public static final byte ACTION_51 = 51;
    public static final byte ACTION_52 = 52;
    public static final byte ACTION_53 = 53;
    public static final byte ACTION_54 = 54;
    public static final byte ACTION_55 = 55;
    public static final byte ACTION_56 = 56;
    public static final byte ACTION_57 = 57;
    public static final byte ACTION_58 = 58;
    public static final byte ACTION_59 = 59;
    public static final byte ACTION_60 = 60;
    public static final byte ACTION_61 = 61;
    public static final byte ACTION_62 = 62;
    public static final byte ACTION_63 = 63;
    public static final byte ACTION_64 = 64;
    public static final byte ACTION_65 = 65;
    public static final byte ACTION_66 = 66;
    public static final byte ACTION_67 = 67;
    public static final byte ACTION_68 = 68;
    public static final byte ACTION_69 = 69;
    public byte actionId;
    public int spareValue;
    public int reserveValue;
    public int auxValue;
    public boolean debugFlag;
    public final byte flagOff = 0;
    public final byte flagOn = 1;

    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public boolean auxFlag;

    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;
    public static final byte MODE_6 = 6;
    public static final byte MODE_7 = 7;
    public static final byte MODE_8 = 8;
    public static final byte MODE_9 = 9;
    public static final byte MODE_10 = 10;
    public static final byte MODE_11 = 11;
    public static final byte MODE_12 = 12;
    public static final byte MODE_13 = 13;
    public static final byte MODE_14 = 14;
    public static final byte MODE_15 = 15;
    public static final byte MODE_16 = 16;
    public static final byte MODE_17 = 17;
    public static final byte MODE_18 = 18;
    public static final byte MODE_19 = 19;
    public static final byte MODE_20 = 20;
    /**
     * -1 when no combo is running; otherwise the step of the current swing sequence, as described
     * in processPlayerInput.
     */
    private int comboStep = -1;
    /**
     * Hits landed since the combo restarted. applyHitToActor raises it for any player attack, and
     * reaching the second swing needs at least one.
     */
    private int comboHits;
    /**
     * Highest swing number a combo can reach, from 2 up to 6. It equals gameState[52] + 1, so a
     * stored value of 3 gives combos of swings 2, 3 and 4.
     */
    int skillLevel = 2;
    /**
     * Player 0's position on the frame its death action reaches frame slot 1.
     */
    int savedX;
    int savedY;
    /**
     * One row per monster kind, indexed by input - 1. Each row holds ten next states, picked by a
     * roll of 0..9 when an idle monster has no finished attacks. Row 0 gives state 1 or 2 at 20%
     * each and state 4 or 5 at 30% each. There are 14 rows, so kinds run from 1 to 14.
     */
    private byte[][] attackTable = {{1, 1, 5, 2, 2, 4, 4, 5, 5, 4}, {1, 1, 5, 2, 2, 4, 1, 2, 5, 4},
            {1, 1, 1, 2, 2, 5, 2, 10, 1, 2}, {1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 4, 2, 2, 2, 4, 4, 4},
            {1, 1, 10, 1, 2, 2, 2, 5, 10, 4}, {1, 1, 1, 4, 4, 2, 2, 2, 4, 4}, {1, 1, 2, 2, 2, 2, 2, 2, 2, 2},
            {1, 1, 1, 1, 4, 2, 2, 4, 4, 4}, {1, 1, 1, 2, 2, 2, 4, 4, 4, 4}, {1, 1, 1, 2, 2, 2, 4, 4, 4, 4},
            {1, 1, 1, 2, 2, 2, 4, 4, 4, 4}, {1, 1, 1, 2, 2, 2, 4, 4, 4, 4}, {1, 1, 1, 1, 4, 2, 2, 4, 4, 4}};
    /**
     * Frame budget for an AI state. stateTicks is reset to this whenever a state ends.
     */
    private byte attackDelay = 6;
    /**
     * Compared with stateTicks only in applyState's state 4, to detect a wander's first frame;
     * this works because it equals attackDelay.
     */
    private byte defaultDelay = 6;
    /**
     * [player][monster] energy value of the monster attack that last hit that player, so that one
     * swing is applied once while the boxes overlap over several frames.
     */
    private int[][] lastHitIds;
    /**
     * Cleared when player 0 is hit or levels up. processPlayerInput then skips the controls for
     * one call before setting it again.
     */
    private boolean playerReady = true;
    /**
     * Index of the next script block. runScript moves on only after every condition of the current
     * block holds, so at most one block runs per frame.
     */
    private int scriptStep;
    private boolean conditionsMet;
    /**
     * Frame count inside the running skill 0 or 1, started at 0 when the skill is cast.
     */
    private int sequenceStep = -1;
    /**
     * selectedSkill is the skill that key 11 casts (0..3). activeSkill is the skill running now,
     * or -1 for none, and it blocks a new cast until it ends.
     */
    private int selectedSkill;
    private int activeSkill;
    /**
     * variant is added to effect and pickup image slots in buildDrawList and to the scene file
     * index in loadSceneImages. variantBase and monsterOffset are the first slots of backgrounds
     * and characters in sceneImages.
     */
    public byte variant = 0;
    public byte variantBase = 2;
    public byte monsterOffset = 9;
    private int reservedIndex;
    int extraCount = 0;
    int extraStep = 0;
    /**
     * While true, the camera walks one edge toward its bound, monsters do not act and the level
     * script waits. spawnWave sets it for every wave after the first.
     */
    boolean cameraLocked = false;
    /**
     * [scene][layer] scroll rate of each of the 8 map layers: 0 stays fixed, 2 moves at half the
     * scroll x and 4 at the full scroll x. Only scenes 0 and 4 have a fixed first layer, and scene
     * 0's layer 1 moves at half speed.
     */
    public int[][] scrollFactors = {{0, 2, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4},
            {0, 4, 4, 4, 4, 4, 4, 4},
            {4, 4, 4, 4, 4, 4, 4, 4}};
    /**
     * [scene][tile] animation as {period, frames, frame, replacement}; a single 0 means a still
     * tile. For scene 0 tile 4, {4, 4, 0, 5} draws tile 5 instead whenever gameState[0] / 4 % 4 is
     * 0, which is 4 frames out of every 16. A negative replacement hides the tile instead.
     */
    int[][][] frameCycle = {{{0}, {0}, {0}, {0}, {4, 4, 0, 5}, {4, 4, 1, 6}, {4, 4, 3, 4}},
            {{0}, {0}, {0}, {2, 2, 0, 4}, {2, 2, 1, 3}},
            {{0}, {0}, {0}, {0}},
            {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}},
            {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}},
            {{0}, {0}, {0}, {0}, {0}, {2, 3, 0, 6}, {2, 3, 1, 5}}};
    /**
     * Holds player 0's experience across a scripted change of kind.
     */
    int savedExperience = 0;
    /**
     * Monster whose health bar is shown in gameState[35]/[36], or -1 for none.
     */
    int longIndex;
    /**
     * 0 while loadScene frees the previous scene's images, and 1 while it loads the new scene on
     * the following frame.
     */
    int loadPhase = 0;
    /**
     * Byte buffer filled by loadSegment and cut into images by loadImageSlice, then released to
     * free memory.
     */
    byte[] imageBytes;
    /**
     * [file][i] byte size of image i inside resource imagePaths[file]. Images are stored back to
     * back in index order, so an image's offset is the sum of the sizes before it. A size of 0
     * leaves that image null, and file 10 holds no images.
     */
    int[][] imageSizes = {{1006, 360, 394},
            {30697, 3422, 6922, 257, 244, 247, 211, 228, 201, 148, 136, 128, 161, 161, 165, 164, 430, 161, 160, 398,
            165, 163, 186, 242, 239, 212, 254, 346, 112, 299, 169, 188, 195, 254, 212, 200, 208, 206, 238, 224, 237,
            244, 245, 245, 245, 256, 254, 252, 259, 251, 247},
            {507, 288, 298, 300, 313, 312, 924, 325, 189, 194, 194, 195, 194, 264, 633, 261, 294, 298, 310, 310,
            391, 493, 580, 652, 607, 450, 587, 669, 181, 181, 191, 204, 195, 204, 240, 236, 199, 192, 169, 163, 163,
            167, 168, 166, 167, 167, 167, 165, 167, 266, 214, 290, 269, 255, 264, 231, 258, 266, 254, 270, 234},
            {291, 286, 669, 683, 606, 417, 227, 357, 324, 305, 172, 121, 173, 624, 719, 312, 432, 544, 605, 281,
            158, 179, 226, 240, 242, 198, 322, 321, 208, 222, 239, 208, 419, 250, 511, 295, 198},
            {1295, 637, 1085, 787, 459, 474, 435}, {1129, 676, 2081, 380, 377}, {4175, 272, 221, 1156},
            {649, 708, 0, 965, 0}, {1464, 431, 256, 212}, {1467, 480, 1783, 624, 697, 208, 205}, new int[0],
            {671, 724, 584, 678, 753, 0, 0, 0, 552, 659, 688, 651, 733, 0, 693, 625, 693, 0, 0, 0, 707, 0, 492, 224,
            0, 288, 0, 307, 0, 398, 0, 0, 509}, {666, 622, 709, 686, 0, 0, 682, 0, 514, 299},
            {650, 651, 728, 559, 620, 738, 308}, {454, 662, 623, 662, 670, 702}, {688, 665, 713, 725, 646, 491},
            {360, 398, 617, 571, 360, 260, 263, 273, 223, 168, 225},
            {650, 640, 641, 0, 0, 898, 967, 661, 716, 564, 492, 300},
            {0, 864, 657, 736, 870, 0, 751, 833, 0, 761, 0, 509, 0, 215, 0, 365, 303, 0, 0, 0, 170},
            {0, 0, 0, 0, 0, 469, 485, 452, 0, 0}, {962, 0, 973, 0, 0, 962, 1039, 1121, 1071, 1153, 536, 274},
            {672, 614, 664, 677, 713, 515, 239}, {482, 302, 277, 291}, {447, 609, 570, 609, 617, 649},
            {703, 618, 619, 0, 0, 860, 915, 683, 725, 580, 507, 342}};
    String[] imagePaths;
    String[] tablePaths;
    String[] mapPaths;
    /**
     * mapCells[layer][cell] is {tile, x, y, unused} as read from the map. mapDraw has the same
     * shape and is rebuilt every frame with screen positions, the tile to draw and a visibility
     * flag in [3].
     */
    int[][][] mapCells;
    int[][][] mapDraw;
    /**
     * Number of cells in each of the mapLayers + 1 layers.
     */
    int[] segmentCounts;
    int mapVersion = 0;
    int mapFlags = 0;
    int mapTiles = 0;
    int mapLayers = 0;
    /**
     * Stream and reader used while loadMapHeader reads a map file piece by piece.
     */
    InputStream mapStream;
    ByteArrayInputStream headerBytes;
    DataInputStream headerReader;
    /**
     * [script] = {blocks, condition rows, condition columns, action rows, action columns}.
     * loadScriptData reads a file of exactly that shape.
     */
    int[][] scriptSizes;
    String[] scriptPaths;
    /**
     * [step][0] holds up to four condition row indices and [step][1] up to four action row
     * indices; entries of 0 are skipped.
     */
    private byte[][][] scriptBlocks;
    int[][] conditionTable;
    int[][] actionTable;

    /**
     * Only sets up resource paths, the canvas and the screen metrics. Images and tables load
     * later, on demand, from runState, update and loadStage.
     */
    public StageScreen(ImageBinder canvas) {
        // Index i here is resource file i of imageSizes. Entry 10 is empty, matching the empty
        // size list for file 10.
        this.imagePaths = new String[]{"/logo.png", "/a.h", "/a1.h", "/a11.h", "/back_zuzhou.doc", "/back_junying.doc", "/back_senlin.doc", "/back_chengbao.doc", "/back_chengqiang.doc", "/back_shenmiao.doc", "", "/c_me.png", "/c_jianshi.png", "/c_airen.png", "/c_deluyi.png", "/c_gongjianshou.png", "/c_huoniao.png", "/c_fashi.png", "/c_shengqi.png", "/c_kulou.png", "/c_shijiu.png", "/c_jumo.png", "/c_huoyanshi.png", "/c_deluyi_change.png", "/c_fashi_change.png"};
        this.tablePaths = new String[]{"/_Int1.cpp", "/_Int2.cpp", "/_Int3.cpp", "/_Int4.cpp", "/_Int5.cpp", "/_Int6.cpp", "/_Int7.cpp", "/_Int8.cpp"};
        this.mapPaths = new String[]{"/001.map2", "/002.map2", "/003.map2", "/011.map2", "/012.map2", "/013.map2", "/014.map2", "/021.map2", "/022.map2", "/031.map2", "/032.map2", "/033.map2", "/061.map2", "/062.map2", "/063.map2"};
        this.mapStream = null;
        this.headerBytes = null;
        this.headerReader = null;
        this.scriptSizes = new int[][]{{14, 15, 6, 34, 5}, {20, 21, 6, 50, 5}, {11, 12, 6, 27, 5}, {6, 7, 6, 15, 5}, {12, 13, 6, 35, 5}, {10, 11, 6, 24, 5}, {13, 14, 6, 31, 5}, {15, 16, 6, 38, 5}, {11, 12, 6, 25, 5}, {13, 14, 6, 32, 5}, {3, 4, 6, 9, 5}, {19, 20, 6, 44, 5}, {8, 9, 6, 18, 5}, {3, 4, 6, 9, 5}, {6, 7, 6, 14, 5}, {10, 11, 6, 27, 5}, {5, 6, 6, 12, 5}, {8, 9, 6, 18, 5}, {7, 8, 6, 17, 5}, {4, 5, 6, 10, 5}, {16, 17, 6, 35, 5}, {15, 16, 6, 38, 5}, {3, 4, 6, 9, 5}, {13, 14, 6, 25, 5}, {5, 6, 6, 8, 5}};
        this.scriptPaths = new String[]{"/s01.asp", "/s02.asp", "/s03.asp", "/s11.asp", "/s12.asp", "/s13.asp", "/s14.asp", "/s21.asp", "/s22.asp", "/s31.asp", "/s32.asp", "/s33.asp", "/s41.asp", "/s42.asp", "/s43.asp", "/s51.asp", "/s52.asp", "/s61.asp", "/s62.asp", "/s63.asp", "/s64.asp", "/s71.asp", "/s72.asp", "/s73.asp", "/s44.asp"};
        this.canvas = canvas;
        this.initScreenMetrics();
    }

    /**
     * One frame. A key pressed since the last frame is applied first, so update already runs in
     * the state the key chose.
     */
    public void advance() {
        if (this.inputReady) {
            this.handleInput();
        }

        this.update();
    }

    /**
     * Draw hand-off for the current state. Each branch gives the canvas the image arrays it needs,
     * and title and menu images are loaded on first use. States 1 and 6 hand nothing over.
     */
    public void runState() {
        switch(this.state) {
        case -1:
            this.collectGarbage();
            break;
        case STATE_SPLASH:
            this.loadTitleScreen();
            break;
        case STATE_1:
            this.idle();
            break;
        case STATE_LOADING:
            this.drawScreen();
            break;
        case STATE_STAGE_SELECT:
            this.drawSprites();
            break;
        case STATE_MENU:
            this.drawMenu();
            break;
        case STATE_SCROLL:
            this.drawScroll();
            break;
        case STATE_PLAY:
            this.drawGameWorld();
            break;
        case STATE_PAUSE:
            this.drawStatus();
            break;
        case STATE_INTERRUPTED:
            this.drawCursor();
            break;
        case 13:
            this.drawBackground();
            break;
        case 14:
            this.drawOverlay();
            break;
        case 16:
            this.drawTitle();
            break;
        case 17:
            this.drawEffects();
            break;
        default:
            break;
        }

    }

    /**
     * Loads images 0..2 of file 0 once and shows them; the splash step in update later nulls each
     * entry.
     */
    public void loadTitleScreen() {
        if (null == this.titleImages) {
            System.out.println("null1?");
            this.titleImages = new Image[3];
            this.titleImages = this.loadImageSlice(0, 0, 2);
            System.out.println("null2?");
        }

        this.canvas.setBackImages(this.titleImages, 0);
    }

    public void idle() {
    }

    /**
     * Loads every image of file 1 on the first call. subMode and cursor tell the canvas which menu
     * page and entry to draw.
     */
    public void drawMenu() {
        if (null == this.menuImages) {
            this.menuImages = new Image[this.imageSizes[1].length];
            this.menuImages = this.loadImageSlice(1, 0, this.imageSizes[1].length - 1);
            this.statusText = "MenuImage";
        }

        this.canvas.setTileImages(this.menuImages, this.subMode, this.cursor);
    }

    public void drawScreen() {
        this.canvas.setMenuImages(this.menuImages);
    }

    /**
     * Passes everything the play screen needs: scene images, menu images, the sorted draw list
     * with its count, camera data and the visible map cells.
     */
    public void drawGameWorld() {
        this.canvas.setFrameLayout(this.sceneImages, this.menuImages, this.drawList, this.drawCount, this.cameraData, this.mapDraw);
    }

    public void drawBackground() {
        this.canvas.setPairedImages(this.sceneImages[0], this.menuImages, this.subMode, this.cursor);
    }

    public void drawTitle() {
        this.canvas.setEffectImages(this.menuImages);
    }

    private void drawEffects() {
        this.canvas.setLogoImages(this.menuImages);
    }

    private void drawOverlay() {
        if (null == this.titleImages) {
            this.titleImages = new Image[3];
            this.titleImages = this.loadImageSlice(0, 0, 2);
        }

        this.canvas.setHudImages(this.titleImages);
    }

    public void drawSprites() {
        this.canvas.setFontImages(this.menuImages);
    }

    public void drawStatus() {
        this.canvas.setSpriteImages(this.menuImages, this.cursor);
    }

    public void drawCursor() {
        this.canvas.setImages(this.menuImages);
    }

    /**
     * Text rows come from GameData.introText[slideKind] and are drawn from slideY, which update
     * moves up.
     */
    public void drawScroll() {
        this.canvas.setTextImages(this.menuImages, this.sceneImages[0], GameData.introText[this.slideKind], this.slideY);
    }

    /**
     * Requests a collection once the frame counter gameState[0] has reached the limit in
     * gameState[10]. It is called in state -1 and after each confirmed main menu choice.
     */
    public void collectGarbage() {
        if (this.gameState[0] >= this.gameState[10]) {
            System.gc();
        }

    }

    /**
     * Applies one pending press according to the state. Most branches clear inputPending first, so
     * a held key acts once per press. The text scroll leaves it set, so holding key 0 or 1 there
     * moves the text 2 pixels every frame.
     */
    public void handleInput() {
        if (!this.inputPending) {
            return;
        }

        switch(this.state) {
        case STATE_1:
            this.inputPending = false;
            this.state = STATE_LOADING;
            break;
        case STATE_LOADING:
            this.inputPending = false;
            break;
        case STATE_STAGE_SELECT:
            this.inputPending = false;
            // Keys 2 and 0 step back and keys 3 and 1 step forward through stages
            // 0..gameState[58], the highest unlocked. A step starts a slide in gameState[1] with
            // direction gameState[12]. Keys are ignored until update has brought gameState[1] back
            // to 0.
            if (this.inputKey == 2 || this.inputKey == 0) {
                if (this.gameState[1] == 0) {
                    if (this.gameState[0] == 0) {
                        this.gameState[0] = 0;
                    } else {
                        // Stepping back starts the slide at gameState[11] (6 after loading), and
                        // update counts it down to 0.
                        --this.gameState[0];
                        this.gameState[1] = this.gameState[11];
                        this.gameState[12] = 2;
                    }
                }
            } else if (this.inputKey == 3 || this.inputKey == 1) {
                if (this.gameState[1] == 0) {
                    if (this.gameState[0] == this.gameState[58]) {
                        this.gameState[0] = this.gameState[58];
                    } else {
                        // Stepping forward starts the slide at 1, and update counts it up. It
                        // wraps to 0 once past gameState[11], so 6 frames later.
                        ++this.gameState[0];
                        this.gameState[1] = 1;
                        this.gameState[12] = 1;
                    }
                }
            } else if (this.inputKey == 5 || this.inputKey == 4) {
                if (this.gameState[1] == 0) {
                    // Confirming starts the chosen stage. resetStats keeps the saved progress
                    // slots, and stage 0 first shows the opening text scroll from y 120 before
                    // play.
                    int selectedStage = this.gameState[0];
                    this.resetStats();
                    this.state = STATE_PLAY;
                    this.closeMusic();
                    if (selectedStage == 0) {
                        this.gameState[4] = 0;
                        this.state = STATE_SCROLL;
                        this.slideKind = 0;
                        this.slideY = 120;
                    } else {
                        this.gameState[4] = selectedStage;
                    }

                    // resetCounters clears the startup flags, so the play state runs startMission,
                    // loadScene and spawnWave on its first frames.
                    this.resetCounters();
                    this.bgImages = null;
                }
            } else if (this.inputKey == 6) {
                // Key 6 backs out to the main menu and drops the loaded image sets.
                this.unloadLevel();
                this.menuImages = null;
                this.bgImages = null;
                this.sceneImages = null;
            }
            break;
        case STATE_MENU:
            this.inputPending = false;
            // The main menu cursor wraps within 0..5. Entry 0 with a save asks for confirmation
            // (SUB_CONFIRM_NEW) before resetSave; entry 1 keeps the current progress. Math.abs of
            // Integer.MIN_VALUE stays negative, but that value is divisible by 4, so gameState[62]
            // still lands in 0..3.
            switch(this.subMode) {
            case SUB_MAIN:
                if (this.inputKey != 2 && this.inputKey != 0) {
                    if (this.inputKey != 3 && this.inputKey != 1) {
                        if (this.inputKey == 5 || this.inputKey == 4) {
                            if (this.cursor == 0) {
                                if (this.hasSave) {
                                    this.subMode = SUB_CONFIRM_NEW;
                                } else {
                                    this.state = STATE_LOADING;
                                    this.gameState[62] = Math.abs(this.random.nextInt()) % 4;
                                    this.gameState[0] = 0;
                                }
                            } else if (this.cursor == 1) {
                                this.state = STATE_LOADING;
                                this.gameState[62] = Math.abs(this.random.nextInt()) % 4;
                                this.gameState[0] = 0;
                            } else if (this.cursor == 2) {
                                this.subMode = SUB_SOUND;
                                this.subPhase = 0;
                            } else if (this.cursor == 3) {
                                this.subMode = SUB_HELP;
                                this.pageIndex = 0;
                                this.listScroll = 0;
                            } else if (this.cursor == 4) {
                                this.subMode = SUB_ABOUT;
                            } else if (this.cursor == 5) {
                                this.quit = true;
                            }

                            this.collectGarbage();
                        }
                    } else if (this.cursor == 5) {
                        this.cursor = 0;
                    } else {
                        ++this.cursor;
                    }
                } else if (this.cursor == 0) {
                    this.cursor = 5;
                } else {
                    --this.cursor;
                }
                break;
            // Keys 2 and 1 lower the volume step and keys 0 and 3 raise it, within 0..5. Each
            // change stops the music, sets the level to step * 20 and starts the music again
            // unless the step is 0.
            case SUB_SOUND:
                if (this.inputKey != 2 && this.inputKey != 1) {
                    if (this.inputKey != 0 && this.inputKey != 3) {
                        if (this.inputKey == 5 || this.inputKey == 4) {
                            // Leaving the sound screen opened from the main menu restarts track 0.
                            // Leaving it from the pause screen restarts the stage's track, with
                            // stage 0 using track 1, and returns to the pause screen.
                            if (this.subPhase == 0) {
                                this.subMode = SUB_MAIN;
                                if (this.hasSave) {
                                    this.cursor = 1;
                                } else {
                                    this.cursor = 0;
                                }

                                this.loadMusic(0);
                                if (this.volumeLevel > 0) {
                                    this.startMusic();
                                }
                            } else {
                                this.closeMusic();
                                int track;
                                if (this.gameState[4] == 0) {
                                    track = 1;
                                } else {
                                    track = this.gameState[4];
                                }

                                this.loadMusic(track);
                                if (this.volumeLevel > 0) {
                                    this.startMusic();
                                }

                                this.startLevelTransition();
                            }
                        }
                    } else {
                        if (this.volumeLevel < 5) {
                            ++this.volumeLevel;
                        }

                        this.pauseMusic();
                        this.volumeControl.setLevel(this.volumeLevel * 20);
                        if (this.volumeLevel > 0) {
                            this.startMusic();
                        }
                    }
                } else {
                    if (this.volumeLevel > 0) {
                        --this.volumeLevel;
                    }

                    this.pauseMusic();
                    this.volumeControl.setLevel(this.volumeLevel * 20);
                    if (this.volumeLevel > 0) {
                        this.startMusic();
                    }
                }
                break;
            case SUB_HELP:
                // Keys 0 and 1 move the help page. With 20 help entries and 8 per page, for
                // example, the page stays within 0..2.
                if (this.inputKey == 0) {
                    if (this.listScroll < 1) {
                        this.listScroll = 0;
                    } else {
                        --this.listScroll;
                    }
                } else if (this.inputKey == 1) {
                    if (this.listScroll >= GameData.controlsHelp.length / this.itemsPerPage) {
                        this.listScroll = GameData.controlsHelp.length / this.itemsPerPage;
                    } else {
                        ++this.listScroll;
                    }
                }

                // Keys 6 and 7 leave help, going back to the main menu or the pause screen
                // according to pageIndex.
                if (this.inputKey == 6 || this.inputKey == 7) {
                    if (this.pageIndex == 0) {
                        this.subMode = SUB_MAIN;
                        if (this.hasSave) {
                            this.cursor = 1;
                        } else {
                            this.cursor = 0;
                        }
                    } else {
                        this.startLevelTransition();
                    }
                }
                break;
            case SUB_ABOUT:
                if (this.inputKey == 6 || this.inputKey == 7) {
                    this.subMode = SUB_MAIN;
                    if (this.hasSave) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
                break;
            case SUB_CONFIRM_NEW:
                if (this.inputKey == 4 || this.inputKey == 5) {
                    this.resetSave();
                    this.state = STATE_LOADING;
                    this.gameState[62] = Math.abs(this.random.nextInt()) % 4;
                    this.gameState[0] = 0;
                } else if (this.inputKey == 6 || this.inputKey == 7) {
                    this.subMode = SUB_MAIN;
                    if (this.hasSave) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
                break;
            // SUB_8 and SUB_9 swap on any of keys 0..3 and return to the main menu on key 6 or 7.
            case SUB_8:
                if (this.inputKey != 6 && this.inputKey != 7) {
                    if (this.inputKey == 3 || this.inputKey == 1 || this.inputKey == 2 || this.inputKey == 0) {
                        this.subMode = SUB_9;
                    }
                } else {
                    this.subMode = SUB_MAIN;
                    if (this.hasSave) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
                break;
            case SUB_9:
                if (this.inputKey != 6 && this.inputKey != 7) {
                    if (this.inputKey == 3 || this.inputKey == 1 || this.inputKey == 2 || this.inputKey == 0) {
                        this.subMode = SUB_8;
                    }
                } else {
                    this.subMode = SUB_MAIN;
                    if (this.hasSave) {
                        this.cursor = 1;
                    } else {
                        this.cursor = 0;
                    }
                }
                break;
            default:
                break;
            }
            break;
        case STATE_SCROLL:
            // Key 4 skips the scroll. After the opening text, play starts; after the closing text,
            // state 14 runs.
            if (this.inputKey == 4) {
                this.inputPending = false;
                if (this.slideKind == 0) {
                    this.state = STATE_PLAY;
                } else {
                    this.state = 14;
                    this.gameState[0] = 0;
                }
            } else if (this.inputKey == 0) {
                this.slideY -= 2;
            } else if (this.inputKey == 1) {
                this.slideY += 2;
            }
            break;
        case STATE_PLAY:
            this.inputPending = false;
            // Key 5 pauses only when both gameState[16] and gameState[17] have counted down, which
            // updateWorld does once per frame.
            if (this.inputKey == 5) {
                if (this.gameState[16] <= 0 && this.gameState[17] == 0) {
                    this.state = STATE_PAUSE;
                    this.cursor = 7;
                }
            } else if (this.inputKey == 4) {
                // Key 4 steps through the open dialogue. gameState[18] picks the dialogue, [19]
                // the line and [20] the entry within it, and [21] flips on each new line. Past the
                // last line the dialogue closes and [18] returns to -1.
                if (this.gameState[3] == 1 && this.gameState[22] == 1 && this.gameState[18] >= 0 && this.gameState[19] < GameData.dialogue[this.gameState[18]].length) {
                    ++this.gameState[20];
                    if (this.gameState[20] == GameData.dialogue[this.gameState[18]][this.gameState[19]].length) {
                        ++this.gameState[19];
                        this.gameState[20] = 0;
                        this.gameState[21] = (this.gameState[21] + 1) % 2;
                        if (this.gameState[19] == GameData.dialogue[this.gameState[18]].length) {
                            this.gameState[22] = 0;
                            this.gameState[18] = -1;
                            this.gameState[19] = 0;
                            this.gameState[20] = 0;
                        }
                    }
                }
            } else if (this.inputKey == 6) {
                // Key 6 opens the ability screen when gameState[3] is 0. A key sequence in
                // gameState[38] that is waiting for its final key 6 ends here.
                if (this.gameState[38] == 8) {
                    this.gameState[38] = -1;
                }

                if (this.gameState[3] == 0) {
                    this.state = 13;
                    this.subMode = SUB_ABILITY;
                    this.cursor = 11;
                }
            } else if (this.inputKey == 13) {
                // cycle to the next skill that has been learned
                do {
                    ++this.selectedSkill;
                    if (this.selectedSkill == 4) {
                        this.selectedSkill = 0;
                    }
                } while(this.skillTable[this.selectedSkill][2] <= 0);
            }
            break;
        case STATE_PAUSE:
            this.inputPending = false;
            // Pause entries are cursor 7..10 and wrap. Entry 7 resumes play, 8 opens the sound
            // screen and 9 opens help, each with its return flag set, and 10 leaves the stage
            // through unloadLevel.
            if (this.inputKey != 2 && this.inputKey != 0) {
                if (this.inputKey == 3 || this.inputKey == 1) {
                    if (this.cursor == 10) {
                        this.cursor = 7;
                    } else {
                        ++this.cursor;
                    }
                } else if (this.inputKey == 5 || this.inputKey == 4) {
                    if (this.cursor == 7) {
                        this.state = STATE_PLAY;
                    } else if (this.cursor == 8) {
                        this.state = STATE_MENU;
                        this.subMode = SUB_SOUND;
                        this.subPhase = 1;
                    } else if (this.cursor == 9) {
                        this.state = STATE_MENU;
                        this.subMode = SUB_HELP;
                        this.pageIndex = 1;
                    } else if (this.cursor == 10) {
                        this.unloadLevel();
                    }
                }
            } else if (this.cursor == 7) {
                this.cursor = 10;
            } else {
                --this.cursor;
            }
            break;
        case STATE_INTERRUPTED:
            this.inputPending = false;
            // Any key after an interruption resumes play.
            this.state = STATE_PLAY;
            break;
        // SUB_ABILITY chooses between spending points (cursor 11, subMode 6) and resetting (cursor 12,
        // SUB_CONFIRM_RESET with cursor 13 confirm and 14 cancel).
        case 13:
            this.inputPending = false;
            switch(this.subMode) {
            case SUB_ABILITY:
                if (this.inputKey != 0 && this.inputKey != 1) {
                    if (this.inputKey == 4 || this.inputKey == 5) {
                        if (this.cursor == 11) {
                            this.subMode = 6;
                        } else {
                            this.subMode = SUB_CONFIRM_RESET;
                            this.cursor = 13;
                        }
                    } else if (this.inputKey == 6) {
                        this.state = STATE_PLAY;
                    }
                } else if (this.cursor == 11) {
                    this.cursor = 12;
                } else {
                    this.cursor = 11;
                }
                break;
            // Spending screen. Keys 0 and 1 move gameState[51] over rows 0..4, and key 4 or 5
            // spends one free point from gameState[57]. Row 0 raises skillLevel up to 6 and
            // records it in [52]. Rows 1..4 raise skill row - 1 up to level 5, record it in
            // [53]..[56] and recompute its values.
            case 6:
                if (this.inputKey == 6) {
                    this.subMode = SUB_ABILITY;
                    this.cursor = 11;
                } else if (this.inputKey == 1) {
                    if (this.gameState[51] < 4) {
                        ++this.gameState[51];
                    }
                } else if (this.inputKey == 0) {
                    if (this.gameState[51] > 0) {
                        --this.gameState[51];
                    }
                } else if ((this.inputKey == 4 || this.inputKey == 5) && this.gameState[57] > 0) {
                    if (this.gameState[51] == 0 && this.skillLevel < 6) {
                        ++this.skillLevel;
                        ++this.gameState[52];
                        --this.gameState[57];
                    } else if (this.gameState[51] > 0 && this.skillTable[this.gameState[51] - 1][2] < 5) {
                        if (this.gameState[51] == 1) {
                            ++this.gameState[53];
                        }

                        if (this.gameState[51] == 2) {
                            ++this.gameState[54];
                        }

                        if (this.gameState[51] == 3) {
                            ++this.gameState[55];
                        }

                        if (this.gameState[51] == 4) {
                            ++this.gameState[56];
                        }

                        ++this.skillTable[this.gameState[51] - 1][2];
                        --this.gameState[57];
                        this.refreshSkill(this.gameState[51] - 1);
                    }
                }
                break;
            case SUB_CONFIRM_RESET:
                if (this.inputKey != 0 && this.inputKey != 1) {
                    if (this.inputKey != 4 && this.inputKey != 5) {
                        if (this.inputKey == 6) {
                            this.subMode = SUB_ABILITY;
                            this.cursor = 11;
                        }
                    } else if (this.cursor == 14) {
                        this.subMode = SUB_ABILITY;
                        this.cursor = 11;
                    } else {
                        // A reset costs one player level, never below 1, and refunds every point:
                        // level L gets L - 1 points back. The combo returns to 2 swings and only
                        // skill 0 stays learned, at level 1. experience becomes the threshold of
                        // the level below, or 0 at level 1.
                        if (this.players[0].stage > 1) {
                            --this.players[0].stage;
                        }

                        this.gameState[65] = this.players[0].stage;
                        this.gameState[57] = this.players[0].stage - 1;
                        this.gameState[52] = 1;
                        this.gameState[53] = 1;
                        this.gameState[54] = 0;
                        this.gameState[55] = 0;
                        this.gameState[56] = 0;
                        this.skillLevel = 2;
                        this.skillTable[0][2] = 1;
                        this.skillTable[1][2] = 0;
                        this.skillTable[2][2] = 0;
                        this.skillTable[3][2] = 0;
                        this.refreshSkill(0);
                        this.refreshSkill(1);
                        this.refreshSkill(2);
                        this.refreshSkill(3);
                        this.gameState[67] = GameData.levelStats[this.players[0].stage - 1][5];
                        if (this.players[0].stage == 1) {
                            this.gameState[66] = 0;
                        } else {
                            this.gameState[66] = GameData.levelStats[this.players[0].stage - 2][5];
                        }

                        this.players[0].experience = this.gameState[66];
                        this.players[0].maxLife = GameData.levelStats[this.players[0].stage - 1][0];
                        this.players[0].maxMagic = GameData.levelStats[this.players[0].stage - 1][1];
                        this.players[0].weight = GameData.levelStats[this.players[0].stage - 1][2];
                        this.players[0].defense = GameData.levelStats[this.players[0].stage - 1][3];
                        if (this.players[0].anchorX >= this.players[0].maxLife) {
                            this.players[0].anchorX = this.players[0].maxLife;
                        }

                        if (this.players[0].magic >= this.players[0].maxMagic) {
                            this.players[0].magic = this.players[0].maxMagic;
                        }

                        this.gameState[28] = this.players[0].maxLife;
                        this.gameState[29] = this.players[0].maxMagic;
                        this.gameState[26] = this.players[0].anchorX;
                        this.gameState[27] = this.players[0].magic;
                        this.gameState[69] = this.players[0].weight;
                        this.gameState[68] = GameData.levelStats[this.players[0].stage - 1][4] + 60 + (this.skillLevel - 2) * 2;
                        this.subMode = SUB_ABILITY;
                        this.cursor = 11;
                    }
                } else if (this.cursor == 13) {
                    this.cursor = 14;
                } else {
                    this.cursor = 13;
                }
                break;
            default:
                break;
            }
            break;
        case 16:
            this.inputPending = false;
            // State 16 is entered from updateEnemies once player 0's maxTicks has run out; key 5
            // then returns to the main menu.
            if (this.inputKey == 5) {
                this.unloadLevel();
            }
            break;
        case 17:
            this.inputPending = false;
            break;
        default:
            break;
        }
    }

    /**
     * Returns to the pause screen with entry 7 selected and resets subPhase and pageIndex, so the
     * sound and help screens opened later from the main menu return there.
     */
    public void startLevelTransition() {
        this.state = STATE_PAUSE;
        this.cursor = 7;
        this.subPhase = 0;
        this.pageIndex = 0;
    }

    /**
     * Drops every level object and the static StageData tables, then asks for a collection and
     * yields, so memory is freed before the main menu and track 6 start. The menu opens on entry 1
     * when a save exists.
     */
    public void unloadLevel() {
        this.sceneImages = null;
        this.titleImages = null;
        this.menuImages = null;
        this.monsters = null;
        this.players = null;
        this.drawList = null;
        this.effects = null;
        this.pickups = null;
        this.skillTable = null;
        this.cameraData = null;
        this.camera = null;
        StageData.spriteSizes = null;
        StageData.levelData = null;
        StageData.tileSizes = null;
        System.gc();
        Thread.yield();
        this.state = STATE_MENU;
        this.subMode = SUB_MAIN;
        if (this.hasSave) {
            this.cursor = 1;
        } else {
            this.cursor = 0;
        }

        this.loadMusic(6);
        if (this.volumeLevel > 0) {
            this.startMusic();
        }

    }

    /**
     * Records a press and marks it as unprocessed by both the game loop (keyFree) and the device
     * (keyHeld).
     */
    public void setInput(int key) {
        this.inputKey = key;
        this.inputReady = true;
        this.inputPending = true;
        this.keyFree = false;
        this.keyHeld = false;
    }

    /**
     * The key is cleared at once only if the game loop already read it or handleInput consumed it.
     * Otherwise it stays so the loop still sees it, and update clears it later.
     */
    public void releaseInput(int key) {
        this.keyHeld = true;
        if (this.keyFree || !this.inputPending) {
            this.inputReady = false;
            this.inputPending = false;
            this.inputKey = -1;
        }

    }

    /**
     * Per-frame logic for the current state, followed by key clean-up and the gameState hand-off
     * to the canvas. Timed states count in gameState[0] against a limit in gameState[10]: 60
     * frames of splash, 60 loading frames in which loadStage runs steps 1..10 once each, and 48
     * frames in state 14.
     */
    public void update() {
        this.statusText = "null";
        switch(this.state) {
        case STATE_SPLASH:
            ++this.gameState[0];
            this.gameState[10] = 60;
            if (this.gameState[0] >= this.gameState[10]) {
                // The splash images are released before the menu opens, and initSave decides
                // hasSave and therefore the starting cursor.
                for(int i = 0; i < this.titleImages.length; ++i) {
                    this.titleImages[i] = null;
                }

                this.gameState[0] = 0;
                this.state = STATE_MENU;
                this.initSave();
                if (this.hasSave) {
                    this.cursor = 1;
                } else {
                    this.cursor = 0;
                }

                this.loadMusic(0);
                if (this.volumeLevel > 0) {
                    this.startMusic();
                }
            }
            break;
        case STATE_LOADING:
            ++this.gameState[0];
            this.loadStage(this.gameState[0]);
            this.gameState[10] = 60;
            if (this.gameState[0] >= this.gameState[10]) {
                this.gameState[0] = 0;
                this.state = STATE_STAGE_SELECT;
                // Sets up stage select with a slide length of 6 in gameState[11].
                this.gameState[11] = 6;
                this.gameState[10] = 7;
            }
            break;
        case STATE_STAGE_SELECT:
            ++this.gameState[3];
            if (this.gameState[1] > 0) {
                if (this.gameState[12] == 1) {
                    ++this.gameState[1];
                    if (this.gameState[1] > this.gameState[11]) {
                        this.gameState[1] = 0;
                    }
                } else if (this.gameState[12] == 2) {
                    --this.gameState[1];
                }
            }
            break;
        case STATE_SCROLL:
            // The scroll ends once the whole text has left the top. With 10 rows of 20 pixels
            // starting at y 120 and speed 1, that takes 320 frames.
            this.slideY -= this.slideSpeed;
            if (this.slideY + GameData.introText[this.slideKind].length * 20 <= 0) {
                if (this.slideKind == 0) {
                    this.state = STATE_PLAY;
                } else if (this.slideKind == 1) {
                    this.state = 14;
                    this.gameState[0] = 0;
                }
            }
            break;
        case STATE_PLAY:
            // gameState[7], [8] and [9] are startup flags raised by startMission, loadScene and
            // spawnWave. Each step runs on its own frame before play steps start, and clearing a
            // flag again reruns that part; loadScene clears [9] so that a new scene spawns its
            // first wave.
            if (this.gameState[7] == 0) {
                this.startMission();
            } else if (this.gameState[8] == 0) {
                this.loadScene();
            } else {
                if (this.gameState[9] == 0) {
                    this.spawnWave();
                }

                // Player control and AI run only while gameState[3] is 0; everything else keeps
                // moving.
                if (this.gameState[3] == 0) {
                    this.processPlayerInput();
                    this.updateAI();
                }

                // Order matters. Skills and actors move first, then the camera follows player 0
                // and positions are clamped. Ranged attacks and collisions then use the new boxes,
                // before deaths, drawing order, timers and the level script are handled.
                this.updateSkills();
                this.updateActors();
                this.updateCamera();
                this.clampActors();
                this.fireProjectiles();
                this.checkCollisions();
                this.updateEnemies();
                this.sortDrawList();
                this.updateWorld();
                this.runScript();
            }
            break;
        case 14:
            ++this.gameState[0];
            this.gameState[10] = 48;
            if (this.gameState[0] >= this.gameState[10]) {
                this.gameState[0] = 0;
                this.unloadLevel();
                this.loadMusic(0);
                if (this.volumeLevel > 0) {
                    this.startMusic();
                }
            }
            break;
        default:
            break;
        }

        // Clears the key once the play loop has read it (keyFree) and the device has released it
        // (keyHeld).
        if (this.keyFree && this.keyHeld) {
            this.inputPending = false;
            this.inputReady = false;
            this.inputKey = -1;
        }

        this.canvas.setStats(this.gameState);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Zeroes gameState except the saved progress slots 52..58, 65 and 66, which carry over into
     * the next stage.
     */
    public void resetStats() {
        for(int i = 0; i < this.gameState.length; ++i) {
            if (i != 65 && i != 57 && i != 66 && i != 58 && i != 52 && i != 53 && i != 54 && i != 55 && i != 56) {
                this.gameState[i] = 0;
            }
        }

    }

    /**
     * Prints the path and returns null when the image cannot be created.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + "  装载错误！");
            return null;
        }
    }

    /**
     * One loading step per frame, driven by update with gameState[0] counting up from 1; steps
     * above 10 do nothing. Step 8's loadSave relies on the players and skill table built in step
     * 2.
     */
    public void loadStage(int step) {
        switch(step) {
        case 1:
            this.freeImages();
            break;
        case 2:
            this.initActors();
            break;
        case 3:
            this.loadSceneImages();
            break;
        case 4:
            this.loadMenuData();
            break;
        case 5:
            this.initEffects();
            break;
        case 6:
            this.loadNpcImages();
            break;
        case 7:
            this.loadEnemyImages();
            break;
        case 8:
            this.loadProfile();
            break;
        case 9:
            this.placeholderA();
            break;
        case 10:
            this.placeholderB();
            break;
        default:
            break;
        }

    }

    /**
     * Keeps menu images 12..32 for play, drops the rest and makes a new camera.
     */
    private void freeImages() {
        for(int i = 0; i < this.menuImages.length; ++i) {
            if (i >= 0 && i <= 11 || i >= 33) {
                this.menuImages[i] = null;
            }
        }

        System.gc();
        Thread.yield();
        this.camera = new Camera();
    }

    /**
     * Player 0 is kind 0 and player 1 is kind 8. The 30-row draw list has to hold every monster,
     * both players, and the visible effects and pickups of one frame.
     */
    private void initActors() {
        this.players = new Actor[2];
        this.players[0] = new Actor();
        this.players[0].loadKind((byte)0);
        this.players[1] = new Actor();
        this.players[1].loadKind((byte)8);
        this.drawList = new int[30][21];
        this.effects = new Effect[20];

        for(int i = 0; i < this.effects.length; ++i) {
            this.effects[i] = new Effect();
        }

        this.pickups = new Pickup[10];

        for(int i = 0; i < this.pickups.length; ++i) {
            this.pickups[i] = new Pickup();
        }

        this.skillTable = new int[4][8];
        this.cameraData = new int[9];
    }

    /**
     * Loads the file 3 images (with variant 0) into slot 1 and records every width and height in
     * StageData.spriteSizes. It then drops images 3, 4, 18, 19 and 20 but keeps their sizes. The
     * stage, section and slide counters are cleared here.
     */
    private void loadSceneImages() {
        this.gameState[4] = 0;
        this.gameState[5] = 0;
        this.gameState[1] = 0;
        if (null == this.sceneImages) {
            this.sceneImages = new Image[this.imageSizes.length][];
            this.sceneImages[1] = new Image[this.imageSizes[2 + this.variant + 1].length];
            this.sceneImages[1] = this.loadImageSlice(3, 0, this.imageSizes[2 + this.variant + 1].length - 1);
        }

        StageData.spriteSizes = new int[this.imageSizes[2 + this.variant + 1].length][2];

        for(int i = 0; i < this.imageSizes[2 + this.variant + 1].length; ++i) {
            StageData.spriteSizes[i][0] = this.sceneImages[1][i].getWidth();
            StageData.spriteSizes[i][1] = this.sceneImages[1][i].getHeight();
        }

        this.sceneImages[1][3] = null;
        this.sceneImages[1][4] = null;
        this.sceneImages[1][18] = null;
        this.sceneImages[1][19] = null;
        this.sceneImages[1][20] = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Character 0's frames go into slot monsterOffset.
     */
    private void loadMenuData() {
        this.loadCharImages(0);
        this.releaseBuffer();
        System.gc();
        Thread.yield();
    }

    /**
     * Computes skill 0's values, selects it and clears the running skill. It also allocates room
     * for eight stage tables and six scene tile-size tables, which are filled later on demand.
     */
    private void initEffects() {
        this.refreshSkill(0);
        this.selectedSkill = 0;
        this.activeSkill = -1;
        StageData.levelData = new int[8][][][][];
        StageData.tileSizes = new int[6][][];
    }

    /**
     * Loads file 2's images into slot 0 if they are not already there.
     */
    private void loadNpcImages() {
        if (null == this.sceneImages[0]) {
            this.sceneImages[0] = new Image[2 + this.imageSizes[this.variant].length];
            this.sceneImages[0] = this.loadImageSlice(2, 0, this.imageSizes[2 + this.variant].length - 1);
        }

        this.releaseBuffer();
        System.gc();
        Thread.yield();
    }

    /**
     * Loads character 8, the companion's kind, into slot monsterOffset + 8.
     */
    private void loadEnemyImages() {
        this.loadCharImages(8);
        this.releaseBuffer();
        System.gc();
        Thread.yield();
    }

    private void loadProfile() {
        this.loadSave();
    }

    private void placeholderA() {
    }

    private void placeholderB() {
    }

    /**
     * Clears the startup flags 7, 8 and 9, and sets fade targets of 20 for gameState[10] (in [12])
     * and 10 for gameState[13] (in [15]). Setting gameState[22] to 0 closes any dialogue.
     */
    private void resetCounters() {
        this.gameState[7] = 0;
        this.gameState[8] = 0;
        this.gameState[9] = 0;
        this.gameState[12] = 20;
        this.gameState[15] = 10;
        this.gameState[22] = 0;
    }

    /**
     * Raises cameraData[4] and [5] by one on even step numbers.
     */
    private void onStep(int step) {
        if (step % 2 == 0) {
            ++this.cameraData[4];
            ++this.cameraData[5];
        }

    }

    /**
     * Runs once per mission. It resets the camera, stores its scrollY and posY for map drawing,
     * places player 0 at 20, 20, hides the companion and loads the stage's level table if it is
     * not cached.
     */
    private void startMission() {
        if (this.gameState[7] == 0) {
            System.out.println("mission");
            this.gameState[7] = 1;
            this.camera.reset();
            this.cameraData[6] = this.camera.scrollY;
            this.cameraData[7] = this.camera.posY;
            this.gameState[13] = 0;
            this.players[0].timer = 0;
            this.gameState[5] = 0;
            this.gameState[8] = 0;
            this.frameCounter = 0L;
            this.startExperience = this.players[0].experience;
            this.players[0].posX = 20;
            this.players[0].posY = 20;
            this.players[1].active = false;
            this.players[1].ready = false;
            // Stage tables stay cached in StageData.levelData until unloadLevel clears them.
            if (StageData.levelData[this.gameState[4]] == null) {
                this.loadStageData(this.gameState[4]);
            }
        }

    }

    /**
     * Spread over two frames by loadPhase. The first frame frees the old backgrounds and every
     * character slot except characters 0 and 8, then sleeps one second. The second reads the
     * section header and loads music, backgrounds, map, script and characters.
     */
    private void loadScene() {
        if (this.gameState[8] == 0) {
            System.out.println("scene1:" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            this.players[1].active = false;
            this.players[1].ready = false;
            if (this.loadPhase == 0) {
                for(int slot = this.variantBase; slot < this.monsterOffset; ++slot) {
                    this.sceneImages[slot] = null;
                }

                System.gc();
                Thread.yield();

                for(int i = 1; i < 14; ++i) {
                    if (i != 8) {
                        this.sceneImages[this.monsterOffset + i] = null;
                    }
                }

                System.gc();

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.loadPhase = 1;
            } else if (this.loadPhase == 1) {
                this.gameState[6] = 0;
                this.gameState[9] = 0;
                this.gameState[25] = 0;
                this.gameState[3] = 0;
                this.gameState[13] = 0;
                this.closeMusic();
                // Header row levelData[stage][section][0][0] is {scene, script, map, track}, and
                // row [0][1] lists the characters the section needs.
                int track = StageData.levelData[this.gameState[4]][this.gameState[5]][0][0][3];
                int scene = StageData.levelData[this.gameState[4]][this.gameState[5]][0][0][0];
                int script = StageData.levelData[this.gameState[4]][this.gameState[5]][0][0][1];
                int map = StageData.levelData[this.gameState[4]][this.gameState[5]][0][0][2];
                int[] characters = StageData.levelData[this.gameState[4]][this.gameState[5]][0][1];
                this.loadMusic(track);
                if (this.volumeLevel > 0) {
                    this.startMusic();
                }

                this.loadLevelImages(scene);
                this.loadMapHeader(map, scene);
                this.loadScriptData(script);
                this.camera.setLevel(this.mapTiles);
                // When map layer 8 holds exactly two cells, its first cell's x and y set the top
                // and bottom of the walkable band. This reads mapCells[8], so the map has to have
                // at least 8 layers.
                if (this.mapCells[8].length == 2) {
                    this.camera.baseY = this.mapCells[8][0][1];
                    this.camera.groundY = this.mapCells[8][0][2];
                }

                for(int i = 0; i < characters.length; ++i) {
                    this.loadCharImages(characters[i]);
                    // In stage 7, character 9 drops frames 5 and 6 right after they are loaded.
                    if (this.gameState[4] == 7 && characters[i] == 9) {
                        this.sceneImages[this.monsterOffset + 9][5] = null;
                        this.sceneImages[this.monsterOffset + 9][6] = null;
                        System.out.println("here");
                        System.gc();
                    }
                }

                // Removes any pickups left over from the previous scene.
                for(int i = 0; i < this.pickups.length; ++i) {
                    this.pickups[i].kind = 0;
                }

                this.cameraData[3] = scene;
                this.loadPhase = 0;
                this.gameState[8] = 1;
            }
        }

    }

    /**
     * Builds wave gameState[6] of the current section. Its row levelData[stage][section][wave + 1]
     * starts with one header entry, followed by one {kind, x, y, drop} entry per monster, so a row
     * of length 4 makes 3 monsters. Every monster counts as living in gameState[42], even one
     * placed past y 10000.
     */
    private void spawnWave() {
        if (this.gameState[9] == 0) {
            this.gameState[9] = 1;
            this.monsters = null;
            this.gameState[0] = 0;
            this.gameState[42] = 0;
            this.gameState[39] = 0;
            this.gameState[40] = 0;
            this.gameState[3] = 0;
            this.gameState[1] = 0;
            this.gameState[64] = -1;
            this.players[0].maxLife = GameData.levelStats[this.players[0].stage - 1][0];
            this.players[0].maxMagic = GameData.levelStats[this.players[0].stage - 1][1];
            this.gameState[28] = this.players[0].maxLife;
            this.gameState[29] = this.players[0].maxMagic;
            this.cameraLocked = false;
            // Waves after the first begin with the camera locked until updateCamera releases it.
            if (this.gameState[6] > 0) {
                this.cameraLocked = true;
            }

            this.longIndex = -1;
            this.camera.loadWave(this.gameState[4], this.gameState[5], this.gameState[6]);
            int count = StageData.levelData[this.gameState[4]][this.gameState[5]][this.gameState[6] + 1].length - 1;
            this.monsters = new Actor[count];
            this.lastHitIds = new int[2][count];

            for(int i = 0; i < count; ++i) {
                this.monsters[i] = new Actor();
                this.monsters[i].loadKind((byte)StageData.levelData[this.gameState[4]][this.gameState[5]][this.gameState[6] + 1][i + 1][0]);
                this.monsters[i].posX = StageData.levelData[this.gameState[4]][this.gameState[5]][this.gameState[6] + 1][i + 1][1];
                this.monsters[i].posY = StageData.levelData[this.gameState[4]][this.gameState[5]][this.gameState[6] + 1][i + 1][2];
                this.monsters[i].dropItem = StageData.levelData[this.gameState[4]][this.gameState[5]][this.gameState[6] + 1][i + 1][3];
                this.monsters[i].timer = 0;
                // A y past 10000 keeps the monster out of play until clampActors or a spawn rule
                // brings it back.
                if (this.monsters[i].posY > 10000) {
                    this.monsters[i].active = false;
                    this.monsters[i].ready = false;
                }

                ++this.gameState[42];
            }

            // Stage 7, section 2: monster 0 starts with 8000 in both anchorX and maxLife.
            if (this.gameState[4] == 7 && this.gameState[5] == 2) {
                this.monsters[0].maxLife = 8000;
                this.monsters[0].anchorX = 8000;
            }

            this.cameraData[0] = this.gameState[4];
            this.cameraData[1] = this.gameState[5];
            this.cameraData[2] = this.gameState[6];
        }

    }

    /**
     * While the fade counter gameState[10] is positive, the action requests of both players and of
     * every active monster are cleared to 0. Each active actor then plays its request through
     * handleKey. Monsters also check the screen edges, except while the camera is locked.
     */
    private void updateActors() {
        if (this.gameState[10] > 0) {
            this.players[0].timer = 0;
            this.players[1].timer = 0;

            for(int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].active) {
                    this.monsters[i].timer = 0;
                }
            }
        }

        if (this.players[0].active) {
            this.players[0].handleKey(this.players[0].timer);
        }

        if (this.players[1].active) {
            this.players[1].handleKey(this.players[1].timer);
        }

        for(int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].active && !this.cameraLocked) {
                this.monsters[i].handleKey(this.monsters[i].timer);
                this.checkCameraBounds(i);
            }
        }

        for(int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].kind > 0) {
                this.effects[i].tick();
            }
        }

        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i].kind > 0) {
                this.pickups[i].tick();
            }
        }

    }

    /**
     * Turns the key into player 0's requested action (timer) and move key, then advances combos.
     * Keys 0..3 request action 1 with moveKeys 30, 40, 10 and 20, and keys 2 and 3 also set the
     * facing while the player is in action 0. While gameState[40] is 2 the keys instead move the
     * point [59],[60] within the camera bounds, 3 pixels vertically and 6 horizontally.
     */
    private void processPlayerInput() {
        this.updateComboKeys();
        if (this.inputKey == 4) {
            if (this.timers[4] < 0) {
                this.timers[4] = 0;
            }

            if (this.timers[4] < 20) {
                ++this.timers[4];
            }
        } else {
            if (this.timers[4] >= 0) {
                this.timers[4] = -1;
            }

            if (this.timers[4] > -20) {
                --this.timers[4];
            }
        }

        if (this.players[0].active && this.playerReady && this.gameState[40] != 2) {
            switch(this.inputKey) {
            case -1:
                this.players[0].timer = 0;
                break;
            case 0:
                this.players[0].timer = 1;
                this.players[0].moveKey = 30;
                break;
            case 1:
                this.players[0].timer = 1;
                this.players[0].moveKey = 40;
                break;
            case 2:
                this.players[0].timer = 1;
                this.players[0].moveKey = 10;
                if (this.players[0].actionType == 0) {
                    this.players[0].dir = 10;
                }
                break;
            case 3:
                this.players[0].timer = 1;
                this.players[0].moveKey = 20;
                if (this.players[0].actionType == 0) {
                    this.players[0].dir = 20;
                }
                break;
            case 4:
                // Key 4 starts a combo only when none is running; held or repeated presses feed
                // timers[4].
                if (this.comboStep == -1) {
                    this.comboStep = 0;
                }
                break;
            case 11:
                // Key 11 casts the selected skill unless one is already running. gameState[50] is
                // cleared here and may be set below to a message timer.
                this.gameState[50] = 0;
                if (this.activeSkill >= 0) {
                    return;
                }

                // updateSkills fills gameState[43 + s]: 1 when affordable, 0 when learned but
                // player 0's magic is below the cost, -1 when not learned. gameState[50] then
                // selects a message: 40 for an unlearned skill, 20 for too little magic.
                if (this.gameState[43 + this.selectedSkill] <= 0) {
                    if (this.skillTable[this.selectedSkill][4] > 1000) {
                        this.gameState[50] = 40;
                    } else if (this.skillTable[this.selectedSkill][4] > this.players[0].magic && this.skillTable[this.selectedSkill][4] < 1000) {
                        this.gameState[50] = 20;
                    }
                } else if (this.gameState[43 + this.selectedSkill] > 0 && this.activeSkill == -1) {
                    this.activeSkill = this.selectedSkill;
                    // Casting pays the magic cost at once. Skills 0 and 1 start their step count
                    // here and hold player 0 in action 7 each frame while they run; skills 2 and 3
                    // request actions 8 and 7.
                    this.players[0].magic -= this.skillTable[this.activeSkill][4];
                    if (this.activeSkill != 0 && this.activeSkill != 1) {
                        if (this.activeSkill == 2) {
                            this.players[0].timer = 8;
                        } else if (this.activeSkill == 3) {
                            this.players[0].timer = 7;
                        }
                    } else {
                        this.sequenceStep = 0;
                    }
                }

                // The key is consumed so that one press casts once.
                this.inputKey = -1;
                break;
            default:
                break;
            }

            if (this.activeSkill == 0 || this.activeSkill == 1) {
                this.players[0].timer = 7;
            }

            if (this.timers[4] > -4) {
                // comboStep -1 means no combo. Step 0 plays swing 2, and it moves on to swing 3
                // only when: the first swing has finished (remainingTicks 0), it landed at least one
                // hit (comboHits), and skillLevel allows more than two. Later steps play comboStep
                // + 2 and wrap back to 2 once that passes skillLevel. With skillLevel 4 the
                // sequence is 2, 3, 4, 2.
                if (this.comboStep >= 0) {
                    if (this.comboStep == 0) {
                        this.players[0].timer = 2;
                        if (this.players[0].remainingTicks == 0 && this.players[0].actionType == 2 && this.skillLevel > 2 && this.comboHits > 0) {
                            ++this.comboStep;
                            this.players[0].timer = 3;
                        }
                    } else if (this.players[0].remainingTicks == 0) {
                        ++this.comboStep;
                        if (this.comboStep + 2 > this.skillLevel) {
                            this.players[0].timer = 2;
                            this.comboStep = 0;
                            this.comboHits = 0;
                        } else {
                            this.players[0].timer = this.comboStep + 2;
                        }
                    } else if (this.players[0].actionType >= 2 && this.players[0].actionType <= this.skillLevel) {
                        this.players[0].timer = this.players[0].actionType;
                    } else {
                        this.players[0].timer = 2;
                        this.comboStep = 0;
                        this.comboHits = 0;
                    }
                }
            } else {
                // More than two frames after key 4 was released, the combo is dropped.
                this.comboStep = -1;
                this.comboHits = 0;
            }
        } else if (this.gameState[40] == 2) {
            switch(this.inputKey) {
            case 0:
                this.gameState[60] -= 3;
                if (this.gameState[60] <= this.camera.baseY) {
                    this.gameState[60] = this.camera.baseY;
                }
                break;
            case 1:
                this.gameState[60] += 3;
                if (this.gameState[60] >= this.camera.groundY) {
                    this.gameState[60] = this.camera.groundY;
                }
                break;
            case 2:
                this.gameState[59] -= 6;
                if (this.gameState[59] <= this.camera.leftEdge) {
                    this.gameState[59] = this.camera.leftEdge;
                }
                break;
            case 3:
                this.gameState[59] += 6;
                if (this.gameState[59] >= this.camera.rightEdge) {
                    this.gameState[59] = this.camera.rightEdge;
                }
                break;
            default:
                break;
            }
        }

        if (!this.playerReady) {
            this.playerReady = true;
        }

        // Marks the key as read by the play loop, so update may clear it once it is released.
        this.keyFree = true;
    }

    /**
     * Monsters choose their states first and the companion second; both are then carried out
     * through applyState.
     */
    private void updateAI() {
        this.assignAiStates();
        this.updateSecondPlayer();
    }

    private void fireProjectiles() {
        for(int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].active && this.monsters[i].attackPower < 0 && this.monsters[i].tickCount == 0) {
                int power = -this.monsters[i].attackPower;
                // A negative attackPower marks a ranged attack whose size is the damage. It fires
                // on the frame tickCount is 0, starting from the front edge: boxLeft when facing
                // left (10), boxRight otherwise.
                int frontX = this.monsters[i].dir == 10 ? this.monsters[i].boxLeft : this.monsters[i].boxRight;
                // input is the monster kind and picks the pattern. Kind 3 fires one shot in action
                // 2, or four bursts around itself in action 3. Kinds 6 and 13 fire a shot in
                // action 2, with a different effect on frame slot 1. In action 3 they place four
                // effects around the targeted player, whose index is previousPhase.
                switch(this.monsters[i].input) {
                case 3:
                    if (this.monsters[i].actionType == 2) {
                        this.spawnHitbox(8, power, frontX, this.monsters[i].posY, 65, this.monsters[i].dir, 3, 4, 2, true);
                        break;
                    }

                    if (this.monsters[i].actionType == 3) {
                        this.spawnHitbox(1, power, this.monsters[i].posX + 25, this.monsters[i].posY + 5, 0, this.monsters[i].dir, 3, 6, 2, true);
                        this.spawnHitbox(1, power, this.monsters[i].posX + 20, this.monsters[i].posY - 5, 0, this.monsters[i].dir, 3, 6, 2, true);
                        this.spawnHitbox(1, power, this.monsters[i].posX - 20, this.monsters[i].posY + 5, 0, this.monsters[i].dir, 3, 6, 2, true);
                        this.spawnHitbox(1, power, this.monsters[i].posX - 25, this.monsters[i].posY - 5, 0, this.monsters[i].dir, 3, 6, 2, true);
                    }
                    break;
                case 4:
                    this.spawnHitbox(7, power, frontX, this.monsters[i].posY, 45, this.monsters[i].dir, 4, 6, 1, true);
                    break;
                case 6:
                    if (this.monsters[i].actionType == 2) {
                        if (this.monsters[i].frameSlot == 1) {
                            this.spawnHitbox(9, power, frontX, this.monsters[i].posY, 40, this.monsters[i].dir, 5, 6, 2, true);
                            break;
                        }

                        this.spawnHitbox(10, power, frontX, this.monsters[i].posY, 40, this.monsters[i].dir, 12, 6, 2, true);
                        break;
                    }

                    if (this.monsters[i].actionType == 3 && this.monsters[i].previousPhase >= 0) {
                        Actor target = this.players[this.monsters[i].previousPhase];
                        this.spawnHitbox(2, power, target.posX, target.posY + 30, 240, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX + 15, target.posY - 20, 180, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX - 20, target.posY, 200, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX + 40, target.posY + 10, 220, 60, 6, 60, 2, true);
                    }
                    break;
                case 7:
                    if (this.monsters[i].actionType == 3 && this.monsters[i].previousPhase >= 0) {
                        this.spawnHitbox(11, power, frontX, this.monsters[i].posY, 0, this.monsters[i].dir, 7, 10, 2, true);
                    }
                    break;
                case 12:
                    if (this.monsters[i].actionType == 2) {
                        this.spawnHitbox(8, power, frontX, this.monsters[i].posY, 65, this.monsters[i].dir, 12, 6, 2, true);
                    }
                    break;
                case 13:
                    if (this.monsters[i].actionType == 2) {
                        if (this.monsters[i].frameSlot == 1) {
                            this.spawnHitbox(9, power, frontX, this.monsters[i].posY, 45, this.monsters[i].dir, 5, 6, 2, true);
                            break;
                        }

                        this.spawnHitbox(10, power, frontX, this.monsters[i].posY, 45, this.monsters[i].dir, 12, 6, 2, true);
                        break;
                    }

                    if (this.monsters[i].actionType == 3 && this.monsters[i].previousPhase >= 0) {
                        Actor target = this.players[this.monsters[i].previousPhase];
                        this.spawnHitbox(2, power, target.posX, target.posY + 30, 260, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX + 15, target.posY - 20, 120, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX - 20, target.posY, 160, 60, 6, 60, 2, true);
                        this.spawnHitbox(2, power, target.posX + 40, target.posY + 10, 200, 60, 6, 60, 2, true);
                    }
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Contact hits between bodies and attack boxes are checked before hits from effects.
     */
    private void checkCollisions() {
        this.checkActorHits();
        this.checkEffectHits();
    }

    private void checkActorHits() {
        for(int i = 0; i < this.monsters.length; ++i) {
            for(int p = 0; p < this.players.length; ++p) {
                if (this.monsters[i].active && this.players[p].active) {
                    // hitSource stores the energy value of the player attack that last landed, so
                    // a monster takes each swing once even while the boxes overlap for several
                    // frames. aiState 7 marks a dying monster. A player in actionType 11 takes
                    // no hits.
                    if (this.players[p].attackPower > 0 && this.monsters[i].bodyLeft <= this.players[p].hitRight && this.monsters[i].bodyRight >= this.players[p].hitLeft && this.monsters[i].bodyTop <= this.players[p].hitBottom && this.monsters[i].bodyBottom >= this.players[p].hitTop && this.monsters[i].hitSource != this.players[p].energy && this.monsters[i].aiState != 7) {
                        this.applyHitToActor(i, p, this.players[p].attackPower);
                    }

                    if (this.monsters[i].attackPower > 0 && this.players[p].bodyLeft <= this.monsters[i].hitRight && this.players[p].bodyRight >= this.monsters[i].hitLeft && this.players[p].bodyTop <= this.monsters[i].hitBottom && this.players[p].bodyBottom >= this.monsters[i].hitTop && this.lastHitIds[p][i] != this.monsters[i].energy && this.players[p].actionType != 11) {
                        this.applyHitToPlayer(p, i, this.monsters[i].attackPower);
                    }
                }
            }
        }

    }

    /**
     * An effect with team 0 or less hurts monsters and one with a team other than 0 hurts players,
     * so a negative team hurts both. A target must have maxTicks at maxTime and must not be in
     * action 11 or 12. Players are hit only by effects moving in direction 10 or 20, or in
     * direction 60 on layer 0. hitTarget receives the effect's ttl, power and knockback in its
     * damage, hitType and knockback places.
     */
    private void checkEffectHits() {
        for(int e = 0; e < this.effects.length; ++e) {
            if (this.effects[e].kind > 0 && this.effects[e].ttl > 0) {
                if (this.effects[e].team <= 0) {
                    for(int i = 0; i < this.monsters.length; ++i) {
                        if (this.monsters[i].active && this.monsters[i].maxTicks >= this.monsters[i].maxTime && this.monsters[i].actionType != 11 && this.monsters[i].actionType != 12 && this.monsters[i].aiState != 7 && intersectsRect(this.monsters[i].bodyLeft, this.monsters[i].bodyTop, this.monsters[i].bodyRight, this.monsters[i].bodyBottom, this.effects[e].boxLeft, this.effects[e].boxTop, this.effects[e].boxRight, this.effects[e].boxBottom)) {
                            this.hitTarget(i, this.effects[e].ttl, this.effects[e].power, this.effects[e].knockback);
                        }
                    }
                }

                if (this.effects[e].team > 0 || this.effects[e].team < 0) {
                    for(int p = 0; p < this.players.length; ++p) {
                        if (this.players[p].active && this.players[p].maxTicks >= this.players[p].maxTime && this.players[p].actionType != 11 && this.players[p].actionType != 12 && this.players[p].actionType != 11 && intersectsRect(this.players[p].bodyLeft, this.players[p].bodyTop, this.players[p].bodyRight, this.players[p].bodyBottom, this.effects[e].boxLeft, this.effects[e].boxTop, this.effects[e].boxRight, this.effects[e].boxBottom) && (this.effects[e].direction == 10 || this.effects[e].direction == 20 || this.effects[e].direction == 60 && this.effects[e].layer == 0)) {
                            this.hitPlayer(this.effects[e].kind, p, e, this.effects[e].ttl, this.effects[e].power);
                        }
                    }
                }
            }
        }

    }

    /**
     * camera.leftEdge and camera.rightEdge are the left and right edges of the playable
     * area, and camera.baseY and camera.groundY the top and bottom. scrollX is the
     * world-to-screen offset. With the camera free, the view follows player 0 and is clamped so
     * that neither edge scrolls into view. While locked, gameState[25] 20 slides the left edge
     * toward camera.leftBound and 10 slides the right edge toward camera.rightBound. Both move 8
     * pixels per frame, and the lock is released when both edges have arrived.
     */
    private void updateCamera() {
        // Offset added to a layer's cell x, chosen per layer from scrollFactors below.
        int layerOffset = 0;
        if (this.cameraLocked) {
            if (this.gameState[25] == 20) {
                this.camera.rightEdge = this.camera.rightBound;
                // Left-edge unlock. While player 0 stays within centerX - 5 .. centerX + 3 on
                // screen, the view follows it; past centerX + 4 the view scrolls 8 pixels per
                // frame. leftEdge only grows to the new left side of the view, and clampActors
                // keeps players inside it.
                if (this.players[0].posX + this.camera.scrollX >= this.centerX - 5 && this.camera.scrollX + this.players[0].posX < this.centerX + 4 && this.players[0].posX - this.camera.leftEdge >= this.centerX - 5) {
                    this.camera.scrollX = this.players[0].screenX - this.players[0].posX;
                    int left = -this.camera.scrollX;
                    if (left > this.camera.leftEdge) {
                        this.camera.leftEdge = left;
                    }
                } else if (this.players[0].posX - this.camera.leftEdge < this.centerX - 5) {
                    this.camera.scrollX = -this.camera.leftEdge;
                    this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
                } else if (this.camera.scrollX + this.players[0].posX >= this.centerX + 4) {
                    this.camera.scrollX -= 8;
                    int left = -this.camera.scrollX;
                    if (left > this.camera.leftEdge) {
                        this.camera.leftEdge = left;
                    }

                    this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
                }

                if (this.camera.leftEdge >= this.camera.leftBound && this.camera.rightEdge <= this.camera.rightBound) {
                    this.gameState[25] = 0;
                    this.cameraLocked = false;
                }
            } else if (this.gameState[25] == 10) {
                // Right-edge unlock mirrors the left case. rightEdge only shrinks to the right
                // side of the view, and the view moves 8 pixels per frame while the player is left
                // of centre.
                this.camera.leftEdge = this.camera.leftBound;
                if (this.players[0].posX + this.camera.scrollX >= this.centerX - 5 && this.camera.scrollX + this.players[0].posX < this.centerX + 4 && this.camera.rightEdge - this.players[0].posX >= this.centerX - 5) {
                    this.camera.scrollX = this.players[0].screenX - this.players[0].posX;
                    int right = -this.camera.scrollX + this.screenWidth;
                    if (right < this.camera.rightEdge) {
                        this.camera.rightEdge = right;
                    }
                } else if (this.camera.scrollX + this.players[0].posX >= this.centerX + 4) {
                    this.camera.scrollX = -this.camera.rightEdge + this.screenWidth;
                    this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
                } else if (this.camera.scrollX + this.players[0].posX <= this.centerX - 5) {
                    this.camera.scrollX += 8;
                    int right = -this.camera.scrollX + this.screenWidth;
                    if (right < this.camera.rightEdge) {
                        this.camera.rightEdge = right;
                    }

                    this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
                }

                if (this.camera.leftEdge >= this.camera.leftBound && this.camera.rightEdge <= this.camera.rightBound) {
                    this.gameState[25] = 0;
                    this.cameraLocked = false;
                }
            } else {
                // A lock with no slide direction in gameState[25] is released at once.
                this.cameraLocked = false;
            }
        } else {
            // Free camera. The edges sit at their bounds and the view keeps player 0 at its screen
            // x, except within camera.centerX of either bound, where the view stops at that bound.
            // With bounds 0 and 1000 on a 240-wide screen, scrollX stays within -760..0.
            this.camera.leftEdge = this.camera.leftBound;
            this.camera.rightEdge = this.camera.rightBound;
            if (this.players[0].posX - this.camera.leftEdge < this.camera.centerX) {
                this.camera.scrollX = -this.camera.leftEdge;
                this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
            } else if (this.camera.rightEdge - this.players[0].posX < this.camera.centerX) {
                this.camera.scrollX = this.camera.screenWidth - this.camera.rightEdge;
                this.players[0].screenX = this.players[0].posX + this.camera.scrollX;
            } else {
                this.camera.scrollX = this.players[0].screenX - this.players[0].posX;
                if (this.camera.scrollX > 0) {
                    this.camera.scrollX = 0;
                }

                if (this.camera.scrollX < this.camera.screenWidth - this.camera.rightEdge) {
                    this.camera.scrollX = this.camera.screenWidth - this.camera.rightEdge;
                }
            }
        }

        this.cameraData[4] = this.camera.scrollX;
        this.cameraData[5] = this.camera.centerY;

        // Each map layer has its own parallax offset. Factor 2 moves at half the scroll (scroll
        // -100 gives -50), factor 4 moves with the full scroll and factor 0 does not move.
        for(int layer = 0; layer < 8; ++layer) {
            switch(this.scrollFactors[this.cameraData[3]][layer]) {
            case 0:
                layerOffset = 0;
                break;
            case 2:
                layerOffset = this.cameraData[4] >> 1;
                break;
            case 4:
                layerOffset = this.cameraData[4];
                break;
            default:
                break;
            }

            // mapDraw column 3 is 1 only for cells whose box, sized from StageData.tileSizes,
            // overlaps the camera rectangle.
            for(int cell = 0; cell < this.mapCells[layer].length; ++cell) {
                this.mapDraw[layer][cell][3] = 0;
                this.mapDraw[layer][cell][0] = this.mapCells[layer][cell][0];
                this.mapDraw[layer][cell][1] = this.mapCells[layer][cell][1] + layerOffset + this.cameraData[6];
                this.mapDraw[layer][cell][2] = this.mapCells[layer][cell][2] + this.cameraData[5] + this.cameraData[7];
                if (intersects(this.mapDraw[layer][cell][1], this.mapDraw[layer][cell][2], StageData.tileSizes[this.cameraData[3]][this.mapCells[layer][cell][0]][0], StageData.tileSizes[this.cameraData[3]][this.mapCells[layer][cell][0]][1], this.camera.scrollY, this.camera.posY, this.camera.screenWidth, this.camera.screenHeight)) {
                    this.mapDraw[layer][cell][3] = 1;
                    if (this.frameCycle[this.cameraData[3]][this.mapCells[layer][cell][0]][0] > 0) {
                        int period = this.frameCycle[this.cameraData[3]][this.mapCells[layer][cell][0]][0];
                        int frames = this.frameCycle[this.cameraData[3]][this.mapCells[layer][cell][0]][1];
                        int frame = this.frameCycle[this.cameraData[3]][this.mapCells[layer][cell][0]][2];
                        int replacement = this.frameCycle[this.cameraData[3]][this.mapCells[layer][cell][0]][3];
                        this.mapDraw[layer][cell][0] = this.mapCells[layer][cell][0];
                        // gameState[0] / period % frames cycles through frames steps, each lasting
                        // period frames; on step frame the replacement tile is shown.
                        if (this.gameState[0] / period % frames == frame) {
                            if (replacement >= 0) {
                                this.mapDraw[layer][cell][0] = replacement;
                            } else {
                                this.mapDraw[layer][cell][3] = 0;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Keeps both players inside the camera edges and the walkable band, and takes a player past y
     * 10000 out of play. Monsters are switched on or off by the same y line, and one whose box has
     * left the view is sent back in.
     */
    private void clampActors() {
        for(int i = 0; i < this.players.length; ++i) {
            if (this.players[i].active) {
                if (this.players[i].posY > 10000) {
                    this.players[i].active = false;
                    this.players[i].ready = false;
                } else {
                    if (this.players[i].posX > this.camera.rightEdge) {
                        this.players[i].posX = this.camera.rightEdge;
                    }

                    if (this.players[i].posX < this.camera.leftEdge) {
                        this.players[i].posX = this.camera.leftEdge;
                    }

                    if (this.players[i].posY > this.camera.groundY) {
                        this.players[i].posY = this.camera.groundY;
                    }

                    if (this.players[i].posY < this.camera.baseY) {
                        this.players[i].posY = this.camera.baseY;
                    }
                }
            }
        }

        for(int i = 0; i < this.monsters.length; ++i) {
            // A monster comes back into play once it is below y 10000 and its maxTicks is back at
            // maxTime; one at 10000 or more is taken out of play.
            if (this.monsters[i].posY < 10000 && this.monsters[i].maxTicks >= this.monsters[i].maxTime) {
                this.monsters[i].active = true;
                this.monsters[i].ready = true;
            } else if (this.monsters[i].posY >= 10000) {
                this.monsters[i].active = false;
                this.monsters[i].ready = false;
            }

            if (this.monsters[i].active) {
                if (this.monsters[i].boxLeft >= this.camera.rightEdge) {
                    this.monsters[i].attacking = true;
                }

                if (this.monsters[i].boxRight <= this.camera.leftEdge) {
                    this.monsters[i].fleeing = true;
                }

                // A monster beyond the left edge enters state 11 and one beyond the right edge
                // enters state 12. It walks back in for attackDelay * 2 = 12 frames after a random
                // 10-pixel shift up or down. A monster in state 13 keeps its place.
                if (this.monsters[i].fleeing) {
                    if (this.monsters[i].aiState != 13) {
                        int shift = Math.abs(this.random.nextInt()) % 2 == 0 ? 1 : -1;
                        this.monsters[i].posY += shift * 10;
                        this.monsters[i].aiState = 11;
                        this.monsters[i].stateTicks = (byte)(this.attackDelay * 2);
                        this.monsters[i].fleeing = false;
                    }
                } else if (this.monsters[i].attacking && this.monsters[i].aiState != 13) {
                    int shift = Math.abs(this.random.nextInt()) % 2 == 0 ? 1 : -1;
                    this.monsters[i].posY += shift * 10;
                    this.monsters[i].aiState = 12;
                    this.monsters[i].stateTicks = (byte)(this.attackDelay * 2);
                    this.monsters[i].attacking = false;
                }

                if (this.monsters[i].posY > this.camera.groundY) {
                    this.monsters[i].posY = this.camera.groundY;
                }

                if (this.monsters[i].posY < this.camera.baseY) {
                    this.monsters[i].posY = this.camera.baseY;
                }
            }
        }

    }

    /**
     * Fills drawList with monsters, then players, then visible effects, then pickups, and leaves
     * the count in drawCount; sortDrawList reorders the list afterwards. Image slots are offset so
     * they index sceneImages directly: characters by monsterOffset and effects by variant. An
     * effectSet of -2 stands for slot variant + 1.
     */
    private void buildDrawList() {
        this.drawCount = 0;

        for(int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].ready) {
                // The optional parts are first marked absent, because rows are reused from the
                // last frame.
                this.drawList[this.drawCount][1] = -99;
                this.drawList[this.drawCount][11] = -99;
                this.drawList[this.drawCount][16] = -99;
                this.drawList[this.drawCount][0] = this.monsters[i].posY;
                this.drawList[this.drawCount][1] = this.monsters[i].shadowShape;
                this.drawList[this.drawCount][3] = this.monsters[i].posX;
                this.drawList[this.drawCount][4] = 0;
                this.drawList[this.drawCount][5] = this.monsters[i].dir;
                this.drawList[this.drawCount][6] = this.monsters[i].frameSet + this.monsterOffset;
                this.drawList[this.drawCount][7] = this.monsters[i].frameIndex;
                // The anchor x is the back edge of the box: boxLeft when dir is 20, boxRight
                // otherwise.
                this.drawList[this.drawCount][8] = this.monsters[i].dir == 20 ? this.monsters[i].boxLeft : this.monsters[i].boxRight;
                this.drawList[this.drawCount][9] = this.monsters[i].bodyHeight;
                this.drawList[this.drawCount][10] = this.monsters[i].dir;
                if (this.monsters[i].hitSet != -99) {
                    this.drawList[this.drawCount][11] = this.monsters[i].hitSet + this.monsterOffset;
                } else {
                    this.drawList[this.drawCount][11] = -99;
                }

                this.drawList[this.drawCount][12] = this.monsters[i].hitFrame;
                this.drawList[this.drawCount][13] = this.monsters[i].hitX;
                this.drawList[this.drawCount][14] = this.monsters[i].hitHeight;
                this.drawList[this.drawCount][15] = this.monsters[i].facing;
                if (this.monsters[i].effectSet != -99) {
                    if (this.monsters[i].effectSet == -2) {
                        this.drawList[this.drawCount][16] = this.variant + 1;
                    } else {
                        this.drawList[this.drawCount][16] = this.monsters[i].effectSet + this.monsterOffset;
                    }
                } else {
                    this.drawList[this.drawCount][16] = -99;
                }

                this.drawList[this.drawCount][17] = this.monsters[i].effectFrame;
                this.drawList[this.drawCount][18] = this.monsters[i].effectX;
                this.drawList[this.drawCount][19] = this.monsters[i].effectHeight;
                this.drawList[this.drawCount][20] = this.monsters[i].effectFacing;
                ++this.drawCount;
            }
        }

        for(int i = 0; i < 2; ++i) {
            if (this.players[i].ready) {
                this.drawList[this.drawCount][1] = -99;
                this.drawList[this.drawCount][11] = -99;
                this.drawList[this.drawCount][16] = -99;
                this.drawList[this.drawCount][0] = this.players[i].posY;
                this.drawList[this.drawCount][1] = this.players[i].shadowShape;
                // While the shield counter gameState[49] runs, player 0 gets shadow shape 2 with
                // 36 in column 2. In its last 19 frames it blinks: counts 19 and 18 show it, 17
                // and 16 hide it, and so on in pairs.
                if (this.gameState[49] > 0 && i == 0) {
                    this.drawList[this.drawCount][1] = 2;
                    this.drawList[this.drawCount][2] = 36;
                    if (this.gameState[49] < 20 && this.gameState[49] / 2 % 2 == 0) {
                        this.drawList[this.drawCount][1] = 0;
                    }
                }

                this.drawList[this.drawCount][3] = this.players[i].posX;
                this.drawList[this.drawCount][4] = 0;
                this.drawList[this.drawCount][5] = this.players[i].dir;
                this.drawList[this.drawCount][6] = this.players[i].frameSet + this.monsterOffset;
                this.drawList[this.drawCount][7] = this.players[i].frameIndex;
                this.drawList[this.drawCount][8] = this.players[i].dir == 20 ? this.players[i].boxLeft : this.players[i].boxRight;
                this.drawList[this.drawCount][9] = this.players[i].bodyHeight;
                this.drawList[this.drawCount][10] = this.players[i].dir;
                if (this.players[i].hitSet != -99) {
                    this.drawList[this.drawCount][11] = this.players[i].hitSet + this.monsterOffset;
                }

                this.drawList[this.drawCount][12] = this.players[i].hitFrame;
                this.drawList[this.drawCount][13] = this.players[i].hitX;
                this.drawList[this.drawCount][14] = this.players[i].hitHeight;
                this.drawList[this.drawCount][15] = this.players[i].facing;
                if (this.players[i].effectSet != -99) {
                    if (this.players[i].effectSet == -2) {
                        this.drawList[this.drawCount][16] = this.variant + 1;
                    } else {
                        this.drawList[this.drawCount][16] = this.players[i].effectSet + this.monsterOffset;
                    }
                }

                this.drawList[this.drawCount][17] = this.players[i].effectFrame;
                this.drawList[this.drawCount][18] = this.players[i].effectX;
                this.drawList[this.drawCount][19] = this.players[i].effectHeight;
                this.drawList[this.drawCount][20] = this.players[i].effectFacing;
                ++this.drawCount;
            }
        }

        for(int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].kind > 0 && this.effects[i].visible) {
                this.drawList[this.drawCount][11] = -99;
                this.drawList[this.drawCount][16] = -99;
                this.drawList[this.drawCount][1] = -99;
                this.drawList[this.drawCount][0] = this.effects[i].posY;
                // Only kind 2 effects get shadow shape 1 and fill columns 3 and 4.
                if (this.effects[i].kind == 2) {
                    this.drawList[this.drawCount][1] = 1;
                    this.drawList[this.drawCount][3] = this.effects[i].posX;
                    this.drawList[this.drawCount][4] = 0;
                }

                this.drawList[this.drawCount][6] = this.effects[i].imageBase + this.variant;
                this.drawList[this.drawCount][7] = this.effects[i].frameIndex;
                this.drawList[this.drawCount][8] = this.effects[i].posX;
                this.drawList[this.drawCount][9] = this.effects[i].flip;
                this.drawList[this.drawCount][10] = this.effects[i].style;
                if (this.effects[i].shadowId != -99) {
                    this.drawList[this.drawCount][11] = this.effects[i].shadowId + this.variant;
                    this.drawList[this.drawCount][12] = this.effects[i].shadowFrame;
                    this.drawList[this.drawCount][13] = this.effects[i].shadowScaleX;
                    this.drawList[this.drawCount][14] = this.effects[i].shadowScaleY;
                    this.drawList[this.drawCount][15] = this.effects[i].shadowAlpha;
                }

                if (this.effects[i].overlayId != -99) {
                    this.drawList[this.drawCount][16] = this.effects[i].overlayId + this.variant;
                    this.drawList[this.drawCount][17] = this.effects[i].overlayFrame;
                    this.drawList[this.drawCount][18] = this.effects[i].overlayScale;
                    this.drawList[this.drawCount][19] = this.effects[i].overlayAlpha;
                    this.drawList[this.drawCount][20] = this.effects[i].overlayFlip;
                }

                ++this.drawCount;
            }
        }

        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i].kind > 0) {
                this.drawList[this.drawCount][11] = -99;
                this.drawList[this.drawCount][16] = -99;
                this.drawList[this.drawCount][1] = -99;
                this.drawList[this.drawCount][6] = this.variant + 1;
                // A pickup's icon is frame kind + 25 of slot variant + 1, drawn 4 pixels left of
                // the pickup's x.
                this.drawList[this.drawCount][7] = this.pickups[i].kind + 25;
                this.drawList[this.drawCount][0] = this.pickups[i].posY;
                this.drawList[this.drawCount][8] = this.pickups[i].posX - 4;
                this.drawList[this.drawCount][9] = 0;
                this.drawList[this.drawCount][10] = 20;
                ++this.drawCount;
            }
        }

    }

    /**
     * The list is rebuilt before each sort. Swapping rows moves whole row arrays, so no values are
     * copied.
     */
    private void sortDrawList() {
        int[] scratch = new int[21];
        this.buildDrawList();

        // bubble sort by y so that nearer sprites are drawn last
        for(int pass = 0; pass < this.drawCount; ++pass) {
            for(int i = 0; i < this.drawCount - pass - 1; ++i) {
                if (this.drawList[i][0] > this.drawList[i + 1][0]) {
                    int[] row = this.drawList[i];
                    this.drawList[i] = this.drawList[i + 1];
                    this.drawList[i + 1] = row;
                }
            }
        }

    }

    /**
     * Applies damage over time, deaths and health bars. While gameState[48] counts down, player 0
     * loses 2 anchorX per frame, 100 in all from the 50 that hitPlayer sets; a kind 1 pickup stops
     * it.
     */
    private void updateEnemies() {
        if (this.gameState[48] > 0) {
            --this.gameState[48];
            this.players[0].anchorX -= 2;
        }

        // A player whose anchorX is 0 or less is dying: player 0 requests action 12 and loses
        // control, and the companion requests action 11. maxTicks then counts down from maxTime -
        // 1 while the player is inactive, and ready blinks every 4 ticks. When player 0's maxTicks
        // reaches 0, state 16 starts.
        for(int i = 0; i < this.players.length; ++i) {
            if (this.players[i].anchorX <= 0) {
                if (i == 0) {
                    this.players[0].timer = 12;
                    // On frame slot 1 of player 0's action 12, gameState[64] is set to 10 and the
                    // position is saved.
                    if (this.players[0].actionType == 12 && this.players[0].frameSlot == 1 && this.players[0].active) {
                        this.gameState[64] = 10;
                        this.savedX = this.players[0].posX;
                        this.savedY = this.players[0].posY;
                    }

                    this.playerReady = false;
                    if (this.players[0].actionType == 12 && (this.players[0].frameSlot > 14 || this.players[0].input == 11) && this.players[0].active) {
                        this.players[i].maxTicks = this.players[i].maxTime - 1;
                    }
                } else if (i == 1) {
                    if (this.players[1].maxTicks == this.players[i].maxTime) {
                        this.players[1].maxTicks = this.players[i].maxTime - 1;
                    }

                    this.players[1].timer = 11;
                }

                if (this.players[i].maxTicks >= 0 && this.players[i].maxTicks < this.players[i].maxTime) {
                    --this.players[i].maxTicks;
                    this.players[i].active = false;
                }

                if (this.players[0].maxTicks <= 0) {
                    this.state = 16;
                }
            }

            if (this.players[i].maxTicks / 4 % 2 == 0 && !this.players[i].active) {
                this.players[i].ready = false;
            } else if (this.players[i].maxTicks >= 0 && this.players[i].maxTicks / 4 % 2 == 1 && !this.players[i].active) {
                this.players[i].ready = true;
            }
        }

        this.gameState[31] = 0;
        this.gameState[32] = 0;
        this.gameState[33] = 0;
        this.gameState[34] = 0;
        if (this.monsters.length > 0) {
            // For these stage and section pairs, monster 0 is shown in the first large bar, with
            // its health in gameState[31]/[33] and its class in [61]. Stage 7 section 2 also shows
            // monster 1 in [32]/[34]. phase 1 keeps these monsters out of the ordinary bar.
            if (this.gameState[4] == 2 && this.gameState[5] == 1 || this.gameState[4] == 3 && this.gameState[5] == 2 || this.gameState[4] == 4 && this.gameState[5] == 3 || this.gameState[4] == 6 && this.gameState[5] == 3 && this.gameState[6] == 2 || this.gameState[4] == 7 && this.gameState[5] == 2 && this.gameState[3] == 0) {
                this.monsters[0].phase = 1;
                this.gameState[31] = this.monsters[0].anchorX;
                this.gameState[33] = this.monsters[0].maxLife;
                this.gameState[61] = StageData.monsterClass[this.monsters[0].input];
            }

            if (this.gameState[4] == 7 && this.gameState[5] == 2) {
                this.monsters[1].phase = 1;
                this.gameState[32] = this.monsters[1].anchorX;
                this.gameState[34] = this.monsters[1].maxLife;
                this.gameState[62] = StageData.monsterClass[this.monsters[1].input];
            }
        }

        // gameState[64] becomes 10 once the shown monster, or both when there are two, have
        // anchorX below 0. This happens only while [64] is still -1, so it fires once per wave.
        if (this.gameState[34] == 0 && this.gameState[33] > 0 && this.monsters[0].anchorX < 0 && this.gameState[64] == -1 || this.gameState[34] > 0 && this.monsters[0].anchorX < 0 && this.monsters[1].anchorX < 0 && this.gameState[64] == -1) {
            this.gameState[64] = 10;
        }

        this.gameState[35] = 0;
        this.gameState[36] = 0;

        // Kind 5 monsters follow updateBoss and their own removal once down. Other monsters enter
        // state 7 with 8 frames when down, may drop their item on frame slot 1 of action 12, and
        // start counting maxTicks down from frame slot 13.
        for(int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].input == 5) {
                this.updateBoss(i);
            }

            if (this.monsters[i].anchorX <= 0) {
                if (this.monsters[i].input == 5) {
                    if (this.monsters[i].spawnTimer > 0) {
                        if (this.monsters[i].actionType == 13) {
                            this.monsters[i].timer = 12;
                            this.monsters[i].aiState = 6;
                        } else if (this.monsters[i].actionType == 12) {
                            this.monsters[i].timer = 11;
                            this.monsters[i].aiState = 6;
                        } else if (this.monsters[i].actionType == 11) {
                            this.monsters[i].aiState = 6;
                            if (this.monsters[i].maxTicks >= 0) {
                                --this.monsters[i].maxTicks;
                            }

                            this.monsters[i].active = false;
                            if (this.monsters[i].maxTicks == 1 && this.monsters[i].dropItem > 0) {
                                this.spawnPickup(this.monsters[i].dropItem, this.monsters[i].posX, this.monsters[i].posY, 100);
                            }
                        }
                    }
                } else {
                    if (this.monsters[i].aiState != 7) {
                        this.monsters[i].aiState = 7;
                        this.monsters[i].stateTicks = 8;
                    }

                    if (this.monsters[i].actionType == 12 && this.monsters[i].frameSlot == 1 && this.monsters[i].dropItem > 0) {
                        this.spawnPickup(this.monsters[i].dropItem, this.monsters[i].posX, this.monsters[i].posY, 100);
                    }

                    if (this.monsters[i].actionType == 12 && this.monsters[i].frameSlot >= 13 || !this.monsters[i].active) {
                        if (this.monsters[i].maxTicks >= 0) {
                            --this.monsters[i].maxTicks;
                        }

                        this.monsters[i].active = false;
                    }
                }
            }

            // While maxTicks is below maxTime the monster blinks, shown on alternate pairs of
            // ticks.
            if (this.monsters[i].maxTicks < this.monsters[i].maxTime) {
                if (this.monsters[i].maxTicks / 2 % 2 == 0) {
                    this.monsters[i].ready = false;
                } else if (this.monsters[i].maxTicks >= 0 && this.monsters[i].maxTicks / 2 % 2 == 1) {
                    this.monsters[i].ready = true;
                }

                // maxTicks 1 is the single frame a dying monster adds its experience to player 0
                // and leaves the living count.
                if (this.monsters[i].maxTicks == 1) {
                    this.players[0].experience += this.monsters[i].experience;
                    --this.gameState[42];
                }
            }

            // The last monster hit (hitMark 2) that has no bar of its own becomes longIndex and
            // keeps the slot while it is still marked. Its bar shows until it is gone.
            if (this.monsters[i].hitMark == 2 && this.monsters[i].phase == 0 && this.monsters[i].active && (this.longIndex < 0 || this.monsters[this.longIndex].hitMark != 2)) {
                this.longIndex = i;
            }
        }

        if (this.longIndex >= 0) {
            this.gameState[35] = this.monsters[this.longIndex].anchorX;
            this.gameState[36] = this.monsters[this.longIndex].maxLife;
            this.gameState[63] = StageData.monsterClass[this.monsters[this.longIndex].input];
            if (this.monsters[this.longIndex].maxTicks <= 0 || !this.monsters[this.longIndex].active) {
                this.longIndex = -1;
            }
        }

        if (this.longIndex < 0) {
            this.gameState[36] = 0;
        }

    }

    /**
     * Per-frame counters and sub-steps that run after drawing order is set: levelling, frame
     * counts, the gameState[1] counter, fades, then timers, spawn rules, phase events and pickups.
     */
    private void updateWorld() {
        this.updatePlayerLevel();
        this.frameCounter += 1L;
        ++this.gameState[0];
        // Wrapping to 1000 keeps the counter far from overflow without restarting it at 0.
        if (this.gameState[0] > 100000) {
            this.gameState[0] = 1000;
        }

        // While gameState[3] is 1, gameState[1] counts up once the fade [13] has reached its
        // target, no text box is open ([22] 0) and [10] is at 0 or below. While [3] is 0, it stays
        // at 0.
        if (this.gameState[3] == 1 && this.gameState[13] >= this.gameState[15] && this.gameState[22] == 0 && this.gameState[10] <= 0) {
            ++this.gameState[1];
        } else if (this.gameState[3] == 0) {
            this.gameState[1] = 0;
        }

        // gameState[11] 1 fades [10] down to 0, and 2 fades it up to [12]; gameState[14] does the
        // same for [13], with [15] as the target. Each mode clears itself on arrival.
        if (this.gameState[11] == 1) {
            --this.gameState[10];
            if (this.gameState[10] <= 0) {
                this.gameState[11] = 0;
            }
        } else if (this.gameState[11] == 2) {
            ++this.gameState[10];
            if (this.gameState[10] >= this.gameState[12]) {
                this.gameState[11] = 0;
            }
        }

        if (this.gameState[14] == 1) {
            --this.gameState[13];
            if (this.gameState[13] <= 0) {
                this.gameState[14] = 0;
            }
        } else if (this.gameState[14] == 2) {
            ++this.gameState[13];
            if (this.gameState[13] >= this.gameState[15]) {
                this.gameState[14] = 0;
            }
        }

        // [16] and [17] count down to 0, and pausing waits for both.
        if (this.gameState[16] > 0) {
            --this.gameState[16];
        }

        if (this.gameState[17] > 0) {
            --this.gameState[17];
        }

        this.updateCounters();
        this.updateComboKeys2();
        this.runPhaseScript();
        this.updatePickups();
    }

    /**
     * For each active monster, the target is player 0 unless the companion is out; then it is the
     * last attacker or a random pick. Moves 2 and 3 are tried when monsterFlags allows them (stage
     * 7, section 1 allows only 2). A move whose attackRange does not reach the target makes the
     * monster walk toward it. The first move in range is taken, and a later one replaces it on a
     * coin flip. An idle monster (aiState 0) then picks its next state.
     */
    private void assignAiStates() {
        for(int i = 0; i < this.monsters.length; ++i) {
            if (this.monsters[i].active) {
                if (!this.players[1].active) {
                    this.monsters[i].previousPhase = 0;
                } else if (this.monsters[i].lastAttacker == -1) {
                    this.monsters[i].previousPhase = Math.abs(this.random.nextInt()) % 2;
                } else {
                    this.monsters[i].previousPhase = this.monsters[i].lastAttacker;
                }

                // Kind 7 keeps move 3 once it is chosen; other kinds start each frame with no
                // move.
                if (this.monsters[i].input == 7 && this.monsters[i].chosenMove == 3) {
                    this.monsters[i].chosenMove = 3;
                } else {
                    this.monsters[i].chosenMove = 0;
                }

                this.monsters[i].horizontalMove = 0;
                this.monsters[i].verticalMove = 0;
                // Moves 2 and 3 use attackRange rows 0 and 1. Being out of range on either axis
                // sets the walk direction toward the target (20 for larger x, 10 for smaller, 40
                // for larger y, 30 for smaller) and tries the next move. The last move tried
                // therefore decides the walk direction.
                int move = 2;
                while(true) {
                    if (move < 4 && StageData.monsterFlags[this.monsters[i].input][move] != 0 && (this.gameState[4] != 7 || this.gameState[5] != 1 || move <= 2)) {
                        int range = move - 2;
                        int dx = this.players[this.monsters[i].previousPhase].posX - this.monsters[i].posX;
                        int dy = this.players[this.monsters[i].previousPhase].posY - this.monsters[i].posY;
                        if (dx > this.monsters[i].attackRange[range][0]) {
                            this.monsters[i].horizontalMove = 20;
                        } else if (dx < -this.monsters[i].attackRange[range][0]) {
                            this.monsters[i].horizontalMove = 10;
                        } else {
                            this.monsters[i].horizontalMove = 0;
                        }

                        if (dy > this.monsters[i].attackRange[range][1]) {
                            this.monsters[i].verticalMove = 40;
                        } else if (dy < -this.monsters[i].attackRange[range][1]) {
                            this.monsters[i].verticalMove = 30;
                        } else {
                            this.monsters[i].verticalMove = 0;
                        }

                        if (this.monsters[i].horizontalMove != 0 || this.monsters[i].verticalMove != 0) {
                            ++move;
                            continue;
                        }

                        if (this.monsters[i].chosenMove == 0) {
                            this.monsters[i].chosenMove = move;
                            ++move;
                            continue;
                        }

                        if (move != 4 || this.monsters[i].input != 7 || this.monsters[i].anchorX < this.monsters[i].maxLife >> 1) {
                            if (Math.abs(this.random.nextInt()) % 2 == 0) {
                                this.monsters[i].chosenMove = move;
                            }

                            ++move;
                            continue;
                        }
                    }

                    // An idle monster picks its next state. After finished attacks (delay above
                    // 0), a roll of 0..2 that is at or below delay makes it wander (state 4) and
                    // resets delay; otherwise it approaches (state 1). With delay 1 it wanders two
                    // times out of three.
                    if (this.monsters[i].aiState == 0) {
                        if (this.monsters[i].delay > 0) {
                            int roll = Math.abs(this.random.nextInt() % 3);
                            if (this.monsters[i].delay >= roll) {
                                this.monsters[i].aiState = 4;
                                this.monsters[i].stateTicks = this.attackDelay;
                                this.monsters[i].delay = 0;
                                break;
                            }

                            this.monsters[i].aiState = 1;
                            this.monsters[i].stateTicks = this.attackDelay;
                            break;
                        }

                        // With no finished attack, the next state comes from attackTable. This
                        // frame ends with the choice, and applyState carries it out from the next
                        // frame on.
                        int roll = Math.abs(this.random.nextInt() % 10);
                        this.monsters[i].aiState = this.attackTable[this.monsters[i].input - 1][roll];
                        this.monsters[i].stateTicks = this.attackDelay;
                        this.monsters[i].delay = 0;
                        break;
                    }

                    this.applyState(this.monsters[i], this.players[this.monsters[i].previousPhase]);
                    break;
                }
            }
        }

    }

    /**
     * The companion stays within 120 pixels across and 60 pixels vertically of player 0, walking
     * back with states 8 and 9 when it strays. Near player 0 it targets the first active monster
     * within 80 by 40 of player 0, keeps that index in previousPhase and attacks with move 2 once
     * in range. score is its remaining lifetime in frames; below 0 its anchorX is set to -1, which
     * updateEnemies handles as down.
     */
    private void updateSecondPlayer() {
        if (this.players[1].active) {
            if (this.distance(this.players[0].posX, this.players[1].posX) >= 120) {
                this.players[1].aiState = 8;
                this.applyState(this.players[1], this.players[0]);
            } else if (this.distance(this.players[0].posY, this.players[1].posY) >= 60) {
                this.players[1].aiState = 9;
                this.applyState(this.players[1], this.players[0]);
            } else if (this.players[1].aiState != 8 && this.players[1].aiState != 9) {
                if (this.players[1].previousPhase == -1) {
                    for(int i = 0; i < this.monsters.length; ++i) {
                        if (this.distance(this.monsters[i].posX, this.players[0].posX) < 80 && this.distance(this.monsters[i].posY, this.players[0].posY) < 40 && this.monsters[i].active) {
                            this.players[1].previousPhase = i;
                            break;
                        }
                    }

                    this.players[1].aiState = 5;
                    this.applyState(this.players[1], this.players[0]);
                } else if (this.distance(this.monsters[this.players[1].previousPhase].posX, this.players[0].posX) < 80 && this.distance(this.monsters[this.players[1].previousPhase].posY, this.players[0].posY) < 40 && this.monsters[this.players[1].previousPhase].active) {
                    this.players[1].chosenMove = 0;
                    this.players[1].horizontalMove = 0;
                    this.players[1].verticalMove = 0;
                    int dx = this.monsters[this.players[1].previousPhase].posX - this.players[1].posX;
                    int dy = this.monsters[this.players[1].previousPhase].posY - this.players[1].posY;
                    if (dx > this.players[1].attackRange[0][0]) {
                        this.players[1].horizontalMove = 20;
                    } else if (dx < -this.players[1].attackRange[0][0]) {
                        this.players[1].horizontalMove = 10;
                    }

                    if (dy > this.players[1].attackRange[0][1]) {
                        this.players[1].verticalMove = 40;
                    } else if (dy < -this.players[1].attackRange[0][1]) {
                        this.players[1].verticalMove = 30;
                    }

                    if (this.players[1].horizontalMove == 0 && this.players[1].verticalMove == 0) {
                        this.players[1].chosenMove = 2;
                    }

                    if (this.players[1].aiState == 0) {
                        this.players[1].aiState = Math.abs(this.random.nextInt()) % 2;
                        this.players[1].stateTicks = this.attackDelay;
                    }

                    this.applyState(this.players[1], this.monsters[this.players[1].previousPhase]);
                } else {
                    this.players[1].previousPhase = -1;
                    this.players[1].aiState = 5;
                    this.applyState(this.players[1], this.players[0]);
                }
            } else {
                this.applyState(this.players[1], this.players[0]);
            }

            --this.players[1].score;
            if (this.players[1].score < 0) {
                this.players[1].anchorX = -1;
            }
        }

    }

    /**
     * aiState holds the AI state of monsters and the companion, and stateTicks is the frame
     * budget of that state. Finished states return to 0 (idle) with the budget reset to
     * attackDelay.
     */
    private void applyState(Actor actor, Actor target) {
        switch(actor.aiState) {
        // States 1 and 2 approach using the walk directions set by assignAiStates, vertical first
        // in state 1 and horizontal first in state 2. Once both directions are 0, they switch to
        // attacking (state 3).
        case 1:
            if (actor.verticalMove > 0) {
                actor.timer = 1;
                actor.moveKey = actor.verticalMove;
            } else if (actor.horizontalMove > 0) {
                actor.timer = 1;
                actor.moveKey = actor.horizontalMove;
            } else {
                actor.aiState = 3;
                actor.stateTicks = this.attackDelay;
            }
            break;
        case 2:
            if (actor.horizontalMove > 0) {
                actor.timer = 1;
                actor.moveKey = actor.horizontalMove;
            } else if (actor.verticalMove > 0) {
                actor.timer = 1;
                actor.moveKey = actor.verticalMove;
            } else {
                actor.aiState = 3;
                actor.stateTicks = this.attackDelay;
            }
            break;
        case 3:
            actor.timer = actor.chosenMove;
            if (actor.actionType != actor.chosenMove) {
                actor.dir = actor.posX > target.posX ? (byte)10 : (byte)20;
            }

            --actor.stateTicks;
            // The attack ends once the chosen action is playing and attackInterval frames have
            // passed. With attackDelay 6 and attackInterval 2 that happens at stateTicks 4. delay
            // counts finished attacks for the next choice in assignAiStates.
            if (actor.actionType == actor.timer && actor.stateTicks <= this.attackDelay - actor.attackInterval) {
                actor.chosenMove = 0;
                actor.aiState = 0;
                actor.stateTicks = this.attackDelay;
                ++actor.delay;
            }
            break;
        case 4:
            if (actor.stateTicks == this.defaultDelay) {
                // On the first frame of wandering: 0..34 left, 35..69 right, 70..79 up, 80..89
                // down. For 90..99 the previous moveKey stays.
                int roll = Math.abs(this.random.nextInt() % 100);
                if (roll < 35) {
                    actor.moveKey = 10;
                } else if (roll < 70 && roll >= 35) {
                    actor.moveKey = 20;
                } else if (roll < 80 && roll >= 70) {
                    actor.moveKey = 30;
                } else if (roll < 90 && roll >= 80) {
                    actor.moveKey = 40;
                }
            }

            actor.timer = 1;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // State 5 stands still for the rest of its budget.
        case 5:
            actor.timer = 0;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // State 6 is the hit reaction set by the hit handlers; it returns to idle on the next
        // call.
        case 6:
            actor.stateTicks = this.attackDelay;
            actor.aiState = 0;
            break;
        // State 7 plays action 12 while the monster goes down.
        case 7:
            actor.timer = 12;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // States 8 and 9 walk the companion back until it is within 40 pixels across or 60 pixels
        // vertically of player 0.
        case 8:
            actor.timer = 1;
            if (actor.posX < target.posX) {
                actor.moveKey = 20;
            } else {
                actor.moveKey = 10;
            }

            if (this.distance(actor.posX, target.posX) <= 40) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        case 9:
            actor.timer = 1;
            if (actor.posY < target.posY) {
                actor.moveKey = 40;
            } else {
                actor.moveKey = 30;
            }

            if (this.distance(actor.posY, target.posY) <= 60) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // On its first frame, state 10 picks an axis at random and then moves away from the target
        // along it.
        case 10:
            if (actor.stateTicks == this.attackDelay) {
                int axis = Math.abs(this.random.nextInt()) % 2;
                if (axis == 0) {
                    if (actor.posX <= target.posX) {
                        actor.moveKey = 10;
                    } else {
                        actor.moveKey = 20;
                    }
                } else if (axis == 1) {
                    if (actor.posY <= target.posY) {
                        actor.moveKey = 30;
                    } else {
                        actor.moveKey = 40;
                    }
                }
            }

            actor.timer = 1;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // States 11 and 12 walk right and left back into view; kind 9 instead uses action 3,
        // facing that way.
        case 11:
            actor.timer = 1;
            if (actor.input == 9) {
                actor.timer = 3;
                actor.dir = 20;
            }

            actor.moveKey = 20;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        case 12:
            actor.timer = 1;
            if (actor.input == 9) {
                actor.timer = 3;
                actor.dir = 10;
            }

            actor.moveKey = 10;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // State 13 holds action 13 for its budget, which the spawn rules set from spawnTimer.
        case 13:
            actor.timer = 13;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // State 14 moves opposite to the way the target faces.
        case 14:
            actor.timer = 1;
            actor.moveKey = target.dir == 10 ? (byte)20 : (byte)10;
            --actor.stateTicks;
            if (actor.stateTicks <= 0) {
                actor.stateTicks = this.attackDelay;
                actor.aiState = 0;
            }
            break;
        // State 20 starts an attack with a fresh budget.
        case 20:
            actor.aiState = 3;
            actor.stateTicks = this.attackDelay;
            break;
        default:
            break;
        }

    }

    /**
     * Pickups stay inside the view while the camera is free. Player 0 collects one within 5 pixels
     * vertically and 20 across. Kind 1 restores 500 anchorX up to maxLife and stops the drain in
     * gameState[48]; kind 2 restores 60 magic up to gameState[29]. Any collected pickup is
     * removed, whatever its kind.
     */
    private void updatePickups() {
        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i].kind > 0) {
                if (!this.cameraLocked) {
                    if (this.pickups[i].posX <= this.camera.leftEdge) {
                        this.pickups[i].posX = this.camera.leftEdge + 5;
                    } else if (this.pickups[i].posX >= this.camera.rightEdge) {
                        this.pickups[i].posX = this.camera.rightEdge - 5;
                    }
                }

                if (this.distance(this.players[0].posY, this.pickups[i].posY) <= 5 && this.distance(this.players[0].posX, this.pickups[i].posX) <= 20) {
                    switch(this.pickups[i].kind) {
                    case 1:
                        this.players[0].anchorX += 500;
                        if (this.players[0].anchorX >= this.players[0].maxLife) {
                            this.players[0].anchorX = this.players[0].maxLife;
                        }

                        if (this.gameState[48] > 0) {
                            this.gameState[48] = 0;
                        }
                        break;
                    case 2:
                        this.players[0].magic += 60;
                        if (this.players[0].magic >= this.gameState[29]) {
                            this.players[0].magic = this.gameState[29];
                        }
                        break;
                    default:
                        break;
                    }

                    this.pickups[i].kind = 0;
                }
            }
        }

    }

    /**
     * Runs the level script, one block per frame, while the camera is free, then handles the two
     * ways a script ends a stage.
     */
    private void runScript() {
        if (this.scriptStep < this.scriptBlocks.length && !this.cameraLocked) {
            int step = this.scriptStep;
            this.conditionsMet = true;

            // All non-zero conditions of the block must hold; the first false one stops the check,
            // and the block is tried again next frame. Both loops take their width from block 0,
            // and every block has 4 entries per side.
            for(int i = 0; i < this.scriptBlocks[0][0].length; ++i) {
                if (this.scriptBlocks[step][0][i] > 0) {
                    this.conditionsMet = this.conditionsMet && this.evaluateCondition(this.scriptBlocks[step][0][i]);
                    if (!this.conditionsMet) {
                        break;
                    }
                }
            }

            if (this.conditionsMet) {
                for(int i = 0; i < this.scriptBlocks[0][0].length; ++i) {
                    if (this.scriptBlocks[step][1][i] > 0) {
                        this.runScriptAction(this.scriptBlocks[step][1][i]);
                    }
                }

                ++this.scriptStep;
            }
        }

        // A script that writes 0 to gameState[7] has ended the stage. Progress in gameState[58]
        // rises by one, up to 7, and is saved. On the next frame update calls startMission instead
        // of this method, so the save happens once.
        if (this.gameState[7] == 0) {
            ++this.gameState[58];
            if (this.gameState[58] >= 7) {
                this.gameState[58] = 7;
            }

            this.writeSave();
        }

        // Stage 8 has no level table, since StageData.levelData holds stages 0..7, so reaching it
        // switches to the closing text scroll, starting at y 120.
        if (this.gameState[4] == 8) {
            this.state = STATE_SCROLL;
            this.slideKind = 1;
            this.slideY = 120;
        }

    }

    /**
     * Takes the first free effect slot; when all 20 are busy the hitbox is dropped.
     * Effect.activate takes its arguments in a different order from this method's parameters.
     */
    private void spawnHitbox(int kind, int damage, int x, int y, int height, int direction, int imageId, int duration, int hitType, boolean visible) {
        for(int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].kind <= 0) {
                this.effects[i].activate(kind, damage, imageId, direction, x, height, y, duration, hitType, visible);
                break;
            }
        }

    }

    private int findFreeEffect() {
        for(int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].kind <= 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fills the first free pickup slot, and setting i to the length stops the loop after one. When
     * all 10 slots are busy, nothing is spawned.
     */
    private void spawnPickup(int kind, int x, int y, int value) {
        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i].kind <= 0) {
                this.pickups[i].kind = (byte)kind;
                this.pickups[i].posY = y;
                this.pickups[i].posX = x;
                this.pickups[i].value = value;
                i = this.pickups.length;
            }
        }

    }

    /**
     * Flags a monster whose box lies wholly past the left edge (fleeing) or the right edge
     * (attacking), for clampActors to send it back.
     */
    public void checkCameraBounds(int index) {
        if (this.monsters[index].boxRight < this.camera.leftEdge) {
            this.monsters[index].fleeing = true;
        }

        if (this.monsters[index].boxLeft > this.camera.rightEdge) {
            this.monsters[index].attacking = true;
        }

    }

    /**
     * gameState[38] from 1 to 8 waits for keys 3, 2, 0, 1, 4, 11, 13 and 6, in that order. A
     * matching key advances it, any other key leaves it as it is, and completing the sequence sets
     * -1. handleInput's key 6 branch also ends it at step 8.
     */
    private void updateComboKeys() {
        if (this.gameState[38] > 0) {
            if (this.gameState[38] == 1 && this.inputKey == 3 || this.gameState[38] == 2 && this.inputKey == 2 || this.gameState[38] == 3 && this.inputKey == 0 || this.gameState[38] == 4 && this.inputKey == 1 || this.gameState[38] == 5 && this.inputKey == 4 || this.gameState[38] == 6 && this.inputKey == 11 || this.gameState[38] == 7 && this.inputKey == 13 || this.gameState[38] == 8 && this.inputKey == 6) {
                ++this.gameState[38];
            }

            if (this.gameState[38] > 8) {
                this.gameState[38] = -1;
            }
        }

    }

    /**
     * Every 10 frames player 0 regains 1 magic, up to gameState[29]; in stage 4 the same tick
     * also costs 4 anchorX. A player 0 of kind 11 keeps magic at 0.
     */
    private void updateCounters() {
        // gameState[41] is a countdown used by the spawn and phase rules; for example, it reads
        // 899 on the first frame after a script sets 900. [64] counts down to 0.
        if (this.gameState[41] >= 0) {
            --this.gameState[41];
        }

        if (this.gameState[64] > 0) {
            --this.gameState[64];
        }

        if (this.gameState[0] % 10 == 0) {
            ++this.players[0].magic;
            if (this.gameState[4] == 4) {
                this.players[0].anchorX -= 4;
            }
        }

        if (this.players[0].magic >= this.gameState[29]) {
            this.players[0].magic = this.gameState[29];
        }

        if (this.players[0].input == 11) {
            this.players[0].magic = 0;
        }

        this.gameState[26] = this.players[0].anchorX;
        this.gameState[27] = this.players[0].magic;
        // gameState[17] at 19 also sets gameState[64] to 10 while monster 0 has no large bar
        // (phase 0).
        if (this.gameState[17] == 19 && this.monsters[0].phase == 0) {
            this.gameState[64] = 10;
        }

    }

    /**
     * Refreshes the availability flags and the message timer, then advances the running skill.
     * gameState[50] counts down from 40 or 20 and drops to 0 at 25 or 5, so each message shows for
     * 15 frames.
     */
    private void updateSkills() {
        for(int i = 0; i < 4; ++i) {
            if (this.skillTable[i][2] == 0) {
                this.skillTable[i][4] = 9999;
            }

            if (this.skillTable[i][4] <= this.players[0].magic) {
                this.gameState[i + 43] = 1;
            } else if (this.skillTable[i][2] == 0) {
                this.gameState[i + 43] = -1;
            } else {
                this.gameState[i + 43] = 0;
            }
        }

        if (this.gameState[50] > 0) {
            --this.gameState[50];
            if (this.gameState[50] == 25 || this.gameState[50] == 5) {
                this.gameState[50] = 0;
            }
        }

        this.gameState[47] = this.selectedSkill;
        switch(this.activeSkill) {
        case 0: {
            // Skill 0 runs level * 8 - 1 frames and fires a pattern from GameData.moveTable every
            // 8 frames: six damage-free markers around player 0 and one moving effect carrying the
            // skill's power. At level 2 it fires patterns 0 and 1 on steps 0 and 8 and ends after
            // step 14. With all 20 effect slots busy the moving effect is dropped, as spawnHitbox
            // drops a marker.
            int interval = 8;
            int lastStep = this.skillTable[0][2] * interval - 1;
            int pattern = this.sequenceStep / interval;
            if (this.sequenceStep % interval == 0) {
                for(int i = 0; i < 6; ++i) {
                    this.spawnHitbox(1, 0, GameData.moveTable[pattern][i + 1][0] + this.players[0].posX, GameData.moveTable[pattern][i + 1][1] + this.players[0].posY, 0, 60, 0, interval, 2, true);
                }

                int free = this.findFreeEffect();
                if (free >= 0) {
                    this.effects[free].activatePath(1, this.skillTable[0][3], 0, 60, this.players[0].posX, 0, this.players[0].posY, GameData.moveTable[pattern][0][0], GameData.moveTable[pattern][0][1], interval, 2, false);
                }
            }

            this.onStep(this.sequenceStep);
            ++this.sequenceStep;
            if (this.sequenceStep >= lastStep) {
                this.activeSkill = -1;
            }
            break;
        }
        // Skill 1 places a hitbox at the front edge and three more 20, 80 and 140 pixels ahead,
        // all lasting skillTable[1][5] frames. For that long it also holds every visible monster
        // in place, unless the monster is in state 13 or 8 or is requesting action 10 or 12.
        case 1: {
            byte direction = this.players[0].dir;
            int startX = 0;
            int sign = 1;
            if (this.players[0].dir == 20) {
                startX = this.players[0].boxRight;
                sign = 1;
            } else if (this.players[0].dir == 10) {
                startX = this.players[0].boxLeft;
                sign = -1;
            }

            if (this.sequenceStep == 0) {
                this.spawnHitbox(5, this.skillTable[1][3], startX, this.players[0].posY, 40, direction, 0, this.skillTable[1][5], 2, true);
                this.spawnHitbox(6, this.skillTable[1][3], startX + 20 * sign, this.players[0].posY, 40, direction, 0, this.skillTable[1][5], 2, true);
                this.spawnHitbox(6, this.skillTable[1][3], startX + 80 * sign, this.players[0].posY, 40, direction, 0, this.skillTable[1][5], 2, true);
                this.spawnHitbox(6, this.skillTable[1][3], startX + 140 * sign, this.players[0].posY, 40, direction, 0, this.skillTable[1][5], 2, true);
            }

            for(int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].active && this.monsters[i].ready && this.monsters[i].aiState != 13 && this.monsters[i].aiState != 8 && this.monsters[i].timer != 10 && this.monsters[i].timer != 12) {
                    this.monsters[i].timer = 0;
                    this.monsters[i].aiState = 6;
                }
            }

            ++this.sequenceStep;
            if (this.sequenceStep >= this.skillTable[1][5]) {
                this.activeSkill = -1;
            }
            break;
        }
        // Skill 2 only starts the shield. gameState[49] takes the skill's duration, and
        // applyHitToPlayer ignores contact hits until it runs out.
        case 2:
            this.activeSkill = -1;
            this.gameState[49] = this.skillTable[2][5];
            break;
        // Skill 3 brings in the companion 30 pixels ahead of player 0, with the skill's duration
        // as its lifetime in score.
        case 3: {
            this.players[1].loadKind((byte)8);
            this.players[1].active = true;
            this.players[1].ready = true;
            this.players[1].posY = this.players[0].posY;
            this.players[1].bodyHeight = 20;
            int side = this.players[0].dir == 20 ? 1 : -1;
            this.players[1].posX = this.players[0].posX + side * 30;
            this.players[1].score = this.skillTable[3][5];
            this.players[1].timer = 0;
            this.players[1].aiState = 6;
            this.activeSkill = -1;
            break;
        }
        default:
            break;
        }

        if (this.gameState[49] > 0) {
            --this.gameState[49];
        }

    }

    /**
     * Each value grows linearly with the level: value = base + step * (level - 1), from
     * StageData.skillCurves[skill][0..2]. For a base of 100 and a step of 20, level 3 gives 140.
     * An unlearned skill keeps its old values.
     */
    private void refreshSkill(int skill) {
        if (this.skillTable[skill][2] > 0) {
            this.skillTable[skill][3] = StageData.skillCurves[skill][0][0] + StageData.skillCurves[skill][0][1] * (this.skillTable[skill][2] - 1);
            this.skillTable[skill][4] = StageData.skillCurves[skill][1][0] + StageData.skillCurves[skill][1][1] * (this.skillTable[skill][2] - 1);
            this.skillTable[skill][5] = StageData.skillCurves[skill][2][0] + StageData.skillCurves[skill][2][1] * (this.skillTable[skill][2] - 1);
        }

    }

    /**
     * Player 0 levels up when experience reaches levelStats[level - 1][5]. The level stops at 20,
     * but a point is still granted. A level-up refills anchorX and magic and freezes player 0 for
     * 20 frames (gameState[30]) while three effects play. level must stay within 1..20 because it
     * indexes levelStats.
     */
    private void updatePlayerLevel() {
        if (this.players[0].experience >= GameData.levelStats[this.players[0].stage - 1][5]) {
            this.gameState[30] = 20;
            ++this.gameState[57];
            if (this.players[0].stage < 20) {
                ++this.players[0].stage;
            }

            this.players[0].active = false;
            this.players[0].timer = 0;
            this.playerReady = false;
            this.players[0].maxLife = GameData.levelStats[this.players[0].stage - 1][0];
            this.players[0].maxMagic = GameData.levelStats[this.players[0].stage - 1][1];
            this.players[0].anchorX = this.players[0].maxLife;
            this.players[0].magic = this.players[0].maxMagic;
            this.gameState[37] = 1;
        }

        // On the first frozen frame, three kind 12 effects start at player 0 with heights 0, 60
        // and 120, each lasting 20 frames.
        if (this.gameState[30] == 20) {
            this.spawnHitbox(12, 0, this.players[0].posX, this.players[0].posY + 5, 0, 60, 0, 20, 2, true);
            this.spawnHitbox(12, 0, this.players[0].posX, this.players[0].posY + 5, 60, 60, 0, 20, 2, true);
            this.spawnHitbox(12, 0, this.players[0].posX, this.players[0].posY + 5, 120, 60, 0, 20, 2, true);
        }

        this.players[0].maxLife = GameData.levelStats[this.players[0].stage - 1][0];
        this.players[0].maxMagic = GameData.levelStats[this.players[0].stage - 1][1];
        if (this.players[0].anchorX >= this.players[0].maxLife) {
            this.players[0].anchorX = this.players[0].maxLife;
        }

        if (this.players[0].magic >= this.players[0].maxMagic) {
            this.players[0].magic = this.players[0].maxMagic;
        }

        this.players[0].weight = GameData.levelStats[this.players[0].stage - 1][2];
        this.players[0].defense = GameData.levelStats[this.players[0].stage - 1][3];
        this.gameState[65] = this.players[0].stage;
        this.gameState[28] = this.players[0].maxLife;
        this.gameState[29] = this.players[0].maxMagic;
        this.gameState[26] = this.players[0].anchorX;
        this.gameState[27] = this.players[0].magic;
        this.gameState[69] = this.players[0].weight;
        // gameState[68] is levelStats[level - 1][4] + 60 plus 2 for each combo swing above 2, so
        // skillLevel 4 adds 4.
        this.gameState[68] = GameData.levelStats[this.players[0].stage - 1][4] + 60 + (this.skillLevel - 2) * 2;
        this.gameState[66] = this.players[0].experience;
        this.gameState[67] = GameData.levelStats[this.players[0].stage - 1][5];
        // During the 20 frozen frames player 0 stays visible but inactive; control returns on the
        // frame the count reaches 0.
        if (this.gameState[30] > 0) {
            this.players[0].active = false;
            this.players[0].ready = true;
            this.playerReady = false;
            --this.gameState[30];
            if (this.gameState[30] == 0) {
                this.players[0].active = true;
                this.players[0].ready = true;
                this.playerReady = true;
            }
        } else {
            this.gameState[37] = 0;
        }

    }

    /**
     * kind and dropItem are read before loadKind and written back after. The monster reappears
     * just outside the left or right edge, offset by its frame width from hitboxes, with the
     * flag that makes clampActors walk it in.
     */
    private void respawnMonster(int index) {
        int side = Math.abs(this.random.nextInt()) % 2;
        // y is drawn from 0 to groundY - baseY - 1, and clampActors then keeps it between baseY
        // and groundY.
        int y = Math.abs(this.random.nextInt()) % (this.camera.groundY - this.camera.baseY);
        byte kind = this.monsters[index].input;
        int drop = this.monsters[index].dropItem;
        this.monsters[index].loadKind((byte)kind);
        this.monsters[index].posY = y;
        this.monsters[index].dropItem = drop;
        if (side == 0) {
            this.monsters[index].fleeing = true;
            this.monsters[index].posX = this.camera.leftEdge - StageData.hitboxes[this.monsters[index].frameSet][this.monsters[index].frameIndex][2] + StageData.hitboxes[this.monsters[index].frameSet][this.monsters[index].frameIndex][4];
            this.monsters[index].dir = 20;
        } else if (side == 1) {
            this.monsters[index].attacking = true;
            this.monsters[index].posX = this.camera.rightEdge + StageData.hitboxes[this.monsters[index].frameSet][this.monsters[index].frameIndex][2] - StageData.hitboxes[this.monsters[index].frameSet][this.monsters[index].frameIndex][4];
            this.monsters[index].dir = 10;
        }

        this.monsters[index].ready = true;
        this.monsters[index].active = true;
    }

    /**
     * gameState[39] selects a wave rule. 1: each monster reaching maxTime - 10 brings back the
     * first monster placed past y 10000. 2: the first gone, hidden monster returns with a random
     * drop of 0..2, one per frame. 3: each monster from index 1 whose respawnFlag is -1 returns
     * once. 4: every 25 frames while gameState[41] runs, an inactive slot becomes a kind 5 monster
     * at one of four points. 5: moves monsters 1 onward out of play. 6: monsters 1 onward respawn
     * while monster 0 lives and fall with it.
     */
    private void updateComboKeys2() {
        switch(this.gameState[39]) {
        case 1:
            for(int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].maxTicks == this.monsters[i].maxTime - 10) {
                    for(int j = 0; j < this.monsters.length; ++j) {
                        if (this.monsters[j].posY > 10000) {
                            this.respawnMonster(j);
                            break;
                        }
                    }
                }
            }
            break;
        case 2:
            for(int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].maxTicks == -1 && !this.monsters[i].ready) {
                    this.respawnMonster(i);
                    int drop = Math.abs(this.random.nextInt()) % 3;
                    this.monsters[i].dropItem = drop;
                    return;
                }
            }
            return;
        case 3:
            for(int i = 1; i < this.monsters.length; ++i) {
                if (this.monsters[i].respawnFlag == -1) {
                    this.monsters[i].respawnFlag = 1;
                    this.respawnMonster(i);
                    ++this.gameState[42];
                }
            }
            break;
        case 4: {
            int[][] spawnPoints = {{50, 25}, {90, 5}, {110, 45}, {150, 30}};
            if (this.gameState[0] % 25 == 0 && this.gameState[41] > 0) {
                int point = Math.abs(this.random.nextInt()) % 4;
                for(int i = 0; i < this.monsters.length; ++i) {
                    if (!this.monsters[i].active) {
                        this.monsters[i].loadKind((byte)5);
                        this.monsters[i].maxLife = 100;
                        this.monsters[i].anchorX = 100;
                        this.monsters[i].active = true;
                        this.monsters[i].timer = 13;
                        this.monsters[i].spawnTimer = 60;
                        this.monsters[i].aiState = 13;
                        // The 60-frame spawn budget becomes stateTicks, which is held in a byte.
                        this.monsters[i].stateTicks = (byte)this.monsters[i].spawnTimer;
                        this.monsters[i].posX = spawnPoints[point][0] + this.camera.leftEdge;
                        this.monsters[i].posY = spawnPoints[point][1] + this.camera.baseY;
                        break;
                    }
                }
            }
            break;
        }
        case 5:
            for(int i = 1; i < this.monsters.length; ++i) {
                this.monsters[i].posY = 13000;
            }
            break;
        case 6:
            for(int i = 1; i < this.monsters.length; ++i) {
                if (this.monsters[0].anchorX <= 0) {
                    this.monsters[i].anchorX = -1;
                    this.gameState[42] = 0;
                } else if (this.monsters[i].posY > 10000 || this.monsters[i].maxTicks <= 0) {
                    this.respawnMonster(i);
                    // Under rule 6, a respawned monster keeps its drop one time in three.
                    if (this.monsters[i].dropItem > 0 && Math.abs(this.random.nextInt()) % 3 != 0) {
                        this.monsters[i].dropItem = 0;
                    }

                    ++this.gameState[42];
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * gameState[40] selects a timed event. 1: every 30 frames a column of six damage-20 hitboxes
     * is placed at one of three quarter points; with edges at 0 and 480, frames 30, 60 and 90 use
     * x 240, 360 and 120. 2: the point [59],[60], steered with the keys, gets five damage-400
     * hitboxes every 20 frames while monsters 1 onward keep returning. 3: monsters only wander or
     * attack.
     */
    private void runPhaseScript() {
        switch(this.gameState[40]) {
        case 1:
            if (this.gameState[0] % 30 == 0) {
                int x = (this.gameState[0] / 30 % 3 + 1) * (this.camera.rightEdge - this.camera.leftEdge) / 4 + this.camera.leftEdge;
                this.spawnHitbox(1, 20, x - 10, 5, 0, 60, -1, 8, 2, true);
                this.spawnHitbox(1, 20, x, 20, 0, 60, -1, 8, 2, true);
                this.spawnHitbox(1, 20, x + 10, 35, 0, 60, -1, 8, 2, true);
                this.spawnHitbox(1, 20, x + 15, 50, 0, 60, -1, 8, 2, true);
                this.spawnHitbox(1, 20, x + 20, 65, 0, 60, -1, 8, 2, true);
                this.spawnHitbox(1, 20, x + 25, 80, 0, 60, -1, 8, 2, true);
            }
            break;
        case 2: {
            // On the first frame of the countdown the point is centred and monsters 0..2 are moved
            // to y 40.
            if (this.gameState[41] == 899) {
                this.gameState[59] = (this.camera.rightEdge - this.camera.leftEdge) / 2 + this.camera.leftEdge;
                this.gameState[60] = (this.camera.groundY - this.camera.baseY) / 2 + this.camera.baseY;
                this.monsters[0].posY = 40;
                this.monsters[1].posY = 40;
                this.monsters[2].posY = 40;
            }

            int x = this.gameState[59];
            int y = this.gameState[60];
            if (this.gameState[0] % 20 == 0) {
                this.spawnHitbox(1, 400, x - 20, y, 0, 60, 0, 6, 2, true);
                this.spawnHitbox(1, 400, x + 20, y, 0, 60, 0, 6, 2, true);
                this.spawnHitbox(1, 400, x, y, 0, 60, 0, 6, 2, true);
                this.spawnHitbox(1, 400, x, y - 10, 0, 60, 0, 6, 2, true);
                this.spawnHitbox(1, 400, x, y + 10, 0, 60, 0, 6, 2, true);
            }

            for(int i = 1; i < this.monsters.length; ++i) {
                if (this.monsters[i].maxTicks <= 0) {
                    this.respawnMonster(i);
                    ++this.gameState[42];
                }
            }
            break;
        }
        case 3:
            for(int i = 0; i < this.monsters.length; ++i) {
                if (this.monsters[i].aiState != 3 && this.monsters[i].aiState != 4 && this.monsters[i].aiState != 6 && this.monsters[i].aiState != 7) {
                    this.monsters[i].aiState = 4;
                    this.monsters[i].stateTicks = this.attackDelay;
                }

                if (this.monsters[i].horizontalMove == 0 && this.monsters[i].verticalMove == 0) {
                    this.monsters[i].aiState = 3;
                    this.monsters[i].stateTicks = this.attackDelay;
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Handles kind 5 monsters. While spawnTimer runs and they have health, they stay in action 13.
     * Once down with no spawn time left and maxTicks at maxTime, they first request action 8;
     * while in action 8 they are reloaded as kind 5 with a 100-frame spawn timer. Under wave rule
     * 4 they fade out instead and may drop their item.
     */
    private void updateBoss(int index) {
        if (this.monsters[index].spawnTimer > 0) {
            if (this.monsters[index].anchorX > 0) {
                --this.monsters[index].spawnTimer;
                this.monsters[index].active = true;
                this.monsters[index].timer = 13;
            }
        } else if (this.monsters[index].anchorX <= 0 && this.monsters[index].spawnTimer <= 0) {
            if (this.gameState[39] != 4 && this.monsters[index].maxTicks == this.monsters[index].maxTime) {
                if (this.monsters[index].actionType != 8) {
                    this.monsters[index].timer = 8;
                    this.monsters[index].aiState = 6;
                } else {
                    this.monsters[index].timer = 13;
                    if (this.monsters[index].actionType != 13) {
                        this.monsters[index].loadKind((byte)5);
                        this.monsters[index].spawnTimer = 100;
                        this.monsters[index].aiState = 13;
                        this.monsters[index].stateTicks = (byte)this.monsters[index].spawnTimer;
                    }
                }
            } else if (this.gameState[39] == 4) {
                this.monsters[index].timer = 0;
                --this.monsters[index].maxTicks;
                this.monsters[index].active = false;
                if (this.monsters[index].maxTicks == 1 && this.monsters[index].dropItem > 0) {
                    this.spawnPickup(this.monsters[index].dropItem, this.monsters[index].posX, this.monsters[index].posY, 100);
                }
            }
        }

    }

    /**
     * Damage from an effect is damage squared over weight (hitType 1) or over defense (hitType 2);
     * damage 30 against defense 9 removes 100. hitType 2 also knocks the monster back in player
     * 0's facing, turning it toward player 0 when knockback is 1. A monster in action 13 is only
     * pushed 4 pixels.
     */
    private void hitTarget(int index, int damage, int hitType, int knockback) {
        int loss = 0;
        if (hitType == 1) {
            loss = damage * damage / this.monsters[index].weight;
            this.monsters[index].timer = 9;
        } else if (hitType == 2) {
            loss = damage * damage / this.monsters[index].defense;
            this.monsters[index].moveKey = this.players[0].dir;
            if (this.monsters[index].actionType != 13) {
                if (knockback == 1) {
                    this.monsters[index].dir = this.monsters[index].posX <= this.players[0].posX ? (byte)20 : (byte)10;
                    if (this.monsters[index].input != 5) {
                        this.monsters[index].timer = 12;
                    }
                } else {
                    this.monsters[index].timer = 10;
                }
            } else {
                int push = this.players[0].dir == 10 ? -4 : 4;
                this.monsters[index].posX += push;
                this.monsters[index].timer = 13;
            }
        }

        this.monsters[index].anchorX -= loss;
        if (this.monsters[index].aiState != 13) {
            this.monsters[index].aiState = 6;
        }

    }

    /**
     * Effect damage against a player is damage squared over weight for hitType 1, which also
     * pushes in the effect's direction, or over defense for hitType 2. A kind 8 effect with
     * hitType 2 on player 0 also starts the 50-frame drain in gameState[48].
     */
    private void hitPlayer(int kind, int index, int effectIndex, int damage, int hitType) {
        int loss = 0;
        this.players[index].timer = 9;
        if (hitType == 1) {
            loss = damage * damage / this.players[index].weight;
            this.players[index].timer = 9;
            this.players[index].moveKey = this.effects[effectIndex].direction;
            this.players[index].sequenceIndex = 1;
            if (this.players[index].hitMark <= 0) {
                this.players[index].hitMark = 2;
            }
        } else if (hitType == 2) {
            loss = damage * damage / this.players[index].defense;
            if (kind == 8 && index == 0) {
                this.gameState[48] = 50;
            }
        }

        this.players[index].anchorX -= loss;
        if (index == 0) {
            this.playerReady = false;
        }

    }

    /**
     * The loss is power squared over weight, so power 20 against weight 8 removes 50. Kind 5 is
     * only pushed 2 pixels while its spawnTimer runs. The final swing of a combo longer than 2
     * knocks the monster down (action 12), or at skillLevel 6 before frame slot 10 requests action
     * 10. Other hits push it 10 pixels, and kind 9 in action 3 keeps its AI state.
     */
    private void applyHitToActor(int index, int attacker, int power) {
        ++this.comboHits;
        if (this.monsters[index].input == 5) {
            if (this.monsters[index].spawnTimer <= 0) {
                this.monsters[index].aiState = 6;
                this.monsters[index].sequenceIndex = this.players[attacker].dir == 10 ? 1 : 2;
                this.monsters[index].timer = 9;
                this.monsters[index].moveKey = this.players[attacker].dir;
            } else {
                int push = this.players[attacker].dir == 10 ? -2 : 2;
                this.monsters[index].posX += push;
            }
        } else if (attacker == 0 && this.players[attacker].actionType == this.skillLevel && this.skillLevel > 2) {
            if (this.skillLevel == 6 && this.players[0].frameSlot < 10) {
                this.monsters[index].timer = 10;
                this.monsters[index].moveKey = this.players[attacker].dir;
                if (this.monsters[index].input != 9 || this.monsters[index].actionType != 3) {
                    this.monsters[index].aiState = 6;
                }
            } else {
                this.monsters[index].timer = 12;
                this.monsters[index].moveKey = this.players[attacker].dir;
                this.monsters[index].dir = this.players[attacker].dir == 10 ? (byte)20 : (byte)10;
                if (this.monsters[index].input != 9 || this.monsters[index].actionType != 3) {
                    this.monsters[index].aiState = 6;
                }
            }

            this.monsters[index].sequenceIndex = this.players[attacker].dir == 10 ? 1 : 2;
        } else {
            this.monsters[index].sequenceIndex = this.players[attacker].dir == 10 ? 1 : 2;
            if (this.monsters[index].input != 9 || this.monsters[index].actionType != 3) {
                this.monsters[index].aiState = 6;
            }

            this.monsters[index].timer = 9;
            this.monsters[index].moveKey = this.players[attacker].dir;
            int push = this.monsters[index].sequenceIndex == 1 ? -10 : 10;
            this.monsters[index].posX += push;
        }

        int loss = power * power / this.monsters[index].weight;
        this.monsters[index].anchorX -= loss;
        // Remembering the attack's energy stops the same swing from hitting again, and
        // lastAttacker makes the monster target that player.
        this.monsters[index].hitSource = this.players[attacker].energy;
        this.monsters[index].hitMark = 2;
        this.monsters[index].lastAttacker = attacker;
    }

    /**
     * Ignored while the shield gameState[49] runs. During phase event 2 the player loses health
     * without being staggered and without the hit being recorded in lastHitIds. Otherwise kind 9
     * in action 3 knocks player 0 down.
     */
    private void applyHitToPlayer(int index, int monster, int power) {
        if (this.gameState[49] <= 0) {
            int loss = power * power / this.players[index].weight;
            if (this.gameState[40] != 2) {
                this.players[index].timer = 9;
                if (this.monsters[monster].input == 9 && this.monsters[monster].actionType == 3 && index == 0) {
                    this.players[index].timer = 12;
                }

                this.lastHitIds[index][monster] = this.monsters[monster].energy;
                this.players[index].moveKey = this.monsters[monster].dir;
                this.players[index].sequenceIndex = 1;
                this.players[index].hitMark = 2;
            }

            this.players[index].anchorX -= loss;
            if (index == 0) {
                this.playerReady = false;
            }
        }

    }

    /**
     * Backgrounds of scene s come from file 4 + s into slot variantBase + s. StageData.tileSizes[s]
     * records each tile's width and height for culling, with 1x1 for entries without an image.
     */
    private void loadLevelImages(int scene) {
        if (null == this.sceneImages[this.variantBase + scene]) {
            // With variantBase 2, size row 2 + variantBase + scene and file 4 + scene are the same
            // list.
            int count = this.imageSizes[2 + this.variantBase + scene].length;
            this.sceneImages[this.variantBase + scene] = new Image[count];
            this.sceneImages[this.variantBase + scene] = this.loadImageSlice(4 + scene, 0, this.imageSizes[4 + scene].length - 1);
        }

        if (null == StageData.tileSizes[scene]) {
            StageData.tileSizes[scene] = new int[this.sceneImages[this.variantBase + scene].length][2];

            for(int i = 0; i < this.sceneImages[this.variantBase + scene].length; ++i) {
                if (this.sceneImages[this.variantBase + scene][i] != null) {
                    StageData.tileSizes[scene][i][0] = this.sceneImages[this.variantBase + scene][i].getWidth();
                    StageData.tileSizes[scene][i][1] = this.sceneImages[this.variantBase + scene][i].getHeight();
                } else {
                    StageData.tileSizes[scene][i][0] = 1;
                    StageData.tileSizes[scene][i][1] = 1;
                }
            }
        }

    }

    /**
     * Character c comes from file 11 + c into slot monsterOffset + c; for character 8 that is file
     * 19 and slot 17. Once loaded, a slot is kept until loadScene or unloadLevel clears it.
     */
    private void loadCharImages(int character) {
        if (null == this.sceneImages[this.monsterOffset + character]) {
            int count = StageData.hitboxes[character].length;
            this.sceneImages[this.monsterOffset + character] = new Image[count];
            this.sceneImages[this.monsterOffset + character] = this.loadImageSlice(11 + character, 0, this.imageSizes[11 + character].length - 1);
        }

    }

    /**
     * Reads images first..last of a file into imageBytes, skipping the sizes before first and
     * summing the rest. For file 0, images 0..2 need 1006 + 360 + 394 = 1760 bytes read from
     * offset 0. Read errors are printed and leave the buffer as it is.
     */
    public void loadSegment(int file, int first, int last) {
        int skip = 0;
        int length = 0;

        for(int i = 0; i <= last; ++i) {
            if (i < first) {
                skip += this.imageSizes[file][i];
            } else {
                length += this.imageSizes[file][i];
            }
        }

        this.imageBytes = new byte[length];
        String path = this.imagePaths[file];

        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            in.skip(skip);
            in.read(this.imageBytes);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // resources are stored with every byte shifted up by one
    public void decodeBytes(int mode) {
        if (mode == 1) {
            for(int i = 0; i < this.imageBytes.length; ++i) {
                this.imageBytes[i] = (byte)(this.imageBytes[i] - 1);
            }
        }

    }

    /**
     * Loads, decodes and cuts images first..last of a file. Each image starts where the previous
     * one ended, and a size of 0 gives a null entry without moving the offset. The buffer is
     * released afterwards, so callers keep only the images.
     */
    public Image[] loadImageSlice(int file, int first, int last) {
        Image[] images = new Image[last + 1 - first];
        int offset = 0;
        this.loadSegment(file, first, last);
        this.decodeBytes(1);

        try {
            for(int i = 0; i < last + 1 - first; ++i) {
                if (this.imageSizes[file][first + i] > 0) {
                    images[i] = Image.createImage(this.imageBytes, offset, this.imageSizes[file][first + i]);
                }

                offset += this.imageSizes[file][first + i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.releaseBuffer();
        return images;
    }

    /**
     * Copies every image of file into imageBytes, decoding as it copies. It skips 4 bytes at the
     * start of each image in the source and leaves a 41-byte gap ahead of each in the destination.
     * The loop runs once per image of target, while the copy lengths come from file, and
     * imageBytes has to be allocated beforehand.
     */
    public void loadCompressed(int target, int file) {
        int total = 0;

        for(int i = 0; i < this.imageSizes[file].length; ++i) {
            total += this.imageSizes[file][i];
        }

        try {
            byte[] data = new byte[total];
            InputStream in = this.getClass().getResourceAsStream(this.imagePaths[file]);
            in.read(data);
            in.close();
            int out = 0;
            int pos = 0;

            for(int i = 0; i < this.imageSizes[target].length; ++i) {
                out += 41;
                pos += 4;

                for(int j = 0; j < this.imageSizes[file][i] - 4; ++j) {
                    this.imageBytes[out] = (byte)(data[pos] - 1);
                    ++out;
                    ++pos;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void releaseBuffer() {
        this.imageBytes = null;
    }

    protected long getTimeMillisFor(int id) {
        return System.currentTimeMillis();
    }

    protected long getTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Absolute difference |a - b|.
     */
    public int distance(int a, int b) {
        return a >= b ? a - b : b - a;
    }

    /**
     * StageData.scriptCounts[stage] gives the shape [section][row][entry] and the number of ints
     * in each entry. The file holds them all as big-endian ints in that order, total * 4 bytes.
     * Any exception is caught without a message, leaving levelData[stage] partly built or null.
     */
    public void loadStageData(int stage) {
        int total = 0;

        for(int i = 0; i < StageData.scriptCounts[stage].length; ++i) {
            for(int j = 0; j < StageData.scriptCounts[stage][i].length; ++j) {
                for(int k = 0; k < StageData.scriptCounts[stage][i][j].length; ++k) {
                    total += StageData.scriptCounts[stage][i][j][k];
                }
            }
        }

        byte[] data = new byte[total * 4];

        try {
            InputStream in = this.getClass().getResourceAsStream(this.tablePaths[stage]);
            in.read(data);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(bytes);
            StageData.levelData[stage] = new int[StageData.scriptCounts[stage].length][][][];

            for(int i = 0; i < StageData.scriptCounts[stage].length; ++i) {
                StageData.levelData[stage][i] = new int[StageData.scriptCounts[stage][i].length][][];

                for(int j = 0; j < StageData.scriptCounts[stage][i].length; ++j) {
                    StageData.levelData[stage][i][j] = new int[StageData.scriptCounts[stage][i][j].length][];

                    for(int k = 0; k < StageData.scriptCounts[stage][i][j].length; ++k) {
                        StageData.levelData[stage][i][j][k] = new int[StageData.scriptCounts[stage][i][j][k]];

                        for(int n = 0; n < StageData.scriptCounts[stage][i][j][k]; ++n) {
                            StageData.levelData[stage][i][j][k][n] = reader.readInt();
                        }
                    }
                }
            }

            reader.close();
            bytes.close();
            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Reads a map in three chunks. The first is a 16-byte header of version, flags, tile count and
     * layer count. Next come layers + 1 ints with each layer's cell count, then 12 bytes per cell
     * for tile, x and y. With 8 layers and 100 cells that is 16 + 36 + 1200 bytes. Returns 0 on
     * success, or 2 after printing any exception.
     */
    public int loadMapHeader(int map, int scene) {
        try {
            this.mapStream = this.getClass().getResourceAsStream(this.mapPaths[map]);
            this.readHeader(16);
            this.mapVersion = this.headerReader.readInt();
            this.mapFlags = this.headerReader.readInt();
            this.mapTiles = this.headerReader.readInt();
            this.mapLayers = this.headerReader.readInt();
            this.closeStream();
            this.segmentCounts = new int[this.mapLayers + 1];
            this.mapCells = new int[this.mapLayers + 1][][];
            this.mapDraw = new int[this.mapLayers + 1][][];
            this.readHeader(4 * (this.mapLayers + 1));
            int total = 0;

            for(int i = 0; i < this.mapLayers + 1; ++i) {
                this.segmentCounts[i] = this.headerReader.readInt();
                total += this.segmentCounts[i];
            }

            this.closeStream();
            this.readHeader(12 * total);

            for(int i = 0; i < this.mapLayers + 1; ++i) {
                this.mapCells[i] = new int[this.segmentCounts[i]][4];
                this.mapDraw[i] = new int[this.segmentCounts[i]][4];

                for(int j = 0; j < this.segmentCounts[i]; ++j) {
                    this.mapCells[i][j][0] = this.headerReader.readInt();
                    this.mapCells[i][j][1] = this.headerReader.readInt();
                    this.mapCells[i][j][2] = this.headerReader.readInt();
                }
            }

            this.mapStream.close();
            this.cameraData[8] = this.mapTiles;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Reads the next length bytes of the map into a fresh buffer and reader; each call replaces
     * the previous reader.
     */
    public void readHeader(int length) {
        byte[] data = new byte[length];

        try {
            this.mapStream.read(data);
            this.headerBytes = new ByteArrayInputStream(data);
            this.headerReader = new DataInputStream(this.headerBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the in-memory reader of the last chunk; the map stream itself stays open.
     */
    public void closeStream() {
        try {
            this.headerBytes.close();
            this.headerReader.close();
            this.headerBytes = null;
            this.headerReader = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initScreenMetrics() {
        this.screenWidth = 240;
        this.screenHeight = 204;
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
    }

    /**
     * File layout: for each block, 4 condition bytes then 4 action bytes, followed by the
     * condition rows and the action rows as big-endian ints. Script 0, {14, 15, 6, 34, 5}, takes
     * 14 * 8 + 15 * 6 * 4 + 34 * 5 * 4 = 1152 bytes. scriptStep restarts at 0.
     */
    private void loadScriptData(int script) {
        this.scriptBlocks = null;
        this.conditionTable = null;
        this.actionTable = null;
        this.scriptStep = 0;
        byte[] data = new byte[this.scriptSizes[script][0] * 8 + this.scriptSizes[script][1] * this.scriptSizes[script][2] * 4 + this.scriptSizes[script][3] * this.scriptSizes[script][4] * 4];

        try {
            InputStream in = this.getClass().getResourceAsStream(this.scriptPaths[script]);
            in.read(data);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(bytes);
            this.scriptBlocks = new byte[this.scriptSizes[script][0]][2][4];
            this.conditionTable = new int[this.scriptSizes[script][1]][this.scriptSizes[script][2]];
            this.actionTable = new int[this.scriptSizes[script][3]][this.scriptSizes[script][4]];

            for(int i = 0; i < this.scriptSizes[script][0]; ++i) {
                reader.read(this.scriptBlocks[i][0]);
                reader.read(this.scriptBlocks[i][1]);
            }

            for(int i = 0; i < this.scriptSizes[script][1]; ++i) {
                for(int j = 0; j < this.scriptSizes[script][2]; ++j) {
                    this.conditionTable[i][j] = reader.readInt();
                }
            }

            for(int i = 0; i < this.scriptSizes[script][3]; ++i) {
                for(int j = 0; j < this.scriptSizes[script][4]; ++j) {
                    this.actionTable[i][j] = reader.readInt();
                }
            }

            in.close();
            reader.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * conditionTable row: [1] source (1 player, 2 monster, 3 gameState), [2] index, [3] field, [4]
     * comparison (10 ==, 20 >, 30 <, 40 >=, 50 <=), [5] expected value. X values are measured from
     * the left edge camera.leftEdge. An unknown comparison yields false.
     */
    private boolean evaluateCondition(int index) {
        boolean result = false;
        int value = 0;
        int expected = this.conditionTable[index][5];
        int comparison = this.conditionTable[index][4];
        switch(this.conditionTable[index][1]) {
        case 1:
            if (this.conditionTable[index][3] == 1) {
                value = this.players[this.conditionTable[index][2]].timer;
            } else if (this.conditionTable[index][3] == 2) {
                value = this.players[this.conditionTable[index][2]].input;
            } else if (this.conditionTable[index][3] == 3) {
                value = this.players[this.conditionTable[index][2]].posX - this.camera.leftEdge;
            } else if (this.conditionTable[index][3] == 4) {
                value = this.players[this.conditionTable[index][2]].posY;
            } else if (this.conditionTable[index][3] == 5) {
                value = this.players[this.conditionTable[index][2]].bodyHeight;
            } else if (this.conditionTable[index][3] == 6) {
                value = this.players[this.conditionTable[index][2]].dir;
            } else if (this.conditionTable[index][3] == 7) {
                value = this.players[this.conditionTable[index][2]].moveKey;
            }
            break;
        case 2:
            if (this.conditionTable[index][3] == 1) {
                value = this.monsters[this.conditionTable[index][2]].timer;
            } else if (this.conditionTable[index][3] == 2) {
                value = this.monsters[this.conditionTable[index][2]].input;
            } else if (this.conditionTable[index][3] == 3) {
                value = this.monsters[this.conditionTable[index][2]].posX - this.camera.leftEdge;
            } else if (this.conditionTable[index][3] == 4) {
                value = this.monsters[this.conditionTable[index][2]].posY;
            } else if (this.conditionTable[index][3] == 5) {
                value = this.monsters[this.conditionTable[index][2]].bodyHeight;
            } else if (this.conditionTable[index][3] == 6) {
                value = this.monsters[this.conditionTable[index][2]].dir;
            } else if (this.conditionTable[index][3] == 7) {
                value = this.monsters[this.conditionTable[index][2]].moveKey;
            } else if (this.conditionTable[index][3] == 8) {
                value = this.monsters[this.conditionTable[index][2]].maxTicks;
            }
            break;
        case 3:
            // Source 3 compares any gameState slot, with column 2 as its index.
            value = this.gameState[this.conditionTable[index][2]];
            break;
        default:
            break;
        }

        switch(comparison) {
        case 10:
            result = value == expected;
            break;
        case 20:
            result = value > expected;
            break;
        case 30:
            result = value < expected;
            break;
        case 40:
            result = value >= expected;
            break;
        case 50:
            result = value <= expected;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * actionTable row: [1] target (1 player, 2 monster, 3 gameState, 4 position record), [2]
     * index, [3] field and [4] value. Player and monster fields follow evaluateCondition's
     * numbering, except that field 2 reloads the kind and x is set relative to camera.leftEdge.
     * Target 4 stores player 0's position plus camera offsets in gameState[23] and [24].
     */
    private void runScriptAction(int index) {
        switch(this.actionTable[index][1]) {
        case 1:
            switch(this.actionTable[index][3]) {
            case 1:
                this.players[this.actionTable[index][2]].timer = this.actionTable[index][4];
                break;
            case 2:
                // Player 0's experience is read before loadKind and written back after, so a kind
                // change keeps it.
                if (this.actionTable[index][2] == 0) {
                    this.savedExperience = this.players[0].experience;
                }

                this.players[this.actionTable[index][2]].loadKind((byte)this.actionTable[index][4]);
                if (this.actionTable[index][2] == 0) {
                    this.players[0].experience = this.savedExperience;
                }
                break;
            case 3:
                this.players[this.actionTable[index][2]].posX = this.actionTable[index][4] + this.camera.leftEdge;
                break;
            case 4:
                this.players[this.actionTable[index][2]].posY = this.actionTable[index][4];
                break;
            case 5:
                this.players[this.actionTable[index][2]].bodyHeight = this.actionTable[index][4];
                break;
            case 6:
                this.players[this.actionTable[index][2]].dir = (byte)this.actionTable[index][4];
                break;
            case 7:
                this.players[this.actionTable[index][2]].moveKey = (byte)this.actionTable[index][4];
                break;
            default:
                break;
            }
            break;
        case 2:
            switch(this.actionTable[index][3]) {
            case 1:
                this.monsters[this.actionTable[index][2]].timer = this.actionTable[index][4];
                break;
            case 2:
                this.monsters[this.actionTable[index][2]].loadKind((byte)this.actionTable[index][4]);
                break;
            case 3:
                this.monsters[this.actionTable[index][2]].posX = this.actionTable[index][4] + this.camera.leftEdge;
                break;
            case 4:
                this.monsters[this.actionTable[index][2]].posY = this.actionTable[index][4];
                break;
            case 5:
                this.monsters[this.actionTable[index][2]].bodyHeight = this.actionTable[index][4];
                break;
            case 6:
                this.monsters[this.actionTable[index][2]].dir = (byte)this.actionTable[index][4];
                break;
            case 7:
                this.monsters[this.actionTable[index][2]].moveKey = (byte)this.actionTable[index][4];
                break;
            default:
                break;
            }
            break;
        case 3:
            this.gameState[this.actionTable[index][2]] = this.actionTable[index][4];
            // Opening a text box (setting gameState[22] to 1) also advances gameState[1].
            if (this.actionTable[index][2] == 22 && this.actionTable[index][4] == 1) {
                ++this.gameState[1];
            }
            break;
        case 4:
            if (this.actionTable[index][3] == 1) {
                this.gameState[23] = this.players[0].posX + this.camera.scrollX + this.camera.scrollY;
                this.gameState[24] = this.players[0].posY + this.camera.centerY + this.camera.posY - 25;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Track numbers 0..6 pick /0.mid to /6.mid. The old player is closed before the new one is
     * created. A player that is not CLOSED (state 0) is realized and prefetched, so startMusic
     * finds it PREFETCHED, and the current volume step is applied.
     */
    void loadMusic(int track) {
        String[] files = new String[]{"/0.mid", "/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid", "/6.mid"};

        try {
            InputStream in = this.getClass().getResourceAsStream(files[track]);
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
                this.musicPlayer = null;
            }

            this.musicPlayer = Manager.createPlayer(in, "audio/midi");
            if (this.musicPlayer != null && this.musicPlayer.getState() != 0) {
                this.musicPlayer.realize();
                this.musicPlayer.prefetch();
            }

            this.volumeControl = (VolumeControl)this.musicPlayer.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volumeLevel * 20);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts only a PREFETCHED (300) player, looping endlessly with loop count -1. A closed or
     * already started player is left as it is.
     */
    public void startMusic() {
        try {
            if (this.musicPlayer != null && this.musicPlayer.getState() == 300) {
                this.musicPlayer.setLoopCount(-1);
                this.musicPlayer.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Closes the player but keeps the reference, so startMusic and pauseMusic do nothing until
     * loadMusic creates a new one.
     */
    public void closeMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
        }

    }

    /**
     * Stops only a STARTED (400) player, which returns it to PREFETCHED so that startMusic can
     * start it again.
     */
    public void pauseMusic() {
        try {
            if (this.musicPlayer != null && this.musicPlayer.getState() == 400) {
                this.musicPlayer.stop();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Makes the same PREFETCHED check as startMusic and then starts the player, looping.
     */
    public void resumeMusic() {
        try {
            if (this.musicPlayer != null && this.musicPlayer.getState() == 300) {
                this.musicPlayer.setLoopCount(-1);
                this.musicPlayer.start();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Reads the nine ints of record 1 in this order: progress [58], level [65], experience [66],
     * free points [57], combo value [52] and skill levels [53]..[56]. It applies them to player 0
     * and the skill table, and skillLevel becomes [52] + 1. Returns the record's first byte, the
     * top byte of the progress int, or 0 on error.
     */
    public int loadSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("Level", true);
            byte[] sized = new byte[this.recordStore.getRecordSize(1)];
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream reader = new DataInputStream(bytes);
            this.gameState[58] = reader.readInt();
            this.gameState[65] = reader.readInt();
            this.gameState[66] = reader.readInt();
            this.gameState[57] = reader.readInt();
            this.gameState[52] = reader.readInt();
            this.gameState[53] = reader.readInt();
            this.gameState[54] = reader.readInt();
            this.gameState[55] = reader.readInt();
            this.gameState[56] = reader.readInt();
            this.players[0].stage = this.gameState[65];
            this.players[0].experience = this.gameState[66];
            this.skillTable[0][2] = this.gameState[53];
            this.skillTable[1][2] = this.gameState[54];
            this.skillTable[2][2] = this.gameState[55];
            this.skillTable[3][2] = this.gameState[56];
            this.refreshSkill(0);
            this.refreshSkill(1);
            this.refreshSkill(2);
            this.refreshSkill(3);
            this.skillLevel = this.gameState[52] - 1 + 2;
            return record[0];
        } catch (Exception e) {
            System.out.println("rms_read_Value have error." + e.toString());
            return 0;
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }

        }
    }

    /**
     * On first run, creates record 1 with the defaults, which also become the current gameState
     * values, and reports no save. Any existing record sets hasSave. The store is closed in both
     * paths.
     */
    public void initSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("Level", true);
            if (this.recordStore.getNumRecords() <= 0) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream writer = new DataOutputStream(bytes);
                this.gameState[58] = 0;
                this.gameState[65] = 1;
                this.gameState[66] = 0;
                this.gameState[57] = 0;
                this.gameState[52] = 1;
                this.gameState[53] = 1;
                this.gameState[54] = 0;
                this.gameState[55] = 0;
                this.gameState[56] = 0;
                writer.writeInt(this.gameState[58]);
                writer.writeInt(this.gameState[65]);
                writer.writeInt(this.gameState[66]);
                writer.writeInt(this.gameState[57]);
                writer.writeInt(this.gameState[52]);
                writer.writeInt(this.gameState[53]);
                writer.writeInt(this.gameState[54]);
                writer.writeInt(this.gameState[55]);
                writer.writeInt(this.gameState[56]);
                byte[] data = bytes.toByteArray();
                this.recordStore.addRecord(data, 0, data.length);
                this.hasSave = false;
            } else {
                this.hasSave = true;
            }

            System.out.println("haveRecord:" + this.hasSave);
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("rms_Init_Record have error." + e.toString());
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Overwrites record 1 with the same defaults as initSave: progress 0, level 1, experience 0, no
     * free points, combo value 1, skill 0 at level 1 and the others at 0.
     */
    public void resetSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("Level", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(bytes);
            this.gameState[58] = 0;
            this.gameState[65] = 1;
            this.gameState[66] = 0;
            this.gameState[57] = 0;
            this.gameState[52] = 1;
            this.gameState[53] = 1;
            this.gameState[54] = 0;
            this.gameState[55] = 0;
            this.gameState[56] = 0;
            writer.writeInt(this.gameState[58]);
            writer.writeInt(this.gameState[65]);
            writer.writeInt(this.gameState[66]);
            writer.writeInt(this.gameState[57]);
            writer.writeInt(this.gameState[52]);
            writer.writeInt(this.gameState[53]);
            writer.writeInt(this.gameState[54]);
            writer.writeInt(this.gameState[55]);
            writer.writeInt(this.gameState[56]);
            byte[] data = bytes.toByteArray();
            this.recordStore.setRecord(1, data, 0, data.length);
            this.recordStore.closeRecordStore();
            this.hasSave = true;
        } catch (Exception e) {
            System.out.println("rms_Init_Record have error." + e.toString());
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Writes the nine progress ints over record 1 in loadSave's order. Record 1 has to exist
     * already, which initSave ensures at startup.
     */
    public void writeSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("Level", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(bytes);
            writer.writeInt(this.gameState[58]);
            writer.writeInt(this.gameState[65]);
            writer.writeInt(this.gameState[66]);
            writer.writeInt(this.gameState[57]);
            writer.writeInt(this.gameState[52]);
            writer.writeInt(this.gameState[53]);
            writer.writeInt(this.gameState[54]);
            writer.writeInt(this.gameState[55]);
            writer.writeInt(this.gameState[56]);
            byte[] data = bytes.toByteArray();
            this.recordStore.setRecord(1, data, 0, data.length);
            this.hasSave = true;
        } catch (Exception e) {
            System.out.println("rms_Wirte_RMS have error." + e.toString());
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Overlap test for rectangles given as x, y, width and height. Rectangles that only touch do
     * not count, so x 0 with width 10 against x 10 gives false.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 >= x2 + w2 || x1 + w1 <= x2 || y1 >= y2 + h2 || y1 + h1 <= y2 ? false : true;
    }

    /**
     * Same test for rectangles given by their edges; touching edges again do not count.
     */
    public static boolean intersectsRect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    /**
     * Bytes in use on the heap at the moment of the call.
     */
    public long usedMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }
}
