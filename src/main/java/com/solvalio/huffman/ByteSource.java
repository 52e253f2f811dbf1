package com.solvalio.huffman;

/**
 * A window of length bytes of data, starting at offset, read as 32-bit big-endian words.
 */
public class ByteSource {
	private final byte[] data;
	private final int offset;
	private final int length;

	public ByteSource(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * The word starting at byte pos of this window; bytes past its end read as 0.
	 */
	public long getWord(int pos) {
		long word = 0;
		for (int i = 0; i < 4; i++) {
			word <<= 8;
			if (pos + i < length) {
				word |= data[offset + pos + i] & 0xff;
			}
		}
		return word;
	}
}
