/*
 * Carries the state of one write: the next object number to hand out, the encryption in use, and a
 * start time that marks objects written during it.
 */
package com.solvalio.objects;

public class WriteContext {
	private int nextObjectNumber;
	private PdfEncryption encryption;

	private long startTime; //time we started the write operation - used to detect newly added objects

	public WriteContext(int nextObjectNum, PdfEncryption enc) {
		nextObjectNumber = nextObjectNum;
		encryption = enc;
		startTime = System.currentTimeMillis();
	}

	public PdfObject resolve(PdfObject ref) {
		// Follows a chain of references to the first object that is not a reference. A null
		// argument or a null target gives null.
		while (ref != null) {
			if (!(ref instanceof PdfReference))
				break;
			ref = ((PdfReference) ref).getTarget();
		}
		return ref;
	}

	public PdfEncryption getEncryption() {
		return encryption;
	}

	public int nextObjectNumberValue() {
		// Returns the current number and then increments it, so each call hands out the next
		// number.
		return nextObjectNumber++;
	}

	public long getStartTime() {
		return startTime;
	}
}
