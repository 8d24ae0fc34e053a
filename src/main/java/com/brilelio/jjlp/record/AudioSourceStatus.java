/*
 * Tracks one audio path's state from its PCM blocks, system-silencing notices and failure reports,
 * and tells the listener only when the state changes. UNAVAILABLE is terminal. While the path is
 * silenced, sample blocks are ignored. QUIET needs a run of near-zero audio lasting quietFrames
 * frames.
 */
package com.brilelio.jjlp.record;

/**
 * 音频源状态追踪：采集中、持续无声、被系统静音、不可用。
 */
final class AudioSourceStatus {

    /** 判定有声的峰值振幅门槛。 */
    private static final int SOUND_THRESHOLD = 60;

    interface Listener {
        void onChanged(State state);
    }

    /** 音频源状态，label 为显示文字。 */
    enum State {
        CAPTURING("\u91c7\u96c6\u4e2d"),
        QUIET("\u6682\u65e0\u58f0\u97f3"),
        SILENCED("\u88ab\u7cfb\u7edf\u9759\u97f3"),
        UNAVAILABLE("\u4e0d\u53ef\u7528");

        final String label;
        State(String label) {
            this.label = label;
        }

    }

    /** 连续静音达此帧数才报告无声，避免短暂无声段误报。 */
    private final long quietFrames;

    private final Listener listener;
    private State state = State.CAPTURING;
    private boolean unavailable;
    private boolean silenced;
    private long silentFrames;

    AudioSourceStatus(int sampleRate, Listener listener) {
        // Four seconds of frames: at 44100 Hz that is 176400 frames.
        this.quietFrames = sampleRate * 4L;
        this.listener = listener;
    }

    /** 任一样本达门槛即视为有声；ScreenCapture 也用它判断整段录音是否无声。 */
    static boolean hasSound(byte[] pcm, int byteCount) {
        // Samples are little-endian; an odd trailing byte is skipped because i + 1 must be below
        // byteCount.
        for (int i = 0; i + 1 < byteCount; i += 2) {
            short sample = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (Math.abs(sample) >= SOUND_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /** 喂入一块 16bit PCM，任一样本达门槛即视为有声。 */
    synchronized void onSamples(byte[] pcm, int byteCount, int frameCount) {
        if (unavailable || silenced) return;
        boolean sound = hasSound(pcm, byteCount);
        // The count is capped at quietFrames, so it never grows past the threshold. Any loud
        // sample resets it to zero.
        silentFrames = sound ? 0 : Math.min(quietFrames, silentFrames + frameCount);
        update(!sound && silentFrames >= quietFrames ? State.QUIET : State.CAPTURING);
    }

    /** 系统静音状态变化。 */
    synchronized void onPolicySilenced(boolean newSilenced) {
        // Repeated notices with the same value are ignored. Silencing ends the current quiet run,
        // so QUIET must build up again afterwards.
        if (unavailable || silenced == newSilenced) return;
        silenced = newSilenced;
        silentFrames = 0;
        update(newSilenced ? State.SILENCED : State.CAPTURING);
    }

    /** 音频源不可用，此后不再更新其它状态。 */
    synchronized void onUnavailable() {
        unavailable = true;
        update(State.UNAVAILABLE);
    }

    synchronized State state() {
        return state;
    }

    private void update(State next) {
        if (state == next) return;
        state = next;
        // The listener runs while this object's lock is held, on whichever thread delivered the
        // change.
        listener.onChanged(next);
    }
}
