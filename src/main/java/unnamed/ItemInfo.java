package unnamed;

/** A quest: texts, status (0 offered, 1 accepted, 99 met, 100 handed in) and rewards. */
public final class ItemInfo {

	public static ItemInfo[] all;
	public int status;
	public int kind;
	public String title;
	public String description;
	public String acceptText;
	public String completeText;
	public short rewardType1, rewardValue1, rewardType2, rewardValue2;
	public short itemRewardId, itemRewardCount, equipRewardId, equipRewardCount;
}
