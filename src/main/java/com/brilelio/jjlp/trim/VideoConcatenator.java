/*
 * Joins several video files end to end into one MP4 by copying compressed samples from a
 * MediaExtractor into a MediaMuxer. concat first probes every source and throws
 * IncompatibleException on the first mismatch against the first source, before any output exists.
 * It then creates the output, adds tracks from the first source's formats and calls appendSource
 * for each source in order. Each source starts one GAP_US after the last timestamp written by the
 * previous one. A volatile flag set by cancel() stops the copy loops; on success the output is
 * published, otherwise the finally block releases the muxer and discards the output.
 */
package com.brilelio.jjlp.trim;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 把若干段 MP4 按先后顺序无损拼成一段。
 *
 * <p>不解码、不重新编码 —— 样本直接 copy，时间戳按累计时长整体后移。因此各段必须
 * 同编码、同分辨率；第一段无声而后面有声时直接给中文拒绝。</p>
 *
 * <p>progress 回调跑在调用 concat 的线程。</p>
 */
public final class VideoConcatenator {

    private static final String TAG = "JJLP.Concat";

    /** 样本搬运缓冲, 复用免反复分配 */
    private static final int DEFAULT_BUFFER_SIZE = 1 << 20;
    /** 补在每段之间的间隔, 约为 30fps 下的一帧 */
    private static final long GAP_US = 33_333L;

    /**
     * Reported after each source is appended, as appended count over total; three sources give
     * about 0.33, 0.67 and 1.0, and none after a cancel stops the loop.
     */
    public interface ProgressListener {
        void onProgress(float fraction);
    }

    /** 一段待拼接的输入, uri 优先, 否则用 path, 另带展示名 */
    public static final class Source {
        public final Uri uri;
        public final String path;
        public final String displayName;

        public Source(Uri uri, String path, String displayName) {
            this.uri = uri;
            this.path = path;
            this.displayName = displayName;
        }
    }

    /**
     * Built from the output after publish; the display name comes from the output, not from the
     * sources.
     */
    public static final class Result {
        public final Uri playbackUri;
        public final String displayName;

        Result(Uri playbackUri, String displayName) {
            this.playbackUri = playbackUri;
            this.displayName = displayName;
        }
    }

    /** 拼不成的原因, 中文文案就是 message */
    public static final class IncompatibleException extends IOException {
        IncompatibleException(String message) {
            super(message);
        }
    }

