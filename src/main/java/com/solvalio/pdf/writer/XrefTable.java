/*
 * Collects object offsets and writes them as a PDF cross-reference table in one subsection
 * starting at object 0, returning the position where the table begins.
 */
package com.solvalio.pdf.writer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Vector;

public class XrefTable {

	private Vector entries = new Vector();

	public int size() {
		return entries.size();
	}

	public long write(CountingOutputStream os) throws IOException {
		long xrefOffset = os.getBytesWritten();

		Collections.sort(entries);
		os.writeString("xref\n");
		os.writeString("0 " + (entries.size() + 1) + '\n');

		os.writeString("0000000000 65535 f \n");

		DecimalFormat df = new DecimalFormat("0000000000");
		for (int i = 0; i < entries.size(); i++) {
			XrefEntry e = (XrefEntry) entries.elementAt(i);

			// Each line is exactly 20 bytes with generation 0; entries are written in sorted order
			// with no gaps, so object numbers must run from 1 to N.
			os.writeString(df.format(e.getOffset()) + " 00000 n \n");
		}

		return xrefOffset;
	}

	public void addEntry(int objectNumber, long offset) {
		entries.addElement(new XrefEntry(objectNumber, offset));
	}
}
