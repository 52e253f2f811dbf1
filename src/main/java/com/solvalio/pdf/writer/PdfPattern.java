/*
 * Base PDF dictionary for a pattern, typed Pattern, that keeps the name it is referenced by and
 * the AWT paint it was made from.
 */
package com.solvalio.pdf.writer;

import com.solvalio.objects.PdfDictionary;
import com.solvalio.objects.PdfName;

import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;

public class PdfPattern extends PdfDictionary {

	protected static final String TYPE_KEY = "Type";
	protected static final String PATTERN_TYPE_KEY = "PatternType";

	protected String patternName;
	protected Paint paint;

	protected PdfPattern(String name, Paint paint) {
		this.patternName = name;
		this.paint = paint;
		put(TYPE_KEY, new PdfName("Pattern"));
	}

	/**
	 * Gradient pairs and texture pairs go to their pattern classes' own tests; any other pair,
	 * including mixed kinds, falls back to p1.equals(p2).
	 */
	public static boolean paintsEqual(Paint p1, Paint p2) {
		if (p1 instanceof GradientPaint && p2 instanceof GradientPaint) {
			return GradientPattern.gradientsEqual((GradientPaint) p1, (GradientPaint) p2);
		} else if (p1 instanceof TexturePaint && p2 instanceof TexturePaint) {
			return TexturePattern.texturesEqual((TexturePaint) p1, (TexturePaint) p2);
		}
		return p1.equals(p2);
	}

	public String getPatternName() {
		return patternName;
	}

	public Paint getPaint() {
		return paint;
	}

}
