package com.brilelio.jjlp.voice;

/**
 * Overlap-add pitch shifter for a single channel. Pitch is changed by resampling
 * the audio at a shifted rate inside a circular buffer; two read taps offset by
 * half a window are crossfaded with triangular windows so the window hops never
 * produce an audible click. Length is preserved (output rate == input rate), so
 * this shifts pitch while keeping the recording the same duration.
 */
final class PitchShifter {

    /**
     * Must stay a power of two, because MASK wraps indexes with a bitwise AND.
     */
    private static final int BUFFER = 2048;
    private static final int MASK = BUFFER - 1;

    private final float[] buffer = new float[BUFFER];
    private final float step;
    private int writeIdx;
    private float phase;

    PitchShifter(float semitones) {
        float ratio = (float) Math.pow(2.0, semitones / 12.0);
        // Example: +12 semitones gives ratio 2 and step -1/2048, so phase sweeps one full window
        // every 2048 samples. At 0 semitones step is 0 and the output is the input delayed by 1024
        // samples.
        step = (1f - ratio) / BUFFER;
        phase = 0.5f; // start the two taps half a window apart
    }

    float process(float in) {
        buffer[writeIdx] = in;

        float p2 = phase + 0.5f;
        if (p2 >= 1f) p2 -= 1f;
        // Tap phases are always half a window apart, so w1 + w2 = 1. Example: phase 0.1 gives
        // weights 0.2 and 0.8, and the gain stays constant.
        float w1 = 1f - Math.abs(phase * 2f - 1f);
        float w2 = 1f - Math.abs(p2 * 2f - 1f);

        float out = read(phase * BUFFER) * w1 + read(p2 * BUFFER) * w2;

        writeIdx = (writeIdx + 1) & MASK;
        phase += step;
        if (phase >= 1f) {
            phase -= 1f;
        } else if (phase < 0f) {
            phase += 1f;
        }
        return out;
    }

    private float read(float delay) {
        float pos = writeIdx - delay;
        while (pos < 0) pos += BUFFER;
        int i0 = (int) pos;
        float frac = pos - i0;
        float s0 = buffer[i0 & MASK];
        float s1 = buffer[(i0 + 1) & MASK];
        // Linear interpolation between neighbouring slots handles fractional delays.
        return s0 + (s1 - s0) * frac;
    }
}
