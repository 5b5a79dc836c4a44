// A small local stand-in for a language-model server, speaking the OpenAI chat-completions protocol
// on localhost for the ring elder (ring/): it reads the request it gets and builds the answer from
// it (the last user message). Not OpenAI, and no model.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * POST {anything}/chat/completions with a JSON body holding "model" and "messages" answers with one
 * choice whose content is the JSON object the ring elder asks for: {"reply", "action", "memory"}.
 * The reply quotes the player's last message; the action and memory follow simple cues in it
 * ("gift"/"赐" asks for a gift, "滚"/"老不死" is an insult, "记住" asks to remember the rest).
 * A request without a bearer key gets 401, a malformed one 400.
 */
public final class RingElderModelServer implements AutoCloseable {
    private final HttpServer server;
    private final AtomicLong requests = new AtomicLong();

    private RingElderModelServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address; port 0 picks a free port. */
    public static RingElderModelServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RingElderModelServer model = new RingElderModelServer(http);
        http.createContext("/", model::handle);
        http.start();
        return model;
    }

    /** The endpoint to put in the ring config, e.g. http://localhost:PORT/v1/chat/completions. */
    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort() + "/v1/chat/completions";
    }

    public long requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Unlike OpenAI, any path prefix is accepted, and every method but POST gets 404
            // rather than 405.
            if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                send(exchange, 404, error("not found"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token passes here; OpenAI checks the key itself and answers 401
            // for an unknown one.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                send(exchange, 401, error("missing api key"));
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException malformed) {
                send(exchange, 400, error("malformed json"));
                return;
            }
            JsonArray messages = request.getAsJsonArray("messages");
            if (messages == null || !request.has("model")) {
                send(exchange, 400, error("model and messages are required"));
                return;
            }
            String lastUser = "";
            int turns = 0;
            for (JsonElement element : messages) {
                JsonObject message = element.getAsJsonObject();
                if ("user".equals(message.get("role").getAsString())) {
                    lastUser = message.get("content").getAsString();
                    turns++;
                }
            }
            long id = requests.incrementAndGet();
            JsonObject answer = new JsonObject();
            answer.addProperty("reply", reply(lastUser, turns));
            answer.addProperty("action", action(lastUser));
            answer.addProperty("memory", memory(lastUser));

            JsonObject content = new JsonObject();
            content.addProperty("role", "assistant");
            content.addProperty("content", answer.toString());
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", content);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // Unlike OpenAI's answer, this body has no "created" or "usage" field, and it echoes
            // the requested model name unchecked.
            JsonObject body = new JsonObject();
            body.addProperty("id", "standin-" + id);
            body.addProperty("object", "chat.completion");
            body.addProperty("model", request.get("model").getAsString());
            body.add("choices", choices);
            send(exchange, 200, body.toString());
        }
    }

    private static String reply(String said, int turns) {
        String quoted = said.length() > 60 ? said.substring(0, 60) + "…" : said;
        return "你说“" + quoted + "”，老夫听见了。这是你我第" + turns + "次说话。";
    }

    private static String action(String said) {
        String lower = said.toLowerCase(java.util.Locale.ROOT);
        if (said.contains("老不死") || said.contains("滚")) {
            return "refuse_rescue";
        }
        if (lower.contains("gift") || said.contains("赐")) {
            return "gift";
        }
        return "none";
    }

    private static String memory(String said) {
        int at = said.indexOf("记住");
        return at < 0 ? "" : "玩家说：" + said.substring(at + 2).strip();
    }

    private static String error(String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", inner);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs until stopped: java standin.RingElderModelServer [port]. */
    public static void main(String[] args) throws IOException {
        RingElderModelServer model = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Ring elder stand-in model at " + model.endpoint());
    }
}
