package com.solvalio.huffman;

/**
 * The lines of a Huffman table; with hasOutOfBand the last line is the out-of-band symbol.
 */
public class TableSpec {
	final boolean hasOutOfBand;
	final TableLine[] lines;

	public TableSpec(boolean hasOutOfBand, TableLine[] lines) {
		this.hasOutOfBand = hasOutOfBand;
		this.lines = lines;
	}
}
