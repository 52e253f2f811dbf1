/*
 * Implements the RC4 stream cipher: the constructor mixes the key into a 256-byte permutation, and
 * crypt draws keystream bytes from it and XORs them into the output, so the same call both
 * encrypts and decrypts. Permutation and counters carry over from call to call.
 */
package com.solvalio.pdf.writer;

public class Rc4Cipher implements Cloneable {

	private byte[] sbox = new byte[256];

	private short i;

	private short j;

	private Rc4Cipher(byte[] clone) {
		sbox = (byte[]) clone.clone();

		this.i = 0;
		this.j = 0;
	}

	public Rc4Cipher(byte[] key, int offset, int length) {
		this.i = 0;
		this.j = 0;

		for (int n = 0; n < 256; n++) {
			sbox[n] = (byte) n;
		}

		for (int n = 0; n < 256; n++) {
			byte temp = sbox[n];
			// During key setup i serves as the key index, wrapping at length, and it is reset to 0
			// afterwards.
			j = (short) ((j + temp + key[this.i + offset]) & 0xff);
			sbox[n] = sbox[j];
			sbox[j] = temp;
			if (++this.i >= length) {
				this.i = 0;
			}
		}

		this.i = 0;
		this.j = 0;
	}

	public synchronized void crypt(byte[] src, int srcOffset, byte[] dest, int destOffset, int len) {
		while (len-- > 0) {
			i = (short) ((i + 1) & 0xff);
			byte sboxi = sbox[i];
			j = (short) ((j + sboxi) & 0xff);
			byte sboxj = sbox[j];
			sbox[i] = sboxj;
			sbox[j] = sboxi;
			dest[destOffset++] = (byte) (src[srcOffset++] ^ sbox[(sboxi + sboxj) & 0xff]);
		}
	}

	public void crypt(byte[] src, byte[] dest) {
		crypt(src, 0, dest, 0, src.length);
	}

	public void crypt(byte[] src, byte[] dest, int length) {
		crypt(src, 0, dest, 0, length);
	}

	/**
	 * Copies the permutation with both counters at 0, so a clone taken before any crypt call
	 * yields the same keystream.
	 */
	public Object clone() {
		return new Rc4Cipher(this.sbox);
	}

}
