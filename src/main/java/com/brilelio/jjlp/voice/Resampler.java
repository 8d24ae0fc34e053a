package com.brilelio.jjlp.voice;

/**
 * Streaming linear resampler for interleaved 16-bit PCM. Holds only the previous
 * frame plus a fractional read phase, so it can post-process successive decoded
 * audio frames without buffering the whole track.
 *
 * <p>Given resample step {@code speed} (input frames advanced per output frame),
 * the output rate is {@code sampleRate / speed}: speed 2 halves the length and the
 * recording plays 2x fast.</p>
 *
 * <p>Single-threaded, reused per call; not safe to share across threads.</p>
 */
public final class Resampler {

    private final double speed;
    private final int channels;
    private final float[] previous;
    private double phase;
    private boolean hasPrevious;

    public Resampler(double speed, int channels) {
        this.speed = speed > 0 ? speed : 1.0;
        this.channels = Math.max(1, channels);
        this.previous = new float[this.channels];
    }

    /** Output frames emitted per input frame ({@code 1/speed}); 1.0 means no change. */
    public double outputRatio() {
        return 1.0 / speed;
    }

    /**
     * Resample {@code len} bytes of interleaved 16-bit PCM from {@code in} into
     * {@code out}, returning the number of bytes written to {@code out}. {@code out}
     * must be sized for the expected output (use {@link #outputRatio()}). Fractional
     * read position and the previous frame carry over between calls.
     */
    public int process(byte[] in, int len, byte[] out) {
        int frameBytes = channels * 2;
        // Trailing bytes that don't make a whole frame are ignored.
        int inFrames = Math.min(len, in.length) / frameBytes;
        float[] frame = new float[channels];
        int outPos = 0;

        for (int i = 0; i < inFrames; i++) {
            int base = i * frameBytes;
            for (int ch = 0; ch < channels; ch++) {
                int j = base + ch * 2;
                int sample = (short) ((in[j] & 0xFF) | (in[j + 1] << 8));
                frame[ch] = sample;
            }
            // The very first input frame only seeds previous and emits nothing. Later frames
            // interpolate from the one before.
            if (!hasPrevious) {
                System.arraycopy(frame, 0, previous, 0, channels);
                hasPrevious = true;
                continue;
            }
            // Emit output samples lerped between `previous` (frac 0) and `frame` (frac 1).
            while (phase < 1.0 && outPos + frameBytes <= out.length) {
                for (int ch = 0; ch < channels; ch++) {
                    float v = previous[ch] + (frame[ch] - previous[ch]) * (float) phase;
                    int s = Math.round(v);
                    if (s > 32767) s = 32767; else if (s < -32768) s = -32768;
                    out[outPos++] = (byte) (s & 0xFF);
                    out[outPos++] = (byte) ((s >> 8) & 0xFF);
                }
                phase += speed;
            }
            // The phase carried into the next frame may stay at or above 1 for speeds above 1,
            // which skips emission for that frame.
            phase -= 1.0;
            System.arraycopy(frame, 0, previous, 0, channels);
        }
        return outPos;
    }
}
