/*
 * Points at another PdfObject and writes it as an indirect reference, with the generation always
 * written as 0.
 */
package com.solvalio.objects;

import com.solvalio.pdf.writer.CountingOutputStream;
import java.io.IOException;

public class PdfReference extends PdfObject {

	private PdfObject target;
	
	/**
	 * reference to the object this points to
	 * @param obj
	 */
	public PdfReference(PdfObject obj){
		target = obj;
	}
	
	@Override
	public void write(CountingOutputStream out, WriteContext writeContext) throws IOException {
		// Uses the object number the target holds at the moment of writing, e.g. number 7 gives "7
		// 0 R".
		out.writeString(target.getObjectNumber() + " 0 R");
	}
	
	public PdfObject getTarget(){
		return target;
	}

}
