import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder resources into src/main/resources. Run from the repository root:
 *
 *     java tools/Resources.java
 *
 * Nothing here is art: every image is one flat colour with a darker 1-pixel border (or only a
 * border, for frames and cursors drawn over other images), and every tune is a short phrase.
 * main() calls one writer per kind of file; later writers (stage tables, maps, scripts) are added
 * the same way and can use writeInts / writeFile.
 *
 * Pixel sizes (width x height):
 *   /bianbian.png   120 x 160   quarter of the screen frame, drawn four times
 *   /cwa.png        118 x 35    sheet the screen wipe cuts into bands
 *   logo.png  0     120 x 60    (file 0; setBackImages draws none of them)
 *             1, 2   60 x 20
 *   a.h   0          240 x 320   title screen, drawn at 0, -56
 *         1, 2       110 x 80    confirm art, quarters around centerX, baseY
 *         3..7, 34    80 x 16    main menu entries, drawn at 110, 208 (centred)
 *         12, 13      10 x 14    left / right arrows, outside centerX -/+ 50
 *         14, 15      14 x 10    up / down arrows
 *         16          96 x 24    button plate, between the arrows
 *         17, 18      40 x 16    soft-key labels, bottom corners
 *         19, 21     120 x 12    level card marker / fold (card is 120 wide from centerX - 60)
 *         20         120 x 22    level card row: 6 rows + 2 markers = 156 high, y 20..176
 *         22          60 x 12    story ornament, a half on each side of centerX
 *         23..26      80 x 16    pause entries, on the button plate
 *         27          83 x 6     dialog corner (half of the 166 wide box top)
 *         28           6 x 50    dialog edge, one per 50 px step
 *         29          80 x 16    sound screen title
 *         30          20 x 20    speaker, at 23, 127
 *         31         110 x 6     volume track at 50, 129 (knob moves 20 px a step, 0..5)
 *         32          10 x 14    volume knob
 *         others      40 x 16    not drawn by GameCanvas
 *   a1.h  0          180 x 30    skill panel at 30, 175 (border only: the bars at +36 show through)
 *         1..5        16 x 16    skill icons (also in slots)
 *         6          190 x 20    skill row on the skill screen, rows 22 apart
 *         7           16 x 16    technique point icon
 *         8..12       10 x 10    skill level pips, 15 apart
 *         13          20 x 24    cursor (border only), around a 16 x 16 icon
 *         14         180 x 30    panel frame (border only), over the skill panel
 *         15..19      16 x 16    slot states
 *         20          12 x 8     prompt
 *         21          16 x 16    direction arrow
 *         22..26      32 x 32    speaker portraits (dialogue text starts at x 36)
 *         27          80 x 24    bubble half
 *         28          30 x 9     stats label right of the level digits
 *         29..33      40 x 9     stats labels at x 55, 14 apart (digits at x 100)
 *         34..37      80 x 16    choice entries on the button plate
 *         38           6 x 9     separator, one digit wide
 *         39..48       6 x 9     digits 0..9, 6 wide; shade rises with the digit
 *         49         106 x 5     bar frame at 24, 8 (fill 100 x 3 at 30, 9)
 *         50          70 x 5     bar frame at 24, 23 (fill 64 x 3 at 30, 24)
 *         51..59      15 x 15    monster portraits at 9, 0 / 9, 15
 *         60          15 x 15    portrait frame (border only)
 *   a11.h default     32 x 32    effect frames
 *         8           40 x 8     ground mark, centred on the foot point
 *         26, 27       8 x 8     pickups, drawn from posX - 4
 *         33..35      32 x 48    dash afterimages, character sized
 *   back_*.doc 0     240 x 100   backdrop
 *              1     120 x 104   ground
 *              2      48 x 96    tall prop
 *              3..6   32 x 32    small props (animated tiles swap among same-size tiles)
 *   c_*.png  every    32 x 48    character frames (feet at the bottom edge)
 */
public class Resources {
	static final String OUT = "src/main/resources";

	/** The loaders' own tables, read from StageScreen's source so that they cannot drift apart. */
	static final String SOURCE = source("src/main/java/game/engine/StageScreen.java");
	/** Index 10 is "" and has no file. */
	static final String[] IMAGE_PATHS = strings("imagePaths");
	/** Byte length of every packed image, 0 = no image. */
	static final int[][] IMAGE_SIZES = ints("imageSizes");
	static final String[] MAP_PATHS = strings("mapPaths");
	static final String[] SCRIPT_PATHS = strings("scriptPaths");
	static final int[][] SCRIPT_SIZES = ints("scriptSizes");

