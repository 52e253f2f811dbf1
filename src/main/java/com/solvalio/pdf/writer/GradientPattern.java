package com.solvalio.pdf.writer;

import java.awt.GradientPaint;

/**
 * A pattern painted with a linear gradient.
 */
public class GradientPattern extends PdfPattern {

	public GradientPattern(String name, GradientPaint paint) {
		super(name, paint);
	}

	/**
	 * Equal when both end points, both colours and the cyclic flag match.
	 */
	public static boolean gradientsEqual(GradientPaint g1, GradientPaint g2) {
		return g1.getPoint1().equals(g2.getPoint1()) && g1.getPoint2().equals(g2.getPoint2())
				&& g1.getColor1().equals(g2.getColor1()) && g1.getColor2().equals(g2.getColor2())
				&& g1.isCyclic() == g2.isCyclic();
	}
}
