// Stands in for the maker's web server, which serves the announcement and can't be had.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Serves the last announcement set, as properties text, at http://127.0.0.1:51880/announcement. */
public class AnnouncementServer {

	private static HttpServer server;
	private static String body = "id=1\ntype=both\ntitle=Welcome\ndetail1=Games run on a local server.\n"
			+ "detail2=Have fun.\nurl=\n";
	private static long modified = System.currentTimeMillis();

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 51880), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/announcement", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] bytes;
				SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				synchronized (AnnouncementServer.class) {
					bytes = body.getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(modified)));
				}
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
	}

	/** Sets the announcement served from now on: properties text with id, type, title, detail1, detail2, url. */
	public static synchronized void set(String properties) {
		body = properties;
		modified = System.currentTimeMillis();
	}
}
