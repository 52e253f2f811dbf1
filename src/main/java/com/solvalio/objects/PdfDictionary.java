package com.solvalio.objects;

import com.solvalio.pdf.writer.CountingOutputStream;
import com.solvalio.pdf.writer.XrefTable;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds named entries and writes them as a PDF dictionary; values must be PdfObjects, since every
 * read casts to PdfObject.
 */
public class PdfDictionary extends PdfObject {

	/**
	 * Entries of this dictionary, keyed by name
	 */
	protected Hashtable entries;
	
	/**
	 * Default constructor
	 */
	public PdfDictionary(){
		entries = new Hashtable();
	}
	
	/**
	 * Retrieve the <code>PdfObject</code> with the given <code>name</code> 
	 * @param name String name of the <code>PdfObject</code>
	 * @return PdfObject with given <code>name</code> in this dictionary or null if the named object is not present
	 */
	public PdfObject get(String name){
		return (PdfObject)entries.get(name);
	}

	@Override
	public void write(CountingOutputStream out, WriteContext writeContext) throws IOException {
		//write dictionary using << and >> and write each entry onto a newline
		out.writeString("<<\n");
		// Hashtable enumeration order is not specified, so the order of entries in the output can
		// differ between runs.
		for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
			String name = (String)keys.nextElement();
			PdfObject value = (PdfObject)entries.get(name);
			out.writeString("/" + name + " ");
			value.write(out, writeContext);
			out.writeString("\n");
		}
		out.writeString(">>");
	}

	public void put(String name, PdfObject object) {
		// Hashtable rejects a null name or object with a NullPointerException; use set(name, null)
		// or remove to drop an entry.
		entries.put(name, object);
	}

	public void set(String name, String value) {
		if (value != null) {
			// The dictionary is passed as owner, so under encryption the string is keyed by this
			// dictionary's object number. getBytes uses the platform default charset.
			entries.put(name, new PdfString(value.getBytes(), PdfString.LITERAL_FORMAT, this));
		} else {
			//a null value removes the entry
			if (entries.get(name) != null) {
				entries.remove(name);
			}
		}
	}

	protected void setEntries(Hashtable entries) {
		this.entries = entries;
	}

	@Override
	public void writeResolved(CountingOutputStream out, XrefTable xref, WriteContext writeContext) throws IOException {
		//referenced objects are written out unless already written; other entries are resolved themselves
		for (Enumeration keys = entries.keys(); keys.hasMoreElements(); ) {
			String name = (String)keys.nextElement();
			PdfObject value = (PdfObject)entries.get(name);
			if (value instanceof PdfReference) {
				PdfObject referent = writeContext.resolve(value);
				// A referent whose write start time equals the context's start time is skipped as already
				// written; any other referent is written here as a full object.
				if (referent.getWriteStartTime() == writeContext.getStartTime()) {
					//do nothing, we've already written this object
				} else {
					referent.writeIndirect(out, xref, writeContext);
				}
			} else {
				value.writeResolved(out, xref, writeContext);
			}
		}		
	}

	public void remove(String name) {
		if (entries.containsKey(name)) {
			entries.remove(name);
		}
	}
	
}
