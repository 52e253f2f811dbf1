/*
 * Computes MD5 digests incrementally. Bytes fed through updateByte or processBytes are packed into
 * sixteen little-endian words, and every 64th byte makes transform fold that block into the
 * four-word state. finish pads the message, appends its bit length, runs the last block, emits the
 * state as 16 bytes and resets, so one instance can hash several messages in turn. The mutating
 * methods share these arrays and are synchronized on the instance.
 */
package com.solvalio.pdf.writer;

public class Md5 implements Cloneable {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
			'E', 'F' };

	private static final int[] SINE_TABLE = { 0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a,
			0xa8304613, 0xfd469501, 0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e,
			0x49b40821, 0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
			0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a, 0xfffa3942,
			0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70, 0x289b7ec6, 0xeaa127fa,
			0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665, 0xf4292244, 0x432aff97, 0xab9423a7,
			0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1, 0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
			0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391 };

	private static final byte[] MSG_INDEX = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 6, 11, 0, 5, 10,
			15, 4, 9, 14, 3, 8, 13, 2, 7, 12, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2, 0, 7, 14, 5, 12, 3,
			10, 1, 8, 15, 6, 13, 4, 11, 2, 9 };

	private static final byte[] SHIFTS = { 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20, 5,
			9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 6, 10,
			15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final byte[] PADDING = { -128, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	private int[] blockWords = new int[16];

	private int[] state = new int[4];

	private int[] work = new int[state.length];

	/**
	 * Total bytes fed since the last reset; its low six bits give the position inside the current
	 * 64-byte block.
	 */
	private int byteCount = 0;

	public Md5() {
		reset();
	}

	public static boolean arraysEqual(byte[] x, byte[] y) {
		if (x == y)
			return true;
		if (x == null || y == null)
			return false;
		if (x.length != y.length)
			return false;
		for (int i = x.length; i-- > 0;)
			if (x[i] != y[i])
				return false;
		return true;
	}

	public static String toHex(byte[] hash) {
		if (hash == null)
			return "null";
		char[] hex = new char[2 * hash.length];
		for (int i = hash.length; i-- > 0;) {
			hex[2 * i] = HEX_DIGITS[(hash[i] >>> 4) & 0x0F];
			hex[2 * i + 1] = HEX_DIGITS[hash[i] & 0x0F];
		}
		return new String(hex, 0, hex.length);
	}

	private void transform() {
		System.arraycopy(state, 0, work, 0, state.length);
		for (int i = 0; i < 4; i++) {
			for (int e = (i << 4) + 16, step = i << 4; step < e; step++) {
				int f;
				// The four registers rotate roles each step: i0 runs 0, 3, 2, 1 as step runs 0, 1,
				// 2, 3, so the register just written becomes the next step's i1.
				int i0 = -step & 3;
				int i1 = (i0 + 1) & 3;
				int i2 = (i0 + 2) & 3;
				int i3 = (i0 + 3) & 3;
				int k = MSG_INDEX[step];
				int shift = SHIFTS[step];
				switch (i) {
				case 0:
					f = (work[i2] & work[i1]) | (~work[i1] & work[i3]);
					break;
				case 1:
					f = (work[i1] & work[i3]) | (work[i2] & ~work[i3]);
					break;
				case 2:
					f = work[i1] ^ work[i2] ^ work[i3];
					break;
				default:
					f = work[i2] ^ (work[i1] | ~work[i3]);
				}
				f += work[i0] + blockWords[k] + SINE_TABLE[step];
				f = (f << shift) | (f >>> (32 - shift));
				work[i0] = work[i1] + f;
			}
		}
		for (int i = 0; i < 4; i++)
			state[i] += work[i];
	}

	public void reset() {
		initState();
	}

	public final synchronized void updateByte(byte b) {
		int i = byteCount++ & 0x3F;
		int n = i >>> 2;
		// Shifts the word down one byte and puts the new byte on top, so after four calls the
		// bytes 01 02 03 04 leave 0x04030201.
		blockWords[n] = ((b & 0xFF) << 24) | (blockWords[n] >>> 8);
		if (i == 63)
			transform();
	}

	public void update(byte[] buf) {
		processBytes(buf, 0, buf.length);
	}

	public void updateRange(byte[] buf, int offset, int length) {
		processBytes(buf, offset, length);
	}

	public String getAlgorithm() {
		return "MD5";
	}

	public void addByte(byte b) {
		updateByte(b);
	}

	public final synchronized void processBytes(byte[] buf, int off, int len) {
		while (len > 0) {
			int i = byteCount & 0x3F;
			int blockLength = Math.min(len, 64 - i);
			int blockEnd = i + blockLength;
			int base = off - i;
			// Fast path: when the position is word-aligned and at least four bytes fit in the
			// block, whole words are read little-endian; the end is rounded down to a word
			// boundary and the leftover bytes go through a later pass.
			if ((i & 3) == 0 && blockLength >= 4) {
				blockEnd &= ~3;
				for (int k = i; k < blockEnd; k += 4) {
					int src = base + k;
					blockWords[k >> 2] = (buf[src] & 0xFF) | ((buf[src + 1] & 0xFF) << 8) | ((buf[src + 2] & 0xFF) << 16)
							| ((buf[src + 3] & 0xFF) << 24);
				}
			} else {
				// Unaligned input longer than 12 bytes is fed bytewise only up to the next word
				// boundary, so the rest can take the fast path; with byteCount 2 and 20 bytes, 2
				// go here, then 16 as words, then the last 2 bytewise.
				if (blockLength > 12)
					blockEnd = i + (4 - (i & 3));
				for (int k = i; k < blockEnd; k++)
					blockWords[k >> 2] = ((buf[base + k] & 0xFF) << 24) | (blockWords[k >> 2] >>> 8);
			}
			len -= blockEnd - i;
			off = base + blockEnd;
			byteCount += blockEnd - i;
			if ((byteCount & 0x3F) == 0)
				transform();
		}
	}

	/**
	 * The block and state are copied so the clone hashes on its own; work is only scratch and
	 * starts fresh.
	 */
	public synchronized Object clone() {
		try {
			Md5 that = (Md5) super.clone();
			that.blockWords = blockWords.clone();
			that.state = state.clone();
			that.work = new int[work.length];
			return that;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public final synchronized void initState() {
		byteCount = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	/**
	 * Hashes buf appended to any bytes already fed, then resets.
	 */
	public byte[] digestOf(byte[] buf) {
		update(buf);
		return finish();
	}

	public final synchronized byte[] finish() {
		int l = byteCount;
		int i = byteCount & 0x3F;
		// Pads up to 56 mod 64 so eight bytes remain for the length: 10 bytes fed need 46 padding
		// bytes, and 60 need 60.
		int n = (i >= 56) ? (64 + 56 - i) : (56 - i);
		processBytes(PADDING, 0, n);
		// Bit length as a 64-bit value split over two words: l << 3 is the low word and l >>> 29
		// holds the three bits shifted out of it.
		blockWords[14] = l << 3;
		blockWords[15] = l >>> 29;
		transform();
		byte[] hash = new byte[16];
		for (int k = 0; k < 16; k++)
			hash[k] = (byte) ((state[k >> 2] >>> ((k & 0x03) << 3)) & 0x000000FF);
		initState();
		return hash;
	}

	public byte[] digest() {
		return finish();
	}
}
