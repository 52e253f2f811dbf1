/*
 * Builds a PDF graphics-state dictionary of type ExtGState with optional fill (ca) and stroke (CA)
 * alpha entries, tagged with a name kept in a field rather than in the dictionary.
 */
package com.solvalio.pdf.writer;

import com.solvalio.objects.PdfDictionary;
import com.solvalio.objects.PdfName;
import com.solvalio.objects.PdfReal;

public class ExtGStateDict extends PdfDictionary {

	private static final String FILL_ALPHA_KEY = "ca";

	private static final String STROKE_ALPHA_KEY = "CA";

	private String name;

	public ExtGStateDict(String name) {
		this.name = name;
		put("Type", new PdfName("ExtGState"));
	}

	public void setStrokeAlpha(double alpha) {
		put(STROKE_ALPHA_KEY, new PdfReal(alpha));
	}

	public void setFillAlpha(double alpha) {
		put(FILL_ALPHA_KEY, new PdfReal(alpha));
	}

	/**
	 * Two states match when both alphas match, and an absent entry counts as 1.0; the name and any
	 * other keys are ignored, so a state with no alpha entries equals one with both set to 1.0.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ExtGStateDict)) {
			return false;
		}
		ExtGStateDict extGState = (ExtGStateDict) obj;
		return extGState.getFillAlpha() == this.getFillAlpha() && extGState.getStrokeAlpha() == this.getStrokeAlpha();
	}

	public String getName() {
		return name;
	}

	public double getStrokeAlpha() {
		PdfReal strokeAlpha = (PdfReal) get(STROKE_ALPHA_KEY);
		if (strokeAlpha == null) {
			return 1.0;
		} else {
			return strokeAlpha.getValue();
		}
	}

	public double getFillAlpha() {
		PdfReal fillAlpha = (PdfReal) get(FILL_ALPHA_KEY);
		if (fillAlpha == null) {
			return 1.0;
		} else {
			return fillAlpha.getValue();
		}
	}
}
