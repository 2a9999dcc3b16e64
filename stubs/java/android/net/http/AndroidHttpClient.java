// Stand-in for the two static gzip helpers of android.net.http.AndroidHttpClient (gone from current
// Android), written from their callers in this project.
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/** Asks the server for a gzip-compressed response. */
	public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
		request.addHeader("Accept-Encoding", "gzip");
	}

	/** The entity's content, unzipped when the response says Content-Encoding: gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		if (content == null) {
			return null;
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(content);
		}
		return content;
	}
}
