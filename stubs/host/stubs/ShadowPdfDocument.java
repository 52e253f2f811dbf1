/*
 * STAND-IN for the host's native PDF writer, which Robolectric lacks (PdfDocument.startPage throws
 * "document is closed!" there): a Robolectric shadow of PdfDocument that draws each page on a
 * bitmap canvas and writes a PDF holding one image a page. Pixels are real only under NATIVE
 * graphics.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<Bitmap> pages = new ArrayList<>();
    private final List<Bitmap> open = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    /**
     * PdfDocument throws when the previous page is unfinished or the document is closed, but this
     * stub starts a page regardless and adds one more bitmap to open.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        open.add(bitmap);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * The page argument is ignored and the oldest open bitmap is finished, whereas PdfDocument
     * throws for a null, foreign or already finished page.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(open.remove(0));
    }

    /**
     * Does nothing, so pages stay and later calls still work; a closed PdfDocument throws on
     * further use.
     */
    @Implementation
    protected void close() {
    }

    /** Objects: 1 catalog, 2 page tree, then per page: page, content, image. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            int n = 3 + 3 * i;
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                    + " 0 R /Resources << /XObject << /Im" + i + " " + (n + 2) + " 0 R >> >> >>", null);
            object(pdf, offsets, null, ("q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q").getBytes(StandardCharsets.US_ASCII));
            byte[] rgb = new byte[w * h * 3];
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                page.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    rgb[(y * w + x) * 3] = (byte) (row[x] >> 16);
                    rgb[(y * w + x) * 3 + 1] = (byte) (row[x] >> 8);
                    rgb[(y * w + x) * 3 + 2] = (byte) row[x];
                }
            }
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8", rgb);
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** A dictionary, or a flate stream when data is given (its dictionary's opening in dict). */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) throws IOException {
        offsets.add(pdf.size());
        write(pdf, (offsets.size()) + " 0 obj\n");
        if (data == null) {
            write(pdf, dict);
        } else {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
                deflater.write(data);
            }
            write(pdf, (dict == null ? "<<" : dict) + " /Filter /FlateDecode /Length " + packed.size() + " >>\nstream\n");
            packed.writeTo(pdf);
            write(pdf, "\nendstream");
        }
        write(pdf, "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        pdf.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
