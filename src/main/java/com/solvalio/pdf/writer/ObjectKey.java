package com.solvalio.pdf.writer;

public class ObjectKey {

	public static final int ENCRYPT_BASE_LENGTH = 10;

	static final int OBJ_NUM_BYTES = 3;

	static final int GEN_NUM_BYTES = 2;

	private Md5 digest = new Md5();

	private byte[] key;

	/**
	 * The base key needs at least 5 bytes. The digest is used once and then dropped, so the key is
	 * fixed here.
	 */
	public ObjectKey(byte[] baseKey, int objectNumber, int generation) {
		// MD5 over the first 5 base key bytes, then object and generation numbers, low byte first
		digest.updateRange(baseKey, 0, 5);
		appendLittleEndian(objectNumber, OBJ_NUM_BYTES);
		appendLittleEndian(generation, GEN_NUM_BYTES);

		key = digest.digest();
		digest = null;
	}

	private void appendLittleEndian(int n, int numBytes) {
		// Only the low numBytes bytes are added, so 0x012345 with 3 bytes adds 45, 23, 01.
		while (numBytes-- > 0) {
			digest.addByte((byte) n);
			n >>>= 8;
		}
	}

	public byte[] getKey() {
		return key;
	}
}
