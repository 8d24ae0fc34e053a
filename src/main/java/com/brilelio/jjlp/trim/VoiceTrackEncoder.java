package com.brilelio.jjlp.trim;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.brilelio.jjlp.voice.Resampler;
import com.brilelio.jjlp.voice.VoiceChanger;
import com.brilelio.jjlp.voice.VoicePreset;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Re-encodes one audio track with a {@link VoiceChanger}: MediaExtractor +
 * MediaCodec decoder -> voice chain (+ optional speed) -> MediaCodec AAC
 * encoder, feeding an output {@link MediaMuxer} track.
 *
 * <p>The output PCM is chunked out of the encoder in frame-aligned slices, and
 * each slice's presentation time is derived from the TOTAL frames already fed
 * to the encoder rather than per-slice arithmetic, so the timestamps only grow.</p>
 */
final class VoiceTrackEncoder {

    private static final long TIMEOUT_US = 10_000L;
    private static final int AAC_BIT_RATE = 128_000;
    private static final int DEFAULT_CHUNK = 4096;

    private final MediaExtractor extractor;
    private final int trackIndex;
    private final VoicePreset preset;
    private final double speed;
    private final long endUs;
    private final long baseUs;

    private MediaCodec decoder;
    private MediaCodec encoder;
    private VoiceChanger changer;
    /** Decoded -> speed-ramped pair, non-null only when {@link #speed} != 1. */
    private Resampler resampler;
    private VoiceChanger speedPitch;
    private byte[] resampled;

    private final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();

    // PCM staging: decoded (optionally speed-ramped) PCM accumulates here and is
    // fed to the encoder frame-aligned as input buffers become available.
    private byte[] pending = new byte[16 * 1024];
    private int pendingSize;
    private byte[] scratch;

    private long framesEncoded;           // total PCM frames fed to the encoder
    private long audioOffsetUs = Long.MIN_VALUE; // output PTS (us) of the first audio frame
    private int sampleRate;
    private int channelCount;

    private boolean extractorDone;
    private boolean decoderDone;
    private boolean encoderInputDone;
    private boolean finished;

    private long lastWrittenPtsUs;        // last PTS written to the muxer

    VoiceTrackEncoder(MediaExtractor extractor, int trackIndex, VoicePreset preset,
                      double speed, long endUs, long baseUs) {
        this.extractor = extractor;
        this.trackIndex = trackIndex;
        this.preset = preset;
        // A non-positive speed falls back to 1.0, so the timing division in feedDecoder and the
        // resampler ratio never see zero or a negative value.
        this.speed = speed > 0 ? speed : 1.0;
        this.endUs = endUs;
        this.baseUs = baseUs;
    }

    /**
     * Configure + start both codecs and block until the encoder's output format is
     * known. A decoder output buffer that arrives before the encoder exists is
     * processed into the pending PCM once the encoder has been started.
     */
    MediaFormat prime() throws IOException {
        // Caller must have selected this track on the extractor; prime() reads its samples from
        // the current position.
        MediaFormat inFormat = extractor.getTrackFormat(trackIndex);
        String mime = inFormat.getString(MediaFormat.KEY_MIME);
        if (mime == null) throw new IOException("audio track has no mime");

        decoder = MediaCodec.createDecoderByType(mime);
        decoder.configure(inFormat, null, null, 0);
        decoder.start();

        // Each start-up phase gets its own 5 s wall-clock budget, and failing either one throws
        // instead of blocking forever.
        long deadline = System.currentTimeMillis() + 5000;
        // Spin until we can configure the encoder from the decoder's output format.
        while (encoder == null && System.currentTimeMillis() < deadline) {
            feedDecoder();
            int idx = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
            // The decoder's reported output format gives the true PCM rate and channel count,
            // which can differ from the container's.
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startEncoder(decoder.getOutputFormat());
            } else if (idx >= 0) {
                // PCM arrived with no format event, so the source track's rate and channels are
                // the best values left. The buffer is then processed rather than dropped, so no
                // audio is lost.
                if (encoder == null) startEncoder(inFormat); // fall back to source format
                consumeDecoderOutput(idx);
            } else if (decoderDone) {
                break;
            }
        }
        if (encoder == null) throw new IOException("unable to start audio encoder");

