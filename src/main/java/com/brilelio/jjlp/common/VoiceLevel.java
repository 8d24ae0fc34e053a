/*
 * Turns each PCM buffer into a 0..1 level that jumps up to a new peak at once and, on quieter
 * buffers, eases toward the new target keeping 60% of the old value. current reports 0 once no
 * buffer has arrived for 400 ms.
 */
package com.brilelio.jjlp.common;

import android.os.SystemClock;

/** Publishes a decaying peak level computed from 16-bit little-endian PCM. */
public final class VoiceLevel {

    private static final float SPEAKING_PEAK = 0.35f;
    private static final float NOISE_FLOOR = 0.02f;
    private static final float DECAY = 0.6f;
    private static final long STALE_MS = 400L;

    private static volatile float level;
    private static volatile long updatedAt;

    private VoiceLevel() {
    }

    public static void publish(byte[] pcm, int byteCount, int channelCount) {
        int stride = Math.max(1, channelCount) * 2;
        int peak = 0;
        // Only the first channel's sample in each frame is read; byteCount must not exceed
        // pcm.length.
        for (int i = 0; i + 1 < byteCount; i += stride) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (sample < 0) {
                sample = -sample;
            }
            if (sample > peak) {
                peak = sample;
            }
        }

        float raw = peak / 32768f;
        float target;
        if (raw <= NOISE_FLOOR) {
            target = 0f;
        } else {
            // Example: a peak of 3277 gives raw about 0.100 and a target of (0.100-0.02)/0.35,
            // about 0.229; a peak of half scale maps to 1.
            target = Math.min(1f, (raw - NOISE_FLOOR) / SPEAKING_PEAK);
        }
        float value = level;
        level = target > value ? target : value * DECAY + target * (1f - DECAY);
        updatedAt = SystemClock.uptimeMillis();
    }

    public static float current() {
        if (SystemClock.uptimeMillis() - updatedAt > STALE_MS) {
            return 0f;
        }
        return level;
    }

    public static void reset() {
        // With updatedAt at zero, current reports 0 until the next publish, since the uptime gap
        // exceeds 400 ms.
        level = 0f;
        updatedAt = 0L;
    }
}
