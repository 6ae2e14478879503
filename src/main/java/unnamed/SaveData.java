package unnamed;

/** The one save holder; Notice owns the records. */
public final class SaveData {

	private static SaveData instance = new SaveData();

	public static SaveData getInstance() {
		return instance;
	}
}
