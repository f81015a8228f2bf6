package com.briberen.app.widget;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous HTTP client for the widget endpoints. All calls are
 * blocking — the caller is expected to already be off the UI thread
 * (the update worker, or the done receiver's background thread).
 *
 * <p>Routes: {@code BASE_URL + "/api/widget/*"}.
 */
public class WidgetApiClient {

    private static final String TAG = "NudgeMeWidget";

    /** Hardcoded host. */
    public static final String BASE_URL = "https://app.widgets.example";

    /**
     * Used only to type the empty POST body in postDoneStatus.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /** Single shared client; OkHttp clients are safe to share across
     *  threads. Short timeouts so a hung server doesn't hang the widget
     *  indefinitely. */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build();

    /** Result of a fetchTasks call. */
    public static class Result {
        /** True iff the HTTP call returned a 2xx response. */
        public final boolean success;
        /** True iff server responded 401 Unauthorized or no token was given. */
        public final boolean unauthorized;
        /** Raw body on success (may be null); null on failure. */
        public final String bodyJson;
        /** Optional error string for logging; never shown to the user. */
        public final String errorMessage;

        Result(boolean success, boolean unauthorized, String bodyJson, String errorMessage) {
            this.success = success;
            this.unauthorized = unauthorized;
            this.bodyJson = bodyJson;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Fetch the widget tasks payload. Blocking — call from a worker thread.
     * Returns {@link Result} describing success / 401 / transient failure.
     */
    public static Result fetchTasks(String token) {
        if (token == null || token.isEmpty()) {
            // No token means we can't hit the API at all. Surface as
            // unauthorized so the widget renders the sign-in prompt.
            return new Result(false, true, null, "No token");
        }

        Request req = new Request.Builder()
            .url(BASE_URL + "/api/widget/tasks")
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            // Informational — server logs can differentiate widget traffic
            .header("User-Agent", "NudgeMeWidget/1.0 Android")
            .build();

        // try-with-resources closes the response and releases the connection on every return path,
        // including after the body is read.
        try (Response resp = HTTP.newCall(req).execute()) {
            // Checked before isSuccessful. Only 401 counts as unauthorized; 403 or 5xx come back
            // as ordinary failures, and the worker retries them.
            if (resp.code() == 401) {
                return new Result(false, true, null, "Unauthorized");
            }
            if (!resp.isSuccessful()) {
                return new Result(false, false, null,
                    "HTTP " + resp.code());
            }
            // A 2xx with no body still reports success, with bodyJson null.
            String body = resp.body() != null ? resp.body().string() : null;
            return new Result(true, false, body, null);
        } catch (IOException e) {
            Log.w(TAG, "fetchTasks IO error: " + e.getMessage());
            // Timeouts from the 8-second limits arrive here as IOException and are reported as
            // non-401 failures.
            return new Result(false, false, null, e.getMessage());
        }
    }

    /**
     * Mark a task done. Blocking — call from a worker thread.
     * Returns the raw HTTP response code, or -1 on IO error or missing
     * arguments.
     */
    public static int postDoneStatus(String token, String taskId) {
        // Missing arguments return -1, the same value as an IO error, so callers treat both alike.
        if (token == null || token.isEmpty()) return -1;
        if (taskId == null || taskId.isEmpty()) return -1;

        Request req = new Request.Builder()
            .url(BASE_URL + "/api/widget/tasks/" + taskId + "/done")
            .post(RequestBody.create("", JSON))
            .header("Authorization", "Bearer " + token)
            .header("Accept", "application/json")
            .header("User-Agent", "NudgeMeWidget/1.0 Android")
            .build();

        try (Response resp = HTTP.newCall(req).execute()) {
            // Every status is returned raw, 401 included. This method never touches the cached
            // token.
            return resp.code();
        } catch (IOException e) {
            Log.w(TAG, "postDone IO error: " + e.getMessage());
            return -1;
        }
    }
}
