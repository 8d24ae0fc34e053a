/*
 * Builds a microphone, playback-capture or mixed pair of AudioRecord instances and hands out
 * 16-bit PCM one caller-sized block at a time. The factory methods open the records,
 * setStatusListener creates the per-path status trackers, start registers policy callbacks and
 * begins recording, and read pulls each block. In mixed mode, read also fetches a matching mono
 * block from the microphone and mixes it in. A microphone that fails to open, start or read is
 * dropped while playback capture continues. stop and release are synchronized with start, and
 * release also frees effects, records and the voice changer.
 */
package com.brilelio.jjlp.record;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.brilelio.jjlp.common.VoiceLevel;
import com.brilelio.jjlp.voice.VoiceChanger;
import com.brilelio.jjlp.voice.VoicePreset;

import java.io.IOException;
import java.util.List;

/**
 * 录屏音频源：组装 AudioRecord 并逐块输出 16bit PCM。
 *
 * <p>三种模式：仅麦克风 / 仅内录 / 内录 + 麦克风混音（经 {@link Pcm16Mixer}
 * 把麦克风混入内录）。各路注册录音配置回调，报告系统静音、持续无声与
 * 不可用状态。混音模式下麦克风不可用时退化为仅内录。
 */
final class AudioCapture {

    private static final String TAG = "JJLP.Audio";

    static final int SAMPLE_RATE = 44_100;

    interface StatusListener {
        /** micPath=true：状态来自麦克风路。 */
        void onChanged(boolean micPath, AudioSourceStatus.State state);
    }

    /**
     * Caller-facing path whose frame layout matches channelCount: mono microphone in mic-only
     * mode, stereo playback capture otherwise.
     */
    private final AudioRecord primary;
    /**
     * Volatile because start's one-time retry can replace it, and callbacks on the notification
     * thread compare against it.
     */
    private volatile AudioRecord mixedMic;
    private final VoiceChanger voiceChanger;
    private final boolean micSource;
    private final boolean mixWithMicrophone;
    private final boolean voiceCommunicationMic;
    /** 主路状态追踪；未设置监听时为 null。 */
    private AudioSourceStatus primaryStatus;
    private AudioSourceStatus mixedMicStatus;
    private AudioManager.AudioRecordingCallback primaryCallback;
    private AudioManager.AudioRecordingCallback mixedMicCallback;
    private volatile boolean running;
    private boolean released;

    /** 主路每帧声道数：麦克风 1，内录 2。 */
    final int channelCount;

    /** 混音请求但附加麦不可用，已退化为仅内录。 */
    final boolean micDropped;

    /** 混音麦克风的音效处理；无混音麦时为 null。 */
    private MicrophoneAudioEffects microphoneEffects;

    private byte[] micBuffer;

    private AudioCapture(AudioRecord primary, AudioRecord mixedMic,
                         VoiceChanger voiceChanger, int channelCount,
                         boolean micDropped, boolean micSource) {
        this.primary = primary;
        this.mixedMic = mixedMic;
        // Fixed at construction, so a microphone that fails later still leaves read on the mixing
        // path, now with zero microphone bytes.
        this.mixWithMicrophone = mixedMic != null;
        // Only a VOICE_COMMUNICATION microphone qualifies for the ordinary-MIC retry in start.
        this.voiceCommunicationMic = mixedMic != null
                && mixedMic.getAudioSource() == MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        this.voiceChanger = voiceChanger;
        this.channelCount = channelCount;
        this.micDropped = micDropped;
        this.micSource = micSource;
        this.microphoneEffects = mixedMic == null
                ? null
                : new MicrophoneAudioEffects(mixedMic.getAudioSessionId());
    }

    /** 建立各路状态追踪并立即报告初始状态。 */
    void setStatusListener(StatusListener listener) {
        // Must run before start; otherwise both statuses stay null, watchPolicy returns no
        // callback and read skips all status tracking.
        primaryStatus = new AudioSourceStatus(SAMPLE_RATE,
                state -> listener.onChanged(micSource, state));
        listener.onChanged(micSource, primaryStatus.state());
        if (mixedMic != null) {
            mixedMicStatus = new AudioSourceStatus(SAMPLE_RATE,
                    state -> listener.onChanged(true, state));
            listener.onChanged(true, mixedMicStatus.state());
        }
    }

