package com.brilelio.jjlp.voice;

import android.util.Log;

/**
 * JNI bridge to the native time-stretch library ({@code jjlp_stretch}). PCM is
 * processed in place, and the per-instance {@link #latencySamples()} is exposed.
 *
 * <p>Availability is best-effort: if the library is missing
 * {@link #isAvailable()} is false and {@link #create} returns null, so the caller
 * can fall back to the Java {@link PitchShifter}. All native state lives in a
 * native handle; this class is the thin Java lifetime owner around it.</p>
 */
final class NativeStretch {

    private static final String TAG = "JJLP.NativeStretch";
    private static final boolean AVAILABLE;

    static {
        boolean ok;
        // loadLibrary can throw UnsatisfiedLinkError, which is not an Exception, so Throwable is
        // caught to keep class init from failing.
        try {
            System.loadLibrary("jjlp_stretch");
            ok = true;
        } catch (Throwable t) {
            ok = false;
        }
        AVAILABLE = ok;
    }

    static boolean isAvailable() { return AVAILABLE; }

    private long handle;

    static NativeStretch create(int channels, float sampleRate, float semitones, boolean followRate) {
        if (!AVAILABLE) return null;
        try {
            long h = nativeCreate(channels, sampleRate, semitones, followRate);
            // A zero handle means native setup failed. Returning null sends the caller to the Java
            // fallback.
            if (h == 0L) return null;
            NativeStretch s = new NativeStretch();
            s.handle = h;
            return s;
        } catch (Throwable t) {
            Log.w(TAG, "native stretch create failed", t);
            return null;
        }
    }

    /**
     * Stretch-process {@code length} bytes of interleaved 16-bit PCM in place.
     * Native failures are swallowed.
     */
    void process(byte[] pcm, int length) {
        // After release the handle is 0, so a late call leaves the PCM untouched instead of
        // reaching native code.
        if (handle == 0L) return;
        try {
            nativeProcess(handle, pcm, length);
        } catch (Throwable t) {
            // Keep whatever audio is in the buffer rather than propagate the failure.
        }
    }

    /**
     * Reports 0 once released, matching VoiceChanger's value when no stretch is in use.
     */
    int latencySamples() { return handle == 0L ? 0 : nativeLatency(handle); }

    void release() {
        if (handle != 0L) {
            // Zeroing the handle makes release idempotent and stops later process or latency calls
            // from using a freed handle.
            nativeDestroy(handle);
            handle = 0L;
        }
    }

    private static native long nativeCreate(int channels, float sampleRate, float semitones,
                                            boolean followRate);

    private static native void nativeDestroy(long handle);

    private static native int nativeLatency(long handle);

    private static native int nativeProcess(long handle, byte[] pcm, int length);
}
