/*
 * Stores a rectangle as its lower-left corner plus a size, and writes it as a PDF array of its two
 * corners.
 */
package com.solvalio.objects;

import java.io.IOException;
import com.solvalio.pdf.writer.CountingOutputStream;

public class PdfRectangle extends PdfObject {
	private int left, bottom, width, height;

	public PdfRectangle(int left, int bottom, int width, int height) {
		this.left = left;
		this.bottom = bottom;
		this.width = width;
		this.height = height;
	}

	@Override
	public void write(CountingOutputStream out, WriteContext ctx) throws IOException {
		// The size is added to the corner, so (10, 20, 100, 50) is written as [10 20 110 70].
		out.writeString("[" + left + " " + bottom + " " + (left + width) + " " + (bottom + height) + "]");
	}

}
