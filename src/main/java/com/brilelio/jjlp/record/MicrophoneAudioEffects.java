/*
 * Attaches echo cancellation and noise suppression to one audio session when the object is built.
 * Each effect is kept only if the platform reports it available and enabling it succeeds;
 * otherwise its field stays null and capture goes on without it. The instance owns both effects
 * until release, which frees them and can safely be called more than once.
 */
package com.brilelio.jjlp.record;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/** Enables optional platform audio effects on the microphone source only. */
final class MicrophoneAudioEffects {

    private static final String TAG = "JJLP.AudioEffects";

    private AudioEffect echoCanceler;
    private AudioEffect noiseSuppressor;

    MicrophoneAudioEffects(int audioSessionId) {
        echoCanceler = enable("AEC", audioSessionId,
                AcousticEchoCanceler::isAvailable, AcousticEchoCanceler::create);
        noiseSuppressor = enable("NS", audioSessionId,
                NoiseSuppressor::isAvailable, NoiseSuppressor::create);
    }

    /**
     * An effect is returned only when setEnabled reports SUCCESS and getEnabled confirms it; every
     * other outcome, including exceptions and missing classes (LinkageError), ends in null.
     */
    private static AudioEffect enable(String name, int sessionId,
                                      BooleanSupplier available,
                                      IntFunction<? extends AudioEffect> factory) {
        AudioEffect effect = null;
        try {
            if (!available.getAsBoolean()) {
                Log.i(TAG, name + " unavailable on this device");
                return null;
            }
            // create may return null, and the check below covers that.
            effect = factory.apply(sessionId);
            if (effect != null && effect.setEnabled(true) == AudioEffect.SUCCESS
                    && effect.getEnabled()) {
                Log.i(TAG, name + " enabled for mixed microphone");
                return effect;
            }
            Log.w(TAG, name + " could not be enabled; keeping microphone input");
        } catch (RuntimeException | LinkageError e) {
            Log.w(TAG, name + " unavailable for this audio session", e);
        }
        // effect can be non-null here when enabling failed, so it is released to free the native
        // resource.
        releaseEffect(effect);
        return null;
    }

    void release() {
        releaseEffect(echoCanceler);
        // Clearing each field makes a second release call a no-op.
        echoCanceler = null;
        releaseEffect(noiseSuppressor);
        noiseSuppressor = null;
    }

    private static void releaseEffect(AudioEffect effect) {
        if (effect == null) return;
        try {
            effect.release();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to release microphone effect", e);
        }
    }
}
