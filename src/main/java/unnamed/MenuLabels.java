package unnamed;

/** Labels of the sound setting. */
public final class MenuLabels {

	public static String[] soundOptions = { "开启声音", "关闭声音" };
}
