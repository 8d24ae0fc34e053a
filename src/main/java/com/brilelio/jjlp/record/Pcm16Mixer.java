package com.brilelio.jjlp.record;

/** Pure PCM utility kept outside Android framework classes. */
final class Pcm16Mixer {

    private Pcm16Mixer() {
    }

    /**
     * Mixes mono 16-bit PCM from {@code src} into the stereo-interleaved 16-bit PCM
     * in {@code dst[0,dstLength)}. Frames beyond the end of {@code src} are mixed with silence.
     */
    static void mix(byte[] dst, int dstLength, byte[] src, int srcLength) {
        // Length is clamped to the array and divided by 4 bytes per stereo frame. dstLength 10
        // gives 2 frames, and trailing bytes are left untouched.
        final int dstFrames = Math.max(0, Math.min(dstLength, dst.length)) / 4;
        // 2 bytes per mono sample. A null src mixes everything with silence.
        final int srcFrames = src == null ? 0
                : Math.max(0, Math.min(srcLength, src.length)) / 2;
        for (int frame = 0; frame < dstFrames; frame++) {
            // The single mono sample is added to both the left and right channel.
            final int mic = frame < srcFrames ? sample(src, frame * 2) : 0;
            for (int channel = 0; channel < 2; channel++) {
                final int sample = sample(dst, frame * 4 + channel * 2);
                // Averaging the two inputs keeps the mix within the 16-bit range.
                final int merged = (sample + mic) / 2;
                // Written back little-endian, low byte first. Example: (20000 + -4000) / 2 = 8000.
                // Division truncates toward zero.
                dst[frame * 4 + channel * 2] = (byte) merged;
                dst[frame * 4 + channel * 2 + 1] = (byte) (merged >> 8);
            }
        }
    }

    private static int sample(byte[] buffer, int offset) {
        // Little-endian. The short cast sign-extends to the range -32768..32767.
        return (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] << 8));
    }
}
