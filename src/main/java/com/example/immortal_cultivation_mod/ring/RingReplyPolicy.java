package com.example.immortal_cultivation_mod.ring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * Sends one prepared request to the language model and turns its answer into a decision. The
 * model is asked for a JSON object {reply, action, memory}; an answer that is not one is taken as
 * plain speech with no action.
 */
public final class RingReplyPolicy {
    private static final int MAX_REPLY_LENGTH = 400;

    private RingReplyPolicy() {
    }

    /**
     * The future fails with ApiFailure on a non-2xx status and with IllegalArgumentException on an
     * empty reply, and any exception from RingApiProtocol.parse fails it too.
     */
    public static CompletableFuture<RingElderDecision> generateDecision(HttpClient client, HttpRequest request,
                                                                      RingAiConfig.Settings settings, String key) {
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new ApiFailure(response.statusCode());
                    }
                    String text = RingApiProtocol.parse(settings.protocol(), response.body());
                    return decide(text, key);
                });
    }

    /** Reads the model's text; the key is never repeated back to the player even if the model echoes it. */
    static RingElderDecision decide(String text, String key) {
        JsonObject object = findObject(text);
        String reply;
        RingElderDecision.Action action = RingElderDecision.Action.NONE;
        String memory = "";
        // Only an object whose reply is a JSON primitive counts, and a number or boolean is taken
        // as its text. Otherwise the whole text, braces included, is spoken with no action or
        // memory.
        if (object != null && object.has("reply") && object.get("reply").isJsonPrimitive()) {
            reply = object.get("reply").getAsString();
            if (object.has("action") && object.get("action").isJsonPrimitive()) {
                action = RingElderDecision.Action.parse(object.get("action").getAsString());
            }
            if (object.has("memory") && object.get("memory").isJsonPrimitive()) {
                memory = object.get("memory").getAsString();
            }
        } else {
            reply = text;
        }
        // Newlines stay so a reply can span lines, and all other control characters are removed.
        reply = redact(reply, key).replaceAll("[\\p{Cntrl}&&[^\\n]]", "").strip();
        // Memory is only redacted here, and the record's constructor cleans it through note.
        memory = redact(memory, key);
        // This check comes after stripping, so a reply made only of whitespace or control
        // characters fails as well.
        if (reply.isEmpty()) {
            throw new IllegalArgumentException("Empty reply");
        }
        if (reply.length() > MAX_REPLY_LENGTH) {
            int end = MAX_REPLY_LENGTH;
            if (Character.isHighSurrogate(reply.charAt(end - 1))) {
                end--;
            }
            // Unlike note, the cut text is not stripped again.
            reply = reply.substring(0, end);
        }
        return new RingElderDecision(reply, action, memory);
    }

    /** The JSON object in the text, also when the model wrapped it in a code fence or a sentence; null if none. */
    private static JsonObject findObject(String text) {
        // The first '{' to the last '}' spans a wrapped object: 'Here: {"reply":"Hi"} ok' parses
        // {"reply":"Hi"}. Two separate objects in one text span both and do not parse.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text.substring(start, end + 1));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static String redact(String text, String key) {
        // An empty key is skipped, because replacing it would insert *** between every character.
        return key == null || key.isEmpty() ? text : text.replace(key, "***");
    }

    /** The model's server answered with a non-success HTTP status. */
    public static final class ApiFailure extends RuntimeException {
        public final int status;

        public ApiFailure(int status) {
            super("Model API answered HTTP " + status);
            this.status = status;
        }
    }
}
