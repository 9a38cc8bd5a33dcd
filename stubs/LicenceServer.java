// Stand-in for the licence server, which is not part of this library: it always refuses.
// Run: java stubs/LicenceServer.java PORT, then point the library at it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class LicenceServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestURI());
			byte[] body = ("refused " + exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Licence server stand-in on " + start(Integer.parseInt(args[0])).getAddress());
	}
}
