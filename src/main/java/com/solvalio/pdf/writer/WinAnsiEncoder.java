/*
 * Translates Unicode characters to single-byte WinAnsi codes using a fixed table of 25 characters,
 * each mapped to a code between 0x80 and 0x9F. Characters absent from the table pass through
 * unchanged, so every char from 0 to 0xFF is returned as is. mapString and mapChars apply mapChar
 * to each character in turn and return a new string or array of the same length.
 */
package com.solvalio.pdf.writer;

import java.util.Hashtable;

public class WinAnsiEncoder {

	/**
	 * Map of Unicode characters to their WinAnsi code values
	 */
	private static Hashtable CHAR_MAP;
	
	static {
		// Filled once when the class loads; keys and values are boxed Characters, so a lookup must
		// box the char the same way to find a match.
		CHAR_MAP = new Hashtable();
		CHAR_MAP.put(new Character('\u20ac'), new Character('\u0080'));
		CHAR_MAP.put(new Character('\u201a'), new Character('\u0082'));
		CHAR_MAP.put(new Character('\u0192'), new Character('\u0083'));
		CHAR_MAP.put(new Character('\u201e'), new Character('\u0084'));
		CHAR_MAP.put(new Character('\u2026'), new Character('\u0085'));
		CHAR_MAP.put(new Character('\u2020'), new Character('\u0086'));
		CHAR_MAP.put(new Character('\u2021'), new Character('\u0087'));
		CHAR_MAP.put(new Character('\u02c6'), new Character('\u0088'));
		CHAR_MAP.put(new Character('\u2030'), new Character('\u0089'));
		CHAR_MAP.put(new Character('\u0160'), new Character('\u008a'));
		CHAR_MAP.put(new Character('\u2039'), new Character('\u008b'));
		CHAR_MAP.put(new Character('\u0152'), new Character('\u008c'));
		CHAR_MAP.put(new Character('\u2018'), new Character('\u0091'));
		CHAR_MAP.put(new Character('\u2019'), new Character('\u0092'));
		CHAR_MAP.put(new Character('\u201c'), new Character('\u0093'));
		CHAR_MAP.put(new Character('\u201d'), new Character('\u0094'));
		CHAR_MAP.put(new Character('\u2022'), new Character('\u0095'));
		CHAR_MAP.put(new Character('\u2013'), new Character('\u0096'));
		CHAR_MAP.put(new Character('\u2014'), new Character('\u0097'));
		CHAR_MAP.put(new Character('\u02dc'), new Character('\u0098'));
		CHAR_MAP.put(new Character('\u2122'), new Character('\u0099'));
		CHAR_MAP.put(new Character('\u0161'), new Character('\u009a'));
		CHAR_MAP.put(new Character('\u203a'), new Character('\u009b'));
		CHAR_MAP.put(new Character('\u0153'), new Character('\u009c'));
		CHAR_MAP.put(new Character('\u0178'), new Character('\u009f'));
	}
	
	public static char mapChar(char source) {
		Character mapped = (Character)CHAR_MAP.get(new Character(source));
		if (mapped == null) {
			return source;
		}
		return mapped.charValue();
	}
	
	public static String mapString(String source) {
		// Capacity equals the input length because each character maps to exactly one character.
		StringBuffer result = new StringBuffer(source.length());
		for (int i = 0; i < source.length(); i++) {
			result.append(mapChar(source.charAt(i)));
		}
		return result.toString();
	}
	
	/**
	 * Builds a new array and leaves source untouched; a null source throws on reading its length.
	 */
	public static char[] mapChars(char[] source) {
		char[] result =  new char[source.length];
		for (int i = 0; i < source.length; i++) {
			result[i] = mapChar(source[i]);
		}
		return result;
	}
}
