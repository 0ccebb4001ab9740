package cz.peltetix.android.T650;

/**
 * Splits an unsigned value into the bytes a T650 command carries: lo() bits 0-7, hi() bits 8-15
 * and hilo() bits 16-23.
 */
public class Ubyte {
	private int value = 0;

	/**
	 * Stores v and returns its low byte.
	 */
	public byte set(int v) {
		value = v;
		return lo();
	}

	public byte lo() {
		return (byte) (value & 0xFF);
	}

	public byte hi() {
		return (byte) ((value >> 8) & 0xFF);
	}

	public byte hilo() {
		return (byte) ((value >> 16) & 0xFF);
	}
}
