/*
 * Turns one prompt into an OpenAI-style chat-completions POST and hands back the reply text
 * through a CompletableFuture, so the calling thread does not wait on the network. The key,
 * endpoint and model are fixed at construction, and a single HttpClient and Gson serve every call
 * on an instance.
 */
package com.LorsaTec;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * 对话 AI：OpenAI 兼容的 chat-completions 接口客户端
 */
public class AI {
    private final String api;
    /**
     * Parsed by URI.create on each call, so a malformed URL shows up as a failed future rather
     * than at construction.
     */
    private final String url;
    private final String model;

    /**
     * The 10-second limit covers only connecting; the 60-second request timeout below bounds the
     * wait for the response.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final Gson gson = new Gson();

    public AI(String api, String url, String model) {
        this.api = api;
        this.url = url;
        this.model = model;
    }

    /**
     * Sends the prompt as one user message and completes with choices[0].message.content. Any
     * failure, including a status other than 200, completes the future exceptionally.
     */
    public CompletableFuture<String> chatAsync(String prompt) {
        try {
            JsonObject message = new JsonObject();
            message.addProperty("role", "user");
            message.addProperty("content", prompt);
            JsonArray messages = new JsonArray();
            messages.add(message);
            // The body comes out as {"model": model, "messages": [{"role": "user", "content":
            // prompt}]}.
            JsonObject body = new JsonObject();
            body.addProperty("model", model);
            body.add("messages", messages);

            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .header("Authorization", "Bearer " + api)
                    .timeout(Duration.ofSeconds(60))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
                if (response.statusCode() != 200) {
                    throw new IllegalStateException(LangManager.get("ai_request_fail", "status", String.valueOf(response.statusCode()), "body", response.body()));
                }
                // A body lacking choices[0].message.content throws here inside thenApply, which
                // fails the returned future just as a non-200 status does.
                return gson.fromJson(response.body(), JsonObject.class).getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString();
            });
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
