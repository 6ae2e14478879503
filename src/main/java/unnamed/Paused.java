package unnamed;

/** Set when the game finds itself tampered with; nothing sets it. */
public final class Paused {

	public static boolean cracked;
}
