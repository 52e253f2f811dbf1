package com.solvalio.objects;

import com.solvalio.pdf.writer.CountingOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * A PdfObject represents a single PdfStream using the FLATEDECODE filter
 */
public class PdfFlateStream extends PdfDictionary {

	private static final String LENGTH = "Length";
	private static final String FLATE_DECODE = "FlateDecode";
	private static final String FILTER = "Filter";
	private byte[] data;

	/**
	 * @param data uncompressed stream data
	 */
	public PdfFlateStream(byte[] data){
		super();
		this.data= data;
	}

	@Override
	public void write(CountingOutputStream out, WriteContext writeContext) throws IOException {
		//set Length and Filter entries
		//write dictionary
		//write stream data bracketed by stream and endstream keywords
		
		//create a compressor for the stream
		
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(temp);
		dos.write(data);
		dos.flush();
		// Closing finishes the deflate stream; reading temp before this would miss the trailing
		// compressed bytes.
		dos.close();
		byte[] compressed = temp.toByteArray();
		//if the document is encrypted, encrypt the compressed stream
		if (writeContext.getEncryption() != null) {
			// Needs an assigned object number, since intValue is called on it.
			compressed = writeContext.getEncryption().encryptData(getObjectNumber().intValue(), compressed);
		}
		// Length is set from the final bytes, after compression and any encryption. Both entries
		// are put before the dictionary is written so they appear in it, and are replaced on each
		// write.
		put(LENGTH, new PdfInteger(compressed.length));
		put(FILTER, new PdfName(FLATE_DECODE));
		
		super.write(out, writeContext);		
		out.writeString("\nstream\n");
		out.write(compressed);
		out.writeString("\nendstream");
	}
}
