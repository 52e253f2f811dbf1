package com.solvalio.huffman;

/**
 * Reads a ByteSource bit by bit, most significant bit first. window holds the next 32 bits,
 * offset is the byte offset of the current word, bitPosition the bits of it already read, and
 * nextWord the word after it.
 */
public class BitReader {
	final ByteSource source;
	long window;
	int bitPosition;
	long nextWord;
	int offset;

	public BitReader(ByteSource source) {
		this.source = source;
		window = source.getWord(0);
		nextWord = source.getWord(4);
	}

	public int readBits(int count) {
		int value = (int) (window >>> (32 - count));
		bitPosition += count;
		if (bitPosition >= 32) {
			offset += 4;
			bitPosition -= 32;
			nextWord = source.getWord(offset + 4);
		}
		window = ((source.getWord(offset) << bitPosition) | (nextWord >>> (32 - bitPosition))) & 0xffffffffL;
		return value;
	}
}
