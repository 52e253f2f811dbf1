package com.solvalio.writer;

import com.solvalio.pdf.writer.ObjectKey;
import com.solvalio.pdf.writer.Rc4Cipher;

/**
 * Encrypts the data of one object: RC4 under the first ObjectKey.ENCRYPT_BASE_LENGTH bytes of the
 * per-object key, as the standard security handler revision 2 does.
 */
public class ObjectCipher {

	private final byte[] key;

	public ObjectCipher(byte[] key) {
		this.key = key;
	}

	public byte[] encrypt(byte[] data) {
		byte[] out = new byte[data.length];
		new Rc4Cipher(key, 0, ObjectKey.ENCRYPT_BASE_LENGTH).crypt(data, out);
		return out;
	}
}
