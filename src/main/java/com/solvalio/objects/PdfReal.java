/*
 * Wraps a double and writes it as a PDF number in plain decimal form.
 */
package com.solvalio.objects;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import com.solvalio.pdf.writer.CountingOutputStream;

public class PdfReal extends PdfObject {
	/**
	 * US symbols keep the decimal point a dot whatever the default locale. The pattern gives one
	 * to eight decimals, so 2 writes 2.0 and 1/3 writes 0.33333333.
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("0.0#######", //$NON-NLS-1$
			new DecimalFormatSymbols(Locale.US));

	private double value;

	public PdfReal(double value) {
		this.value = value;
	}

	@Override
	public void write(CountingOutputStream out, WriteContext ctx) throws IOException {
		out.writeString(FORMATTER.format(value));
	}

	public Object getBoxedValue() {
		return new Double(value);
	}

	public double getValue() {
		return value;
	}
}
