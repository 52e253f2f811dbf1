/*
 * Pairs a fixed name with a PDF object that each subclass supplies through getObject.
 */
package com.solvalio.pdf.writer;

import com.solvalio.objects.PdfObject;

public abstract class NamedObject {

    private String name;

    public NamedObject(String name) {
        this.name = name;
    }

    public abstract PdfObject getObject();

    public String getName() {
        return name;
    }
}
