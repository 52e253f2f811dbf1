package com.solvalio.huffman;

/**
 * The reader a segment comes from; table parsing only passes it on.
 */
public class SegmentReader {
}
