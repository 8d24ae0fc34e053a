package com.brilelio.jjlp.feedback;

import android.content.Context;
import android.os.Handler;

import com.brilelio.jjlp.analytics.AnalyticsClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends in-app feedback to the app server and reads back this installation's feedback with the
 * developer's replies. Requests run one at a time on a background thread; callbacks run on the
 * main thread. "This installation" is the analytics install id, so without consent nothing is
 * sent and nothing is listed.
 */
public final class FeedbackClient {
    private static final String BASE_URL = System.getProperty("jjlp.feedback.url", "https://api.example:18443");
    // Filled with the install id. A submission is PUT under its own id, so a retry with the same
    // id lands on the same submission instead of adding one.
    private static final String FEEDBACK_PATH = "/api/public/apps/jjlp/installations/%s/feedback";
    private static final int TIMEOUT_MS = 8_000;

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    public interface SubmitCallback {
        void onResult(boolean success);
    }

    public interface LoadCallback {
        /** entries is null when the list could not be loaded. */
        void onResult(List<Entry> entries);
    }

    public static final class Entry {
        public final String content;
        /** "" until the developer replies. */
        public final String reply;

        Entry(String content, String reply) {
            this.content = content;
            this.reply = reply;
        }
    }

    private FeedbackClient() {
    }

    public static String newSubmissionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Only a 2xx reply counts as success. diagnosticsJson may be null and is then left out.
     */
    public static void submit(Context context, String submissionId, String content, String contact,
                              String diagnosticsJson, SubmitCallback callback) {
        Handler main = new Handler(context.getMainLooper());
        IO.execute(() -> {
            boolean success = false;
            try {
                String installId = AnalyticsClient.consentedInstallId();
                if (installId != null) {
                    JSONObject body = new JSONObject();
                    body.put("content", content);
                    body.put("contact", contact);
                    if (diagnosticsJson != null) {
                        body.put("diagnostics", new JSONObject(diagnosticsJson));
                    }
                    success = request("PUT", BASE_URL + String.format(FEEDBACK_PATH, installId)
                            + "/" + submissionId, body.toString()) != null;
                }
            } catch (Exception ignored) {
                // Reported to the caller as a failure.
            }
            boolean result = success;
            main.post(() -> callback.onResult(result));
        });
    }

    /**
     * Newest first, as the server lists them.
     */
    public static void loadMine(Context context, LoadCallback callback) {
        Handler main = new Handler(context.getMainLooper());
        IO.execute(() -> {
            List<Entry> entries = null;
            try {
                String installId = AnalyticsClient.consentedInstallId();
                String body = installId == null ? null
                        : request("GET", BASE_URL + String.format(FEEDBACK_PATH, installId), null);
                if (body != null) {
                    JSONArray array = new JSONArray(body);
                    entries = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        entries.add(new Entry(item.optString("content"), item.optString("reply")));
                    }
                }
            } catch (Exception ignored) {
                // Reported to the caller as null.
            }
            List<Entry> result = entries;
            main.post(() -> callback.onResult(result));
        });
    }

    /**
     * Returns the response body of a 2xx reply, or null for any other status. CrashReporter sends
     * through it too.
     */
    public static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
