/*
 * Plays an audition clip: a fixed phrase is rendered to a WAV file by the platform TextToSpeech
 * engine and kept in the app cache directory. The file is then parsed, changed in place by
 * VoiceChanger for the chosen preset, and played through a static AudioTrack on a background
 * thread. play() cancels any earlier run and then either plays the cached file at once or
 * synthesizes first, with the synthesis completion callback starting playback. Each run carries
 * its own AtomicBoolean, which is checked before every listener callback is posted to the main
 * looper. cancel() sets the current flag, interrupts the worker and releases the track and engine.
 */
package com.brilelio.jjlp.voice;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.brilelio.jjlp.analytics.AnalyticsClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Synthesizes a short demo phrase with the system TTS engine, then plays it
 * through the selected {@link VoicePreset} so the user can audition the sound.
 * The synthesized WAV is cached so subsequent auditions start instantly.
 */
public final class VoiceSample {

    private static final String TAG = "JJLP.VoiceSample";
    private static final String SAMPLE_TEXT = "极简录屏，这是变声之后的效果";
    private static final String UTTERANCE_ID = "jjlp_voice_sample";
    private static final String CACHE_NAME = "voice_sample.wav";

    /**
     * Callbacks are delivered through the main-looper handler. For a run that is not cancelled,
     * onPreparing is sent only when synthesis is needed, and one of onFinished or onFailed ends
     * the run.
     */
    public interface Listener {
        void onPreparing();
        void onPlaying();
        void onFinished();
        void onFailed(String reason);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the flag of the most recent run only; cancel() sets this one, and play() swaps in a
     * fresh instance for each new run.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    private Thread worker;
    private TextToSpeech tts;
    private AudioTrack track;

    public void play(final Context context, final VoicePreset preset, final Listener listener) {
        // Stops any earlier synthesis or playback first. This run then gets its own flag, so an
        // earlier worker still busy with its clip stays cancelled.
        cancel();
        final AtomicBoolean cancelled = this.cancelled = new AtomicBoolean();
        final Context app = context.getApplicationContext();
        final File cache = new File(app.getCacheDir(), CACHE_NAME);
        // A canonical WAV header is 44 bytes, so a file longer than that holds at least some
        // payload; a shorter or missing cache is synthesized again.
        if (cache.isFile() && cache.length() > 44) {
            startPlayback(cache, preset, listener, cancelled);
            return;
        }
        post(cancelled, listener::onPreparing);
        synthesize(app, cache, preset, listener, cancelled);
    }

    public void cancel() {
        // Sets the flag of the run currently stored in the field, so that run's callbacks, poll
        // loop and failure reports all stop.
        cancelled.set(true);
        if (worker != null) {
            // Interrupting wakes the worker from its 50 ms sleep in runPlayback, which then exits
            // through the InterruptedException branch.
            worker.interrupt();
            worker = null;
        }
        if (track != null) {
            try {
                // Pause and flush before release so a static track that is still sounding stops
                // immediately; errors from a track already released by its worker are ignored.
                track.pause();
                track.flush();
                track.release();
            } catch (Exception ignored) {
            }
            track = null;
        }
        releaseTts();
    }

    /**
     * Shared by cancel and every synthesis outcome; it releases whatever engine the field holds at
     * that moment, then clears the field.
     */
    private void releaseTts() {
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {
            }
            tts = null;
        }
    }

