// Stand-in for the aacdecoder library's IcyURLStreamHandler: opens http and icy URLs over a plain
// socket and accepts both "ICY 200 OK" and HTTP status lines.
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens each URL through a raw socket: connect sends an HTTP/1.0 GET carrying the Host line and
 * every request property, then reads the status line, whose first word must be ICY or start with
 * HTTP/, and the header lines up to the blank one. Header names are kept lower-cased for
 * getHeaderField, and any status of 400 or more throws FileNotFoundException.
 */
public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected int getDefaultPort() {
		return 80;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new IcyURLConnection(url);
	}

	private static class IcyURLConnection extends URLConnection {
		private final Map<String, String> headers = new HashMap<String, String>();
		private InputStream in;

		IcyURLConnection(URL url) {
			super(url);
		}

		@Override
		public synchronized void connect() throws IOException {
			if (connected) return;
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()), getConnectTimeout());
			socket.setSoTimeout(getReadTimeout());
			StringBuilder request = new StringBuilder("GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\n");
			request.append("Host: ").append(url.getHost()).append("\r\n");
			for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
				for (String value : property.getValue()) {
					request.append(property.getKey()).append(": ").append(value).append("\r\n");
				}
			}
			OutputStream out = socket.getOutputStream();
			out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();

			in = new BufferedInputStream(socket.getInputStream());
			String status = readLine();
			String[] parts = status.split(" ", 3);
			if (parts.length < 2 || !(parts[0].equals("ICY") || parts[0].startsWith("HTTP/"))) {
				socket.close();
				throw new IOException("Not an ICY or HTTP response: " + status);
			}
			for (String line = readLine(); !line.isEmpty(); line = readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			connected = true;
			if (Integer.parseInt(parts[1]) >= 400) {
				socket.close();
				throw new FileNotFoundException(url + ": " + status);
			}
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return in;
		}

		@Override
		public String getHeaderField(String name) {
			try {
				connect();
			} catch (IOException e) {
				return null;
			}
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0) throw new IOException("Connection closed in the response head");
				if (c != '\r') line.write(c);
			}
			return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
		}
	}
}
