package com.solvalio.objects;

import java.io.IOException;
import java.util.Vector;
import com.solvalio.pdf.writer.CountingOutputStream;
import com.solvalio.pdf.writer.XrefTable;

public class PdfArray extends PdfObject {
	private Vector elements = new Vector();

	public PdfObject get(int index) {
		return (PdfObject) elements.elementAt(index);
	}

	public void add(PdfObject obj) {
		elements.addElement(obj);
	}

	public void insert(PdfObject obj, int pos) {
		elements.insertElementAt(obj, pos);
	}

	@Override
	public void write(CountingOutputStream out, WriteContext ctx) throws IOException {
		out.write('[');

		for (int i = 0; i < elements.size(); i++) {
			PdfObject tmp = (PdfObject) elements.get(i);
			if (i > 0) {
				// a line break every 16 elements, otherwise a space
				int idx = i + 1;
				out.write((idx % 16 == 0) ? 10 : 32);
			}
			tmp.write(out, ctx);
		}
		out.write(']');
	}

	public void set(PdfObject object, int idx) {
		elements.set(idx, object);
	}

	/**
	 * Write indirectly any referenced objects contained in this array that
	 * have not been written in the current write; other elements resolve their
	 * own references.
	 * 
	 * @throws IOException
	 */
	@Override
	public void writeResolved(CountingOutputStream out, XrefTable xref, WriteContext ctx) throws IOException {
		for (int i = 0; i < elements.size(); i++) {
			PdfObject tmp = (PdfObject) elements.get(i);
			if (tmp instanceof PdfReference) {

				tmp = ctx.resolve(tmp);

				// if we havent written the object indirectly in this write yet, write it
				if (tmp.getWriteStartTime() != ctx.getStartTime())
					tmp.writeIndirect(out, xref, ctx);
			} else {
				tmp.writeResolved(out, xref, ctx);
			}
		}
	}

	public Object getElements() {
		return elements;
	}

	public int size() {
		return elements.size();
	}
}
