/*
 * One Robolectric test encrypts a 5000-byte file with an AES key and serves it through
 * StreamingHttpServer. It then requires the plain bytes back over HTTP, both in full and for open
 * and closed byte ranges, with matching status codes and Content-Range headers.
 */
package com.lanritro.ioutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.CipherOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingHttpServerTest {

	/**
	 * Checks the status and the Content-Range header (null when absent), then requires the body
	 * length to equal the declared Content-Length.
	 */
	private static byte[] get(String uri, String range, int expectedCode, String expectedContentRange) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		if (range != null) conn.setRequestProperty("Range", range);
		assertEquals(expectedCode, conn.getResponseCode());
		assertEquals(expectedContentRange, conn.getHeaderField("Content-Range"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			IOUtilities.copy(in, out);
		}
		assertEquals(conn.getContentLengthLong(), out.size());
		return out.toByteArray();
	}

	@Test
	public void servesAnEncryptedFileWholeAndFromARange() throws Exception {
		byte[] plain = new byte[5000];
		// A repeating byte pattern makes any offset error in a range visible.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
		String key = "0123456789abcdef";
		File file = File.createTempFile("clip", ".mp4");
		try (CipherOutputStream out = new CipherOutputStream(new FileOutputStream(file), IOUtilities.getEncAESCipher(key))) {
			out.write(plain);
		}
		StreamingHttpServer server = new StreamingHttpServer(file.getAbsolutePath(), key, RuntimeEnvironment.getApplication());
		server.start();
		try {
			// Decryption keeps the padding block, so the stream is as long as the file.
			byte[] whole = get(server.makeUri(), null, 200, null);
			assertEquals(file.length(), whole.length);
			assertArrayEquals(plain, Arrays.copyOf(whole, plain.length));
			assertArrayEquals(Arrays.copyOfRange(whole, 1234, whole.length),
					get(server.makeUri(), "bytes=1234-", 206, "bytes 1234-" + (whole.length - 1) + "/" + whole.length));
			// Range ends are inclusive: bytes=1234-1299 is 66 bytes, the same as
			// copyOfRange(whole, 1234, 1300).
			assertArrayEquals(Arrays.copyOfRange(whole, 1234, 1300),
					get(server.makeUri(), "bytes=1234-1299", 206, "bytes 1234-1299/" + whole.length));
		} finally {
			server.shutdown();
		}
	}
}
