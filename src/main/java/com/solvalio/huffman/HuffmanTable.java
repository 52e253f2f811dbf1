package com.solvalio.huffman;

import java.util.Vector;

import com.solvalio.jbig2.error.DecodeException;
import com.solvalio.jbig2.util.ByteUtils;

public class HuffmanTable {

	private static final int FLAG_LAST = 1;
	private static final int FLAG_NEGATIVE = 2;
	private static final int FLAG_CHILD = 4;

	private static final int MAX_DIRECT_BITS = 16;

	int tableBits;
	Entry entries[];

	public static class Entry {
		byte flags;
		HuffmanTable next;
		byte extraBits;
		byte codeLength;
		int value;
	}

	/**
	 * Create a table from a list of table lines.
	 * 
	 * @throws DecodeException
	 */
	public HuffmanTable(TableSpec table) throws DecodeException {

		int bitsTab[] = new int[256];
		int minBits = -1;
		int maxBits = 0;
		for (int symIdx = 0; symIdx < table.lines.length; symIdx++) {
			int numBits = table.lines[symIdx].prefixLength;

			if (numBits > minBits) {
				for (int i = minBits + 1; i < numBits + 1; i++) {
					bitsTab[i] = 0;
				}
				minBits = numBits;
			}

			bitsTab[numBits]++;

			int adjNumBits = table.lines[symIdx].rangeLength + numBits;
			if (adjNumBits > MAX_DIRECT_BITS) {
				adjNumBits = numBits;
			}

			if (adjNumBits <= MAX_DIRECT_BITS && maxBits < adjNumBits) {
				maxBits = adjNumBits;
			}
		}

		int numEntries = 1 << maxBits;

		tableBits = maxBits;
		entries = new Entry[numEntries];

		for (int i = 0; i < numEntries; i++) {
			entries[i] = new Entry();
		}

		int code = 0;
		bitsTab[0] = 0;
		for (int numBits = 1; numBits <= minBits; numBits++) {
			int shift = maxBits - numBits;

			code = code + bitsTab[numBits - 1] << 1;

			int nextCode = code;

			for (int symIdx = 0; symIdx < table.lines.length; symIdx++) {
				if (table.lines[symIdx].prefixLength == numBits) {
					int extraBits = table.lines[symIdx].rangeLength;
					int tableIndex = nextCode << shift;
					nextCode++;
					int endIndex = nextCode << shift;

					if (endIndex > numEntries) {
						throw new DecodeException("ran off the end of the entries table! (" + //$NON-NLS-1$
								endIndex + " >= " + numEntries + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}

					byte flags = 0;
					if (table.hasOutOfBand && symIdx == table.lines.length - 1) {
						flags = FLAG_LAST;
					}

					if (symIdx == table.lines.length - (table.hasOutOfBand ? 3 : 2)) {
						flags |= FLAG_NEGATIVE;
					}

					int totalBits = numBits + extraBits;
					if (totalBits > MAX_DIRECT_BITS) {
						for (; tableIndex < endIndex; tableIndex++) {
							entries[tableIndex].value = table.lines[symIdx].rangeLow;
							entries[tableIndex].codeLength = (byte) numBits;
							entries[tableIndex].extraBits = (byte) extraBits;
							entries[tableIndex].flags = flags;
						}
					} else {
						while (tableIndex < endIndex) {
							// the range offset is taken from the low bits of the table index
							long rangeOffset = (tableIndex >> (shift - extraBits) & ((1 << extraBits) - 1));

							if ((flags & FLAG_NEGATIVE) != 0) {
								entries[tableIndex].value = (int) (table.lines[symIdx].rangeLow - rangeOffset);
							} else {
								entries[tableIndex].value = (int) (table.lines[symIdx].rangeLow + rangeOffset);
							}

							entries[tableIndex].codeLength = (byte) (totalBits);
							entries[tableIndex].extraBits = 0;
							entries[tableIndex].flags = flags;

							tableIndex++;
						}
					}
				}
			}
		}

	}

	/**
	 * Parse a Huffman table definition from segment data.
	 *
	 * @param reader
	 *            the reader (unused)
	 * @param segHeader
	 *            segment header
	 * @param data
	 *            the data to parse
	 * @param offset
	 *            start of the table definition in data
	 * 
	 * @return the newly created table.
	 * @throws DecodeException
	 */
	public static HuffmanTable parse(SegmentReader reader, SegmentHeader segHeader, byte[] data, int offset)
			throws DecodeException {
		int pos = offset;
		int flags = data[pos++] & 0xff;
		int htOutOfBand = flags & 0x01;
		int htPS = ((flags & 0x0e) >> 1) + 1;
		int htRS = ((flags & 0x70) >> 4) + 1;

		int htLow = (int) ByteUtils.readInt32(data, pos);
		pos += 4;
		int htHigh = (int) ByteUtils.readInt32(data, pos);
		pos += 4;

		Vector vItList = new Vector();

		ByteSource fin = new ByteSource(data, pos, segHeader.dataLength
				- (pos - offset));
		BitReader in = new BitReader(fin);

		int curRangeLow = htLow;

		do {			
			int prefLen = in.readBits(htPS);
			int rangeLen = in.readBits(htRS);
			TableLine rli = new TableLine(prefLen, rangeLen, curRangeLow);
			vItList.add(rli);

			curRangeLow += (int) Math.pow(2, rangeLen);
		} while (curRangeLow < htHigh);

		int prefLen = in.readBits(htPS);
		vItList.add(new TableLine(prefLen, 32, htLow - 1));

		prefLen = in.readBits(htPS);
		vItList.add(new TableLine(prefLen, 32, htHigh));

		if (htOutOfBand == 1) {
			prefLen = in.readBits(htPS);
			vItList.add(new TableLine(prefLen, 0, 0));
		}

		TableLine itList[] = new TableLine[vItList.size()];
		for (int t = 0; t < itList.length; t++) {
			itList[t] = (TableLine) vItList.get(t);
		}

		TableSpec tab = new TableSpec(htOutOfBand == 1, itList);
		return new HuffmanTable(tab);
	}

	/**
	 * Return the decoded symbol in the current bitreader
	 */
	public int decodeSymbol(BitReader in, boolean[] isOutOfBand) {

		// nextWord is loaded 32bits at a time
		long nextWord;
		long window = in.window;

		// Current position within a 32bit word
		int position = in.bitPosition;

		HuffmanTable t = this;
		HuffmanTable.Entry entry;
		byte flags;
		int codeLength;
		int value;
		int extraBits;

		while (true) {
			entry = t.entries[(int) (window >> (32 - t.tableBits))];

			flags = entry.flags;
			codeLength = entry.codeLength;
			nextWord = in.nextWord;
			position += codeLength;

			if (position >= 32) { // >= 32 bits traversed
				in.offset += 4;
				long newWord = in.source.getWord(in.offset + 4);
				codeLength = position - 32;
				in.nextWord = newWord;
				position = codeLength;
				window = nextWord;
				nextWord = newWord;
			}

			if (codeLength != 0) {
				// Shift out the consumed bits, refill from the next word and
				// truncate to 32 bits.
				window = ((window << codeLength) & 0xffffffffl) | (nextWord >> (32 - position));
			}
			if ((flags & FLAG_CHILD) == 0) {
				break;
			}
			t = entry.next;
		}

		value = entry.value;

		extraBits = entry.extraBits;
		if (extraBits > 0) {
			// The extra bits following the prefix code offset the value.
			int extra = (int) (window >> (32 - extraBits));
			if ((flags & FLAG_NEGATIVE) != 0) {
				value -= extra;
			} else {
				value += extra;
			}

			position += extraBits;

			if (position >= 32) { // >= 32 bits traversed

				in.offset += 4;
				long newWord = in.source.getWord(in.offset + 4);
				in.nextWord = newWord;
				position = position - 32;
				extraBits = position;
				window = nextWord;
				nextWord = newWord;
			}

			if (extraBits != 0) {
				// Shift out the consumed bits and refill from the next word.
				window = ((window << extraBits) & 0xffffffffl) | (nextWord >> (32 - position));
			}
		}

		in.window = window;
		in.bitPosition = position;

		// Out of band is signaled by bit 0 = 1
		if (isOutOfBand != null)
			isOutOfBand[0] = (flags & FLAG_LAST) != 0;

		return value;
	}
}
