/*
 * Adapts an AWT font to the FontMetrics interface for a given render context: line metrics are
 * measured once over characters 0 to 255 and cached, while widths are measured on each call from
 * string bounds.
 */
package com.solvalio.pdf.writer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

public class PdfFontMetrics extends FontMetrics {

	private static final char[] ALL_CHARS = new char[256];
	static {
		for (int i = 0; i < ALL_CHARS.length; i++) {
			ALL_CHARS[i] = (char) i;
		}
	}

	private Font font;

	private FontRenderContext renderContext;

	private int ascent;

	private int descent;

	private int leading;

	public PdfFontMetrics(Font font, FontRenderContext ctx) {
		super(font);

		this.font = font;
		this.renderContext = ctx;

		// Ascent, descent and leading are truncated to int, so 11.8 becomes 11.
		LineMetrics metrics = font.getLineMetrics(ALL_CHARS, 0, ALL_CHARS.length, ctx);

		this.ascent = (int) metrics.getAscent();
		this.descent = (int) metrics.getDescent();
		this.leading = (int) metrics.getLeading();

	}

	public int charWidth(char ch) {
		Rectangle2D bounds = font.getStringBounds(String.valueOf(ch), renderContext);

		return (int) bounds.getWidth();
	}

	public int charsWidth(char data[], int off, int len) {
		// The third argument is an end index, not a length: off 2 with len 3 measures data[2]
		// through data[4].
		Rectangle2D bounds = font.getStringBounds(data, off, len + off, renderContext);

		return (int) bounds.getWidth();
	}

	public int getAscent() {
		return ascent;
	}

	public int getDescent() {
		return descent;
	}

	public int getLeading() {
		return leading;
	}

	public int getMaxAdvance() {
		Rectangle2D bounds = font.getMaxCharBounds(renderContext);

		return (int) bounds.getWidth();
	}

	/**
	 * The maximum values reuse the cached ascent and descent.
	 */
	public int getMaxAscent() {
		return ascent;
	}

	public int getMaxDescent() {
		return descent;
	}

	public int stringWidth(String str) {
		Rectangle2D bounds = font.getStringBounds(str, renderContext);

		return (int) bounds.getWidth();
	}

}
