// Stand-in for the aacdecoder library's MultiPlayer. It reads the stream for real on its own thread
// and reports its progress and ICY metadata; the audio is read, not decoded: decoding and the
// speaker are the device's part.
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {

	/** Audio that fills the buffer before the track counts as playing. */
	private static final int BUFFER_CAPACITY_MS = 1500;

	private final PlayerCallback callback;
	private boolean metadataEnabled;
	private Session session;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void setMetadataEnabled(boolean metadataEnabled) {
		this.metadataEnabled = metadataEnabled;
	}

	/** Stops what plays and reads the given stream on a new thread. */
	public synchronized void playAsync(String url) {
		stop();
		session = new Session(url);
		session.start();
	}

	public synchronized void stop() {
		if (session != null) {
			session.finish();
			session = null;
		}
	}

	private class Session extends Thread {
		private final String url;
		private volatile boolean stopped;
		private volatile InputStream in;

		Session(String url) {
			this.url = url;
		}

		void finish() {
			stopped = true;
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				// the reading thread ends either way
			}
		}

		@Override
		public void run() {
			try {
				URLConnection connection = new URL(url).openConnection();
				if (metadataEnabled) connection.setRequestProperty("Icy-MetaData", "1");
				in = connection.getInputStream();
				int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
				int bytesPerSecond = connection.getHeaderFieldInt("icy-br", 128) * 125;
				callback.playerStarted();
				byte[] buffer = new byte[4096];
				long total = 0;
				int untilMetadata = metaint;
				while (!stopped) {
					int n = in.read(buffer, 0, metaint > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
					if (n < 0) break;
					total += n;
					int bufferedMs = (int) Math.min(BUFFER_CAPACITY_MS, total * 1000 / bytesPerSecond);
					callback.playerPCMFeedBuffer(bufferedMs >= BUFFER_CAPACITY_MS, bufferedMs, BUFFER_CAPACITY_MS);
					if (metaint > 0 && (untilMetadata -= n) == 0) {
						readMetadata(in);
						untilMetadata = metaint;
					}
				}
				in.close();
			} catch (Throwable t) {
				if (!stopped) {
					callback.playerException(t);
					return;
				}
			}
			callback.playerStopped(0);
		}

		/** Reads one block: a length byte in units of 16, then pairs such as StreamTitle='...'; */
		private void readMetadata(InputStream in) throws IOException {
			byte[] block = new byte[in.read() * 16];
			new DataInputStream(in).readFully(block);
			String text = new String(block, StandardCharsets.UTF_8).trim();
			int start = 0;
			int equals;
			while ((equals = text.indexOf("='", start)) > 0) {
				int end = text.indexOf("';", equals);
				if (end < 0) end = text.length();
				if (!stopped) callback.playerMetadata(text.substring(start, equals).trim(), text.substring(equals + 2, end));
				start = end + 2;
			}
		}
	}
}
