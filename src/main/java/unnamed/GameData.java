/*
 * Holds the game's static tables, read from big-endian resource files by the loaders of the single
 * instance. loadBase sizes the animation slot arrays that AnimationLoader.load fills. loadQuests
 * fills ItemInfo.all and QuestLine.lines, and loadTexts fills the text styles and choice tables.
 * Every loader logs a read error and keeps whatever it read up to that point.
 */
package unnamed;

import java.io.DataInputStream;

/** Tables of the game: classes, animations, quests, text styles, choices, and the actors and scenes of the map. */
public final class GameData {

	private static GameData instance = new GameData();
	public static short[] classIds;
	public static int animationCount;
	public static AnimationLoader[] animations;
	public static AnimationLoader[] animationImages;
	public static int globalFlags;
	public static short[][] textStyles;
	public static short bubbleAnimationId;
	public static String[] choiceTexts;
	public static short[][] choiceSigns;
	public static String[][] choiceOptions;
	public static int[] choiceResults;
	public static int actorCount;
	public static short[] actorData;
	public static int[] actorOffsets;
	public static int sceneCount;
	public static short[] sceneLengths;
	public static short[] sceneActorCounts;
	public static short[][] sceneActors;
	public static byte[][][] sceneData;

	public static GameData getInstance() {
		return instance;
	}

	/**
	 * When the resource is missing, this returns null; the caller's first read then throws, which
	 * its catch block logs.
	 */
	static DataInputStream open(String path) {
		java.io.InputStream in = GameData.class.getResourceAsStream(path);
		if (in == null) {
			System.out.println("missing " + path);
			return null;
		}
		return new DataInputStream(in);
	}

	static short[] readShorts(DataInputStream in, int n) throws java.io.IOException {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			s[i] = in.readShort();
		}
		return s;
	}

	public void loadBase() {
		try {
			DataInputStream in = open("/bin/base.bin");
			// base.bin holds a count and the class ids, then the animation count.
			classIds = readShorts(in, in.readShort());
			animationCount = in.readShort();
			in.close();
		} catch (Exception e) {
			System.out.println("base.bin: " + e);
		}
		// All four names refer to one array, so a slot written through any of them is seen by all;
		// it has length 0 if the read failed.
		animations = animationImages = Constants.images = Constants.animationData = new AnimationLoader[animationCount];
	}

	public void loadQuests() {
		try {
			DataInputStream in = open("/bin/quest.bin");
			// Quest record: title, description, kind byte, accept and complete texts, two
			// type/value reward pairs, then item and equipment id/count pairs.
			ItemInfo.all = new ItemInfo[in.readShort()];
			for (int i = 0; i < ItemInfo.all.length; i++) {
				ItemInfo q = ItemInfo.all[i] = new ItemInfo();
				q.title = in.readUTF();
				q.description = in.readUTF();
				q.kind = in.readByte();
				q.acceptText = in.readUTF();
				q.completeText = in.readUTF();
				q.rewardType1 = in.readShort();
				q.rewardValue1 = in.readShort();
				q.rewardType2 = in.readShort();
				q.rewardValue2 = in.readShort();
				q.itemRewardId = in.readShort();
				q.itemRewardCount = in.readShort();
				q.equipRewardId = in.readShort();
				q.equipRewardCount = in.readShort();
			}
			QuestLine.lines = new QuestLine[in.readShort()];
			for (int i = 0; i < QuestLine.lines.length; i++) {
				QuestLine l = QuestLine.lines[i] = new QuestLine();
				// Each quest line reads its count before the length-prefixed list of quest ids.
				l.count = in.readShort();
				l.questIds = readShorts(in, in.readShort());
			}
			in.close();
		} catch (Exception e) {
			System.out.println("quest.bin: " + e);
		}
	}

	public void loadTexts() {
		try {
			DataInputStream in = open("/bin/text.bin");
			textStyles = new short[in.readShort()][];
			for (int i = 0; i < textStyles.length; i++) {
				textStyles[i] = readShorts(in, 2);
			}
			bubbleAnimationId = in.readShort();
			int n = in.readShort();
			choiceTexts = new String[n];
			choiceSigns = new short[n][];
			choiceOptions = new String[n][];
			choiceResults = new int[n];
			for (int i = 0; i < n; i++) {
				choiceTexts[i] = in.readUTF();
				// The stored count is the number of triples, so 3 * count shorts are read.
				choiceSigns[i] = readShorts(in, 3 * in.readShort());
				choiceOptions[i] = new String[in.readByte()];
				for (int j = 0; j < choiceOptions[i].length; j++) {
					choiceOptions[i][j] = in.readUTF();
				}
				choiceResults[i] = -1;
			}
			in.close();
		} catch (Exception e) {
			System.out.println("text.bin: " + e);
		}
	}
}
