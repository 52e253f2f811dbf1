/*
 * Pairs an object number with its byte offset in the output file; entries sort by object number
 * alone.
 */
package com.solvalio.pdf.writer;

public class XrefEntry implements Comparable {

	private long offset;

	private int objectNumber;

	public XrefEntry(int objectNumber, long offset) {
		this.objectNumber = objectNumber;
		this.offset = offset;
	}

	public long getOffset() {
		return this.offset;
	}

	public int getObjectNumber() {
		return this.objectNumber;
	}

	public int compareTo(Object o) {
		if (o instanceof XrefEntry) {
			XrefEntry compareObj = (XrefEntry) o;
			if (getObjectNumber() < compareObj.getObjectNumber()) {
				return -1;
			} else if (getObjectNumber() > compareObj.getObjectNumber()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			// Any other argument type is rejected rather than compared.
			throw new ClassCastException();
		}
	}

}
