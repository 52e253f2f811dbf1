package com.solvalio.pdf.writer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Growable byte store built from chunks. Only the last chunk, the active buffer, is partly filled
 * (up to count); every earlier chunk is full.
 */
public class ChunkedByteBuffer {
	private static final int CHUNK_SIZE = 5 * 1024;
	private byte[] buffer;
	private Vector chunks;
	private int count;

	public ChunkedByteBuffer() {
		buffer = new byte[CHUNK_SIZE];
		count = 0;
		chunks = new Vector();
		chunks.add(buffer);
	}

	/**
	 * @param size size of the first chunk
	 */
	public ChunkedByteBuffer(int size) {
		buffer = new byte[size];
		count = 0;
		chunks = new Vector();
		chunks.add(buffer);
	}

	public byte byteAt(int i) {
		int currentChunk = 0;
		while (true) {
			byte[] buf = (byte[])chunks.get(currentChunk);
			// Walks chunks up to the active one; bytes past count in it are not part of the
			// content.
			if (i < buf.length) {
				return buf[i];
			}
			i -= buf.length;
			currentChunk++;
		}
	}

	public int size() {
		// Example: 6000 bytes appended to a new buffer fill the 5120-byte first chunk and put 880
		// in a 10240-byte second chunk, giving 5120 + 880.
		int size = count;
		for (int i = 0; i < chunks.size() - 1; i++) {
			size += ((byte[])chunks.get(i)).length;
		}
		return size;
	}

	public void append(byte b) {
		if (count >= buffer.length) {
			// Each new chunk is twice the size of the previous one, so the number of chunks grows
			// only logarithmically.
			buffer = new byte[buffer.length * 2];
			count = 0;
			chunks.add(buffer);
		}
		buffer[count++] = b;
	}

	/**
	 * @param stream
	 * @throws IOException
	 */
	public void writeTo(OutputStream stream) throws IOException {
		for (int i = 0; i < chunks.size() - 1; i++) {
			stream.write((byte[])chunks.get(i));
		}
		// Only the first count bytes of the active buffer are content.
		if (count > 0) {
			stream.write(buffer, 0, count);
		}
	}

	public void append(byte[] data) {
		int start = 0;
		// One new chunk may still be too small, so this loops. Example: count 5000 of 5120 plus
		// 20000 bytes fills 120, then a whole 10240 chunk, then puts 9640 in a 20480 chunk.
		while (count + (data.length - start) > buffer.length) {
			//fill the buffer from where we left off
			int toFill = buffer.length - count;
			System.arraycopy(data, start, buffer, count, toFill);
			start += toFill;
			buffer = new byte[buffer.length * 2];
			count = 0;
			chunks.add(buffer);
		}
		//copy from where we left off to end to the buffer
		System.arraycopy(data, start, buffer, count, data.length - start);
		count += data.length - start;
	}

	public void append(byte[] data, int start, int count) {
		// The parameter count shadows the field; this.count is the fill level of the active
		// buffer.
		while (this.count + count > buffer.length) {
			//fill the buffer from where we left off
			int toFill = buffer.length - this.count;
			System.arraycopy(data, start, buffer, this.count, toFill);
			start += toFill;
			count -= toFill;
			buffer = new byte[buffer.length * 2];
			this.count = 0;
			chunks.add(buffer);
		}
		//copy from where we left off to end to the buffer
		System.arraycopy(data, start, buffer, this.count, count);
		this.count += count;
	}

	public byte[] toByteArray() {
		byte[] result = new byte[size()];
		int ptr = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			//note don't do the last one, that's our active working buffer and it's dirty beyond count
			byte[] chunk = (byte[])chunks.get(i);
			System.arraycopy(chunk, 0, result, ptr, chunk.length);
			ptr += chunk.length;
		}
		//finish with the active buffer which only writes to count
		System.arraycopy(buffer, 0, result, ptr, count);
		return result;
	}

	public byte[] firstBytes(int i) {
		byte[] result = new byte[i];
		int ptr = 0;
		int currentChunk = 0;
		while (ptr < i) {
			byte[] chunk = (byte[])chunks.get(currentChunk);
			// Whole chunks are copied while more than a chunk remains; the last chunk used
			// supplies only the remainder.
			if (i - ptr > chunk.length) {
				System.arraycopy(chunk, 0, result, ptr, chunk.length);
				ptr += chunk.length;
			} else {
				System.arraycopy(chunk, 0, result, ptr, i - ptr);
				ptr = i;
			}
			currentChunk++;
		}
		return result;
	}

}
