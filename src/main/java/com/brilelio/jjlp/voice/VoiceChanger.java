package com.brilelio.jjlp.voice;

/**
 * Applies a {@link VoicePreset} to interleaved 16-bit PCM, in place. Created once
 * per track/playback with a sample rate and channel count, then fed successive
 * buffers via {@link #process} on a single thread (no thread-safety provided).
 *
 * <p>Pitch shifting is handled in one of two ways, chosen at construction:</p>
 * <ul>
 *   <li><b>Native</b>: when pitch is requested and the library loads, the whole
 *       buffer is processed by {@link NativeStretch}.</li>
 *   <li><b>Fallback</b>: when the native stretch is unavailable, a Java
 *       overlap-add {@link PitchShifter} per channel is used.</li>
 * </ul>
 *
 * <p>Only the per-sample stages (ring mod, delay) — plus the fallback pitch
 * shifter — are applied when there is work to do; otherwise the per-sample pass
 * is skipped.</p>
 */
public final class VoiceChanger {

    /** Native stretch; non-null when pitch is requested and the native library is usable. */
    private NativeStretch nativeStretch;

    private static final class Channel {
        private final PitchShifter pitchShifter;
        private final float[] delayBuffer;
        private final float delayFeedback;
        private final float delayMix;
        private int delayIdx;
        private final float ringStep;
        private float ringPhase;

        Channel(VoicePreset p, int sampleRate, boolean pitchFallback) {
            // `pitchFallback` is true only when pitch was requested but the native
            // stretch is unavailable, so we fall back to the Java shifter.
            pitchShifter = pitchFallback ? new PitchShifter(p.pitchSemitones) : null;
            // Example: 30 Hz at 44100 Hz advances the carrier about 0.00427 rad per sample.
            ringStep = p.ringModHz > 0f ? (float) (2.0 * Math.PI * p.ringModHz / sampleRate) : 0f;
            if (p.delayMs > 0) {
                // Example: 250 ms at 44100 Hz gives 11025 samples. There is at least one slot, so
                // the ring index always stays valid.
                int delaySamples = Math.max(1, (sampleRate * p.delayMs) / 1000);
                delayBuffer = new float[delaySamples];
                delayFeedback = p.delayFeedback;
                delayMix = p.delayMix;
            } else {
                delayBuffer = null;
                delayFeedback = 0f;
                delayMix = 0f;
            }
        }

        float process(float sample) {
            // Native pitch (if configured) already applied in whole-buffer process().
            float x = pitchShifter != null ? pitchShifter.process(sample) : sample;

            if (ringStep > 0f) {
                x = x * (float) Math.cos(ringPhase);
                ringPhase += ringStep;
                if (ringPhase >= (float) (2.0 * Math.PI)) ringPhase -= (float) (2.0 * Math.PI);
            }
            if (delayBuffer != null) {
                float delayed = delayBuffer[delayIdx];
                // Clamping the recirculated value to [-1, 1] keeps the feedback loop bounded
                // whatever feedback gain the preset uses.
                float fb = sample + delayFeedback * delayed;
                if (fb > 1f) fb = 1f; else if (fb < -1f) fb = -1f;
                delayBuffer[delayIdx] = fb;
                delayIdx++;
                if (delayIdx >= delayBuffer.length) delayIdx = 0;
                x = x * (1f - delayMix) + delayed * delayMix;
            }
            return x;
        }
    }

    private final boolean noop;
    private final boolean needsPerSample;
    private final Channel[] channels;

    /**
     * @param preservePitch flag forwarded to the native stretch when it is created.
     */
    public VoiceChanger(VoicePreset preset, int sampleRate, int channelCount,
                        boolean preservePitch) {
        // A noop changer still allocates the channel array but leaves its entries null; process()
        // returns before touching them.
        this.noop = preset == null || preset.isNoop() || sampleRate <= 0 || channelCount <= 0;
        int ch = Math.max(1, channelCount);
        this.channels = new Channel[ch];
        if (noop) {
            needsPerSample = false;
            return;
        }
        boolean wantPitch = preset.pitchSemitones != 0f;
        if (wantPitch) {
            // A null return means native stretch is unavailable or failed, and the per-channel
            // Java shifter below takes over.
            nativeStretch = NativeStretch.create(ch, sampleRate, preset.pitchSemitones, preservePitch);
        }
        boolean streamingPitch = wantPitch && nativeStretch == null;
        for (int i = 0; i < ch; i++) channels[i] = new Channel(preset, sampleRate, streamingPitch);
        needsPerSample = streamingPitch || preset.ringModHz > 0f || preset.delayMs > 0;
    }

    public boolean isNoop() {
        return noop;
    }

    /** True when the native stretch handles pitch. */
    public boolean isNativePitch() {
        return nativeStretch != null;
    }

    /**
     * Samples of latency reported by the native stretch; 0 when it is not in use.
     */
    public int pitchLatencySamples() {
        return nativeStretch == null ? 0 : nativeStretch.latencySamples();
    }

    /**
     * Process {@code length} bytes of interleaved 16-bit little-endian PCM in
     * place.
     */
    public void process(byte[] pcm, int length) {
        if (noop || pcm == null || length <= 0) return;
        // Native stretch runs over the whole buffer first, and the per-sample stages below then
        // work on its output.
        if (nativeStretch != null) {
            nativeStretch.process(pcm, length);
        }
        // With native pitch and no ring mod or delay, the per-sample loop is skipped entirely.
        if (!needsPerSample) return;
        int ch = channels.length;
        int frameBytes = ch * 2;
        // Only whole frames are processed, so a trailing partial frame is left unchanged.
        int frames = Math.min(length, pcm.length) / frameBytes;
        for (int f = 0; f < frames; f++) {
            int base = f * frameBytes;
            for (int c = 0; c < ch; c++) {
                int i = base + c * 2;
                int sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                float in = sample / 32768f;
                float out = channels[c].process(in);
                int val = Math.round(out * 32768f);
                // Output can reach +1.0, which scales to 32768, so it is clamped back into 16-bit
                // range.
                if (val > 32767) val = 32767; else if (val < -32768) val = -32768;
                pcm[i] = (byte) (val & 0xFF);
                pcm[i + 1] = (byte) ((val >> 8) & 0xFF);
            }
        }
    }

    /** Free the native stretch; changers without one release nothing. */
    public void release() {
        if (nativeStretch != null) {
            nativeStretch.release();
            nativeStretch = null;
        }
    }
}