    private void synthesize(final Context context, final File output, final VoicePreset preset,
                            final Listener listener, final AtomicBoolean cancelled) {
        // The engine writes to a separate file that becomes the cache only once it is done, so a
        // synthesis cut short never leaves a partial cache behind.
        final File partial = new File(output.getPath() + ".part");
        // Synthesis starts only inside the engine's init callback, because the engine cannot be
        // used before it reports its status.
        tts = new TextToSpeech(context, status -> {
            if (cancelled.get()) return;
            if (status != TextToSpeech.SUCCESS) {
                AnalyticsClient.trackTtsUnavailable();
                fail(cancelled, listener, "本机没有可用的语音合成引擎，请改用「录我的声音」试听");
                return;
            }
            // The field is null if cancel() or another release ran before this callback, and in
            // that case there is no engine to use.
            final TextToSpeech engine = tts;
            if (engine == null) return;
            try {
                // Falls back to the device locale when Chinese voice data is missing or
                // unsupported, so synthesis can still produce some audio.
                int languageResult = engine.setLanguage(Locale.CHINA);
                if (languageResult == TextToSpeech.LANG_MISSING_DATA
                        || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    engine.setLanguage(Locale.getDefault());
                }
                engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        releaseTts();
                        if (cancelled.get()) return;
                        // The rename result is not checked; the size test below decides whether a
                        // usable file now exists at the cache path.
                        partial.renameTo(output);
                        if (output.isFile() && output.length() > 44) {
                            startPlayback(output, preset, listener, cancelled);
                        } else {
                            fail(cancelled, listener, "语音合成没有产出音频，请改用「录我的声音」试听");
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        releaseTts();
                        fail(cancelled, listener, "语音合成失败，请改用「录我的声音」试听");
                    }
                });
                // The return value only reports whether the request was queued; the actual outcome
                // arrives later through onDone or onError.
                int result = engine.synthesizeToFile(SAMPLE_TEXT, new Bundle(), partial, UTTERANCE_ID);
                if (result != TextToSpeech.SUCCESS) {
                    releaseTts();
                    fail(cancelled, listener, "语音合成失败，请改用「录我的声音」试听");
                }
            } catch (Exception error) {
                Log.w(TAG, "synthesize failed", error);
                releaseTts();
                fail(cancelled, listener, "语音合成失败，请改用「录我的声音」试听");
            }
        });
    }

    private void startPlayback(final File wav, final VoicePreset preset, final Listener listener,
                               final AtomicBoolean cancelled) {
        // Replaces the worker field so that cancel() can interrupt this thread; it can be called
        // from play() or from the synthesis completion callback.
        worker = new Thread(() -> runPlayback(wav, preset, listener, cancelled),
                "jjlp-voice-sample");
        worker.start();
    }

    private void runPlayback(File wav, VoicePreset preset, Listener listener,
                             AtomicBoolean cancelled) {
        VoiceChanger changer = null;
        AudioTrack player = null;
        try {
            Wav wavData = readWav(wav);
            if (wavData == null) {
                fail(cancelled, listener, "示例音频读取失败，请改用「录我的声音」试听");
                return;
            }
            if (cancelled.get()) return;

            // The PCM bytes are processed in place, and the byte count is passed as the length;
            // the call is skipped when the preset leaves the audio unchanged.
            changer = new VoiceChanger(preset, wavData.sampleRate, wavData.channels, false);
            if (!changer.isNoop()) {
                changer.process(wavData.pcm, wavData.pcm.length);
            }
            if (cancelled.get()) return;

            // Any clip with two or more channels uses the stereo mask, and anything else plays as
            // mono.
            int channelMask = wavData.channels >= 2 ? AudioFormat.CHANNEL_OUT_STEREO
                    : AudioFormat.CHANNEL_OUT_MONO;
            int minBuffer = AudioTrack.getMinBufferSize(wavData.sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for unsupported formats, so the
            // sample rate is used as a fallback size.
            if (minBuffer <= 0) minBuffer = wavData.sampleRate;
            player = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(wavData.sampleRate)
                            .setChannelMask(channelMask)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuffer, wavData.pcm.length))
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            track = player;
            // A static track must be filled before play(); the write copies the entire clip in one
            // call.
            player.write(wavData.pcm, 0, wavData.pcm.length);
            if (cancelled.get()) return;
            post(cancelled, listener::onPlaying);
            player.play();

            // Bytes divided by (rate × channels × 2 bytes per sample) gives the clip length. For
            // example, 64000 bytes of 16000 Hz mono: 64000×1000/(16000×1×2) = 2000 ms, and 250 ms
            // of slack is added for the deadline.
            long durationMs = (long) wavData.pcm.length * 1000L
                    / (wavData.sampleRate * wavData.channels * 2);
            long deadline = System.currentTimeMillis() + durationMs + 250L;
            // Polls every 50 ms so that a cancel stops the wait within one tick, even when no
            // interrupt arrives.
            while (!cancelled.get() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50L);
            }
            post(cancelled, listener::onFinished);
        } catch (InterruptedException ignored) {
            // Restores the interrupt status that the sleep cleared; a cancelled run reports
            // nothing.
            Thread.currentThread().interrupt();
        } catch (Exception error) {
            Log.w(TAG, "playback failed", error);
            fail(cancelled, listener, "示例播放失败，请改用「录我的声音」试听");
        } finally {
            if (changer != null) changer.release();
            // Only this run's own track is released: the field may already hold a newer one.
            if (player != null) {
                try {
                    player.stop();
                    player.release();
                } catch (Exception ignored) {
                }
                // The field is cleared only if it still points at this track, so a track set by a
                // newer run is left untouched.
                if (track == player) track = null;
            }
        }
    }

    /**
     * Failures from a cancelled run are dropped, so a superseded run never reports an error to the
     * listener.
     */
    private void fail(final AtomicBoolean cancelled, final Listener listener, final String reason) {
        if (cancelled.get()) return;
        main.post(() -> listener.onFailed(reason));
    }

    private void post(AtomicBoolean cancelled, Runnable runnable) {
        if (!cancelled.get()) main.post(runnable);
    }

    private static final class Wav {
        int sampleRate;
        int channels;
        /**
         * Interleaved 16-bit little-endian samples, taken from the data chunk.
         */
        byte[] pcm;
    }

    private static Wav readWav(File file) {
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = readAll(input);
            // Rejects files shorter than a canonical header, or files without the RIFF tag at
            // bytes 0–3 and the WAVE tag at bytes 8–11.
            if (data.length < 44
                    || data[0] != 'R' || data[1] != 'I' || data[2] != 'F' || data[3] != 'F'
                    || data[8] != 'W' || data[9] != 'A' || data[10] != 'V' || data[11] != 'E') {
                return null;
            }
            int offset = 12;
            int sampleRate = 0;
            int channels = 0;
            int bits = 0;
            byte[] pcm = null;
            while (offset + 8 <= data.length) {
                String chunkId = new String(data, offset, 4, "US-ASCII");
                int size = readLe32(data, offset + 4);
                offset += 8;
                // A negative size, which comes from a length field of 2^31 or more, or a size that
                // runs past the end of the file, is clamped to the bytes left, so a truncated file
                // still yields its audio.
                if (size < 0 || offset + size > data.length) size = data.length - offset;
                if ("fmt ".equals(chunkId) && size >= 16) {
                    // In the fmt chunk the channel count is at offset 2, the sample rate at offset
                    // 4 and the bits per sample at offset 14.
                    channels = readLe16(data, offset + 2);
                    sampleRate = readLe32(data, offset + 4);
                    bits = readLe16(data, offset + 14);
                } else if ("data".equals(chunkId)) {
                    // The data chunk is accepted only if a 16-bit fmt chunk came before it;
                    // otherwise the file is rejected.
                    if (bits != 16 || sampleRate <= 0 || channels <= 0) return null;
                    pcm = new byte[size];
                    System.arraycopy(data, offset, pcm, 0, size);
                    break;
                }
                // Chunks are padded to an even length
                offset += size + (size % 2);
            }
            if (pcm == null) return null;
            Wav wav = new Wav();
            wav.sampleRate = sampleRate;
            wav.channels = channels;
            wav.pcm = pcm;
            return wav;
        } catch (Exception error) {
            Log.w(TAG, "readWav failed", error);
            return null;
        }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
        return output.toByteArray();
    }

    private static int readLe16(byte[] data, int offset) {
        // Masking with 0xff stops sign extension; for example, bytes 0x44, 0xAC give 0xAC44 =
        // 44100.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int readLe32(byte[] data, int offset) {
        // The highest byte is shifted into the sign bit, so values of 2^31 or more come back
        // negative, which is the case the chunk walk clamps.
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }
}
