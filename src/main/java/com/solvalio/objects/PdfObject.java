package com.solvalio.objects;

import java.io.IOException;
import com.solvalio.pdf.writer.CountingOutputStream;
import com.solvalio.pdf.writer.XrefTable;

public abstract class PdfObject {
	private Integer objectNumber = null;
	private long writeStartTime = -1;

	/**
	 * When an object is written indirectly, the start time of the write
	 * context is stored. This value is used to determine if the object has
	 * already been written in the current write.
	 * 
	 * @return the stored start time, or -1 if never written indirectly
	 */
	public long getWriteStartTime() {
		return writeStartTime;
	}

	/**
	 * Write the object to output stream, in its direct form.
	 * 
	 * @param out
	 *            The stream to be written to
	 * @param ctx
	 *            The context of the write
	 * @throws IOException
	 */
	public abstract void write(CountingOutputStream out, WriteContext ctx) throws IOException;

	/**
	 * Write the object as an indirect object: assign it the next object
	 * number from the context, write the objects it references directly,
	 * record its xref entry and then write the object itself.
	 * 
	 * @param ctx
	 * @throws IOException
	 */
	public final void writeIndirect(CountingOutputStream out, XrefTable xref, WriteContext ctx) throws IOException {
		objectNumber = new Integer(ctx.nextObjectNumberValue());
		writeStartTime = ctx.getStartTime();

		// write out any objects we reference directly
		writeResolved(out, xref, ctx);

		xref.addEntry(objectNumber.intValue(), out.getBytesWritten());

		// finally write the object itself
		out.writeString(objectNumber + " 0 obj\n"); //$NON-NLS-1$
		write(out, ctx);
		out.writeString("\nendobj\n"); //$NON-NLS-1$
	}

	public Integer getObjectNumber() {
		return objectNumber;
	}

	public void writeResolved(CountingOutputStream out, XrefTable xref, WriteContext ctx) throws IOException {

	}
}
