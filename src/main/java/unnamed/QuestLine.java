package unnamed;

/** A line of quests handed out by one giver. */
public final class QuestLine {

	public static QuestLine[] lines;
	public short[] questIds;
	public int count;
}
