package com.solvalio.pdf.writer;

import com.solvalio.objects.PdfReference;

/**
 * Saves information about resources, including the resource name, character range and stream reference.
 */
public class ResourceEntry {

    /**
     * Resource name.
     */
    public String name;

    /**
     * Start character.
     */
    public int firstChar;

    /**
     * Last character.
     */
    public int lastChar;

    /**
     * Stream reference.
     */
    public PdfReference stream;
}
