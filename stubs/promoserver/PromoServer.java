// Stand-in for the promo server that HouseAds.URLS names: a plain HTTP server that serves the files of a
// folder, for GET and POST alike, and answers 404 for a missing file. The sample folder is stubs/www.
// Run it by itself with: java stubs/promoserver/PromoServer.java FOLDER PORT
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PromoServer {

	private final File folder;
	private final HttpServer server;

	/** Starts serving the folder on the port; port 0 takes a free one. */
	public PromoServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		System.out.println("PromoServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ (body != null ? " 200" : " 404"));
		exchange.getRequestBody().readAllBytes();
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PromoServer server = new PromoServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("PromoServer: serving " + args[0] + " on port " + server.getPort());
	}
}
