/*
 * Checks a PDF writer and a Huffman decoder against results rebuilt independently. The PDF tests
 * render LibraryExample.write to a String and check its xref offsets, its deflated content stream,
 * and encryption values recomputed with the JDK's MD5 and ARCFOUR. The private helpers rc4, md5
 * and padded rebuild the revision-two security values, and raw and written turn a PdfObject into
 * its written bytes and then into the contents of a literal string. The other tests check the
 * library's own Md5 and Rc4Cipher, string and rectangle output, the WinAnsi mapping, a Huffman
 * table parsed from a hand-packed bit string, and paint equality.
 */
package com.solvalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvalio.huffman.BitReader;
import com.solvalio.huffman.ByteSource;
import com.solvalio.huffman.HuffmanTable;
import com.solvalio.huffman.SegmentHeader;
import com.solvalio.huffman.SegmentReader;
import com.solvalio.objects.PdfEncryption;
import com.solvalio.objects.PdfRectangle;
import com.solvalio.objects.PdfString;
import com.solvalio.objects.WriteContext;
import com.solvalio.pdf.writer.CountingOutputStream;
import com.solvalio.pdf.writer.Md5;
import com.solvalio.pdf.writer.PdfPattern;
import com.solvalio.pdf.writer.Rc4Cipher;
import com.solvalio.pdf.writer.WinAnsiEncoder;

