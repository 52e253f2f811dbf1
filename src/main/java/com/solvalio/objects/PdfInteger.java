/*
 * Wraps one int as a PDF number object: write emits its decimal text, and getValue or
 * getBoxedValue hand the same value back to callers.
 */
package com.solvalio.objects;

import com.solvalio.pdf.writer.CountingOutputStream;
import java.io.IOException;

public class PdfInteger extends PdfObject {

	private int value;
	
	public  PdfInteger(int intValue){
		value = intValue;
	}
	
	@Override
	public void write(CountingOutputStream out, WriteContext writeContext) throws IOException {
		out.writeString(Integer.toString(value));
	}

	/**
	 * Returns a new Integer wrapping the stored value on each call.
	 */
	public Object getBoxedValue() {
		return new Integer(value);
	}
	
	public int getValue(){
		return value;
	}
	
	@Override
	public String toString(){
		// Same text as write emits, e.g. -5 gives "-5".
		return Integer.toString(value);
	}


}
