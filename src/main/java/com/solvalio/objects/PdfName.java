/*
 * Holds a PDF name and writes it with a leading slash, encoding spaces. Equality and hashing use
 * only the stored string, so equal names match as map keys.
 */
package com.solvalio.objects;

import java.io.IOException;
import com.solvalio.pdf.writer.CountingOutputStream;

public class PdfName extends PdfObject {
	private String name;

	public PdfName(String name) {
		this.name = name;
	}

	/**
	 * PdfNames by convention are prefixed with a '/' character. Any spaces are
	 * coded using the '#20' hex representation.
	 */
	@Override
	public void write(CountingOutputStream out, WriteContext ctx) throws IOException {
		// Names without a space are written in one call. Otherwise each char is written singly so
		// that each space becomes #20; "My Font" is written as /My#20Font.
		if (name.indexOf(' ') == -1) {
			out.writeString('/' + name);
		} else {
			out.write('/');
			for (int i = 0; i < name.length(); i++) {
				if (name.charAt(i) != ' ') {
					out.write(name.charAt(i));
				} else {
					out.writeString("#20"); // space character //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof PdfName))
			return false;

		return name.equals(((PdfName) other).name);
	}

	public Object getBoxedValue() {
		return name;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
