package cz.peltetix.android.T650;

/**
 * The frame layer of the T650 link. Every command and every reply header is a frame of 12 bytes:
 * <pre>
 * 0 SYNC, 1 length (12), 2 p1, 3 command code, 4 p2, 5 p3, 6..9 payload, 10..11 CRC-16 of 0..9
 * </pre>
 * A reply echoes the command code at byte 3. The data block that follows the reply to command 33
 * (RadioT650.READ_ALL_CRC bytes and its CRC-16) is checked by checkCrc. CRC-16 is CCITT (poly
 * 0x1021, start 0xFFFF), stored low byte first.
 */
public class Fix12 {
	public static final int FRAME_LENGTH = 12;
	public static final byte SYNC = 0x54;
	public static final int PAYLOAD_OFFSET = 6;
	public static final int PAYLOAD_LENGTH = 4;

	/**
	 * The payload that command 8 (write memory) carries; its first PAYLOAD_LENGTH bytes go into the
	 * frame.
	 */
	public byte[] buffer128 = new byte[128];

	private BluetoothT650 bluetooth = null;

	public void setBluetooth(BluetoothT650 bluetooth) {
		this.bluetooth = bluetooth;
	}

	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	static byte[] frame(byte code, byte p1, byte p2, byte p3, byte[] payload) {
		byte[] f = new byte[FRAME_LENGTH];
		f[0] = SYNC;
		f[1] = FRAME_LENGTH;
		f[2] = p1;
		f[3] = code;
		f[4] = p2;
		f[5] = p3;
		if (payload != null)
			System.arraycopy(payload, 0, f, PAYLOAD_OFFSET, Math.min(PAYLOAD_LENGTH, payload.length));
		int crc = crc16(f, FRAME_LENGTH - 2);
		f[FRAME_LENGTH - 2] = (byte) crc;
		f[FRAME_LENGTH - 1] = (byte) (crc >> 8);
		return f;
	}

	/**
	 * Builds the command frame, empties the reply buffer so that the reply is read from its start,
	 * and sends the frame.
	 */
	public boolean command(byte code, byte p1, byte p2, byte p3, byte[] payload) {
		if (bluetooth == null)
			return false;
		byte[] f = frame(code, p1, p2, p3, payload);
		bluetooth.resetBufferBle();
		bluetooth.write(f);
		return true;
	}

	/**
	 * True for a whole reply frame of the given length with its sync, length and CRC right.
	 */
	public boolean response(byte[] frame, int length) {
		if (frame == null || length != FRAME_LENGTH || frame.length < length)
			return false;
		if (frame[0] != SYNC || frame[1] != length)
			return false;
		return checkCrc(frame, length - 2);
	}

	/**
	 * True when the CRC-16 of block[0..length) equals the two bytes after it.
	 */
	public boolean checkCrc(byte[] block, int length) {
		if (block == null || block.length < length + 2)
			return false;
		int crc = crc16(block, length);
		return (block[length] & 0xFF) == (crc & 0xFF) && (block[length + 1] & 0xFF) == (crc >> 8);
	}
}
