package com.solvalio.pdf.writer;

import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * A pattern painted with a tiled image.
 */
public class TexturePattern extends PdfPattern {

	public TexturePattern(String name, TexturePaint paint) {
		super(name, paint);
	}

	/**
	 * Equal when the anchor rectangles match and the images have the same size and pixels.
	 */
	public static boolean texturesEqual(TexturePaint t1, TexturePaint t2) {
		if (!t1.getAnchorRect().equals(t2.getAnchorRect())) {
			return false;
		}
		BufferedImage i1 = t1.getImage();
		BufferedImage i2 = t2.getImage();
		if (i1.getWidth() != i2.getWidth() || i1.getHeight() != i2.getHeight()) {
			return false;
		}
		for (int y = 0; y < i1.getHeight(); y++) {
			for (int x = 0; x < i1.getWidth(); x++) {
				if (i1.getRGB(x, y) != i2.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
