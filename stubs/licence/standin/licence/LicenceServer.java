// Stand-in for the licence key server that com.telverel.util.KeyClientV2 calls: it refuses every request.
package standin.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Listens on 127.0.0.1 and answers every request (register, deregister, reginfo, anything else)
 * with code 404, "Not found, serial number does not exist." as RegistrationManagerV2.Error names
 * it, so no serial number is ever registered. Prints one line per request.
 *
 * Run: java standin.licence.LicenceServer [port] (none or 0 = a free port, printed at start), then
 * start the app with -Dkeyserver.url=http://127.0.0.1:PORT. In-process: new LicenceServer(0),
 * start(), getPort(), stop().
 */
public class LicenceServer {
	public static final int REFUSAL_CODE = 404;
	private static final String REFUSAL = "{\"code\":" + REFUSAL_CODE
			+ ",\"message\":\"Not found, serial number does not exist.\",\"data\":[]}";

	private final HttpServer mServer;

	public LicenceServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::refuse);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	private void refuse(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				.replaceAll("\\s+", " ").trim();
		System.out.println("licence: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
				+ " " + body + " -> refused " + REFUSAL_CODE);
		byte[] reply = REFUSAL.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(REFUSAL_CODE, reply.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(reply);
		}
	}

	public static void main(String[] args) throws IOException {
		LicenceServer server = new LicenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("licence: listening on 127.0.0.1:" + server.getPort()
				+ " (app setting: -D" + "keyserver.url=http://127.0.0.1:" + server.getPort() + ")");
	}
}
