package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside servers the app's playlists name: a file server for remote tracks and
 * remote playlists, and an internet radio with its live stream (/stream) and its status page
 * (/7.html, the comma-separated form a stream server gives). It serves the real files under
 * stubs/server/files on localhost, on the port that the system property stub.port gives (8765,
 * the port the app's arrays name, by default).
 */
public final class StubServer {

	private static HttpServer server;

	private StubServer() {
	}

	/** Starts the server once per process; later calls return at once. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		int port = Integer.getInteger("stub.port", 8765);
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (BindException e) {
			// Each Robolectric sandbox of a test run loads its own copy of this class: the first
			// copy's server already serves the port.
			return;
		}
		server.createContext("/", StubServer::serve);
		server.start();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean stream = path.equals("/stream");
		File file = new File("stubs/server/files", stream ? "stream.wav" : path.substring(1));
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", stream ? "audio/mpeg" : type(file.getName()));
		// The live stream has no length: it is sent chunked.
		exchange.sendResponseHeaders(200, stream ? 0 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!"HEAD".equals(exchange.getRequestMethod())) {
				out.write(body);
			}
		}
	}

	private static String type(String name) {
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		}
		if (name.endsWith(".html")) {
			return "text/html";
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving stubs/server/files on port " + server.getAddress().getPort());
	}
}
