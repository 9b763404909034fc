/*
 * Streams one HTTP response body to a local file on the worker thread and sends progress intents
 * as bytes arrive. Checks run before and during the transfer: the target file, the response code,
 * the content type, and the cancel flag before each read. An IOException or a cancel removes the
 * file being written.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, sending ACCEPT_HEADER. An existing file is
 * only replaced with OVERWRITE, and a response of one of the UNACCEPTABLE_MIME_TYPES is refused.
 * Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES) while bytes come in, then
 * DOWNLOADED, CANCELLED or ERROR; a file that is not downloaded whole is not kept.
 */
public class FileDownloader extends WorkerService {

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	Intent handle(Intent request) throws IOException {

		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));

		// Checked before any network traffic, so an existing file without OVERWRITE fails at once
		// and is kept.
		if(file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			throw new IOException(file + " exists");
		}

		send(result("DOWNLOADING", request));

		HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();

		try {

			connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

			// getResponseCode sends the request; any code but 200, 206 or 304 included, is an
			// error.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}

			String type = connection.getContentType();
			List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the part before ';' is compared, case-sensitively: audio/mpeg; charset=x is
			// checked as audio/mpeg.
			if(type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Refused " + type);
			}

			// -1 when the server sends no length, and TOTAL_BYTES is then -1.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 makes the first chunk always send a report.
			long reported = 0;

			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {

				byte[] buffer = new byte[8192];

				// The flag is read before each read, so a cancel stops the transfer within one
				// 8192-byte buffer.
				for(int n; !cancelled && (n = in.read(buffer)) >= 0; ) {

					out.write(buffer, 0, n);
					done += n;

					// At most four progress reports a second
					if(System.currentTimeMillis() - reported >= 250) {
						reported = System.currentTimeMillis();
						send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
					}

				}

			}

		} catch(IOException e) {
			// This also runs when OVERWRITE let an existing file stand and the request failed
			// before any byte was written, so that older file is deleted too.
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}

		if(cancelled) {
			file.delete();
			return result("CANCELLED", request);
		}

		return result("DOWNLOADED", request);

	}

}
