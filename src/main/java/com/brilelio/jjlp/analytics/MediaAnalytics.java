/*
 * Builds media analytics events and passes them to AnalyticsClient.track under category "media"
 * through the Sink interface. Export sends a start event when it is built and at most one finish
 * event with the outcome and elapsed time. Playback sends "opened" when it is built, "started" at
 * most once and one terminal stage. share sends a single event. Each tracker carries a random
 * operationId that links its events together.
 */
package com.brilelio.jjlp.analytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MediaAnalytics {
    private static final Sink LIVE =
            (name, properties) -> AnalyticsClient.track(name, "media", properties);

    private MediaAnalytics() { }

    public static Export export(String operation, String speed, boolean voiceChanged, int sourceCount) {
        return new Export(LIVE, operation, speed, voiceChanged, sourceCount);
    }
    public static Playback playback() { return new Playback(LIVE); }
    public static void share(String operationId, String entry, String mediaType, String stage) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("operationId", operationId);
        properties.put("entry", entry);
        properties.put("mediaType", mediaType);
        properties.put("stage", stage);
        LIVE.send("media_share", properties);
    }

    public static final class Export {
        private final long startedAt = System.nanoTime();
        private final Map<String, Object> properties = new HashMap<>();
        private final Sink sink;
        private boolean finished;

        Export(Sink sink, String operation, String speed, boolean voiceChanged, int sourceCount) {
            this.sink = sink;
            properties.put("operationId", UUID.randomUUID().toString());
            properties.put("operation", operation);
            properties.put("speed", speed);
            properties.put("voiceChanged", voiceChanged);
            // A source count below 1 is reported as 1, for example 0 becomes 1.
            properties.put("sourceCount", Math.max(1, sourceCount));
            // The sink receives a copy, so it never holds the tracker's own map, which finish
            // copies again.
            sink.send("media_export_start", new HashMap<>(properties));
        }

        public synchronized void finish(String outcome) {
            // The flag is checked under the lock, so concurrent or repeated calls send only one
            // finish event.
            if (finished) return;
            finished = true;
            Map<String, Object> terminal = new HashMap<>(properties);
            terminal.put("outcome", outcome);
            // succeeded is true only for the exact string "success". Null or any other outcome
            // gives false.
            terminal.put("succeeded", "success".equals(outcome));
            // The nanoTime difference is converted to milliseconds, for example 2_500_000_000 ns
            // gives 2500.
            terminal.put("elapsedMs", Math.max(0, (System.nanoTime() - startedAt) / 1_000_000));
            sink.send("media_export_finish", terminal);
        }
    }

    public static final class Playback {
        private final String id = UUID.randomUUID().toString();
        private final Sink sink;
        private boolean started;
        private boolean terminal;

        Playback(Sink sink) {
            this.sink = sink;
            // The first event is always sent with started false and position 0.
            emit("opened", 0);
        }

        public synchronized void started() {
            // A call after finish is ignored, so "started" never follows the terminal event.
            if (!started && !terminal) { started = true; emit("started", 0); }
        }

        public synchronized void finish(String stage, int positionMs) {
            if (terminal) return;
            terminal = true;
            // The caller's stage is sent as the final event, and its started flag shows whether
            // started() ran first.
            emit(stage, positionMs);
        }

        private void emit(String stage, int positionMs) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("operationId", id);
            properties.put("stage", stage);
            properties.put("started", started);
            // A negative position is reported as 0.
            properties.put("positionMs", Math.max(0, positionMs));
            sink.send("media_playback", properties);
        }
    }

    interface Sink { void send(String name, Map<String, Object> properties); }
}
