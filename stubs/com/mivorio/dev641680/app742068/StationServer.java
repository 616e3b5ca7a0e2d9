/*
 * Fakes radio stations over HTTP on the loopback address: handle serves a folder file matching the
 * path first, else statistics, a stream, a folder file or a generated playlist. Streams stay in
 * the shared listeners map until writing fails or stop clears running.
 */
package com.mivorio.dev641680.app742068;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stations the app plays: a small HTTP server on 127.0.0.1 with
 * endless silent MP3 streams (/stream/NAME, one listener while connected), SHOUTcast v1
 * statistics of those listeners (/7.html), .pls and .m3u playlists pointing at its streams
 * (/NAME.pls, /NAME.m3u) and files from a folder (/files/PATH). A file in the folder named like a
 * request path is served in place of the answer above.
 * Run: java stubs/com/mivorio/dev641680/app742068/StationServer.java [port] [folder]
 */
public class StationServer implements HttpHandler {
	public static final int PORT = 8721;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	/**
	 * One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, no data: 26 ms of silence.
	 */
	private static final byte[] SILENT_FRAME = new byte[417];
	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0xC4;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<HttpExchange, String>();
	private volatile int peak;
	private volatile String title = "";
	private volatile boolean running = true;

	private StationServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	public static StationServer start(int port, File folder) throws IOException {
		return new StationServer(port, folder);
	}

	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String host = "http://127.0.0.1:" + getPort();
			File override = folder != null ? inFolder(path) : null;
			if (override != null && override.isFile()) {
				sendFile(exchange, override);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
			} else if (path.startsWith("/stream/") && path.length() > 8) {
				stream(exchange, path.substring(8));
			} else if (path.startsWith("/files/")) {
				File file = folder != null ? inFolder(path.substring(6)) : null;
				if (file != null && file.isFile()) {
					sendFile(exchange, file);
				} else {
					send(exchange, 404, "text/plain", "Not found");
				}
			} else if (path.matches("/[^/]+\\.pls")) {
				String name = path.substring(1, path.length() - 4);
				send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\n"
						+ "File1=" + host + "/stream/" + name + "1\nTitle1=" + name + " 1\nLength1=-1\n"
						+ "File2=" + host + "/stream/" + name + "2\nTitle2=" + name + " 2\nLength2=-1\nVersion=2\n");
			} else if (path.matches("/[^/]+\\.m3u")) {
				String name = path.substring(1, path.length() - 4);
				send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
						+ "#EXTINF:-1," + name + " 1\n" + host + "/stream/" + name + "1\n"
						+ "#EXTINF:-1," + name + " 2\n" + host + "/stream/" + name + "2\n");
			} else {
				send(exchange, 404, "text/plain", "Not found");
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * current,status,peak,max,unique,bitrate,title; unique counts the listeners' addresses.
	 */
	private String stats() {
		Set<InetAddress> addresses = new HashSet<InetAddress>();
		for (HttpExchange listener : listeners.keySet()) {
			addresses.add(listener.getRemoteAddress().getAddress());
		}
		// Status is fixed at 1 and title is only the last opened stream name plus " live", whereas
		// a SHOUTcast server reports its real source state and current song.
		return listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + "," + BITRATE + "," + title;
	}

	private void stream(HttpExchange exchange, String name) throws IOException {
		// Plain HTTP with no icy- headers or metadata blocks, even when the client asks for
		// Icy-MetaData, unlike a SHOUTcast v1 server, which answers ICY 200 OK.
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		listeners.put(exchange, name);
		peak = Math.max(peak, listeners.size());
		title = name + " live";
		try {
			OutputStream out = exchange.getResponseBody();
			while (running) {
				for (int i = 0; i < 10; i++) {
					out.write(SILENT_FRAME);
				}
				out.flush();
				Thread.sleep(261);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left or the server stopped
		} finally {
			listeners.remove(exchange);
		}
	}

	private File inFolder(String path) throws IOException {
		File file = new File(folder, path);
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		String name = file.getName();
		String type = name.endsWith(".pls") ? "audio/x-scpls" : name.endsWith(".m3u") ? "audio/x-mpegurl"
				: URLConnection.guessContentTypeFromName(name);
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File folder = args.length > 1 ? new File(args[1]) : null;
		StationServer station = start(port, folder);
		System.out.println("Station on http://127.0.0.1:" + station.getPort() + "/");
	}
}