    /** 注册录音配置回调，把系统静音状态同步到 status。 */
    private AudioManager.AudioRecordingCallback watchPolicy(
            AudioRecord record, AudioSourceStatus status) {
        if (status == null) return null;
        AudioManager.AudioRecordingCallback callback =
                new AudioManager.AudioRecordingCallback() {
                    @Override
                    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                        // Ignores callbacks after stop and any callback whose record is no longer
                        // the primary or the current mixed microphone.
                        if (!running || (record != primary && record != mixedMic)) return;
                        int session = record.getAudioSessionId();
                        for (AudioRecordingConfiguration config : configs) {
                            if (config.getClientAudioSessionId() == session) {
                                status.onPolicySilenced(config.isClientSilenced());
                            }
                        }
                    }
                };
        try {
            // 回调直接在通知线程上执行。
            record.registerAudioRecordingCallback(Runnable::run, callback);
            return callback;
        } catch (RuntimeException e) {
            Log.w(TAG, "audio status callback unavailable", e);
            return null;
        }
    }

    /** 读取录音启动时已生效的系统静音状态。 */
    private void readInitialPolicy(AudioRecord record, AudioSourceStatus status) {
        if (status == null) return;
        try {
            AudioRecordingConfiguration config = record.getActiveRecordingConfiguration();
            if (config != null) {
                status.onPolicySilenced(config.isClientSilenced());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "initial audio status unavailable", e);
        }
    }

    private static VoiceChanger buildVoiceChanger(VoicePreset voicePreset) {
        if (voicePreset == null || voicePreset.isNoop()) {
            return null;
        }
        // Built for mono input at SAMPLE_RATE; in mixed mode it is applied only to the mono
        // microphone block, never to the stereo internal PCM.
        VoiceChanger changer = new VoiceChanger(voicePreset, SAMPLE_RATE, 1, true);
        if (changer.isNoop()) {
            return null;
        }
        return changer;
    }

    /** 仅麦克风路；麦克风初始化失败时抛异常。 */
    static AudioCapture createMic(VoicePreset voicePreset) throws IOException {
        // The internal-only factory passes no voice changer, so changers run only where a
        // microphone is present.
        AudioRecord mic = openMicRecord();
        return new AudioCapture(mic, null, buildVoiceChanger(voicePreset), 1, false, true);
    }

    /** 仅内录路；projection 为 null 或播放捕获不可用时抛异常。 */
    static AudioCapture createInternal(MediaProjection projection) throws IOException {
        return new AudioCapture(openInternalRecord(projection), null, null, 2, false, false);
    }

    /**
     * 内录 + 麦克风混音。内录不可用时抛异常；麦克风不可用时退化为仅内录
     * （micDropped）。
     */
    static AudioCapture createMix(MediaProjection projection, VoicePreset voicePreset) throws IOException {
        AudioRecord internal = openInternalRecord(projection);
        AudioRecord mic;
        try {
            mic = openMixedMicRecord();
        } catch (Exception e) {
            Log.w(TAG, "mix: mic unavailable, falling back to internal only", e);
            // Playback capture is already open here, so it is kept and micDropped is set, which
            // lets callers learn that mixing was lost.
            return new AudioCapture(internal, null, null, 2, true, false);
        }
        return new AudioCapture(internal, mic, buildVoiceChanger(voicePreset), 2, false, false);
    }

    private static AudioRecord openMixedMicRecord() throws IOException {
        int source = MixedMicrophoneSource.select(Build.MANUFACTURER,
                Build.MODEL, Build.VERSION.SDK_INT);
        try {
            return openMicRecord(source);
        } catch (IOException | RuntimeException e) {
            // An ordinary MIC failure propagates; only a compatible source gets a second attempt
            // with plain MIC.
            if (source == MediaRecorder.AudioSource.MIC) throw e;
            Log.w(TAG, "mix: compatible microphone init failed, retrying ordinary MIC", e);
            return openMicRecord();
        }
    }

    private static AudioRecord openMicRecord() throws IOException {
        return openMicRecord(MediaRecorder.AudioSource.MIC);
    }

    private static AudioRecord openMicRecord(int source) throws IOException {
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize <= 0) {
            throw new IOException("mic buffer size unavailable");
        }
        AudioRecord mic;
        // setPrivacySensitive needs API 30 (R), so older devices are rejected here and
        // openMixedMicRecord falls back to plain MIC.
        if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                throw new IOException("compatible microphone sharing policy unavailable");
            }
            // 非隐私敏感录音。
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(channelConfig)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build();
            mic = new AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(minSize * 2)
                    .setPrivacySensitive(false)
                    .build();
        } else {
            // Every source other than VOICE_COMMUNICATION opens the plain MIC.
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minSize * 2);
        }
        if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
            // A record that fails to initialize is released before throwing, so no native instance
            // leaks.
            mic.release();
            throw new IOException("mic AudioRecord init failed");
        }
        return mic;
    }

    private static AudioRecord openInternalRecord(MediaProjection projection) throws IOException {
        if (projection == null) {
            throw new IOException("playback capture unsupported");
        }
        try {
            AudioPlaybackCaptureConfiguration captureConfig =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            int channelMask = AudioFormat.CHANNEL_IN_STEREO;
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(channelMask)
                    .build();
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    channelMask, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord record = new AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(minBufferSize * 2, 8192))
                    .setAudioPlaybackCaptureConfig(captureConfig)
                    .build();
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IOException("playback capture AudioRecord init failed");
            }
            return record;
        } catch (IOException e) {
            // 自身抛出的 IOException 原样上抛，不再包装。
            throw e;
        } catch (Exception e) {
            throw new IOException("playback capture unavailable: " + e.getMessage(), e);
        }
    }

    synchronized void start() {
        if (released) throw new IllegalStateException("audio capture already released");
        // running is set before the callbacks are registered so that their running guard admits
        // policy changes that arrive during startup.
        running = true;
        primaryCallback = watchPolicy(primary, primaryStatus);
        if (mixedMic != null) {
            mixedMicCallback = watchPolicy(mixedMic, mixedMicStatus);
        }
        primary.startRecording();
        // The active configuration is read only after startRecording, once the session is live, to
        // pick up silencing already in force.
        readInitialPolicy(primary, primaryStatus);
        if (mixedMic != null) {
            try {
                startMixedMic();
            } catch (RuntimeException e) {
                // Primary recording has already started, so a microphone failure here is absorbed
                // and never aborts the capture.
                if (!retryMixedMicWithOrdinarySource(e)) {
                    Log.w(TAG, "mix: microphone start failed, keeping internal audio", e);
                    dropMixedMic();
                }
            }
        }
    }

    private void startMixedMic() {
        mixedMic.startRecording();
        if (mixedMic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("mixed microphone did not start recording");
        }
        readInitialPolicy(mixedMic, mixedMicStatus);
    }

    private boolean micFallbackAttempted;

    /** 兼容麦克风启动失败时，改用普通 MIC 重试一次。 */
    private boolean retryMixedMicWithOrdinarySource(RuntimeException failure) {
        if (!voiceCommunicationMic || micFallbackAttempted) return false;
        micFallbackAttempted = true;
        Log.w(TAG, "mix: compatible microphone start failed, retrying ordinary MIC", failure);
        // The old callback and effects belong to the old session id, so they are removed before
        // the record is released.
        unwatchPolicy(mixedMic, mixedMicCallback);
        mixedMicCallback = null;
        if (microphoneEffects != null) {
            microphoneEffects.release();
        }
        microphoneEffects = null;
        stopRecord(mixedMic);
        releaseRecord(mixedMic);
        // Cleared before reopening: if openMicRecord throws, mixedMic stays null. dropMixedMic
        // then sets mixedMicFailed, so mixMicInto never reads it.
        mixedMic = null;
        try {
            mixedMic = openMicRecord();
            microphoneEffects = new MicrophoneAudioEffects(mixedMic.getAudioSessionId());
            mixedMicCallback = watchPolicy(mixedMic, mixedMicStatus);
            startMixedMic();
            return true;
        } catch (IOException | RuntimeException fallbackFailure) {
            Log.w(TAG, "mix: ordinary microphone fallback failed", fallbackFailure);
            return false;
        }
    }

    /**
     * 读取一块 PCM。麦克风路在此应用变声并发布音量；混音模式下非阻塞读取
     * 麦克风并混入。返回读入字节数，&lt;0 表示主路读取出错。
     */
    int read(byte[] buffer) {
        int read = primary.read(buffer, 0, buffer.length);
        if (read <= 0) {
            // Only a negative read while running counts as unavailable; zero bytes returns
            // quietly.
            if (running && read < 0 && primaryStatus != null) {
                primaryStatus.onUnavailable();
            }
            return read;
        }
        if (primaryStatus != null && running) {
            // Frames are bytes divided by channelCount × 2. For example, 4096 stereo bytes are
            // 1024 frames and 4096 mono bytes are 2048.
            primaryStatus.onSamples(buffer, read, read / (channelCount * 2));
        }
        if (mixWithMicrophone) {
            mixMicInto(buffer, read);
        } else {
            // Without mixing, the changer and the level meter work on the whole primary buffer.
            // Internal-only capture has no changer, and its level is not published because
            // micSource is false.
            if (voiceChanger != null) {
                voiceChanger.process(buffer, read);
            }
            if (micSource) {
                VoiceLevel.publish(buffer, read, 8);
            }
        }
        return read;
    }

    /** 混音时内录 PCM 的格式：双声道 16bit。 */
    private static final int CHANNEL_COUNT = 2;
    private static final int SAMPLE_BYTES = 2;

    /** 读取混音麦克风并混入内录；麦克风失败时退化为仅内录。 */
    private void mixMicInto(byte[] internalPcm, int byteCount) {
        if (!running) return;
        int frames = byteCount / (SAMPLE_BYTES * CHANNEL_COUNT);
        if (frames <= 0) return;
        // Mono microphone bytes for the same frame count: 4096 internal bytes give 1024 frames and
        // 2048 microphone bytes.
        int micBytes = frames * SAMPLE_BYTES;
        // The buffer is reused between reads and only ever grows.
        if (micBuffer == null || micBuffer.length < micBytes) {
            micBuffer = new byte[micBytes];
        }
        int micRead = 0;
        if (!mixedMicFailed) {
            try {
                // A non-blocking read can return fewer bytes than asked, or zero, without stalling
                // the internal capture; the mixer receives the actual micRead.
                micRead = mixedMic.read(micBuffer, 0, micBytes, AudioRecord.READ_NON_BLOCKING);
            } catch (RuntimeException e) {
                if (running) dropMixedMic();
            }
        }
        // stop may run on another thread during the read. The block is then returned unmixed,
        // without touching status.
        if (!running) return;
        if (micRead < 0) {
            // 混音麦 read 出错（ERROR / ERROR_DEAD_OBJECT）：掉路保录。
            Log.w(TAG, "mix: microphone read failed: " + micRead);
            dropMixedMic();
            micRead = 0;
        }
        // 麦路可用性追踪。
        if (!mixedMicFailed) {
            if (mixedMicStatus != null) {
                // Frames are the full block's count even when the non-blocking read returned fewer
                // bytes.
                mixedMicStatus.onSamples(micBuffer, micRead, frames);
            }
        }
        if (micRead > 0) {
            if (voiceChanger != null) {
                voiceChanger.process(micBuffer, micRead);
            }
            VoiceLevel.publish(micBuffer, micRead, 8);
        }
        Pcm16Mixer.mix(internalPcm, byteCount, micBuffer, micRead);
    }

    /** 混音麦克风已失效，不再读取。 */
    private boolean mixedMicFailed;

    private void dropMixedMic() {
        // The record is only stopped here; release() frees it. mixedMic may already be null after
        // a failed retry, and stopRecord tolerates that.
        mixedMicFailed = true;
        if (mixedMicStatus != null) mixedMicStatus.onUnavailable();
        VoiceLevel.reset();
        stopRecord(mixedMic);
    }

    /** 停止采集并注销状态回调。 */
    synchronized void stop() {
        // Cleared first so that concurrent reads and policy callbacks stop updating status before
        // the records are torn down.
        running = false;
        unwatchPolicy(primary, primaryCallback);
        primaryCallback = null;
        // After a failed retry, mixedMic is null, so unwatchPolicy returns without doing anything.
        unwatchPolicy(mixedMic, mixedMicCallback);
        mixedMicCallback = null;
        stopRecord(primary);
        stopRecord(mixedMic);
    }

    private static void unwatchPolicy(AudioRecord record,
                                      AudioManager.AudioRecordingCallback callback) {
        if (record == null || callback == null) return;
        try {
            record.unregisterAudioRecordingCallback(callback);
        } catch (RuntimeException ignored) {
            // 注销失败可忽略。
        }
    }

    synchronized void release() {
        // Idempotent; start after release throws IllegalStateException.
        if (released) return;
        released = true;
        stop();
        VoiceLevel.reset();
        if (microphoneEffects != null) {
            microphoneEffects.release();
        }
        releaseRecord(primary);
        releaseRecord(mixedMic);
        if (voiceChanger != null) {
            voiceChanger.release();
        }
    }

    private static void stopRecord(AudioRecord record) {
        if (record == null) return;
        try {
            record.stop();
        } catch (Exception ignored) {
            // 停止失败可忽略。
        }
    }

    private static void releaseRecord(AudioRecord record) {
        if (record == null) return;
        try {
            record.release();
        } catch (Exception ignored) {
            // 释放失败可忽略。
        }
    }
}
