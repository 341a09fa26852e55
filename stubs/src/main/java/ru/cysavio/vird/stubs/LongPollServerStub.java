package ru.cysavio.vird.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the long-poll server of the larger system, which is not part of this code. It
 * serves, on 127.0.0.1, the three calls that LongPollClient makes: register (a new client id),
 * async (400 for an unknown id, else the next message queued for the client, or an empty body
 * when the timeout passes) and disconnect (the id is forgotten).
 */
public class LongPollServerStub {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final long timeoutMillis;
	private final Map<String, BlockingQueue<String>> clients = new ConcurrentHashMap<String, BlockingQueue<String>>();

	public LongPollServerStub(int port, long timeoutMillis) throws IOException {
		this.timeoutMillis = timeoutMillis;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// async requests are held, so each request gets its own thread
		server.setExecutor(executor);
		server.createContext("/register", exchange -> {
			String id = UUID.randomUUID().toString();
			clients.put(id, new LinkedBlockingQueue<String>());
			System.out.println("Registered " + id);
			reply(exchange, 200, id);
		});
		server.createContext("/async", exchange -> {
			BlockingQueue<String> messages = clients.get(clientId(exchange));
			if (messages == null) {
				reply(exchange, 400, "");
				return;
			}
			try {
				String message = messages.poll(this.timeoutMillis, TimeUnit.MILLISECONDS);
				reply(exchange, 200, message == null ? "" : message);
			} catch (InterruptedException e) {
				exchange.close();
			}
		});
		server.createContext("/disconnect", exchange -> {
			String id = clientId(exchange);
			clients.remove(id);
			System.out.println("Disconnected " + id);
			reply(exchange, 200, "");
		});
	}

	private static String clientId(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("client-id=")) {
					return URLDecoder.decode(pair.substring("client-id=".length()), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Queues the message for every registered client.
	 */
	public void send(String message) {
		for (BlockingQueue<String> messages : clients.values()) {
			messages.add(message);
		}
	}

	/**
	 * Arguments: port [timeout in ms, 30000 by default]. Each line typed on standard input is
	 * queued for every registered client.
	 */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		LongPollServerStub stub = new LongPollServerStub(port, args.length > 1 ? Long.parseLong(args[1]) : 30000);
		stub.start();
		System.out.println("Long-poll server stub on http://127.0.0.1:" + port + "/ ; type a line to send it");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			stub.send(line);
		}
		stub.stop();
	}
}
