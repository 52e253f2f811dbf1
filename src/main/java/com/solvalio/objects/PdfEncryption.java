/*
 * Builds the encryption dictionary for password protection and holds the file key used to encrypt
 * each object's data. The constructor stores the filter, version, revision, permission and 40-bit
 * length entries, then computeKeys adds the O and U entries and stores the key that encryptData
 * depends on. If both passwords are null, the dictionary stays empty and no key is set.
 */
package com.solvalio.objects;

import com.solvalio.pdf.writer.Md5;
import com.solvalio.writer.ObjectCipher;
import com.solvalio.pdf.writer.ObjectKey;
import com.solvalio.pdf.writer.Rc4Cipher;

public class PdfEncryption extends PdfDictionary {

	private static final String KEY_R = "R";

	private static final String KEY_P = "P";
	private static final String KEY_O = "O";

	public static final int PERM_PRINT = 1 << 2;
	public static final int PERM_COPY = 1 << 4;
	public static final int PERM_MODIFY = 1 << 3;
	public static final int PERM_ANNOTATE = 1 << 5;
	private static final String KEY_V = "V";

	private static final String KEY_U = "U";
	private static final String KEY_FILTER = "Filter";
	private static final String KEY_LENGTH = "Length";

	private static final PdfName STANDARD_FILTER = new PdfName("Standard");

	private static final PdfInteger VERSION_ONE = new PdfInteger(1);
	private static final PdfInteger REVISION_TWO = new PdfInteger(2);
	private static final PdfInteger LENGTH_FORTY = new PdfInteger(40);

	// Encryption key for use with RC4
	private byte[] encryptionKey;
	// Padding appended to passwords shorter than 32 bytes
	private final byte padding[] = { (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75,
			(byte) 0x8A, (byte) 0x41, (byte) 0x64, (byte) 0x00,
			(byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA,
			(byte) 0x01, (byte) 0x08, (byte) 0x2E, (byte) 0x2E, (byte) 0x00,
			(byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E,
			(byte) 0x80, (byte) 0x2F, (byte) 0x0C, (byte) 0xA9,
			(byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A
	};

	public PdfEncryption(String ownerPassword, String userPassword, int permissions, String fileId) {
		if (userPassword != null || ownerPassword != null) {
			// don't forget the lower order bits are zero
			permissions = permissions | 0xffffffc0;
			permissions = permissions & 0xfffffffC;

			// form the entry for encryption
			put(KEY_FILTER, STANDARD_FILTER);
			put(KEY_V, VERSION_ONE);
			put(KEY_R, REVISION_TWO);
			put(KEY_P, new PdfInteger(permissions));
			put(KEY_LENGTH, LENGTH_FORTY);
			computeKeys(ownerPassword, userPassword, permissions, fileId);

		}
	}

	private void computeKeys(String ownerPassword, String userPassword, int permissions, String fileId) {
		// a missing user password is the empty one, a missing owner password is the user's
		userPassword = userPassword == null ? "" : userPassword;
		ownerPassword = ownerPassword == null ? userPassword : ownerPassword;
		byte[] paddedUserPassword = padKey(userPassword.getBytes(), padding);
		byte[] paddedOwnerPassword = padKey(ownerPassword.getBytes(), padding);

		byte[] computedUserPassword = new byte[32];
		byte[] computedOwnerPassword = new byte[32];

		Md5 md5 = new Md5();

		// place the padded owner password in digest
		md5.update(paddedOwnerPassword);
		byte[] digest = md5.digest();

		Rc4Cipher cipher = new Rc4Cipher(digest, 0, 5);

		// The O entry is the padded user password encrypted under a key from the owner password's
		// digest, so O changes whenever either password changes.
		cipher.crypt(paddedUserPassword, computedOwnerPassword);

		put(KEY_O, new PdfString(computedOwnerPassword, PdfString.LITERAL_FORMAT, null));

		md5 = new Md5();

		md5.update(paddedUserPassword);
		md5.update(computedOwnerPassword);
		// The permissions go into the hash as four bytes, lowest first; -60 gives c4 ff ff ff.
		md5.addByte((byte) (permissions & 0xff));
		md5.addByte((byte) ((permissions >> 8) & 0xff));
		md5.addByte((byte) ((permissions >> 16) & 0xff));
		md5.addByte((byte) (permissions >> 24));
		// The file id ends the hash input, so the same passwords give a different key for a
		// different id.
		md5.update(fileId.getBytes());

		this.encryptionKey = md5.digest();
		cipher = new Rc4Cipher(this.encryptionKey, 0, 5);
		// The U entry is the padding array encrypted under the file key, so it depends on the user
		// password, O, the permissions and the file id.
		cipher.crypt(padding, computedUserPassword);

		put(KEY_U, new PdfString(computedUserPassword, PdfString.LITERAL_FORMAT, null));
	}

	/**
	 * Always returns 32 bytes: a password of 32 or more bytes is cut to its first 32, and a
	 * shorter one of n bytes is followed by the first 32 - n padding bytes; a 5-byte password
	 * takes 27, and an empty one becomes the padding itself.
	 */
	private byte[] padKey(byte[] in, byte[] pad) {
		byte[] out = new byte[32];
		if (in.length >= 32) {
			System.arraycopy(in, 0, out, 0, 32);
			return out;
		} else {
			System.arraycopy(in, 0, out, 0, in.length);
			System.arraycopy(pad, 0, out, in.length, 32 - in.length);
			return out;
		}
	}

	public byte[] encryptData(int objectNumber, byte[] data) {

		// The object key comes from the file key, the object number and a generation of 0.
		ObjectKey key = new ObjectKey(encryptionKey, objectNumber, 0);

		ObjectCipher cipher = new ObjectCipher(key.getKey());

		return cipher.encrypt(data);
	}
}