	static String source(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("run from the repository root: java tools/Resources.java", e);
		}
	}

	/** The array literal after "name = " in SOURCE, up to its closing brace. */
	static String literal(String name) {
		int start = SOURCE.indexOf('{', SOURCE.indexOf(name + " = "));
		int depth = 0;
		int end = start;
		do {
			char c = SOURCE.charAt(end++);
			depth += c == '{' ? 1 : c == '}' ? -1 : 0;
		} while (depth > 0);
		return SOURCE.substring(start + 1, end - 1);
	}

	static String[] strings(String name) {
		List<String> values = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(literal(name));
		while (m.find()) {
			values.add(m.group(1));
		}
		return values.toArray(new String[0]);
	}

	static int[][] ints(String name) {
		List<int[]> rows = new ArrayList<int[]>();
		Matcher m = Pattern.compile("\\{([^{}]*)\\}|new int\\[0\\]").matcher(literal(name));
		while (m.find()) {
			String[] values = m.group(1) == null ? new String[0] : m.group(1).trim().split("\\s*,\\s*");
			int[] row = new int[values.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = Integer.parseInt(values[i]);
			}
			rows.add(row);
		}
		return rows.toArray(new int[0][]);
	}

	static final int SOLID = 0;
	static final int OUTLINE = 1;

	/**
	 * Image groups of files 0..3: {file, first, last, width, height, colour, shade step, style}.
	 * A later row overrides an earlier one. Image j of a group gets colour + step * (j - first)
	 * on each channel, so neighbours in a group differ slightly.
	 */
	static final int[][] GROUPS = {
		{0, 0, 0, 120, 60, 0x808080, 0, SOLID},
		{0, 1, 2, 60, 20, 0xA0A0A0, 0, SOLID},
		// a.h, menu
		{1, 0, 50, 40, 16, 0x606060, 0, SOLID},
		{1, 0, 0, 240, 320, 0x602020, 0, SOLID},
		{1, 1, 2, 110, 80, 0x503070, 0, SOLID},
		{1, 3, 7, 80, 16, 0xC0A020, 8, SOLID},
		{1, 34, 34, 80, 16, 0xE8C848, 0, SOLID},
		{1, 12, 13, 10, 14, 0x20C0C0, 0, SOLID},
		{1, 14, 15, 14, 10, 0x20C0C0, 0, SOLID},
		{1, 16, 16, 96, 24, 0x203060, 0, SOLID},
		{1, 17, 18, 40, 16, 0x30A030, 0, SOLID},
		{1, 19, 19, 120, 12, 0xC0A070, 0, SOLID},
		{1, 20, 20, 120, 22, 0xD0B080, 0, SOLID},
		{1, 21, 21, 120, 12, 0xA08050, 0, SOLID},
		{1, 22, 22, 60, 12, 0x309090, 0, SOLID},
		{1, 23, 26, 80, 16, 0xE07030, 8, SOLID},
		{1, 27, 27, 83, 6, 0x6080A0, 0, SOLID},
		{1, 28, 28, 6, 50, 0x6080A0, 0, SOLID},
		{1, 29, 29, 80, 16, 0xC08020, 0, SOLID},
		{1, 30, 30, 20, 20, 0x30A030, 0, SOLID},
		{1, 31, 31, 110, 6, 0x808080, 0, SOLID},
		{1, 32, 32, 10, 14, 0xE0E0E0, 0, SOLID},
		// a1.h, HUD
		{2, 0, 60, 16, 16, 0x606060, 0, SOLID},
		{2, 0, 0, 180, 30, 0x404048, 0, OUTLINE},
		{2, 1, 5, 16, 16, 0x4060C0, 24, SOLID},
		{2, 6, 6, 190, 20, 0xB0B0C0, 0, SOLID},
		{2, 7, 7, 16, 16, 0xE0E020, 0, SOLID},
		{2, 8, 12, 10, 10, 0xE08020, 0, SOLID},
		{2, 13, 13, 20, 24, 0xFFFFFF, 0, OUTLINE},
		{2, 14, 14, 180, 30, 0xC0C0C0, 0, OUTLINE},
		{2, 15, 15, 16, 16, 0x303030, 0, SOLID},
		{2, 16, 19, 16, 16, 0x707070, 0, SOLID},
		{2, 20, 20, 12, 8, 0xF0F0F0, 0, SOLID},
		{2, 21, 21, 16, 16, 0xE03030, 0, SOLID},
		{2, 22, 26, 32, 32, 0xA06040, 20, SOLID},
		{2, 27, 27, 80, 24, 0xE0E0D0, 0, SOLID},
		{2, 28, 28, 30, 9, 0x90C0E0, 0, SOLID},
		{2, 29, 33, 40, 9, 0x90C0E0, 0, SOLID},
		{2, 34, 37, 80, 16, 0xE07030, 8, SOLID},
		{2, 38, 38, 6, 9, 0xF0F0F0, 0, SOLID},
		{2, 39, 48, 6, 9, 0x808080, 12, SOLID},
		{2, 49, 49, 106, 5, 0x803030, 0, SOLID},
		{2, 50, 50, 70, 5, 0x303080, 0, SOLID},
		{2, 51, 59, 15, 15, 0x508050, 12, SOLID},
		{2, 60, 60, 15, 15, 0xFFFFFF, 0, OUTLINE},
		// a11.h, shared sprites
		{3, 0, 36, 32, 32, 0x906020, 3, SOLID},
		{3, 8, 8, 40, 8, 0x202020, 0, SOLID},
		{3, 26, 26, 8, 8, 0xFF3030, 0, SOLID},
		{3, 27, 27, 8, 8, 0x3050FF, 0, SOLID},
		{3, 33, 35, 32, 48, 0x8080C0, 16, SOLID},
	};

	/** Scene tiles (files 4..9) by tile index: {width, height}. */
	static final int[][] TILE_SIZES = {{240, 100}, {120, 104}, {48, 96}, {32, 32}, {32, 32}, {32, 32}, {32, 32}};

	/** One colour per scene 0..5; the tile index brightens it. */
	static final int[] SCENE_COLOURS = {0x402850, 0x604830, 0x285828, 0x585868, 0x706040, 0x305868};

	static final int CHARACTER_WIDTH = 32;
	static final int CHARACTER_HEIGHT = 48;

	/** One colour per character 0..13 (files 11..24); the frame index shades it a little. */
	static final int[] CHARACTER_COLOURS = {0x3050D0, 0xB03030, 0x906030, 0x30A060, 0x70A030, 0xE06020,
			0x8040C0, 0xC0C040, 0xA0A0A0, 0x40A0A0, 0x702020, 0xE04060, 0x20C080, 0xA040E0};

	public static void main(String[] args) throws IOException {
		if (!new File("src/main/java").isDirectory()) {
			throw new IOException("run from the repository root: java tools/Resources.java");
		}
		new File(OUT).mkdirs();
		writeImages();
		writeMidi();
		writeStages();
		writeMaps();
		writeScripts();
	}

	// ---- stage tables, maps and scripts

	/**
	 * One string per section: parts split by ';' are levelData[stage][section][k] (k 0 the header,
	 * k w + 1 wave w), rows split by '/', values by ','. Header: {scene, script, map, track} then
	 * the characters to load. Wave: {left bound, right bound} then {kind, x, y, drop} per monster
	 * (y 20000 parks it).
	 */
	static final String[][] STAGES = {
			{ "0,0,0,1/1,2;0,240;120,480/2,380,10,1/1,420,30,0;240,600/1,520,10,2/2,560,25,0/1,580,40,1",
					"0,1,1,2/1,2;0,240/1,200,10,0/1,220,35,1;120,480/2,400,10,0/2,440,30,2/1,460,45,0",
					"1,2,2,3/1,2;0,240/1,180,20,1/2,220,40,0;120,480/1,380,5,0/2,420,25,2/2,450,45,1" },
			{ "1,3,3,2/1,3;0,240/1,200,20,0/3,230,40,1",
					"1,4,4,2/3,4;0,240/4,200,10,0/4,220,40,0/3,230,25,2/4,20,20000,1/4,20,20000,0",
					"2,5,5,3/1,2,4;0,240/1,200,10,0/2,220,30,0/4,230,45,1",
					"2,6,6,3/2,3,4;0,240/2,200,15,0/3,225,35,0;120,480/4,400,10,1/3,430,30,0/2,460,45,2" },
			{ "3,7,7,4/2,4,6;0,240/6,210,20,0/2,190,40,1;120,480/4,420,10,0/6,440,30,2/2,460,45,0",
					"3,8,8,5/10,2;0,240/10,200,25,1/2,225,10,0/2,225,40,0" },
			// Kinds 7 and 8 have no image 0, so they stay in wave 0: a later wave, spawned behind the camera
			// lock, draws image 0 until it moves.
			{ "4,9,9,1/1,7,8;0,240/1,200,20,0/8,220,40,1/7,230,25,2;120,480/1,420,10,0/1,450,40,0",
					"4,10,10,1/9,1;0,240/9,210,25,1/1,200,10,0/1,200,40,0",
					"4,11,11,5/7,4;0,240/7,200,25,1/4,230,5,0/4,230,45,2" },
			// No parked rows: a mode-4 summon fills a dead slot, and the script waits for all three.
			{ "5,12,0,2/5,6;0,240/6,210,20,0/5,200,10,0/5,230,40,1",
					"5,13,1,2/1,2,3;0,240/1,200,10,0/2,215,30,1/3,230,45,0",
					"5,14,2,3/4,12;0,240/12,200,20,1/4,225,40,0;120,480/12,420,10,0/4,440,30,2",
					"5,24,3,5/9,1;0,240/9,200,25,2/1,230,10,0/1,230,40,1" },
			{ "0,15,4,4/6,13;0,240/6,200,10,0/13,215,30,1/6,230,45,2",
					"0,16,5,5/10,11;0,240/10,200,20,1/11,230,40,0" },
			// Beside the boss (kind 13, last wave) a wave holds one shooting kind (3, 12) at most: two or three
			// shooters together outlast a level-20 player who keeps fighting.
			{ "2,17,12,3/11,7,1;0,240/7,210,25,1/1,230,10,0",
					"2,18,13,3/8,9;0,240/8,200,10,0/9,215,30,1/8,230,45,0",
					"2,19,14,4/12,9;0,240/12,200,15,0/9,225,40,2",
					"3,20,0,5/10,13,3;0,240/3,200,20,0/10,230,40,1;120,480/10,420,10,0/3,450,40,2;240,600/13,520,25,1/3,560,10,0/10,560,45,0" },
			{ "4,21,9,4/9,2,1;0,240/9,210,25,0/2,200,10,1;120,480/1,420,10,0/2,440,30,0/9,460,45,2",
					"4,22,10,4/4,6;0,240/4,200,10,0/6,215,30,1/4,230,45,0",
					"4,23,11,5/10,7;0,240/10,200,15,1/7,225,40,2" } };

	/**
	 * Writes /_Int1.cpp .. /_Int8.cpp as big-endian ints in table order, and prints the row lengths
	 * that StageData.scriptCounts must hold.
	 */
	static void writeStages() throws IOException {
		StringBuilder counts = new StringBuilder("scriptCounts = {");
		for (int stage = 0; stage < STAGES.length; stage++) {
			java.util.List<Integer> ints = new java.util.ArrayList<Integer>();
			counts.append(stage == 0 ? " {" : ", {");
			for (int section = 0; section < STAGES[stage].length; section++) {
				counts.append(section == 0 ? " {" : ", {");
				String[] parts = STAGES[stage][section].split(";");
				for (int k = 0; k < parts.length; k++) {
					String[] rows = parts[k].split("/");
					counts.append(k == 0 ? " {" : ", {");
					for (int row = 0; row < rows.length; row++) {
						String[] values = rows[row].split(",");
						counts.append(row == 0 ? " " : ", ").append(values.length);
						for (int i = 0; i < values.length; i++) {
							ints.add(Integer.valueOf(values[i]));
						}
					}
					counts.append(" }");
				}
				counts.append(" }");
			}
			counts.append(" }");
			int[] data = new int[ints.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = ints.get(i).intValue();
			}
			writeInts("/_Int" + (stage + 1) + ".cpp", data);
		}
		System.out.println(counts.append(" };"));
	}

	/**
	 * Every map is 720 wide and uses only tiles 0 (backdrop), 1 (ground) and 3 (props), which
	 * every scene has, so a map suits any scene. Layer 8 holds the walking limits y 0..48.
	 */
	static void writeMaps() throws IOException {
		for (int map = 0; map < MAP_PATHS.length; map++) {
			int[][][] layers = new int[9][][];
			layers[0] = new int[3][];
			for (int i = 0; i < 3; i++) {
				layers[0][i] = new int[] { 0, 240 * i, -100 };
			}
			layers[1] = new int[6][];
			for (int i = 0; i < 6; i++) {
				layers[1][i] = new int[] { 1, 120 * i, -8 };
			}
			layers[2] = new int[5][];
			for (int i = 0; i < 5; i++) {
				layers[2][i] = new int[] { 3, 40 + 150 * i + 10 * map, -40 };
			}
			for (int layer = 3; layer < 8; layer++) {
				layers[layer] = new int[0][];
			}
			layers[8] = new int[][] { { 0, 0, 48 }, { 0, 0, 0 } };
			java.util.List<Integer> ints = new java.util.ArrayList<Integer>();
			ints.addAll(java.util.Arrays.asList(1, 0, 4, 8));
			for (int layer = 0; layer < 9; layer++) {
				ints.add(layers[layer].length);
			}
			for (int layer = 0; layer < 9; layer++) {
				for (int[] cell : layers[layer]) {
					for (int v : cell) {
						ints.add(v);
					}
				}
			}
			int[] data = new int[ints.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = ints.get(i).intValue();
			}
			writeInts(MAP_PATHS[map], data);
		}
	}

	static final String TALK_END = "g18==-1 | g14=1 g3=0";
	static final String NEXT_WAVE = "g42<=0 | g6=%d g9=0 g25=20";
	static final String NEXT_SECTION = "g42<=0 | g5=%d g8=0";
	static final String NEXT_STAGE = "g42<=0 | g4=%d g7=0";

	/**
	 * Blocks of each script, in the order of SCRIPT_PATHS. A block is "conditions | actions".
	 * Condition: source g (gameState), p (player) or m (monster), index, .field for actors, then
	 * ==, >, <, >= or <= and a value. Action: target, index, .field, = value; "mark" sets the
	 * marker. A talk shows a dialogue with the cutscene flag and letterbox bars, and stops the player,
	 * whose last order would otherwise run on while input is held.
	 */
	static final String[][] SCRIPTS = {
			{ "| g16=30 g38=1", "g38==-1 | g3=1 g14=2 g18=0 p0.1=0", "| g22=1", TALK_END, "| g6=1 g9=0 g25=20", wave(2),
					section(1) },
			{ "| p0.3=20", "| g3=1 g14=2 g18=1 p0.1=0", "| g22=1", TALK_END, wave(1), section(2) },
			{ "| p0.3=20", "| g3=1 g14=2 g18=2 p0.1=0", "| g22=1", TALK_END, wave(1), stage(1) },
			{ "| g16=30", "| g3=1 g14=2 g18=3 p0.1=0", "| g22=1", TALK_END, section(1) },
			{ "| p0.3=20 g39=1", section(2) },
			// Respawns (modes 2, 4, 6) are not counted in gameState[42]: after the count stop them and wait for
			// every slot to die, so no monster vanishes at the section end.
			{ "| p0.3=20 g39=2", "g42<=0 | g39=0", "m0.8<=0 m1.8<=0 m2.8<=0 | g5=3 g8=0" },
			{ "| p0.3=20", wave(1), "| g3=1 g14=2 g18=4 p0.1=0", "| g22=1", TALK_END, stage(2) },
			{ "| g16=30", "| g3=1 g14=2 g18=5 p0.1=0", "| g22=1", TALK_END, wave(1), "| g39=3",
					"m0.8<=0 m1.8<=0 m2.8<=0 | g5=1 g8=0" },
			{ "| p0.3=20 g3=1 g14=2 g18=6", "| g22=1 p0.1=0", TALK_END, "| g39=6", "m0.8<=0 m1.8<=0 m2.8<=0 | g4=3 g7=0" },
			{ "| g16=30", "| g3=1 g14=2 g18=7 p0.1=0", "| g22=1", TALK_END, wave(1), section(1) },
			{ "| p0.3=20 g39=5", "m0.8<=0 | g5=2 g8=0" },
			{ "| p0.3=20 g3=1 g14=2 g18=8", "| g22=1 p0.1=0", TALK_END, stage(4) },
			{ "| g16=30", "| g3=1 g14=2 g18=9 p0.1=0", "| g22=1", TALK_END, "| g39=4 g41=200",
					"g41<=0 m0.8<=0 m1.8<=0 m2.8<=0 | g5=1 g8=0" },
			{ "| p0.3=20 g40=1 g41=300", "g41<=0 | g40=0", section(2) },
			{ "| p0.3=20", "| g3=1 g14=2 g18=10 p0.1=0", "| g22=1", TALK_END, wave(1), section(3) },
			{ "| g16=30", "| g3=1 g14=2 g18=11 p0.1=0", "| g22=1", TALK_END, "| g40=2 g41=900", "g41<=0 | g40=0", section(1) },
			{ "| p0.3=20 g3=1 g14=2 g18=12", "| g22=1 p0.1=0", TALK_END, stage(6) },
			{ "| g16=30", "| g3=1 g14=2 g18=13 p0.1=0", "| g22=1", TALK_END + " p0.2=11", "g42<=0 | p0.2=0", "| g5=1 g8=0" }, // kind 0 again a frame before the load
			{ "| p0.3=20 g40=3 g41=200", "g41<=0 | g40=0", "| mark", section(2) },
			{ "| p0.3=20", section(3) },
			{ "| p0.3=20", wave(1), wave(2), "| g3=1 g14=2 g18=14 p0.1=0", "| g22=1", TALK_END, stage(7) },
			{ "| g16=30", "| g3=1 g14=2 g18=15 p0.1=0", "| g22=1", TALK_END, wave(1), section(1) },
			{ "| p0.3=20", section(2) },
			{ "| p0.3=20 g3=1 g14=2 g18=16", "| g22=1 p0.1=0", TALK_END, "m0.8<=0 m1.8<=0 | g4=8 g7=0" },
			// After its opening flash, -1 lets the boss's death flash as in the other boss sections.
			{ "| p0.3=20 g64=10", "g64<=0 | g64=-1", stage(5) } };

	static String wave(int wave) {
		return String.format(NEXT_WAVE, wave);
	}

	static String section(int section) {
		return String.format(NEXT_SECTION, section);
	}

	static String stage(int stage) {
		return String.format(NEXT_STAGE, stage);
	}

	static final String[] COMPARISONS = { "==", ">=", "<=", ">", "<" };
	static final int[] COMPARISON_CODES = { 10, 40, 50, 20, 30 };

	/**
	 * Each script file: blocks of 4 condition and 4 action indices (bytes, 0 for an empty slot),
	 * then the condition rows {0, source, index, field, comparison, value} and the action rows {0,
	 * target, index, field, value} as ints, padded with zeros to the sizes StageScreen reads. Row 0
	 * of both tables stays unused.
	 */
	static void writeScripts() throws IOException {
		for (int n = 0; n < SCRIPTS.length; n++) {
			int[] size = SCRIPT_SIZES[n];
			byte[][] blocks = new byte[size[0]][8];
			int[][] conditions = new int[size[1]][6];
			int[][] actions = new int[size[3]][5];
			int conditionCount = 1;
			int actionCount = 1;
			for (int b = 0; b < SCRIPTS[n].length; b++) {
				String[] halves = SCRIPTS[n][b].split("\\|");
				String[] tests = halves[0].trim().split(" +");
				String[] sets = halves[1].trim().split(" +");
				for (int i = 0; i < tests.length; i++) {
					if (tests[i].length() > 0) {
						conditions[conditionCount] = condition(tests[i]);
						blocks[b][i] = (byte) conditionCount++;
					}
				}
				for (int i = 0; i < sets.length; i++) {
					actions[actionCount] = sets[i].equals("mark") ? new int[] { 0, 4, 0, 1, 0 } : action(sets[i]);
					blocks[b][4 + i] = (byte) actionCount++;
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			for (byte[] block : blocks) {
				d.write(block);
			}
			for (int[][] table : new int[][][] { conditions, actions }) {
				for (int[] row : table) {
					for (int v : row) {
						d.writeInt(v);
					}
				}
			}
			d.flush();
			writeFile(SCRIPT_PATHS[n], out.toByteArray());
		}
	}

	/** "g42<=0" or "m0.8<=0" as a condition row. */
	static int[] condition(String text) {
		for (int c = 0; c < COMPARISONS.length; c++) {
			int at = text.indexOf(COMPARISONS[c]);
			if (at > 0) {
				int[] target = target(text.substring(0, at));
				return new int[] { 0, target[0], target[1], target[2], COMPARISON_CODES[c],
						Integer.parseInt(text.substring(at + COMPARISONS[c].length())) };
			}
		}
		throw new IllegalArgumentException(text);
	}

	/** "g6=1" or "p0.2=11" as an action row. */
	static int[] action(String text) {
		int at = text.indexOf('=');
		int[] target = target(text.substring(0, at));
		return new int[] { 0, target[0], target[1], target[2], Integer.parseInt(text.substring(at + 1)) };
	}

	/** "g42", "p0.3" or "m1.8" as {source 3, 1 or 2, index, field}. */
	static int[] target(String text) {
		int source = "?pmg".indexOf(text.charAt(0));
		int dot = text.indexOf('.');
		if (source < 1 || (source == 3) != (dot < 0)) {
			throw new IllegalArgumentException(text);
		}
		if (dot < 0) {
			return new int[] { source, Integer.parseInt(text.substring(1)), 0 };
		}
		return new int[] { source, Integer.parseInt(text.substring(1, dot)), Integer.parseInt(text.substring(dot + 1)) };
	}

	// ---- images

	static void writeImages() throws IOException {
		writeFile("/bianbian.png", png(120, 160, 0x283040, SOLID));
		writeFile("/cwa.png", png(118, 35, 0x905020, SOLID));

		for (int file = 0; file < IMAGE_PATHS.length; file++) {
			if (IMAGE_SIZES[file].length == 0) {
				continue;
			}
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			for (int j = 0; j < IMAGE_SIZES[file].length; j++) {
				int size = IMAGE_SIZES[file][j];
				if (size == 0) {
					continue;
				}
				int[] spec = imageSpec(file, j);
				byte[] image = pngOfSize(spec[0], spec[1], spec[2], spec[3], size, IMAGE_PATHS[file] + " image " + j);
				packed.write(image);
			}
			// StageScreen.decodeBytes subtracts one from every byte.
			byte[] data = packed.toByteArray();
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (data[i] + 1);
			}
			writeFile(IMAGE_PATHS[file], data);
		}
	}

	/** Returns {width, height, colour, style} of image j of packed file `file`. */
	static int[] imageSpec(int file, int j) {
		if (file >= 4 && file <= 9) {
			int[] size = TILE_SIZES[j];
			return new int[] {size[0], size[1], shade(SCENE_COLOURS[file - 4], 20 * j), SOLID};
		}
		if (file >= 11) {
			return new int[] {CHARACTER_WIDTH, CHARACTER_HEIGHT, shade(CHARACTER_COLOURS[file - 11], 8 * (j % 4)), SOLID};
		}
		int[] found = null;
		for (int g = 0; g < GROUPS.length; g++) {
			int[] row = GROUPS[g];
			if (row[0] == file && row[1] <= j && j <= row[2]) {
				found = new int[] {row[3], row[4], shade(row[5], row[6] * (j - row[1])), row[7]};
			}
		}
		if (found == null) {
			throw new IllegalStateException("no pixel size for file " + file + " image " + j);
		}
		return found;
	}

	/** Adds amount to each colour channel, clamped to 255. */
	static int shade(int rgb, int amount) {
		int r = Math.min(255, ((rgb >> 16) & 0xFF) + amount);
		int g = Math.min(255, ((rgb >> 8) & 0xFF) + amount);
		int b = Math.min(255, (rgb & 0xFF) + amount);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * A PNG of exactly `size` bytes: the plain image plus one private ancillary chunk before IEND.
	 * A chunk is at least 12 bytes, so the plain image must be exactly size or at most size - 12.
	 */
	static byte[] pngOfSize(int width, int height, int rgb, int style, int size, String name) throws IOException {
		byte[] plain = png(width, height, rgb, style);
		int gap = size - plain.length;
		if (gap == 0) {
			return plain;
		}
		if (gap < 12) {
			throw new IllegalStateException(name + ": " + width + " x " + height + " needs " + plain.length
					+ " bytes, the target is " + size + " (a pad chunk needs 12 or more)");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Everything up to IEND (the last 12 bytes), the pad chunk, then IEND.
		out.write(plain, 0, plain.length - 12);
		writeChunk(out, "prVt", new byte[gap - 12]);
		out.write(plain, plain.length - 12, 12);
		byte[] result = out.toByteArray();
		if (result.length != size) {
			throw new IllegalStateException(name + ": wrote " + result.length + " bytes, wanted " + size);
		}
		return result;
	}

	/**
	 * A palette PNG, 2 bits a pixel: index 0 the colour, 1 a darker border. OUTLINE images add
	 * index 2, transparent, for the inside, and draw their border in the colour itself.
	 */
	static byte[] png(int width, int height, int rgb, int style) throws IOException {
		int border = style == OUTLINE ? rgb : darker(rgb);
		int stride = (width + 3) / 4;
		byte[] raw = new byte[height * (1 + stride)];
		for (int y = 0; y < height; y++) {
			int rowStart = y * (1 + stride);
			raw[rowStart] = 0; // filter type None
			for (int x = 0; x < width; x++) {
				boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
				int index = edge ? 1 : (style == OUTLINE ? 2 : 0);
				raw[rowStart + 1 + x / 4] |= (byte) (index << (6 - 2 * (x % 4)));
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.writeByte(2); // bit depth
		h.writeByte(3); // colour type: palette
		h.writeByte(0); // compression
		h.writeByte(0); // filter
		h.writeByte(0); // no interlace
		writeChunk(out, "IHDR", header.toByteArray());

		byte[] palette = {
			(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb,
			(byte) (border >> 16), (byte) (border >> 8), (byte) border};
		if (style == OUTLINE) {
			// A third, transparent entry for the inside.
			byte[] withClear = new byte[9];
			System.arraycopy(palette, 0, withClear, 0, 6);
			writeChunk(out, "PLTE", withClear);
			writeChunk(out, "tRNS", new byte[] {(byte) 255, (byte) 255, 0});
		} else {
			writeChunk(out, "PLTE", palette);
		}
		writeChunk(out, "IDAT", deflate(raw));
		writeChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static int darker(int rgb) {
		int r = ((rgb >> 16) & 0xFF) * 6 / 10;
		int g = ((rgb >> 8) & 0xFF) * 6 / 10;
		int b = (rgb & 0xFF) * 6 / 10;
		return (r << 16) | (g << 8) | b;
	}

	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			out.write(buffer, 0, n);
		}
		deflater.end();
		return out.toByteArray();
	}

	/** Length, type, data, then the CRC32 of type and data. */
	static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] typeBytes = type.getBytes("US-ASCII");
		d.writeInt(data.length);
		d.write(typeBytes);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt((int) crc.getValue());
		d.flush();
	}

	// ---- music

	/** One short phrase per track, as MIDI note numbers; /0.mid is the title and menu, /6.mid the level end. */
	static final int[][] PHRASES = {
		{57, 60, 64, 69, 67, 64, 60, 62},
		{50, 53, 57, 53, 50, 55, 53, 52},
		{45, 45, 48, 45, 52, 50, 48, 47},
		{52, 55, 59, 64, 62, 59, 55, 57},
		{48, 51, 55, 58, 56, 55, 51, 53},
		{43, 46, 50, 46, 43, 41, 43, 38},
		{60, 64, 67, 72, 67, 72, 76, 72},
	};

	/** Programs (instruments), one per track. */
	static final int[] PROGRAMS = {48, 0, 33, 19, 48, 42, 56};

	static void writeMidi() throws IOException {
		for (int track = 0; track < PHRASES.length; track++) {
			writeFile("/" + track + ".mid", midi(PHRASES[track], PROGRAMS[track], 500000));
		}
	}

	/** A format 0 standard MIDI file: one track, 96 ticks a quarter note, one quarter per note. */
	static byte[] midi(int[] notes, int program, int microsPerQuarter) throws IOException {
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		// Tempo meta event.
		events.write(new byte[] {0, (byte) 0xFF, 0x51, 3,
			(byte) (microsPerQuarter >> 16), (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter});
		// Program change on channel 0.
		events.write(new byte[] {0, (byte) 0xC0, (byte) program});
		for (int i = 0; i < notes.length; i++) {
			events.write(new byte[] {0, (byte) 0x90, (byte) notes[i], 100});
			writeVarLength(events, 96);
			events.write(new byte[] {(byte) 0x80, (byte) notes[i], 64});
		}
		// End of track.
		events.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		byte[] track = events.toByteArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0); // format 0
		d.writeShort(1); // one track
		d.writeShort(96); // ticks per quarter note
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		d.flush();
		return out.toByteArray();
	}

	/** MIDI variable-length quantity: 7 bits a byte, high bit set on all but the last. */
	static void writeVarLength(ByteArrayOutputStream out, int value) {
		int shift = 21;
		while (shift > 0 && (value >> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | ((value >> shift) & 0x7F));
		}
		out.write(value & 0x7F);
	}

	// ---- helpers for writers

	/** Writes values as big-endian ints (DataInputStream.readInt order) into resource `name`. */
	static void writeInts(String name, int[] values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		for (int i = 0; i < values.length; i++) {
			d.writeInt(values[i]);
		}
		d.flush();
		writeFile(name, out.toByteArray());
	}

	/** Writes data to src/main/resources + name (name starts with "/", as getResourceAsStream uses it). */
	static void writeFile(String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(OUT + name);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		System.out.println(name + " " + data.length + " bytes");
	}
}
