/*
 * Wraps one boolean as a PDF object, written as the keyword true or false and readable raw, as a
 * new Boolean, or as a string.
 */
package com.solvalio.objects;

import java.io.IOException;
import com.solvalio.pdf.writer.CountingOutputStream;

public class PdfBoolean extends PdfObject {
	private boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public void write(CountingOutputStream out, WriteContext ctx) throws IOException {
		out.writeString(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Object getBoxedValue() {
		return new Boolean(value);
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}

}
