package registration;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the registration and login service, a sign-in service that can't be had here:
 * a small HTTP server on localhost that answers every login (the registration_service URL)
 * with a new session and the user id as the profile's e-mail.
 */
public class RegistrationServer {
	public static final int PORT = 8765;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", RegistrationServer::login);
		server.start();
		return server;
	}

	private static void login(HttpExchange exchange) throws IOException {
		String user = null;
		String query = exchange.getRequestURI().getQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("user=")) {
				user = parameter.substring("user=".length());
			}
		}
		JsonObject profile = new JsonObject();
		profile.addProperty("email", user);
		JsonObject answer = new JsonObject();
		answer.addProperty("operationCode", 0);
		answer.addProperty("session", UUID.randomUUID().toString());
		answer.add("profile", profile);
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("registration stand-in listening on localhost:" + port);
	}
}
