/*
 * Holds raw bytes for a PDF string and writes them either as a parenthesised literal or as
 * angle-bracketed hex. When the write context has encryption, the bytes are first encrypted under
 * this string's own object number or, failing that, under the owner's number. The encrypted bytes
 * are what then get escaped or hex-encoded.
 */
package com.solvalio.objects;

import com.solvalio.pdf.writer.CountingOutputStream;
import java.io.IOException;

public class PdfString extends PdfObject {

	public static final int LITERAL_FORMAT = 0;
	public static final int HEX_FORMAT = 1;
	
	protected byte[] bytes;
	private int format;
	
	/**
	 * an object which can be used to retrieve an object number for the encryption key
	 */
	private PdfObject owner;
	
	public PdfString(byte[] value, int format, PdfObject owner){
		this.bytes = value;
		this.format=format;
		this.owner = owner;
	}
	
	@Override
	public void write(CountingOutputStream out, WriteContext writeContext) throws IOException {
		byte[] encoded = bytes;

		// With neither an object number of its own nor an owner, the bytes are written unencrypted
		// even when encryption is set.
		if (writeContext.getEncryption() != null) {
			if (getObjectNumber() != null) {
				encoded = writeContext.getEncryption().encryptData(getObjectNumber().intValue(), bytes);
			} else if (owner != null ){
				encoded = writeContext.getEncryption().encryptData(owner.getObjectNumber().intValue(), bytes);
			}
		}

		writeBytes(out, encoded);
	}

	protected void writeBytes(CountingOutputStream out, byte[] bytes) throws IOException {
		//write the bytes of the string in either format
		if (format == LITERAL_FORMAT) {
			out.write('(');
			for (int i = 0; i < bytes.length; i++) {
				// Parentheses and backslash get a backslash in front and then fall through to the
				// plain write below, e.g. ( becomes \(.
				if (bytes[i] == '(' || bytes[i] == ')' || bytes[i] == '\\') {
					out.write('\\');
				} else if (bytes[i] == '\n') {
					// Control characters are replaced by two-character escapes, and continue skips
					// the raw write of the original byte.
					out.writeString("\\n");
					continue;
				} else if (bytes[i] == '\r') {
					out.writeString("\\r");
					continue;
				} else if (bytes[i] == '\t') {
					out.writeString("\\t");
					continue;
				} else if (bytes[i] == '\b') {
					out.writeString("\\b");
					continue;
				} else if (bytes[i] == '\f') {
					out.writeString("\\f");
					continue;
				}
				out.write(bytes[i]);
			}
			out.write(')');
		} else {
			out.write('<');
			for (int i = 0; i < bytes.length; i++) {
				// Masking maps the signed byte to 0..255, e.g. -1 gives ff; toHexString drops
				// leading zeros, so values below 16 get a 0 first, e.g. 10 gives 0a.
				int value = 0xff & bytes[i];
				if (value < 16) {
					out.write('0');
				}
				out.writeString(Integer.toHexString(value));
			}
			out.write('>');
		}
	}

}