    /**
     * Volatile so a cancel() from another thread is seen by the loops, which check it between
     * sources and between samples; it is never reset, so a cancelled instance stays cancelled.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    /**
     * 同步拼接。条件不满足抛 {@link IncompatibleException};
     * 不足两段或其它失败返回 null, 失败时输出由本方法删除。
     */
    public Result concat(Context context, List<Source> sources, ProgressListener progressListener)
            throws IncompatibleException {
        // Fewer than two sources returns null before any file is opened.
        if (sources == null || sources.size() < 2) {
            return null;
        }
        Context app = context.getApplicationContext();

        MediaOutput output = null;
        MediaMuxer muxer = null;
        try {
            // 第一遍: 每段独立扫一遍拿 {视频格式, 音频格式}, 逐段比对
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;
            // Each probe is released in finally even when a check throws; an I/O failure while
            // probing falls to the generic catch and yields null.
            for (int i = 0; i < sources.size(); i++) {
                Source source = sources.get(i);
                MediaExtractor probe = new MediaExtractor();
                try {
                    setDataSource(probe, app, source);
                    MediaFormat v = trackFormat(probe, "video/");
                    MediaFormat a = trackFormat(probe, "audio/");
                    if (v == null) {
                        throw new IncompatibleException("「" + source.displayName + "」没有视频轨，无法拼接");
                    }
                    // The first source sets the reference formats; its audio format may be null.
                    if (i == 0) {
                        videoFormat = v;
                        audioFormat = a;
                        continue;
                    }
                    assertVideoCompatible(videoFormat, v, source.displayName);
                    // The reverse case is allowed: with audio first and a silent later source,
                    // that source adds only video samples.
                    if (audioFormat == null && a != null) {
                        throw new IncompatibleException("第一段是无声录像，后面的「" + source.displayName
                                + "」有声音，请把有声的那段排在最前");
                    }
                    // Audio samples are copied as they are, so their format must match the first
                    // segment's audio track.
                    if (audioFormat != null && a != null
                            && (!audioFormat.getString(MediaFormat.KEY_MIME).equals(a.getString(MediaFormat.KEY_MIME))
                            || getInt(audioFormat, MediaFormat.KEY_SAMPLE_RATE) != getInt(a, MediaFormat.KEY_SAMPLE_RATE)
                            || getInt(audioFormat, MediaFormat.KEY_CHANNEL_COUNT) != getInt(a, MediaFormat.KEY_CHANNEL_COUNT))) {
                        throw new IncompatibleException("「" + source.displayName + "」的音频格式与第一段不同，无法无损拼接");
                    }
                } finally {
                    probe.release();
                }
            }

            // Created only after every check has passed, so incompatible input leaves nothing to
            // discard.
            output = MediaOutput.create(app, buildOutputName(sources.get(0).displayName));
            int outVideo;
            int outAudio = -1;
            // A file descriptor is used when the output has one, otherwise a file path.
            if (output.hasDescriptor()) {
                muxer = new MediaMuxer(output.fileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                muxer = new MediaMuxer(output.filePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            // Output tracks take the first segment's formats. Later segments are only checked for
            // video MIME type and size, and audio MIME type, sample rate and channel count.
            outVideo = muxer.addTrack(videoFormat);
            if (audioFormat != null) {
                outAudio = muxer.addTrack(audioFormat);
            }
            // 以首段的旋转角度作为输出方向
            muxer.setOrientationHint(readRotation(app, sources.get(0)));
            // MediaMuxer needs its tracks and orientation hint set before start.
            muxer.start();

            // Every sample from every source is read into this one buffer.
            ByteBuffer buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long basePtsUs = 0;
            for (int i = 0; i < sources.size() && !cancelled; i++) {
                long appended = appendSource(app, sources.get(i), muxer,
                        outVideo, outAudio, buffer, info, basePtsUs);
                // The next base is the last written timestamp plus one gap; e.g. a last sample at
                // 9_966_667 µs puts the next source at 10_000_000 µs.
                basePtsUs = appended + GAP_US;
                if (progressListener != null) {
                    progressListener.onProgress((float) (i + 1) / sources.size());
                }
            }
            // A cancel becomes an IOException, so the generic catch returns null without logging
            // and finally discards the output.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            muxer.stop();
            muxer.release();
            // Nulled after release so finally does not release it again.
            muxer = null;
            output.publish();
            Result result = new Result(output.playbackUri(), output.displayName);
            // Nulled after publish so finally does not discard the published output.
            output = null;
            return result;
        } catch (IncompatibleException e) {
            // Rethrown here so the generic catch below does not turn it into null.
            throw e;
        } catch (Exception e) {
            if (!cancelled) {
                Log.w(TAG, "concat failed", e);
            }
            return null;
        } finally {
            if (muxer != null) {
                releaseQuietly(muxer);
            }
            if (output != null) {
                output.discard();
            }
        }
    }

    /**
     * 把一段的样本按 basePtsUs 后移写入 muxer, 返回写入样本的最大时间戳。
     */
    private long appendSource(Context context, Source source, MediaMuxer muxer,
                              int outVideo, int outAudio, ByteBuffer buffer,
                              MediaCodec.BufferInfo info, long basePtsUs) throws IOException {
        // Selects the first video track and, only when the output has an audio track, the first
        // audio track; other tracks are not read.
        MediaExtractor extractor = new MediaExtractor();
        try {
            setDataSource(extractor, context, source);
            int videoTrack = -1;
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") && videoTrack < 0) {
                    extractor.selectTrack(i);
                    videoTrack = i;
                } else if (mime.startsWith("audio/") && audioTrack < 0 && outAudio >= 0) {
                    extractor.selectTrack(i);
                    audioTrack = i;
                }
            }
            // Starts at the base, so a source that writes no samples returns the base unchanged.
            long lastEndUs = basePtsUs;
            while (!cancelled) {
                // A negative index means the selected tracks are exhausted.
                int trackIndex = extractor.getSampleTrackIndex();
                if (trackIndex < 0) {
                    break;
                }
                int size = extractor.readSampleData(buffer, 0);
                if (size < 0) {
                    break;
                }
                int target = trackIndex == videoTrack ? outVideo
                        : trackIndex == audioTrack ? outAudio : -1;
                if (target >= 0) {
                    info.offset = 0;
                    info.size = size;
                    // Shifts the sample's own time; e.g. base 10_000_000 and sample time 500_000
                    // are written at 10_500_000.
                    info.presentationTimeUs = basePtsUs + extractor.getSampleTime();
                    int flags = extractor.getSampleFlags();
                    // Only the sync flag is carried over, as the key-frame flag; other extractor
                    // flags are dropped.
                    info.flags = (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(target, buffer, info);
                    // Samples come in decode order, so their timestamps need not rise; the maximum
                    // is kept rather than the last.
                    if (info.presentationTimeUs > lastEndUs) {
                        lastEndUs = info.presentationTimeUs;
                    }
                }
                extractor.advance();
            }
            return lastEndUs;
        } finally {
            extractor.release();
        }
    }

    /** 视频编码与分辨率须与第一段一致才能无损拼接 */
    private static void assertVideoCompatible(MediaFormat first, MediaFormat other, String name)
            throws IncompatibleException {
        String mimeA = first.getString(MediaFormat.KEY_MIME);
        String mimeB = other.getString(MediaFormat.KEY_MIME);
        // A missing MIME type on the first format is rejected just like a different one.
        if (mimeA == null || !mimeA.equals(mimeB)) {
            throw new IncompatibleException("「" + name + "」的视频编码与第一段不同，无法无损拼接");
        }
        int w1 = getInt(first, MediaFormat.KEY_WIDTH);
        int h1 = getInt(first, MediaFormat.KEY_HEIGHT);
        int w2 = getInt(other, MediaFormat.KEY_WIDTH);
        int h2 = getInt(other, MediaFormat.KEY_HEIGHT);
        if (w1 != w2 || h1 != h2) {
            throw new IncompatibleException("「" + name + "」的分辨率是 " + w2 + "×" + h2
                    + "，与第一段的 " + w1 + "×" + h1 + " 不同，无法无损拼接（请选择同一画质档位录制的视频）");
        }
    }

    /**
     * Returns -1 when the key is missing or not an integer, so two formats that both lack a key
     * compare as equal.
     */
    private static int getInt(MediaFormat format, String key) {
        try {
            return format.containsKey(key) ? format.getInteger(key) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or null if none does.
     */
    private static MediaFormat trackFormat(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return f;
            }
        }
        return null;
    }

    /**
     * The uri wins over the path; with neither the IOException makes concat return null.
     */
    private static void setDataSource(MediaExtractor extractor, Context context, Source source)
            throws IOException {
        if (source.uri != null) {
            extractor.setDataSource(context, source.uri, null);
        } else if (source.path != null) {
            extractor.setDataSource(source.path);
        } else {
            throw new IOException("no source");
        }
    }

    private static int readRotation(Context context, Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.uri != null) {
                retriever.setDataSource(context, source.uri);
            } else {
                retriever.setDataSource(source.path);
            }
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A missing, non-numeric or unreadable rotation, including a source with no uri or
            // path, yields 0.
            return rotation != null ? Integer.parseInt(rotation) : 0;
        } catch (Exception ignored) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void releaseQuietly(MediaMuxer muxer) {
        try {
            muxer.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a lowercase ".mp4" suffix is removed; e.g. "clip.mp4" becomes "clip_拼接.mp4" and
     * "clip.MOV" becomes "clip.MOV_拼接.mp4".
     */
    private static String buildOutputName(String first) {
        String base = first != null && first.endsWith(".mp4")
                ? first.substring(0, first.length() - 4) : String.valueOf(first);
        return base + "_拼接.mp4";
    }
}
