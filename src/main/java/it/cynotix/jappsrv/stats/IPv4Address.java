package it.cynotix.jappsrv.stats;

/**
 * An IPv4 address held as an int, the first octet in the high byte.
 */
public class IPv4Address {
	private int value;

	/**
	 * Throws IllegalArgumentException for a text that is not four dotted numbers from 0 to 255.
	 */
	public IPv4Address(String address) {
		// The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts and then fails on
		// the empty one.
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4) {
			throw new IllegalArgumentException("not an IPv4 address: " + address);
		}
		for (String p : parts) {
			// A non-number throws NumberFormatException, which is an IllegalArgumentException.
			int octet = Integer.parseInt(p);
			if (octet < 0 || octet > 255) {
				throw new IllegalArgumentException("not an IPv4 address: " + address);
			}
			value = (value << 8) | octet;
		}
	}

	public IPv4Address(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public String getAddress() {
		// Unsigned shifts and masks undo the sign, so a negative value still prints its four
		// octets.
		return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "." + ((value >>> 8) & 0xff) + "." + (value & 0xff);
	}
}
