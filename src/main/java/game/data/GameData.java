/*
 * Static tables of game text and numbers: scene dialogue, credits, control help and the two-page
 * intro as pre-wrapped display lines, plus frame layouts, movement pairs and per-level stats.
 * Actor reads levelStats by stage - 1. The other tables are only declared here, so their row
 * layouts below are described by shape alone.
 */
package game.data;

public class GameData {
	public static String[][][] dialogue = new String[][][] {
			new String[][] { { "My ax will not", "forgive you!You", "are evil;you", "even killed your",
					"friend Malentine!" },
					{ "Stupid dwarfs,", "power rules all!", "Only gnawing ", "spirits can help", "me win!" },
					{ "You must pay for", "what you\u2019ve done!" } },
			new String[][] { { "My prince Dylan,", "what's happened?" },
					{ "The dwarfs", "betrayed us!Pick", "up your sword and", "kill them!" } },
			new String[][] { { "But the dwarfs", "are our allies.", "They will not", "betray our", "alliance" },
					{ "Now they\u2019re our ", "enemies!Listen to", "my order:kill", "them!" },
					{ "We cannot do it!" } },
			new String[][] { { "My loyal soldiers", "we have destroyed", "the death spirits", "troop.Our victory",
					"will lighten the", "whole Balanm", "continent!" } },
			new String[][] { { "Dylan,corrupt", "prince,Tahilan\u2019s", "dryad has told me", "of your shameful",
					"deeds." }, { "No,my graceful", "lady,that's only", "a small sacrifice", "on my way to", "victory." },
					{ "You\u2019ve stained", "your honor and", "Tahilan's forest!" },
					{ "Sword of gnawing", "spirits,I hear", "your desire.Drink", "the blood of the", "spirits!" } },
			new String[][] { { "Dare you spirits", "hold me back?", "How stupid!" },
					{ "In the name of ", "great Ellune,Holy", "Lightning,please", "hear my call,and",
							"punish the evil", "person who is", "born in death!" } },
			new String[][] { { "Great Moon", "Goddess,curse the", "evil person!" },
					{ "Save your breath,", "I'd rather hear", "your scream", "before your death",
							"that is the most", "appealing melody!" } },
			new String[][] { { "Prince Dylan, you", "must explain why ", "you killed your ", "allies! If you",
					"betrayed the", "alliance,the king", "will not forgive", "you!" },
					{ "Rude fellows,go", "to hell!I knight", "of the death", "spirit,will be", "the new ruler",
							"of Milans!" } },
			new String[][] { { "Are you nuts?", "Do you know ", "what you're", "doing here?" },
					{ "Yes,father,", "King of Miluns!", "You're old.I\u2019ll", "take your throne!" },
					{ "You are not my", "son;you are a", "demon!" } },
			new String[][] { { "You will regret", "what you've done,", "devil!" },
					{ "I've already", "lost my soul.Why", "should I feel", "regretful?" },
					{ "In the name of", "holy light,", "please punish", "the evil man!" } },
			new String[][] { { "Darn!My body\u2026is", "losing energy\u2026" } },
			new String[][] { { "Young prince,", "you seem to have", "been wounded." }, { "Who are you?" },
					{ "I\u2019m nobody,but ", "I know the fire", "stone of ", "Firebird Temple", "will restore",
							"your power" },
					{ "You'll get", "whatever you ", "want,if I recover", "my power." },
					{ "Yes,my prince,", "please follow me." } },
			new String[][] { { "Your Royal", "Highness,there", "are illusions in", "the maze.You",
					"cannot pass the", "maze until the",
					"proper time." }, { "Nothing can stop", "me and my gnawing", "spirits!" } },
			new String[][] { { "Your Royal ", "Highness,this is", "the fire stone", "which may ",
					"restore your ", "power!" },
					{ "Wait and see,", "you evil knights", "I will come back",
							"and massacre", "Milans!" },
					{ "I will back you", "up,my prince!" } },
			new String[][] { { "Power, I\u2019m", "touching the", "darkness\u2019s power", "once more!",
					"Archmage,you will", "be my first",
					"sacrificial", "offering to", "establishing my",
					"reign in Milans!" }, { "No! My master,", "you've promised", "me" },
					{ "You\u2019re only a", "servant,how dare", "you oppose your ",
							"master's order?" } },
			new String[][] { { "Demon Dylan is", "coming back!" },
					{ "I return from ", "hell to take", "back all that\u2019s",
							"mine!Nobody",
							"can stop",
							"me-Death Spirit",
							"Knight Dylan!" } },
			new String[][] { { "Stop dreaming", "about the land", "of Milans!Corrupt",
					"knight,confess" },
					{ "Your blood is the", "best trophy I", "could receive!You",
							"will admire my", "power upon your",
							"death!" } } };

