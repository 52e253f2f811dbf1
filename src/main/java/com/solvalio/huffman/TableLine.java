package com.solvalio.huffman;

/**
 * One line of a Huffman table: prefix code length, range length and the low end of the range.
 */
public class TableLine {
	final int prefixLength;
	final int rangeLength;
	final int rangeLow;

	public TableLine(int prefixLength, int rangeLength, int rangeLow) {
		this.prefixLength = prefixLength;
		this.rangeLength = rangeLength;
		this.rangeLow = rangeLow;
	}
}
