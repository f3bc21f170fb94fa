// Stand-in for the radio's servers: the feed host that the code names (api.radio.example, port 80,
// pointed at this machine by stubs/hosts) and the stations' ICY streams. Feeds come from the data
// files in stubs/data; each stream's StreamTitle blocks take playlist.txt's lines in turn.
package com.drasator.apps.radio.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RadioServer {

	static final File DATA = new File("stubs/data");
	static final File STATIONS = new File(DATA, "stations.xml");
	static final File TEST_STATIONS = new File(DATA, "test-stations.xml");
	static final File PLAYLIST = new File(DATA, "playlist.txt");

	private static final int METAINT = 8192;
	private static final int BITRATE_KBPS = 128;
	private static final int BLOCKS_PER_SONG = 10;

	private static boolean started;

	/** Serves on port 80 of this machine until the JVM ends; a second call does nothing. */
	public static synchronized void start() throws IOException {
		if (started) return;
		final ServerSocket server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
		started = true;
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						daemon(new Runnable() {
							public void run() {
								serve(socket);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "radio-server");
		thread.setDaemon(true);
		thread.start();
	}

	private static void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String path = readLine(in).split(" ")[1];
			boolean metadata = false;
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				metadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
			}
			OutputStream out = socket.getOutputStream();
			String dir = path.replaceAll("\\?.*", "");
			if (dir.equals("/getAppStationFeed/")) {
				send(out, "200 OK", Files.readAllBytes(STATIONS.toPath()));
			} else if (dir.equals("/getTESTAppStationFeed/")) {
				send(out, "200 OK", Files.readAllBytes(TEST_STATIONS.toPath()));
			} else if (dir.equals("/getAppStationFeedUpdate/")) {
				send(out, "200 OK", ("<LastUpdate>" + lastUpdate() + "</LastUpdate>").getBytes(StandardCharsets.UTF_8));
			} else if (dir.startsWith("/stream/")) {
				stream(out, metadata);
			} else {
				send(out, "404 Not Found", new byte[0]);
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** The station data's last change, in the pattern that LastUpdateParser reads. */
	static String lastUpdate() {
		long changed = Math.max(STATIONS.lastModified(), TEST_STATIONS.lastModified());
		return new SimpleDateFormat("EEE MMM d kk:mm:ss ZZZ yyyy", Locale.US).format(new Date(changed));
	}

	private static void send(OutputStream out, String status, byte[] body) throws IOException {
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-Length: " + body.length + "\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** Paced filler audio with a metadata block every METAINT bytes, a new song every few blocks. */
	private static void stream(OutputStream out, boolean metadata) throws Exception {
		List<String> playlist = Files.readAllLines(PLAYLIST.toPath(), StandardCharsets.UTF_8);
		String head = "ICY 200 OK\r\nicy-name: Radio\r\nicy-br: " + BITRATE_KBPS + "\r\ncontent-type: audio/aacp\r\n"
				+ (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		// The audio is all zero bytes rather than encoded AAC as a real station sends, so only the
		// pacing and the metadata blocks carry meaning for the client.
		byte[] audio = new byte[METAINT];
		long blockMillis = METAINT * 8L / BITRATE_KBPS;
		for (int block = 0; ; block++) {
			Thread.sleep(blockMillis);
			out.write(audio);
			if (metadata) {
				String title = block % BLOCKS_PER_SONG == 0 ? "StreamTitle='" + playlist.get(block / BLOCKS_PER_SONG % playlist.size()) + "';" : "";
				byte[] text = title.getBytes(StandardCharsets.UTF_8);
				byte[] padded = new byte[(text.length + 15) / 16 * 16];
				System.arraycopy(text, 0, padded, 0, text.length);
				out.write(padded.length / 16);
				out.write(padded);
			}
			out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c >= 0; c = in.read()) {
			if (c != '\r') line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
