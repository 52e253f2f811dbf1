/*
 * A checked exception that carries only a message, for failed decoding.
 */
package com.solvalio.jbig2.error;

public class DecodeException extends Exception {

	public DecodeException(String message) {
		super(message);
	}
}
