/*
 * Stand-in for the Lordefen server's POST /api/documents.create, on this machine, JDK only. It
 * accepts requests that carry the Bearer token it was started with and a JSON object body with a
 * collectionId, keeps each document body it is sent, and answers {"data":{"id":...}} with a new
 * id; a wrong token gets 401 and a bad body 400.
 *
 * Run: java -cp target/classes com.lordefen.server.LordefenServer [port] [token]
 */
package com.lordefen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LordefenServer {
  private final HttpServer server;
  private final String token;
  /** The body of each document created, as it was sent. */
  public final List<String> documents = new CopyOnWriteArrayList<>();

  public LordefenServer(int port, String token) throws IOException {
    this.token = token;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/documents.create", this::create);
    server.start();
  }

  /** The address to give the share context as its baseUrl. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void create(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (!"POST".equals(exchange.getRequestMethod())) {
      answer(exchange, 405, "{\"ok\":false,\"error\":\"method_not_allowed\"}");
    } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      answer(exchange, 401, "{\"ok\":false,\"error\":\"authentication_required\"}");
    } else if (!body.startsWith("{") || !body.endsWith("}") || !body.contains("\"collectionId\":\"")) {
      answer(exchange, 400, "{\"ok\":false,\"error\":\"validation_error\"}");
    } else {
      String id = UUID.randomUUID().toString();
      documents.add(body);
      answer(exchange, 200, "{\"ok\":true,\"data\":{\"id\":\"" + id + "\"}}");
    }
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> env = System.getenv();
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    String token = args.length > 1 ? args[1] : env.getOrDefault("LORDEFEN_TOKEN", "dev-token");
    LordefenServer server = new LordefenServer(port, token);
    System.out.println("Lordefen server stand-in at " + server.baseUrl() + ", token " + token);
  }
}
