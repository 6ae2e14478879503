package unnamed;

/** The icon animation of the item screens. */
public final class Constants {

	public static short iconIndex = 0;
	public static AnimationLoader[] images;
	public static AnimationLoader[] animationData;
}
