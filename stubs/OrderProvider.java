/*
 * Stand-in for the outside order provider (t_vcode rows with sp_id 4) and for the receiver that
 * VcodeService.task notifies; not the real services.
 * Run with the JDK alone: java stubs/OrderProvider.java PORT ORDERS
 *   GET  /available               answers {"status":1,"frequency":ORDERS}, or status 0 when ORDERS is 0
 *   POST /app/channelReceiver.do  logs the request body and answers ok
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Serves two loopback contexts on the given port; the order count is fixed at start, and the
 * /available query string is only printed and never changes the answer.
 */
public class OrderProvider {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		int orders = Integer.parseInt(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/available", ex -> {
			System.out.println("[available] " + ex.getRequestURI());
			answer(ex, "{\"status\":" + (orders > 0 ? 1 : 0) + ",\"frequency\":" + orders + "}");
		});
		server.createContext("/app/channelReceiver.do", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				body.write(b);
			System.out.println("[receiver] " + ex.getRequestMethod() + " " + body.toString("UTF-8"));
			answer(ex, "ok");
		});
		server.start();
		System.out.println("serving 127.0.0.1:" + port + " with " + orders + " orders");
	}

	private static void answer(HttpExchange ex, String text) throws java.io.IOException {
		byte[] res = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, res.length);
		OutputStream out = ex.getResponseBody();
		out.write(res);
		out.close();
	}
}