	/**
	 * Seven display lines; the empty strings act as blank spacer rows, and the leading spaces
	 * indent the text, so trimming them changes the layout.
	 */
	public static String[] creditsLines = new String[] { "", "  content afford:", "  Studio Nine", "  www.studio-",
			"         nine.example", "", "" };

	/**
	 * One display line per entry, pairing keypad digits with what they do. The "5 attack/" entry
	 * continues on the next, indented line, so the two must stay adjacent and in order.
	 */
	public static String[] controlsHelp = new String[] { "Controls:", "", "2  up", "4  left", "6  right", "8  down",
			"5  attack/", "    add points", "3  make magic", "9  shift magic", "right key", "feature menu" };

	/**
	 * Two intro pages, each an array of pre-wrapped lines (30 on the first, 16 on the second). The
	 * possessive apostrophes here are written as backticks, unlike the dialogue table.
	 */
	public static String[][] introText = new String[][] { { "The Death Spirit`s", "troop invaded the",
			"Balanm continent.", "Dylan, Prince of", "Milans,led his",
			"allies to fight", "back,but more", "ghosts joined",
			"the death spirit`s", "troop.With fear",
			"and determination,", "Dylan followed the",
			"death spirits to", "the source of the",
			"plague Tahilan in", "the west and ",
			"pulled out the", "sword of the curse",
			"the gnawing spirit", "However the",
			"gnawing spirit ", "swallowed Dylan`s ",
			"soul.So the prince", "became the leader",
			"of death spirits", "troop-The Knight",
			"of the Death", "Spirits,and killed",
			"his close friend", "Malentine." }, { "Confronting the", "powerful dark",
					"energy,the alliance", "of humans,dwarfs",
					"and spirits seemed", "too weak. Milans",
					"finally fell, and", "was no longer the",
					"shelter for humans", "and their allies.",
					"Dylan,Knight of the",
					"Death Spirits,will",
					"lead the Death ",
					"Spirits troop to",
					"ravage the Balanm",
					"continent\u2026" } };

	/**
	 * Thirteen entries. Entry 0 holds a single empty array. In every other entry the first row has
	 * five values, and each later row holds one to three groups of three values, whose second and
	 * third members may be negative. Code reading a row should step through it in threes rather
	 * than assume a fixed length.
	 */
	public static byte[][][] frameData = new byte[][][] { { new byte[0] },
			{ { 0, 0, 0, 4, 4 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 } },
			{ { 0, 1, 0, 15, 10 }, { 5, 0, 0 }, { 5, 0, 0 }, { 5, 0, 0 } },
			{ { 0, 0, 0, 15, 10 }, { 5, 0, 0, 6, 0, 0 }, { 5, 0, 0, 6, 0, 0 }, { 7, 0, 0 }, { 7, 0, 0 } },
			{ { 0, 0, 0, 0, 0 }, { 15, 0, 0 }, { 15, 0, -12, 19, -16, 0 }, { 15, 0, -12, 20, 0, -4 },
					{ 15, 0, -12, 20, 0, -4, 18, 0, -22 } },
			{ { 0, 0, 0, 0, 0 }, { 22, 0, -6, 15, 20, -12, 16, 0, -22 }, { 22, 0, -6, 17, -6, -35 } },
			{ { 0, 0, 0, 60, 6 }, { 21, 0, -6, 13, 0, -20 }, { 21, 0, -6, 14, 0, -20 } },
			{ { 20, 0, 0, 32, 4 }, { 10, 0, 0 }, { 11, 5, 0 }, { 11, 5, 0 }, { 11, 5, 0 }, { 12, 0, 0 },
					{ 12, 5, -5 } },
			{ { 0, 0, 0, 60, 5 }, { 23, 0, -21 }, { 23, 0, -21 }, { 23, 11, -26, 23, 40, -39, 23, 27, -52 },
					{ 23, 43, -43, 23, 29, -55, 23, 64, -67 }, { 23, 36, -60, 23, 64, -62 },
					{ 23, 36, -60, 23, 64, -62 } },
			{ { 0, 0, 0, 0, 0 }, { 28, 0, -6 }, { 29, 0, -9 }, { 30, 0, -10 }, { 31, 0, -5 }, { 32, 0, -12 } },
			{ { 20, 0, 0, 50, 4 }, { 9, 0, -6 }, { 9, 0, -6 } },
			{ { 15, 0, 0, 40, 4 }, { 33, 0, 0 }, { 33, 0, 0, 34, -15, 0 }, { 33, 0, 0, 34, -15, 0, 35, -30, 0 },
					{ 33, 0, 0, 34, -23, 0, 35, -30, 0 }, { 33, 0, 0, 34, -23, 0, 35, -30, 0 },
					{ 33, 0, 0, 34, -23, 0, 35, -30, 0 }, { 33, 0, 0, 34, -23, 0, 35, -30, 0 },
					{ 33, 0, 0, 34, -23, 0, 35, -30, 0 }, { 33, 0, 0, 34, -23, 0, 35, -30, 0 },
					{ 33, 0, 0, 34, -23, 0, 35, -30, 0 }, { 33, 0, 0, 34, -23, 0, 35, -30, 0 },
					{ 34, 0, 0, 35, -10, 0 } },
			{ { 0, 0, 0, 0, 0 }, { 36, 0, 0 }, { 36, 0, 0 }, { 36, 0, 0 }, { 25, 0, 0 }, { 25, 0, 0 },
					{ 25, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 },
					{ 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 }, { 24, 0, 0 },
					{ 25, 0, 0 }, { 36, 0, 0 } } };

