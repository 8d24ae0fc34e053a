package com.brilelio.jjlp.record;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 录制状态总线：ScreenRecordService 写入是否在录制，各界面读取或订阅。
 * 监听者总在主线程收到变化，注销后不再收到。
 */
public final class RecordingStateBus {

    public interface Listener {
        void onRecordingStateChanged(boolean recording);
    }

    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    private static volatile boolean recording;

    private RecordingStateBus() {}

    public static boolean isRecording() {
        return recording;
    }

    public static void register(Listener listener) {
        LISTENERS.add(listener);
    }

    public static void unregister(Listener listener) {
        LISTENERS.remove(listener);
    }

    /** 录制开始 / 结束时由录屏服务调用；状态没变时不通知。 */
    public static void setRecording(boolean value) {
        synchronized (RecordingStateBus.class) {
            if (recording == value) return;
            recording = value;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            // The set is read when this runs, so a listener removed after the post hears nothing.
            for (Listener listener : LISTENERS) listener.onRecordingStateChanged(value);
        });
    }
}
