package unnamed;

/** Debug switches of the map renderer. */
public final class RenderFlags {

	public static boolean debugGrid;
	public static boolean showMarkers;
}
