package unnamed;

/** Capabilities of the phone: none beyond MIDP 2.0, so the map is drawn unscaled. */
public final class DeviceCaps {

	public static boolean hasCapability(byte capability) {
		return false;
	}
}
