// Base of Neko's two stand-in HTTP services (AIService, MemoryServer): answers JSON POST requests on
// this machine's loopback address.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Every request is answered with a JSON body: a non-POST request gets 405, and a body that fails
 * to parse or an answer that throws gets 400 with the message under "error".
 */
abstract class JsonService {
    private final HttpServer http;

    /** Port 0 takes a free port. */
    JsonService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Fills the response for one request and returns its HTTP status. */
    abstract int answer(HttpExchange exchange, JsonObject request, JsonObject response);

    private void exchange(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        int status;
        try {
            status = exchange.getRequestMethod().equals("POST")
                    ? answer(exchange, JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(), response)
                    : 405;
        } catch (RuntimeException e) {
            status = 400;
            response.addProperty("error", String.valueOf(e.getMessage()));
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
