/*
 * Buffers output to a wrapped stream while counting every byte passed to the write methods, so
 * callers can read the logical file position before anything is flushed.
 */
package com.solvalio.pdf.writer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends BufferedOutputStream {

	private long bytesWritten = 0;

	public CountingOutputStream(OutputStream os) {
		super(os);
	}

	public CountingOutputStream(OutputStream os, int size) {
		super(os, size);
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public void writeString(String str) throws IOException {
		write(str.getBytes(), 0, str.length());
	}

	public void write(int b) throws IOException {
		bytesWritten++;
		super.write(b);
	}

	public void write(byte b[], int off, int len) throws IOException {
		// The count is taken on entry, so bytes still held in the buffer are included.
		bytesWritten += len;
		super.write(b, off, len);
	}
}
