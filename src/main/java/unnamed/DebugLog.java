/*
 * Console helpers: check prints its message only when the condition is false, and onActorActivated
 * counts activations, printing the running total when enabled is set.
 */
package unnamed;

/** Debug output of the actor pool. */
public final class DebugLog {

	public static boolean enabled;
	public static boolean verbose;
	public static int activeCount;

	public static void check(boolean condition, String message) {
		if (!condition) {
			System.out.println(message);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void onActorActivated() {
		activeCount++;
		if (enabled) {
			log("active " + activeCount);
		}
	}
}
