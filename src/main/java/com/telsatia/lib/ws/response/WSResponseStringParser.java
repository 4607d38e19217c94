/*
 * Drains the stream in 4096-byte chunks into memory and decodes all the bytes as UTF-8 once at the
 * end, so a multibyte character split across two chunks still decodes correctly.
 */
package com.telsatia.lib.ws.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the response body as a String (UTF-8).
 */
public class WSResponseStringParser implements WSResponseParser {

	public Object parseContent(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 only at end of stream; this method does not close the stream.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
