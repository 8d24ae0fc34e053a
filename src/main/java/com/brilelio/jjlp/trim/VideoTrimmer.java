/*
 * Cuts the span between an in and out time, given in milliseconds, from a video given by Uri or
 * file path, and writes it as a new MP4 through MediaMuxer into a MediaOutput. trim chooses one of
 * two copy loops. When a voice preset or a speed other than 1 is asked for and the source has both
 * a video and an audio track, compressed video samples are copied while VoiceTrackEncoder
 * re-encodes the audio, and the two are interleaved by output timestamp. Otherwise every audio and
 * video sample is copied unchanged, with timestamps rebased to zero and divided by speed. Both
 * loops read the cancelled flag before each sample, so cancel() ends them early. On success the
 * output is published; on failure or cancel it is discarded and null is returned.
 */
package com.brilelio.jjlp.trim;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.brilelio.jjlp.voice.VoicePreset;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频裁剪。
 *
 * 画面按时间剪切。开启变声时（voicePreset != none 或 speed != 1），音轨经
 * VoiceTrackEncoder 重编码后写入 MediaMuxer。
 */
final class VideoTrimmer {

    private static final String TAG = "JJLP.Trim";
    private static final String RELATIVE_DIR = Environment.DIRECTORY_MOVIES + "/极简录屏";
    /**
     * One MiB, the smallest sample buffer either copy loop allocates.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1 << 20;

    interface ProgressListener {
        void onProgress(float ratio);
    }

    /**
     * Volatile, so a cancel() made from another thread is seen by the running copy loop.
     */
    private volatile boolean cancelled;

    boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    /**
     * @return 新成片的详情；失败/取消返回 null（失败时已丢弃半成品输出）。
     */
    Result trim(Context context, Uri sourceUri, String filePath, String fileName,
            long inMillis, long outMillis,
            VoicePreset voicePreset, double speed,
            ProgressListener listener) {
        Context app = context.getApplicationContext();
        MediaExtractor extractor = new MediaExtractor();
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        MediaOutput output = null;
        try {
            setDataSource(extractor, app, sourceUri, filePath);
            output = MediaOutput.create(app, buildOutputName(fileName));
            if (output.hasDescriptor()) {
                muxer = new MediaMuxer(output.fileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                muxer = new MediaMuxer(output.filePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            // Milliseconds become microseconds; for example, an in time of 1500 ms gives 1500000
            // us.
            long startUs = inMillis * 1000L;
            long endUs = outMillis * 1000L;
            // A zero or negative speed is treated as 1.0, so the later divisions by speed never
            // divide by zero or flip the sign.
            double spd = speed > 0 ? speed : 1.0;
            // && binds tighter than ||, so either a preset that is not a no-op or a changed speed
            // is enough.
            boolean haveVoice = voicePreset != null && !voicePreset.isNoop()
                    || spd != 1.0;
            // Without both tracks the plain copy path runs instead, and the preset is dropped
            // while speed still scales timestamps.
            boolean canVoice = haveVoice
                    && findTrack(extractor, "video/") >= 0
                    && findTrack(extractor, "audio/") >= 0;
            // A null preset is replaced by the ID_NONE preset, so a change of speed alone still
            // goes through the encoder.
            VoicePreset effective = voicePreset != null
                    ? voicePreset
                    : VoicePreset.byId(VoicePreset.ID_NONE);
            if (canVoice) {
                // A second extractor gives the audio its own read position, separate from the
                // video one.
                audioExtractor = new MediaExtractor();
                setDataSource(audioExtractor, app, sourceUri, filePath);
                copySamplesWithVoice(app, extractor, audioExtractor, muxer,
                        sourceUri, filePath, startUs, endUs, effective, spd, listener);
            } else {
                copySamples(app, extractor, muxer, sourceUri, filePath, startUs, endUs, spd,
                        listener);
            }
            // Throwing here sends a cancelled run through the catch block, which discards the
            // partial output.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            muxer.stop();
            muxer.release();
            // Nulling the muxer keeps the catch block from releasing it a second time if publish
            // throws.
            muxer = null;
            output.publish();
            return new Result(output.playbackUri(), output.displayName);
        } catch (Exception error) {
            // A cancel is an expected outcome, so only real failures are logged.
            if (!cancelled) {
                Log.w(TAG, "trim failed", error);
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            if (output != null) {
                output.discard();
            }
            return null;
        } finally {
            extractor.release();
            if (audioExtractor != null) {
                audioExtractor.release();
            }
        }
    }

    private static void setDataSource(MediaExtractor extractor, Context app,
            Uri sourceUri, String filePath) throws IOException {
        // When both a Uri and a path are given, the Uri wins.
        if (sourceUri != null) {
            extractor.setDataSource(app, sourceUri, null);
            return;
        }
        if (filePath == null) {
            throw new IOException("no source");
        }
        extractor.setDataSource(filePath);
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 if none does.
     */
    private static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private void copySamplesWithVoice(Context context, MediaExtractor videoExtractor,
            MediaExtractor audioExtractor, MediaMuxer muxer, Uri sourceUri,
            String filePath, long startUs, long endUs, VoicePreset preset, double speed,
            ProgressListener listener) throws IOException {
        int videoIndex = findTrack(videoExtractor, "video/");
        int audioIndex = findTrack(audioExtractor, "audio/");
        videoExtractor.selectTrack(videoIndex);
        audioExtractor.selectTrack(audioIndex);
        // Video seeks back to the keyframe at or before the start, so the first frame written can
        // be decoded.
        videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        audioExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // The keyframe's time becomes output time zero; with a start of 10 s and a keyframe at 8.5
        // s, that frame is written at 0.
        long stripVideoUs = videoExtractor.getSampleTime();
        if (stripVideoUs < 0) {
            throw new IOException("no video sample after seek");
        }
        VoiceTrackEncoder audioEncoder = new VoiceTrackEncoder(
                audioExtractor, audioIndex, preset, speed, endUs, stripVideoUs);
        try {
            // The encoder is primed first because its output format must be known to add the audio
            // track. MediaMuxer needs every track added, and the orientation hint set, before
            // start().
            MediaFormat audioFormat = audioEncoder.prime();
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoIndex);
            int videoOut = muxer.addTrack(videoFormat);
            int audioOut = muxer.addTrack(audioFormat);
            int orientation = readRotation(context, sourceUri, filePath);
            muxer.setOrientationHint(orientation);
            muxer.start();
            int videoMax = videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_BUFFER_SIZE;
            // The buffer holds the track's declared largest sample, with one MiB as the floor.
            ByteBuffer videoBuffer = ByteBuffer.allocateDirect(Math.max(DEFAULT_BUFFER_SIZE, videoMax));
            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
            // Clamped to at least 1 so the progress division stays finite even when the out time
            // is not after the in time.
            long range = Math.max(1, endUs - startUs);
            float lastReported = -1f;
            // Consecutive audio pumps that produced no new output.
            int spin = 0;
            long lastAudioPtsUs = -1;
            while (!cancelled) {
                // Reads as -1 once the video extractor has no more samples.
                long peekVideo = videoExtractor.getSampleTrackIndex() >= 0
                        ? videoExtractor.getSampleTime() : -1;
                // Video samples stamped after endUs are never written.
                boolean haveVideo = peekVideo >= 0 && peekVideo <= endUs;
                if (!haveVideo && audioEncoder.isFinished()) {
                    break;
                }
                // More than 2000 audio pumps in a row without a later written timestamp count as a
                // stall and abort the trim.
                if (spin > 2000) {
                    throw new IOException("audio transcode stalled");
                }
                long strippedVideo = peekVideo - stripVideoUs;
                // For example, 3000000 us past the keyframe at speed 1.5 gives 2000000 us.
                long outVideoPtsUs = Math.round(Math.max(0, strippedVideo) / speed);
                // Interleave: write video only once audio has caught up to it.
                boolean wantVideo = haveVideo
                        && (audioEncoder.isFinished()
                        || outVideoPtsUs <= audioEncoder.lastWrittenPtsUs());
                if (wantVideo) {
                    int read = videoExtractor.readSampleData(videoBuffer, 0);
                    // A sample that cannot be read is skipped, not treated as the end.
                    if (read < 0) {
                        videoExtractor.advance();
                        continue;
                    }
                    videoInfo.offset = 0;
                    videoInfo.size = read;
                    videoInfo.presentationTimeUs = Math.round(Math.max(0, strippedVideo) / speed);
                    int flags = videoExtractor.getSampleFlags();
                    // Only the keyframe flag is carried over to the muxer.
                    videoInfo.flags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                    muxer.writeSampleData(videoOut, videoBuffer, videoInfo);
                    videoExtractor.advance();
                    if (listener != null) {
                        // The ratio is measured from startUs, so frames before it report 0; with
                        // start 10 s and end 20 s, a sample at 15 s reports 0.5. A new
                        // value is sent only after a rise of at least 0.01.
                        float ratio = Math.max(0f, Math.min(1f, (float) (peekVideo - startUs) / range));
                        if (ratio - lastReported >= 0.01f) {
                            listener.onProgress(ratio);
                            lastReported = ratio;
                        }
                    }
                    // Writing video counts as progress, so the stall counter restarts.
                    spin = 0;
                } else {
                    // Audio is pumped whenever video is ahead of the written audio or no video is
                    // left.
                    audioEncoder.pump(muxer, audioOut);
                    long newAudioPtsUs = audioEncoder.lastWrittenPtsUs();
                    // The counter grows only while the encoder is unfinished and its last written
                    // timestamp has not moved forward.
                    if (newAudioPtsUs <= lastAudioPtsUs && !audioEncoder.isFinished()) {
                        spin++;
                    } else {
                        lastAudioPtsUs = newAudioPtsUs;
                        spin = 0;
                    }
                }
            }
        } finally {
            // The encoder is released even when the loop throws.
            audioEncoder.release();
        }
    }

    private void copySamples(Context context, MediaExtractor extractor, MediaMuxer muxer,
            Uri sourceUri, String filePath, long startUs, long endUs, double speed,
            ProgressListener listener) throws IOException {
        int trackCount = extractor.getTrackCount();
        // Maps each extractor track index to its muxer track, or to -1 for tracks that are neither
        // audio nor video and are skipped.
        int[] muxerTracks = new int[trackCount];
        int maxInput = DEFAULT_BUFFER_SIZE;
        int addedTracks = 0;
        for (int i = 0; i < trackCount; i++) {
            muxerTracks[i] = -1;
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                continue;
            }
            extractor.selectTrack(i);
            muxerTracks[i] = muxer.addTrack(format);
            addedTracks++;
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                // The shared buffer is sized for the largest declared sample among the copied
                // tracks, with one MiB as the floor.
                maxInput = Math.max(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
        }
        if (addedTracks == 0) {
            throw new IOException("no copyable track");
        }
        muxer.setOrientationHint(readRotation(context, sourceUri, filePath));
        // The seek comes after the tracks are selected and lands on the keyframe at or before the
        // start.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        muxer.start();
        ByteBuffer buffer = ByteBuffer.allocateDirect(maxInput);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long range = Math.max(1, endUs - startUs);
        // The first copied sample defines output time zero. With a first sample at 8.5 s and speed
        // 2, a sample at 10 s is written at 750000 us.
        long firstPtsUs = -1;
        float lastReported = -1f;
        while (!cancelled) {
            int trackIndex = extractor.getSampleTrackIndex();
            if (trackIndex < 0) {
                break;
            }
            long sampleTimeUs = extractor.getSampleTime();
            // Samples from all tracks come out interleaved, so the first sample from any track
            // past endUs ends the copy.
            if (sampleTimeUs > endUs) {
                break;
            }
            int read = extractor.readSampleData(buffer, 0);
            if (read < 0) {
                break;
            }
            if (muxerTracks[trackIndex] >= 0) {
                if (firstPtsUs < 0) {
                    firstPtsUs = sampleTimeUs;
                }
                info.offset = 0;
                info.size = read;
                info.presentationTimeUs = Math.round(Math.max(0, sampleTimeUs - firstPtsUs) / speed);
                int flags = extractor.getSampleFlags();
                info.flags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
                muxer.writeSampleData(muxerTracks[trackIndex], buffer, info);
                if (listener != null) {
                    // Progress uses the source time measured from startUs, so samples before it
                    // report 0.
                    float ratio = Math.max(0f, Math.min(1f, (float) (sampleTimeUs - startUs) / range));
                    if (ratio - lastReported >= 0.01f) {
                        listener.onProgress(ratio);
                        lastReported = ratio;
                    }
                }
            }
            extractor.advance();
        }
    }

    /**
     * The rotation comes from the source metadata. A missing value, an unparsable value or any
     * failure gives 0.
     */
    private static int readRotation(Context context, Uri sourceUri, String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sourceUri != null) {
                retriever.setDataSource(context, sourceUri);
            } else {
                retriever.setDataSource(filePath);
            }
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static String buildOutputName(String fileName) {
        // "clip.mp4" becomes "clip_剪辑.mp4". A name without .mp4 keeps its full text, and null
        // becomes "null_剪辑.mp4".
        String base = fileName != null && fileName.endsWith(".mp4")
                ? fileName.substring(0, fileName.length() - 4) : String.valueOf(fileName);
        return base + "_剪辑.mp4";
    }

    /**
     * Holds the playback Uri and display name of a published output.
     */
    static final class Result {
        final Uri playbackUri;
        final String displayName;

        Result(Uri playbackUri, String displayName) {
            this.playbackUri = playbackUri;
            this.displayName = displayName;
        }
    }
}
