/*
 * Stand-in server for the two Umeng services that the stand-ins in stubs/java call, the feedback
 * service and the update service. It listens on this machine and keeps its data in one folder:
 *   update.properties   the newest version, edited by an operator: versionCode, versionName, notes, url
 *   feedback/ID.txt     one conversation a device: the server appends "user: ..." lines, an operator
 *                       reads them and appends "dev: ..." replies ("\n" for a line break)
 * Start: java stubs/server/com/umeng/stub/UmengStubServer.java [port, 8765] [folder, umeng-data]
 */
package com.umeng.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class UmengStubServer {

	public static HttpServer start(int port, Path folder) throws IOException {
		Path feedback = Files.createDirectories(folder.resolve("feedback"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/update", exchange -> {
			Path file = folder.resolve("update.properties");
			answer(exchange, 200, Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
		});
		server.createContext("/feedback/", exchange -> {
			String id = exchange.getRequestURI().getPath().substring("/feedback/".length());
			if (!id.matches("[A-Za-z0-9-]+")) {
				answer(exchange, 404, new byte[0]);
				return;
			}
			Path file = feedback.resolve(id + ".txt");
			synchronized (UmengStubServer.class) {
				if ("POST".equals(exchange.getRequestMethod())) {
					String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					String line = "user: " + text.replace("\\", "\\\\").replace("\n", "\\n") + "\n";
					Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
							StandardOpenOption.APPEND);
					answer(exchange, 200, new byte[0]);
					return;
				}
				StringBuilder devReplies = new StringBuilder();
				if (Files.exists(file)) {
					for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
						if (line.startsWith("dev: ")) {
							devReplies.append(line.substring("dev: ".length())).append('\n');
						}
					}
				}
				answer(exchange, 200, devReplies.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path folder = Paths.get(args.length > 1 ? args[1] : "umeng-data");
		start(port, folder);
		System.out.println("Umeng stand-in server on http://localhost:" + port + ", data in " + folder.toAbsolutePath());
	}
}
