package com.solvalio.huffman;

/**
 * Header of the segment that holds a table definition.
 */
public class SegmentHeader {
	final int dataLength;

	public SegmentHeader(int dataLength) {
		this.dataLength = dataLength;
	}
}