        MediaFormat outFormat = null;
        long deadline2 = System.currentTimeMillis() + 5000;
        while (outFormat == null && System.currentTimeMillis() < deadline2) {
            pumpDecoder();
            feedEncoder();
            int idx = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outFormat = encoder.getOutputFormat();
            } else if (idx >= 0) {
                // A buffer emitted before the format event — release it;
                // the real samples are produced by the pump loop.
                encoder.releaseOutputBuffer(idx, false);
            }
        }
        if (outFormat == null) throw new IOException("audio encoder gave no output format");
        // Caller passes this to MediaMuxer.addTrack; the codec-specific data travels in the
        // format, which is why pump() skips codec-config buffers.
        return outFormat;
    }

    private void startEncoder(MediaFormat srcAudio) throws IOException {
        // Defaults apply only when a key is absent or not an integer. currentPtsUs and the voice
        // chain depend on these two values, so they must match the PCM actually fed in.
        sampleRate = getInt(srcAudio, MediaFormat.KEY_SAMPLE_RATE, 44100);
        channelCount = getInt(srcAudio, MediaFormat.KEY_CHANNEL_COUNT, 1);

        MediaFormat enc = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        enc.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        enc.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE);
        enc.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(enc, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // The preset chain runs after the speed stage, so it always sees PCM at the final speed.
        changer = new VoiceChanger(preset, sampleRate, channelCount, false);
        // Only a speed other than 1 creates the resampler and the extra pitch-only pass; otherwise
        // PCM goes straight to the preset chain.
        if (speed != 1.0) {
            resampler = new Resampler(speed, channelCount);
            speedPitch = new VoiceChanger(
                    VoicePreset.pitchOnly(VoicePreset.semitonesForSpeed(speed)),
                    sampleRate, channelCount, false);
        }
    }

    /**
     * MediaFormat.getInteger throws if the key holds another type; that case is treated like a
     * missing key.
     */
    private static int getInt(MediaFormat f, String key, int def) {
        try {
            return f.containsKey(key) ? f.getInteger(key) : def;
        } catch (Exception e) {
            return def;
        }
    }

    boolean isFinished() { return finished; }

    /** PTS (us) of the most recently written AAC sample. */
    long lastWrittenPtsUs() { return lastWrittenPtsUs; }

    /**
     * Advance the track by one step. Each call: pumps the decoder, refills pending
     * PCM into the encoder, then emits at most ONE muxable encoder output sample
     * (its PTS is then available through {@link #lastWrittenPtsUs}). Returns
     * without muxing if the encoder has nothing ready.
     */
    void pump(MediaMuxer muxer, int muxerTrackIndex) {
        // After end of stream has been muxed, further calls do nothing, so the caller may keep
        // pumping without checks.
        if (finished) return;
        pumpDecoder();
        feedEncoder();

        int idx = encoder.dequeueOutputBuffer(encoderInfo, TIMEOUT_US);
        if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Track already added by the caller; nothing to do here.
            return;
        }
        if (idx < 0) return;

        ByteBuffer out = encoder.getOutputBuffer(idx);
        // Codec-config buffers are not written as samples, because the muxer already takes that
        // data from the output format.
        if (out != null && encoderInfo.size > 0
                && (encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            ((Buffer) out).position(encoderInfo.offset);
            ((Buffer) out).limit(encoderInfo.offset + encoderInfo.size);
            muxer.writeSampleData(muxerTrackIndex, out, encoderInfo);
            lastWrittenPtsUs = encoderInfo.presentationTimeUs;
        }
        encoder.releaseOutputBuffer(idx, false);
        // The end-of-stream flag is checked even on an empty buffer, so the track still finishes
        // when the last output carries no data.
        if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            finished = true;
        }
    }

    /** Decoder input: push extractor samples until the trim end or input EOF. */
    private void feedDecoder() {
        if (extractorDone) return;
        int idx = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (idx < 0) return;
        ByteBuffer buf = decoder.getInputBuffer(idx);
        if (buf == null) return;
        long pts = extractor.getSampleTime();
        // Reaching a sample past endUs ends input exactly like real end of stream. At true end,
        // getSampleTime is -1 and readSampleData returns a negative size.
        int size = (pts > endUs) ? -1 : extractor.readSampleData(buf, 0);
        if (size < 0) {
            extractorDone = true;
            decoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        if (audioOffsetUs == Long.MIN_VALUE) {
            // First audio frame's position on the output timeline, relative to
            // baseUs and scaled by the speed.
            long trimmed = Math.max(0, pts - baseUs);
            // Example: pts 3,000,000, baseUs 1,000,000, speed 2 gives an output offset of
            // 1,000,000 us. Samples before baseUs clamp to 0.
            audioOffsetUs = Math.round(trimmed / speed);
        }
        decoder.queueInputBuffer(idx, 0, size, pts, 0);
        extractor.advance();
    }

    /** Drain one decoded frame, voice/speed-process it, and append to pending PCM. */
    private void pumpDecoder() {
        if (decoderDone) return;
        feedDecoder();
        int idx = decoder.dequeueOutputBuffer(decoderInfo, TIMEOUT_US);
        // A format change here needs no action, because the encoder's rate and channels were fixed
        // in prime().
        if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || idx < 0) return;
        consumeDecoderOutput(idx);
    }

    private void consumeDecoderOutput(int idx) {
        ByteBuffer out = decoder.getOutputBuffer(idx);
        if (out != null && decoderInfo.size > 0) {
            int size = decoderInfo.size;
            if (scratch == null || scratch.length < size) scratch = new byte[size];
            ((Buffer) out).position(decoderInfo.offset);
            ((Buffer) out).limit(decoderInfo.offset + size);
            out.get(scratch, 0, size);

            byte[] data = scratch;
            if (resampler != null) {
                // Example: 4096 bytes at speed 2 needs 2048 bytes plus 16 bytes of slack for mono
                // or stereo (4 * max(4, 2*ch)); 6 channels would add 48.
                int need = (int) Math.ceil(size * resampler.outputRatio())
                        + 4 * Math.max(4, 2 * channelCount); // slack for fractional carry
                if (resampled == null || resampled.length < need) resampled = new byte[need];
                // The resampler can return 0 bytes (its first frame only seeds state), and size is
                // reused below so nothing is appended then.
                size = resampler.process(scratch, size, resampled);
                data = resampled;
                if (speedPitch != null) speedPitch.process(data, size);
            }
            if (changer != null) changer.process(data, size);
            if (size > 0) {
                ensurePendingCapacity(pendingSize + size);
                System.arraycopy(data, 0, pending, pendingSize, size);
                pendingSize += size;
            }
        }
        boolean eos = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        decoder.releaseOutputBuffer(idx, false);
        // decoderDone is set only after release, so feedEncoder can flush the remaining pending
        // PCM and then signal end of stream.
        if (eos) decoderDone = true;
    }

    private void ensurePendingCapacity(int needed) {
        if (pending.length >= needed) return;
        int cap = pending.length;
        while (cap < needed) cap *= 2;
        byte[] grown = new byte[cap];
        System.arraycopy(pending, 0, grown, 0, pendingSize);
        pending = grown;
    }

    /** Move pending PCM into free encoder input buffers, frame-aligned. */
    private void feedEncoder() {
        if (encoderInputDone) return;
        // An input buffer is requested once the decoder is done even with nothing pending, so the
        // encoder still receives its end-of-stream flag.
        if (pendingSize == 0 && !decoderDone) return;

        int idx = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (idx < 0) return;
        ByteBuffer in = encoder.getInputBuffer(idx);
        if (in == null) return;
        ((Buffer) in).clear();
        int room = in.remaining();
        // Fallback size for the rare case where the codec hands back a buffer with no capacity.
        if (room <= 0) room = DEFAULT_CHUNK;
        int frameBytes = Math.max(2, 2 * channelCount);
        int take = Math.min(pendingSize, room);
        // Only whole frames are queued, so a channel's bytes are never split across buffers.
        // Example stereo: 4099 pending bytes gives take 4096, and 3 bytes wait for the next call.
        take -= (take % frameBytes);

        if (take <= 0) {
            if (decoderDone) {
                encoderInputDone = true;
                encoder.queueInputBuffer(idx, 0, 0, currentPtsUs(),
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                // With fewer than one frame pending, the dequeued buffer goes back empty so the
                // encoder is not left holding it.
                encoder.queueInputBuffer(idx, 0, 0, currentPtsUs(), 0);
            }
            return;
        }

        in.put(pending, 0, take);
        encoder.queueInputBuffer(idx, 0, take, currentPtsUs(), 0);
        // framesEncoded is advanced only after queueing, so the buffer just queued is stamped with
        // the time of its first frame.
        framesEncoded += take / frameBytes;
        pendingSize -= take;
        // Leftover bytes are shifted to the start so pending always begins on a frame boundary.
        if (pendingSize > 0) System.arraycopy(pending, take, pending, 0, pendingSize);
    }

    /** PTS of the next frame, computed from the running total so it only grows. */
    private long currentPtsUs() {
        long offset = audioOffsetUs == Long.MIN_VALUE ? 0 : audioOffsetUs;
        long sr = sampleRate > 0 ? sampleRate : 44100;
        // Example: offset 0, 44100 frames fed at 44100 Hz gives 1,000,000 us. Integer division
        // truncates, and because the total only grows the timestamps never go backwards.
        return offset + (framesEncoded * 1_000_000L / sr);
    }

    void release() {
        if (changer != null) changer.release();
        if (speedPitch != null) speedPitch.release();
        // Codecs are nulled after release, so calling release() twice is harmless.
        releaseCodec(decoder);
        releaseCodec(encoder);
        decoder = null;
        encoder = null;
    }

    private static void releaseCodec(MediaCodec codec) {
        if (codec == null) return;
        // stop and release are each wrapped separately, so a codec stuck in an error state still
        // gets released.
        try { codec.stop(); } catch (Exception ignored) { }
        try { codec.release(); } catch (Exception ignored) { }
    }
}
