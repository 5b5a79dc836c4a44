/*
 * Turns validated ring AI settings into an HTTP request for one of three chat API formats, and
 * extracts the reply text from the matching response format. request() validates the settings,
 * derives the URL and auth header for the protocol, and posts the JSON from body(). body() lays
 * out the system prompt, the stored question/answer history and the new question in that API's
 * message structure. parse() turns a raw response body into bounded plain text.
 */
package com.example.immortal_cultivation_mod.ring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class RingApiProtocol {
    private RingApiProtocol() {}

    public static HttpRequest request(RingAiConfig.Settings settings, String key,
                                      String profile, ListTag history, String question) {
        RingAiConfig.Settings valid = RingAiConfig.validate(settings);
        String endpoint = valid.endpoint();
        if (valid.protocol() == RingAiConfig.Protocol.GEMINI) {
            // The model goes into the URL path, so only letters, digits, dot, underscore and
            // hyphen are allowed. Trailing slashes are removed first, so an endpoint ending in
            // /v1beta/ with model m-1 becomes /v1beta/models/m-1:generateContent.
            if (!valid.model().matches("[A-Za-z0-9._-]+")) throw new IllegalArgumentException("Invalid Gemini model");
            endpoint = endpoint.replaceAll("/+$", "") + "/models/" + valid.model() + ":generateContent";
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(Duration.ofSeconds(35))
                .header("Content-Type", "application/json");
        switch (valid.protocol()) {
            case OPENAI -> request.header("Authorization", "Bearer " + key);
            case ANTHROPIC -> request.header("x-api-key", key).header("anthropic-version", "2023-06-01");
            case GEMINI -> request.header("x-goog-api-key", key);
        }
        return request.POST(HttpRequest.BodyPublishers.ofString(
                body(valid, profile, history, question))).build();
    }

    public static String body(RingAiConfig.Settings settings, String profile,
                              ListTag history, String question) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        boolean gemini = settings.protocol() == RingAiConfig.Protocol.GEMINI;
        // GEMINI sends the system prompt as a role-less systemInstruction and caps output at 768
        // tokens. ANTHROPIC uses a top-level system field and OPENAI a leading system message,
        // both with max_tokens 512 and the model name in the body.
        if (gemini) {
            body.add("systemInstruction", content(null, profile, true));
            JsonObject generation = new JsonObject();
            generation.addProperty("maxOutputTokens", 768);
            body.add("generationConfig", generation);
        } else {
            body.addProperty("model", settings.model());
            if (settings.protocol() == RingAiConfig.Protocol.ANTHROPIC) {
                body.addProperty("max_tokens", 512);
                body.addProperty("system", profile);
            } else {
                body.addProperty("max_tokens", 512);
                // store=false is added only when the endpoint host is api.openai.com, so other
                // compatible servers never receive that field.
                if ("api.openai.com".equalsIgnoreCase(URI.create(settings.endpoint()).getHost()))
                    body.addProperty("store", false);
                messages.add(content("system", profile, false));
            }
        }
        // Each CompoundTag turn becomes a user message from Question followed by an assistant
        // message (model for GEMINI) from Answer. Tags of any other type are skipped, and the new
        // question always comes last.
        for (Tag tag : history) if (tag instanceof CompoundTag turn) {
            messages.add(content("user", turn.m_128461_("Question"), gemini));
            messages.add(content(gemini ? "model" : "assistant", turn.m_128461_("Answer"), gemini));
        }
        messages.add(content("user", question, gemini));
        body.add(gemini ? "contents" : "messages", messages);
        return body.toString();
    }

    private static JsonObject content(String role, String text, boolean gemini) {
        JsonObject message = new JsonObject();
        if (role != null) message.addProperty("role", role);
        if (gemini) {
            JsonObject part = new JsonObject();
            part.addProperty("text", text);
            JsonArray parts = new JsonArray(); parts.add(part);
            message.add("parts", parts);
        } else message.addProperty("content", text);
        return message;
    }

    public static String parse(RingAiConfig.Protocol protocol, String raw) {
        // Bodies over 65,536 chars are rejected before parsing. A response missing the expected
        // arrays or objects throws instead of yielding partial text.
        if (raw == null || raw.length() > 64 * 1024) throw new IllegalArgumentException("Invalid response size");
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        StringBuilder text = new StringBuilder();
        switch (protocol) {
            case OPENAI -> text.append(root.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString());
            case ANTHROPIC -> { for (JsonElement block : root.getAsJsonArray("content")) {
                JsonObject b = block.getAsJsonObject(); if ("text".equals(b.get("type").getAsString())) text.append(b.get("text").getAsString()); } }
            case GEMINI -> { for (JsonElement part : root.getAsJsonArray("candidates").get(0).getAsJsonObject()
                    .getAsJsonObject("content").getAsJsonArray("parts")) { JsonObject p = part.getAsJsonObject();
                // GEMINI parts flagged as thought are skipped, as are ANTHROPIC blocks whose type
                // is not text; the remaining pieces are concatenated in order.
                if (p.has("text") && (!p.has("thought") || !p.get("thought").getAsBoolean())) text.append(p.get("text").getAsString()); } }
        }
        // Control characters other than newline and tab are removed before the blank check, so a
        // reply made only of such characters is rejected as empty.
        String answer = text.toString().replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").strip();
        if (answer.isBlank()) throw new IllegalArgumentException("Empty response");
        int end = Math.min(1600, answer.length());
        // The answer is cut to 1600 chars, or 1599 if the 1600th is a high surrogate, so a
        // supplementary character is never split.
        if (end < answer.length() && Character.isHighSurrogate(answer.charAt(end - 1))) end--;
        return answer.substring(0, end);
    }
}