import org.junit.Test;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LibraryTest {

    /**
     * The 32 fixed bytes that padded appends after a password, and that are encrypted under the
     * file key to give the expected U value.
     */
    private static final byte[] PADDING = {0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00,
            0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E,
            (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    /**
     * Reference RC4 from the JDK. RC4 is symmetric, so the same call would also decrypt what it
     * produced.
     */
    private static byte[] rc4(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return cipher.doFinal(data);
    }

    /**
     * Hashes the parts as one input, in the order given, so md5(a, b) equals the MD5 of a followed
     * by b.
     */
    private static byte[] md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    /**
     * Always yields 32 bytes: the password's bytes, then the first 32 - length bytes of PADDING.
     * For example, "user" gives 4 password bytes followed by PADDING[0..27]. Both copies use the
     * char count, so this needs one byte per char and at most 32 chars; a negative length makes
     * arraycopy throw.
     */
    private static byte[] padded(String password) {
        byte[] out = new byte[32];
        System.arraycopy(password.getBytes(), 0, out, 0, password.length());
        System.arraycopy(PADDING, 0, out, password.length(), 32 - password.length());
        return out;
    }

    @Test
    public void indirectObjectsAreWrittenWithAnXrefThatPointsAtThem() throws Exception {
        // Passing null writes the example with no encryption, so strings and offsets can be read
        // directly from the text.
        String pdf = LibraryExample.write(null);
        assertTrue(pdf, pdf.contains("/Title (Report \\(draft\\))"));
        assertTrue(pdf.contains("/MediaBox [0 612.5]"));
        // the stream is written before the page that refers to it, so the xref is not in file order
        Matcher entries = Pattern.compile("(\\d{10}) 00000 n ").matcher(pdf);
        // Xref entries start at object 1, so the offset in the nth in-use entry must point at "n 0
        // obj". After both entries have matched, the counter stands at 3.
        int object = 1;
        while (entries.find()) {
            int offset = Integer.parseInt(entries.group(1));
            assertTrue(pdf.startsWith(object + " 0 obj\n", offset));
            object++;
        }
        assertEquals(3, object);
        // The subsection covers object 0, the free head with generation 65535, plus the two
        // written objects.
        assertTrue(pdf.contains("xref\n0 3\n0000000000 65535 f \n"));
        assertTrue(pdf.contains("/Contents 2 0 R"));
    }

    @Test
    public void flateStreamsInflateBackAndCarryTheirLength() throws Exception {
        String pdf = LibraryExample.write(null);
        Matcher length = Pattern.compile("/Length (\\d+)").matcher(pdf);
        assertTrue(length.find());
        // Stream data begins right after "stream\n", and /Length gives its size in bytes.
        int start = pdf.indexOf("stream\n") + "stream\n".length();
        // ISO-8859-1 turns each char 0–255 back into a single byte, which recovers the binary
        // deflate data from the String.
        byte[] packed = pdf.substring(start, start + Integer.parseInt(length.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        // The inflated text is 36 chars long, so 100 bytes is enough; n is the count actually
        // produced.
        byte[] plain = new byte[100];
        int n = inflater.inflate(plain);
        assertEquals("BT /F1 12 Tf 72 712 Td (Hello) Tj ET", new String(plain, 0, n, StandardCharsets.US_ASCII));
        assertTrue(pdf.contains("\nendstream"));
    }

    @Test
    public void standardSecurityMatchesRevisionTwoAndEncryptsPerObject() throws Exception {
        // OR-ing 0xffffffc0 sets every bit from 7 up, and the mask clears bits 1 and 2. The result
        // is the negative P value the handler stores.
        int permissions = (PdfEncryption.PERM_PRINT | 0xffffffc0) & 0xfffffffC;
        // Expected O is the padded user password RC4-encrypted under the first 5 bytes of the MD5
        // of the padded owner password.
        byte[] owner = rc4(java.util.Arrays.copyOf(md5(padded("owner")), 5), padded("user"));
        // The file key is the first 5 bytes of the MD5 of the padded user password, O, P as four
        // little-endian bytes, and the file id.
        byte[] key = java.util.Arrays.copyOf(md5(padded("user"), owner,
                new byte[]{(byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24)},
                "file-id".getBytes()), 5);
        byte[] user = rc4(key, PADDING);

        PdfEncryption encryption = new PdfEncryption("owner", "user", PdfEncryption.PERM_PRINT, "file-id");
        // written removes literal-string escapes, so binary O and U can be compared byte for byte.
        assertArrayEquals(owner, written(encryption.get("O")));
        assertArrayEquals(user, written(encryption.get("U")));

        // The per-object key is the file key, plus object 7 as three low-first bytes and
        // generation 0 as two bytes, hashed. It is cut to 5 + 5 = 10 bytes.
        byte[] objectKey = java.util.Arrays.copyOf(md5(key, new byte[]{7, 0, 0, 0, 0}), 10);
        byte[] data = "secret text".getBytes();
        assertArrayEquals(rc4(objectKey, data), encryption.encryptData(7, data));
        String pdf = LibraryExample.write(encryption);
        // Once encrypted, the title must not appear in either plain or escaped form.
        assertFalse(pdf.contains("Report (draft)"));
        assertFalse(pdf.contains("Report \\(draft\\)"));
    }

    @Test
    public void permissionsSetTheHandlersBitsAndMissingPasswordsFollowTheStandard() throws Exception {
        // P is read back as signed decimal text: 0xffffffc0 | 4 | 16 = -64 + 20 = -44.
        PdfEncryption printCopy = new PdfEncryption("owner", "user", PdfEncryption.PERM_PRINT | PdfEncryption.PERM_COPY, "file-id");
        // bits 3 (print) and 5 (copy) on, 4 (modify) and 6 (annotate) off, 1 and 2 zero
        assertEquals(0xffffffc0 | 4 | 16, Integer.parseInt(new String(raw(printCopy.get("P")), StandardCharsets.US_ASCII)));

        // no open password is the empty one; no owner password is the open one
        PdfEncryption ownerOnly = new PdfEncryption("owner", null, PdfEncryption.PERM_PRINT, "file-id");
        PdfEncryption emptyUser = new PdfEncryption("owner", "", PdfEncryption.PERM_PRINT, "file-id");
        // U is derived from a key that includes O, so matching U also checks that the same key was
        // derived.
        assertArrayEquals(written(emptyUser.get("O")), written(ownerOnly.get("O")));
        assertArrayEquals(written(emptyUser.get("U")), written(ownerOnly.get("U")));
        PdfEncryption userOnly = new PdfEncryption(null, "user", PdfEncryption.PERM_PRINT, "file-id");
        PdfEncryption both = new PdfEncryption("user", "user", PdfEncryption.PERM_PRINT, "file-id");
        assertArrayEquals(written(both.get("O")), written(userOnly.get("O")));
        assertArrayEquals(written(both.get("U")), written(userOnly.get("U")));
    }

    /** An object's bytes as written directly. */
    private static byte[] raw(com.solvalio.objects.PdfObject object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CountingOutputStream out = new CountingOutputStream(bytes);
        object.write(out, new WriteContext(1, null));
        // Flushes so that every written byte has reached the array before it is read.
        out.flush();
        return bytes.toByteArray();
    }

    /** The bytes of a literal string as written, unescaped. */
    private static byte[] written(com.solvalio.objects.PdfObject string) throws Exception {
        byte[] raw = raw(string);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Skips the first and last byte, the parentheses around a literal string. A backslash
        // consumes the next byte: n, r, t, b and f become control chars, and any other byte, such
        // as '(' or '\\', stands for itself.
        for (int i = 1; i < raw.length - 1; i++) {
            if (raw[i] == '\\') {
                i++;
                plain.write(raw[i] == 'n' ? '\n' : raw[i] == 'r' ? '\r' : raw[i] == 't' ? '\t' : raw[i] == 'b' ? '\b' : raw[i] == 'f' ? '\f' : raw[i]);
            } else {
                plain.write(raw[i]);
            }
        }
        return plain.toByteArray();
    }

    @Test
    public void md5AndRc4MatchKnownVectors() throws Exception {
        Md5 md5 = new Md5();
        md5.update("abc".getBytes());
        // The library's Md5 must give the same digest as the JDK for the same input.
        assertArrayEquals(md5("abc".getBytes()), md5.digest());
        byte[] out = new byte[9];
        // The key is bytes 0 to 3 of "Key", and 9 plaintext bytes fill the 9-byte output.
        new Rc4Cipher("Key".getBytes(), 0, 3).crypt("Plaintext".getBytes(), out);
        assertArrayEquals(new byte[]{(byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3}, out);
    }

    @Test
    public void hexStringsWriteTwoDigitsAByte() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CountingOutputStream out = new CountingOutputStream(bytes);
        // Three bytes become six lowercase hex digits inside angle brackets, which the stream
        // counts as 8 bytes written.
        new PdfString(new byte[]{0x0a, (byte) 0xff, 0x41}, PdfString.HEX_FORMAT, null).write(out, new WriteContext(1, null));
        out.flush();
        assertEquals("<0aff41>", bytes.toString("US-ASCII"));
        assertEquals(8, out.getBytesWritten());
    }

    @Test
    public void aRectangleRunsFromItsCornerByItsSize() throws Exception {
        // With the corner at 0 0, the size is written as the upper corner.
        assertEquals("[0 0 612 792]", new String(raw(new PdfRectangle(0, 0, 612, 792)), StandardCharsets.US_ASCII));
    }

    @Test
    public void winAnsiWritesTheBulletAndTildeAtTheirOwnCodes() {
        // Bullet, small tilde and euro become the single chars 0x95, 0x98 and 0x80, while ASCII
        // and spaces pass through unchanged.
        assertEquals("\u0095 item \u0098 \u0080 A", WinAnsiEncoder.mapString("\u2022 item \u02dc \u20ac A"));
    }

    /** Appends count bits of value, most significant first. */
    private static void bits(StringBuilder stream, long value, int count) {
        // For example, value 2 with count 3 appends "010".
        for (int i = count - 1; i >= 0; i--) {
            stream.append((value >> i) & 1);
        }
    }

    /**
     * Pads with '0' up to a whole byte, then parses each 8 chars as base 2, most significant bit
     * first. For example, "101" becomes "10100000", which is 0xA0.
     */
    private static byte[] bytes(StringBuilder stream) {
        while (stream.length() % 8 != 0) {
            stream.append('0');
        }
        byte[] out = new byte[stream.length() / 8];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(stream.substring(i * 8, i * 8 + 8), 2);
        }
        return out;
    }

    @Test
    public void aParsedHuffmanTableDecodesRangesTheLowerRangeAndOutOfBand() throws Exception {
        // out-of-band, prefix lengths in 3 bits, range lengths in 2 bits; low 0, high 8
        StringBuilder lines = new StringBuilder();
        bits(lines, 1, 3); bits(lines, 2, 2); // 0..3: prefix length 1
        bits(lines, 2, 3); bits(lines, 2, 2); // 4..7: prefix length 2
        bits(lines, 3, 3); // lower range: length 3
        bits(lines, 4, 3); // upper range: length 4
        bits(lines, 4, 3); // out of band: length 4
        byte[] table = bytes(lines);
        // Byte 0 holds the flags and bytes 1 to 8 hold the low and high limits as big-endian ints,
        // followed by the table lines.
        byte[] segment = new byte[9 + table.length];
        // 1 | 4 | 16 = 21. Bit 0 marks out-of-band, bits 1–3 hold the prefix-length size minus 1
        // (2, so 3 bits), and bits 4–6 hold the range-length size minus 1 (1, so 2 bits).
        segment[0] = 1 | (2 << 1) | (1 << 4);
        // Only the last byte of the high limit is set, so high is 8 and low stays 0.
        segment[8] = 8;
        System.arraycopy(table, 0, segment, 9, table.length);
        HuffmanTable huffman = HuffmanTable.parse(new SegmentReader(), new SegmentHeader(segment.length), segment, 0);

        // Codes are assigned by prefix length: "0" for length 1, "10" for length 2, "110" for
        // length 3, and "1110" then "1111" for the two lines of length 4.
        StringBuilder stream = new StringBuilder();
        bits(stream, 0b0, 1); bits(stream, 2, 2);        // 2
        bits(stream, 0b10, 2); bits(stream, 1, 2);       // 5
        bits(stream, 0b110, 3); bits(stream, 2, 32);     // -1 - 2 = -3
        bits(stream, 0b1110, 4); bits(stream, 92, 32);   // 8 + 92 = 100
        bits(stream, 0b1111, 4);                         // out of band
        byte[] data = bytes(stream);
        BitReader in = new BitReader(new ByteSource(data, 0, data.length));
        boolean[] oob = new boolean[1];
        // Each call consumes one code and its range bits from the same reader, so the order of the
        // asserts follows the stream.
        assertEquals(2, huffman.decodeSymbol(in, oob));
        assertEquals(5, huffman.decodeSymbol(in, oob));
        assertEquals(-3, huffman.decodeSymbol(in, oob));
        assertEquals(100, huffman.decodeSymbol(in, oob));
        // None of the four values set the flag; only the final "1111" code does.
        assertFalse(oob[0]);
        huffman.decodeSymbol(in, oob);
        assertTrue(oob[0]);
    }

    @Test
    public void paintsCompareByContent() {
        assertTrue(PdfPattern.paintsEqual(new GradientPaint(0, 0, Color.RED, 5, 5, Color.BLUE, true),
                new GradientPaint(0, 0, Color.RED, 5, 5, Color.BLUE, true)));
        // The points and colours match and only the cyclic flag differs, which is enough to make
        // the paints unequal.
        assertFalse(PdfPattern.paintsEqual(new GradientPaint(0, 0, Color.RED, 5, 5, Color.BLUE, true),
                new GradientPaint(0, 0, Color.RED, 5, 5, Color.BLUE, false)));
        BufferedImage a = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        BufferedImage b = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // Two separate blank images compare equal, so textures are compared by their pixels;
        // changing one pixel makes them differ.
        assertTrue(PdfPattern.paintsEqual(new TexturePaint(a, new Rectangle(0, 0, 2, 2)), new TexturePaint(b, new Rectangle(0, 0, 2, 2))));
        b.setRGB(1, 1, 0xffffff);
        assertFalse(PdfPattern.paintsEqual(new TexturePaint(a, new Rectangle(0, 0, 2, 2)), new TexturePaint(b, new Rectangle(0, 0, 2, 2))));
    }
}
