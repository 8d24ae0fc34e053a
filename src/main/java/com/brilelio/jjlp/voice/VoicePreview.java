/*
 * Records two seconds of mono 16-bit microphone audio at 44.1 kHz on a background thread, runs it
 * through a VoiceChanger built from the chosen preset, and plays the result back with a static
 * AudioTrack. Listener callbacks are posted to the main looper: recording, then playing, then
 * finished, or failed instead. start cancels any run in progress first. Each run gets its own
 * cancel flag, which the worker checks between reads, before playback and while polling the play
 * head.
 */
package com.brilelio.jjlp.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 变调试听：麦克风录 2 秒 → 过 {@link VoiceChanger} → 回放。
 *
 * 录音/播放都放在后台线程，回调切回主线程。
 * 同一时刻只跑一个（再次 {@link #start} 会先取消上一个）；{@link #cancel()}
 * 中断。需要 {@link android.Manifest.permission#RECORD_AUDIO}。
 */
public final class VoicePreview {

    public interface Listener {
        void onRecording();
        void onPlaying();
        void onFinished();
        void onFailed(String reason);
    }

    private static final String TAG = "JJLP.VoicePreview";
    private static final int SAMPLE_RATE = 44_100;
    private static final int RECORD_MS = 2_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Flag of the latest run only; start swaps in a fresh one, so cancel always targets the
     * current worker.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    private Thread worker;

    public void start(VoicePreset preset, Listener listener) {
        // Interrupts the previous worker before starting a new one. Each run has its own flag, so
        // the previous worker stays cancelled even while a read keeps it from seeing the interrupt.
        cancel();
        final AtomicBoolean cancelled = this.cancelled = new AtomicBoolean();
        worker = new Thread(() -> run(preset, listener, cancelled), "jjlp-voice-preview");
        worker.start();
    }

    public void cancel() {
        // Safe to call with no run, since the flag exists from construction and a null worker is
        // skipped. The interrupt wakes the 40 ms sleep during playback, which ends the run without
        // any callback.
        cancelled.set(true);
        Thread w = worker;
        if (w != null) {
            w.interrupt();
            worker = null;
        }
    }

    private void run(VoicePreset preset, Listener listener, AtomicBoolean cancelled) {
        // 2 秒单声道 16 位 PCM 的字节数。
        final int recordedBytes = RECORD_MS * SAMPLE_RATE * 2 / 1000;
        byte[] buf = new byte[recordedBytes];
        AudioRecord recorder = null;
        int recBytes = 0;
        try {
            int bufMin = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize reports errors as zero or negative values, so this fails before any
            // AudioRecord is created.
            if (bufMin <= 0) {
                throw new IllegalStateException("mic buffer unavailable");
            }
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufMin * 2);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("mic init failed");
            }
            recorder.startRecording();
            post(listener::onRecording);

            // 录满 recordedBytes（或被取消）就停。
            while (recBytes < recordedBytes && !cancelled.get()) {
                int n = recorder.read(buf, recBytes, recordedBytes - recBytes);
                // A zero or negative result is an error code and ends capture early; whatever was
                // read so far is still processed.
                if (n <= 0) break;
                recBytes += n;
            }
            recorder.stop();
            recorder.release();
            // Nulling it after release keeps the outer finally from stopping and releasing it a
            // second time.
            recorder = null;

            // A cancelled run exits silently, with no callback.
            if (cancelled.get()) return;
            if (recBytes <= 0) {
                throw new IllegalStateException("no audio captured");
            }

            // 对录到的 PCM 就地跑一遍变声链。
            VoiceChanger changer = new VoiceChanger(preset, SAMPLE_RATE, 1, true);
            try {
                changer.process(buf, recBytes);
            } finally {
                changer.release();
            }

            // 回放。
            AudioTrack track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(recBytes)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            // The track was sized to exactly recBytes in static mode, so the whole clip is written
            // once here, before play.
            try {
                track.write(buf, 0, recBytes);
                if (cancelled.get()) return;
                post(listener::onPlaying);
                track.play();
                // Two bytes per mono frame, so a full capture is 88,200 frames, which the play
                // head, counted in frames, must reach.
                int totalFrames = recBytes / 2;
                while (!cancelled.get() && track.getPlaybackHeadPosition() < totalFrames) {
                    // Polls every 40 ms instead of blocking, so a cancel is noticed within one
                    // tick.
                    Thread.sleep(40L);
                }
                if (!cancelled.get()) post(listener::onFinished);
            } finally {
                // Exceptions from stop are swallowed so that release still runs.
                try { track.stop(); } catch (Exception ignored) { }
                track.release();
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt status. The run ends without a callback because cancel set
            // the flag before interrupting.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.w(TAG, "voice preview failed", e);
            // Failures after a cancel are only logged, so the listener hears nothing from a
            // superseded run.
            if (!cancelled.get()) {
                post(() -> listener.onFailed("试听失败，请检查麦克风是否被其他应用占用"));
            }
        } finally {
            // Still non-null only when an exception struck between creating the recorder and its
            // normal release.
            if (recorder != null) {
                try { recorder.stop(); } catch (Exception ignored) { }
                recorder.release();
            }
        }
    }

    private void post(Runnable r) {
        // Every listener callback goes through here, so listeners always run on the main thread.
        main.post(r);
    }
}
