package com.solvalio.jbig2.util;

public class ByteUtils {

	/**
	 * Reads the unsigned big-endian 32-bit value at offset, as JBIG2 segment data stores it.
	 */
	public static long readInt32(byte[] data, int offset) {
		return ((data[offset] & 0xffL) << 24) | ((data[offset + 1] & 0xffL) << 16)
				| ((data[offset + 2] & 0xffL) << 8) | (data[offset + 3] & 0xffL);
	}
}