	/**
	 * Five rows of seven signed pairs, with magnitudes growing from row to row (40 in the first
	 * row up to 76 in the last). Within a row, pair 0 holds two magnitudes. Pairs 1 and 2 are the
	 * horizontal value with opposite signs and no vertical part, and pairs 3 to 6 cover every sign
	 * combination of a smaller pair. For example, row 0 gives (20,10), (-20,10), (20,-10) and
	 * (-20,-10).
	 */
	public static int[][][] moveTable = {
			{ { 40, 20 }, { 40, 0 }, { -40, 0 }, { 20, 10 }, { -20, 10 }, { 20, -10 }, { -20, -10 } },
			{ { 50, 15 }, { 50, 0 }, { -50, 0 }, { 30, 15 }, { -30, 15 }, { 30, -15 }, { -30, -15 } },
			{ { 60, 20 }, { 60, 0 }, { -60, 0 }, { 40, 18 }, { -40, 18 }, { 40, -18 }, { -40, -18 } },
			{ { 68, 25 }, { 68, 0 }, { -68, 0 }, { 45, 22 }, { -45, 22 }, { 45, -22 }, { -45, -22 } },
			{ { 76, 30 }, { 76, 0 }, { -76, 0 }, { 50, 25 }, { -50, 25 }, { 50, -25 }, { -50, -25 } } };

	/**
	 * Twenty rows of six values, read as levelStats[stage - 1], so stage must lie between 1 and
	 * 20. Actor uses column 1 as the player's maxMagic and column 4 as the bonus added to the
	 * player's attack power. For stage 3, row 2 gives maxMagic 120 and a bonus of 3. The first
	 * columns rise by fixed steps per row (50, 10, 1, 1, 1), but the last row breaks that pattern,
	 * and column 5 rises unevenly up to 999999.
	 */
	public static int[][] levelStats = new int[][] { { 2000, 100, 10, 10, 1, 1000 },
			{ 2050, 110, 11, 11, 2, 4500 }, { 2100, 120, 12, 12, 3, 8000 }, { 2150, 130, 13, 13, 4, 11500 },
			{ 2200, 140, 14, 14, 5, 15000 }, { 2250, 150, 15, 15, 6, 18500 }, { 2300, 160, 16, 16, 7, 22000 },
			{ 2350, 170, 17, 17, 8, 25500 }, { 2400, 180, 18, 18, 9, 29000 }, { 2450, 190, 19, 19, 10, 34000 },
			{ 2500, 200, 20, 20, 11, 40000 }, { 2550, 210, 21, 21, 12, 46000 }, { 2600, 220, 22, 22, 13, 52000 },
			{ 2650, 230, 23, 23, 14, 58000 }, { 2700, 240, 24, 24, 15, 64000 }, { 2750, 250, 25, 25, 16, 70000 },
			{ 2800, 260, 26, 26, 17, 76000 }, { 2850, 270, 27, 27, 18, 82000 }, { 2900, 280, 28, 28, 19, 88000 },
			{ 3000, 300, 30, 30, 20, 999999 } };
}
