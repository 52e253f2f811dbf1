/*
 * Static helpers for writing PDF values: reading a number from a loosely typed object, formatting
 * a date as a PDF date string, and writing text as a literal or hex string.
 */
package com.solvalio.pdf.writer;

import com.solvalio.objects.PdfInteger;
import com.solvalio.objects.PdfObject;
import com.solvalio.objects.PdfReal;
import com.solvalio.objects.PdfString;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PdfUtils {

	public static final int LITERAL_FORMAT = 0;

	public static final int HEX_FORMAT = 1;

	/**
	 * Reals are truncated, integers returned as they are, and anything else is parsed from its
	 * text; null or unparsable input gives 0, and "3.9" gives 3.
	 */
	public static int toInt(Object obj) {
		if (obj != null) {
			if (obj instanceof PdfReal) {
				return (int) ((PdfReal) obj).getValue();
			} else if (obj instanceof PdfInteger) {
				return ((PdfInteger) obj).getValue();
			} else {
				try {
					return Double.valueOf(obj.toString()).intValue();
				} catch (Exception ex) {
				}
			}
		}

		return 0;
	}

	public static PdfString pdfDate(Date d, PdfObject parent) {
		String s = "D:" + new SimpleDateFormat("yyyyMMddHHmmss").format(d);
		// Offset in seconds of the default time zone at that instant; 19800 becomes +05'30', and
		// zero gives Z00'00'.
		int gmtOffset = TimeZone.getDefault().getOffset(d.getTime()) / 1000;

		if (gmtOffset > 0)
			s += '+';
		else if (gmtOffset < 0) {
			s += '-';
			gmtOffset *= -1;
		} else
			s += 'Z';

		DecimalFormat df = new DecimalFormat("00");
		s += df.format(gmtOffset / 3600) + '\'';
		s += df.format((gmtOffset % 3600) / 60) + '\'';

		return new PdfString(s.getBytes(), PdfUtils.LITERAL_FORMAT, parent);
	}

	public static String formatString(String s, int dataFormat) {
		StringBuffer b = new StringBuffer();
		if (dataFormat == LITERAL_FORMAT) {
			b.append('(');
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				// Parentheses and backslash get a backslash before them; the named control
				// characters are replaced by their escapes and skip the plain append.
				if (ch == '(' || ch == ')' || ch == '\\')
					b.append('\\');
				else if (ch == '\n') {
					b.append("\\n");
					continue;
				} else if (ch == '\r') {
					b.append("\\r");
					continue;
				} else if (ch == '\t') {
					b.append("\\t");
					continue;
				} else if (ch == '\b') {
					b.append("\\b");
					continue;
				} else if (ch == '\f') {
					b.append("\\f");
					continue;
				}
				b.append(ch);
			}
			b.append(')');
		} else {
			b.append('<');
			for (int i = 0; i < s.length(); i++) {
				// Only the low 8 bits of each char are kept, written as two lower-case hex digits,
				// so a newline gives 0a.
				int ch = 0xFF & s.charAt(i);
				if (ch < 16)
					b.append('0');
				b.append(Integer.toHexString(ch));
			}
			b.append('>');
		}

		return b.toString();
	}
}
