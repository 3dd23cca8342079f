/*
 * Sends GET and form POST requests through one pooled Apache HttpClient and returns text bodies or
 * decoded bitmaps. Every public method escapes its URL with escape and then calls request, which
 * returns the body only for status 200. Refused and timed-out connections surface as exceptions,
 * while other I/O errors and non-200 replies become null, so callers must handle both.
 */
package tsou.protocol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import tsou.bean.User;
import tsou.constant.NETWORK_CONST;

/**
 * The app's one HTTP client for the content server. Paths are relative to
 * NETWORK_CONST.port_serve; text comes back trimmed, and null means the request failed. It uses
 * the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
public class Protocol {
	private static final String TAG = "Protocol";

	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * Values are in milliseconds: ten seconds to connect, and twenty seconds of silence allowed on
	 * an open socket.
	 */
	private static final int READ_TIMEOUT = 20000;
	/** Longest side of a picture asked for with isLimitSize. */
	private static final int LIMIT_SIZE = 400;
	private static final String HEX = "0123456789ABCDEF";

	private static Protocol sInstance;

	private final CloseableHttpClient mClient;

	private Protocol() {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT)
				.setSocketTimeout(READ_TIMEOUT).build();
		// Plain http only: Android's own copies of Apache's SSL classes clash with the client's.
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Allows up to ten simultaneous connections to one host; further requests wait until a
		// connection is free.
		manager.setDefaultMaxPerRoute(10);
		mClient = HttpClients.custom().useSystemProperties().setConnectionManager(manager)
				.setDefaultRequestConfig(config).build();
	}

	public static synchronized Protocol getInstance(Context context) {
		// Synchronized so that two threads cannot build two clients with separate pools.
		if (sInstance == null) {
			sInstance = new Protocol();
		}
		return sInstance;
	}

	/** The server's reply to a path such as "Channel_List?cid=12". */
	public String getJsonData(String path) throws HttpHostConnectException, ConnectTimeoutException {
		byte[] body = request(new HttpGet(escape(NETWORK_CONST.port_serve + path)));
		return body == null ? null : new String(body, StandardCharsets.UTF_8).trim();
	}

	/** Reports the phone to the statistics host; the reply is the server's text. */
	public String getJsonIMEI(String url) throws HttpHostConnectException, ConnectTimeoutException {
		byte[] body = request(new HttpGet(escape(url)));
		return body == null ? null : new String(body, StandardCharsets.UTF_8).trim();
	}

	/** GET of a whole address; the text of the reply, or null. */
	public String getHttpGet(String url) throws IOException {
		byte[] body = request(new HttpGet(escape(url)));
		return body == null ? null : new String(body, StandardCharsets.UTF_8).trim();
	}

	/** Uploads the logged-in user's avatar (a Base64 PNG); nothing to do for null. */
	public String postUpLogo(String logo) throws IOException {
		if (logo == null) {
			return null;
		}
		HttpPost post = new HttpPost(escape(NETWORK_CONST.port_serve + "User_UpLogo"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// uid is read from the static User.sUserId at the moment of the call.
		params.add(new BasicNameValuePair("uid", User.sUserId));
		params.add(new BasicNameValuePair("logo", logo));
		// Form fields are URL-encoded as UTF-8, so Base64 characters such as + and / are
		// percent-escaped in the body.
		post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
		byte[] body = request(post);
		return body == null ? null : new String(body, StandardCharsets.UTF_8).trim();
	}

	/**
	 * A picture by its key: a whole address, or a path on the content server. With isLimitSize it
	 * is scaled down to at most LIMIT_SIZE a side. null on any failure.
	 */
	public Bitmap downloadBitmap(String key, boolean isLimitSize) {
		if (key == null || key.length() == 0) {
			return null;
		}
		// Keys without an http or https scheme are server paths; for example, "upload/a.jpg"
		// becomes port_serve + "upload/a.jpg".
		String url = key.startsWith("http://") || key.startsWith("https://") ? key
				: NETWORK_CONST.port_serve + key;
		byte[] data;
		try {
			data = request(new HttpGet(escape(url)));
		} catch (IOException e) {
			Log.v(TAG, "downloadBitmap " + key + ": " + e);
			return null;
		}
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (isLimitSize) {
			// The first decode reads only the dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int side = Math.max(options.outWidth, options.outHeight);
			options.inSampleSize = 1;
			// Doubles the sample size until the longest side fits; a 1000-pixel side tries 1
			// (1000) and 2 (500), then stops at 4 (250).
			while (side / options.inSampleSize > LIMIT_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The body of a 200 reply, or null; a refused or timed-out connection is thrown. */
	private byte[] request(HttpUriRequest request) throws HttpHostConnectException,
			ConnectTimeoutException {
		try {
			HttpResponse response = mClient.execute(request);
			try {
				int status = response.getStatusLine().getStatusCode();
				// The body is read before the status is checked, and the finally block consumes
				// any remainder, so the pooled connection can be reused either way.
				byte[] body = response.getEntity() == null ? null
						: EntityUtils.toByteArray(response.getEntity());
				if (status != HttpStatus.SC_OK) {
					Log.v(TAG, request.getURI() + " answered " + status);
					return null;
				}
				return body;
			} finally {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		} catch (HttpHostConnectException e) {
			// Both of these are IOException subclasses, so they have to be caught before the
			// IOException clause to be rethrown instead of logged.
			throw e;
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (IOException e) {
			Log.v(TAG, request.getURI() + ": " + e);
			return null;
		} catch (RuntimeException e) {
			// Unchecked errors from the client are logged and turned into null as well.
			Log.v(TAG, request.getURI() + ": " + e);
			return null;
		}
	}

	/**
	 * Percent-encodes (UTF-8) the characters a URL may not hold, such as Chinese text and spaces
	 * that the callers append raw, and leaves existing %XX escapes as they are.
	 */
	static String escape(String url) {
		StringBuilder out = new StringBuilder();
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			// A % counts as an escape only when two hex digits follow it; "%2F" stays as it is,
			// while a lone "%" becomes "%25" and "%zz" becomes "%25zz".
			boolean escaped = c == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2]);
			// Printable ASCII other than space and the listed characters passes through unchanged.
			// Everything else, including each UTF-8 byte of non-ASCII text, becomes %XX; for
			// example "a b" gives "a%20b", and "é" (bytes C3 A9) gives "%C3%A9".
			if (escaped || (c > 32 && c < 127 && "\"<>\\^`{|}%".indexOf(c) < 0)) {
				out.append((char) c);
			} else {
				// c >> 4 picks the high hex digit and c & 15 the low one, both upper case; space
				// (32) gives "%20".
				out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			}
		}
		return out.toString();
	}

	private static boolean isHex(byte b) {
		// Upper-casing lets lowercase digits, as in "%2f", count as escapes too.
		return HEX.indexOf(Character.toUpperCase((char) b)) >= 0;
	}
}
