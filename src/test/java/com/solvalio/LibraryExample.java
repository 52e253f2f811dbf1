/*
 * Builds a small page graph (a dictionary with a name, a literal string, a box array and a
 * reference to a compressed content stream) and writes it as indirect objects. It then appends the
 * cross-reference table, the startxref line and the end marker. main prints the result once
 * without and once with encryption.
 */
package com.solvalio;

import com.solvalio.objects.PdfArray;
import com.solvalio.objects.PdfDictionary;
import com.solvalio.objects.PdfEncryption;
import com.solvalio.objects.PdfFlateStream;
import com.solvalio.objects.PdfInteger;
import com.solvalio.objects.PdfName;
import com.solvalio.objects.PdfReal;
import com.solvalio.objects.PdfReference;
import com.solvalio.objects.PdfString;
import com.solvalio.objects.WriteContext;
import com.solvalio.pdf.writer.CountingOutputStream;
import com.solvalio.pdf.writer.XrefTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The README's example of the library: a few objects and a flate stream written as indirect
 * objects with their xref table, plainly and with standard security on.
 */
public class LibraryExample {

    /**
     * Null encryption writes the objects plainly.
     */
    public static String write(PdfEncryption encryption) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CountingOutputStream out = new CountingOutputStream(bytes);
        XrefTable xref = new XrefTable();
        WriteContext ctx = new WriteContext(1, encryption);

        PdfFlateStream content = new PdfFlateStream("BT /F1 12 Tf 72 712 Td (Hello) Tj ET".getBytes(StandardCharsets.US_ASCII));
        PdfArray box = new PdfArray();
        box.add(new PdfInteger(0));
        box.add(new PdfReal(612.5));
        PdfDictionary page = new PdfDictionary();
        page.put("Type", new PdfName("Page"));
        page.put("Title", new PdfString("Report (draft)".getBytes(StandardCharsets.US_ASCII), PdfString.LITERAL_FORMAT, page));
        page.put("MediaBox", box);
        page.put("Contents", new PdfReference(content));

        page.writeIndirect(out, xref, ctx);
        // The offset that xref.write returns is printed after startxref.
        long start = xref.write(out);
        out.writeString("startxref\n" + start + "\n%%EOF\n");
        out.flush();
        // ISO-8859-1 maps each byte to one char, so compressed or encrypted bytes come through
        // unchanged.
        return bytes.toString(StandardCharsets.ISO_8859_1.name());
    }

    public static void main(String[] args) throws IOException {
        System.out.println(write(null));
        System.out.println(write(new PdfEncryption("owner", "user", PdfEncryption.PERM_PRINT, "file-id")));
    }
}
