/*
 * Decodes one chunked body whose hex sizes 5, 7 and A give 5+7+10 = 22 characters. It is read one
 * byte at a time and then through a 3-byte buffer, and both ways must give the same text.
 */
package com.telrelia.util.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ChunkedInputStreamTest {
	private static final byte[] BODY = "5\r\nhello\r\n7\r\n, world\r\nA\r\n from HTTP\r\n0\r\n\r\n".getBytes();

	@Test
	public void readsChunkedBodyWholeByteByByteAndInBlocks() throws Exception {
		ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(BODY));
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) sb.append((char) c);
		assertEquals("hello, world from HTTP", sb.toString());

		in = new ChunkedInputStream(new ByteArrayInputStream(BODY));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// This buffer is smaller than every chunk, so each chunk is split over several block
		// reads.
		byte[] buf = new byte[3];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) out.write(buf, 0, n);
		assertEquals("hello, world from HTTP", out.toString());
	}
}
