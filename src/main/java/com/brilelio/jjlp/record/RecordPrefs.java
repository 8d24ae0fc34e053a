/*
 * Wraps one private SharedPreferences file with typed getters and setters for recording options,
 * most of which fall back to a default when their key is absent. Several accessors normalize on
 * read or write: orientation and aspect ids pass through their byId lookups, the countdown is
 * limited to 0, 5 or 3, and auto-stop minutes go through RecordingTimeLimit.normalize. The
 * audio-source getter migrates an older boolean key on the fly. A string-set key tracks the file
 * names of recordings marked silent, and renaming a recording moves that mark by unmarking the old
 * name and then marking the new one.
 */
package com.brilelio.jjlp.record;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilelio.jjlp.voice.VoicePreset;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** 录制相关偏好设置。 */
public final class RecordPrefs {

    private RecordPrefs() {}

    public static final String PREFS = "record_prefs";
    public static final String KEY_AUDIO_SOURCE = "audio_source";
    public static final String KEY_RECORD_AUDIO = "record_audio"; // 旧版，迁移时使用
    public static final String KEY_SHUTTER_SOUND = "shutter_sound";
    public static final String KEY_PLAYER_STATUS_BADGE = "player_status_badge";
    public static final String KEY_VOICE_EFFECT = "voice_effect";
    public static final String KEY_AVATAR = "camera_avatar";
    public static final String KEY_VIDEO_QUALITY = "video_quality";
    public static final String KEY_RECORD_ORIENTATION = "record_orientation";
    public static final String KEY_ASPECT_RATIO = "aspect_ratio";
    public static final String KEY_COUNTDOWN_SECONDS = "countdown_seconds";
    public static final String KEY_AUTO_STOP_MINUTES = "auto_stop_minutes";
    /**
     * Private key for a string set of recording file names marked silent; only the mark, check and
     * unmark methods below read or write it.
     */
    private static final String KEY_SILENT_RECORDINGS = "silent_recordings";

    public static final String SOURCE_NONE = "none";
    public static final String SOURCE_MIC = "mic";
    public static final String SOURCE_INTERNAL = "internal";
    public static final String SOURCE_BOTH = "both";

    public static final String QUALITY_HD = "hd";
    public static final String QUALITY_SMOOTH = "smooth";
    public static final String QUALITY_SPACE = "space";

    /**
     * Every key in this class lives in this one file, and MODE_PRIVATE limits it to this app.
     */
    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 是否支持录制系统内录音，当前总是支持 */
    public static boolean isInternalAudioSupported() {
        return true;
    }

    /**
     * 当前音频录制来源。未写过时按旧偏好迁移：
     * 旧「开」=麦 / 旧「关」=无 / 从未设置=系统+麦。
     */
    public static String getAudioSource(Context c) {
        SharedPreferences p = get(c);
        String s = p.getString(KEY_AUDIO_SOURCE, null);
        if (s != null) {
            // When internal capture is not supported, stored choices that need it are downgraded:
            // internal-only becomes none and both becomes mic.
            if (SOURCE_INTERNAL.equals(s) && !isInternalAudioSupported()) return SOURCE_NONE;
            if (SOURCE_BOTH.equals(s) && !isInternalAudioSupported()) return SOURCE_MIC;
            return s;
        }
        // With no new key yet, the legacy boolean is mapped (true to mic, false to none) without
        // writing the new key, so this mapping is repeated on every read until setAudioSource is
        // called.
        if (p.contains(KEY_RECORD_AUDIO)) {
            return p.getBoolean(KEY_RECORD_AUDIO, false) ? SOURCE_MIC : SOURCE_NONE;
        }
        // With neither key present, the default is system audio plus microphone.
        return SOURCE_BOTH;
    }

    public static void setAudioSource(Context c, String source) {
        get(c).edit().putString(KEY_AUDIO_SOURCE, source).apply();
    }

    /** 是否需要麦克风权限 / 会采集麦克风（麦克风或双路来源） */
    public static boolean usesMicrophone(Context c) {
        String s = getAudioSource(c);
        return SOURCE_MIC.equals(s) || SOURCE_BOTH.equals(s);
    }

    /** 录制配音需要麦克风；补上正确的麦克风来源，但保留用户已有的系统音选择 */
    public static void enableMicrophoneForVoice(Context c) {
        String s = getAudioSource(c);
        // Keeps any system-audio part of the choice: internal or both becomes both, and none or
        // mic becomes mic. For example, internal turns into both instead of losing system audio.
        if (SOURCE_INTERNAL.equals(s) || SOURCE_BOTH.equals(s)) {
            setAudioSource(c, SOURCE_BOTH);
        } else {
            setAudioSource(c, SOURCE_MIC);
        }
    }

    /** 麦克风变声效果 ID，默认关 */
    public static String getVoiceEffectId(Context c) {
        return get(c).getString(KEY_VOICE_EFFECT, VoicePreset.ID_NONE);
    }

    public static VoicePreset getVoicePreset(Context c) {
        return VoicePreset.byId(getVoiceEffectId(c));
    }

    public static void setVoiceEffectId(Context c, String id) {
        get(c).edit().putString(KEY_VOICE_EFFECT, id).apply();
    }

    /** 虚拟形象 ID，默认 real */
    public static String getAvatarId(Context c) {
        return get(c).getString(KEY_AVATAR, "real");
    }

    public static void setAvatarId(Context c, String id) {
        get(c).edit().putString(KEY_AVATAR, id).apply();
    }

    /** 当前画质档，默认 space；无效值按 space 处理 */
    public static String getVideoQuality(Context c) {
        String v = get(c).getString(KEY_VIDEO_QUALITY, QUALITY_SPACE);
        // Any other stored string is reported as space rather than passed on to callers.
        if (QUALITY_SPACE.equals(v) || QUALITY_HD.equals(v) || QUALITY_SMOOTH.equals(v)) return v;
        return QUALITY_SPACE;
    }

    public static void setVideoQuality(Context c, String quality) {
        get(c).edit().putString(KEY_VIDEO_QUALITY, quality).apply();
    }

    /** 录制输出方向 ID，默认 follow（跟随屏幕） */
    public static String getRecordOrientationId(Context c) {
        String v = get(c).getString(KEY_RECORD_ORIENTATION, RecordOrientation.ID_FOLLOW);
        // Passing the value through byId turns an unknown stored id into follow.
        return RecordOrientation.byId(v).id;
    }

    public static void setRecordOrientationId(Context c, String id) {
        get(c).edit().putString(KEY_RECORD_ORIENTATION, RecordOrientation.byId(id).id).apply();
    }

    /** 成品画面比例 ID，默认 screen */
    public static String getAspectRatioId(Context c) {
        String v = get(c).getString(KEY_ASPECT_RATIO, AspectRatio.ID_SCREEN);
        // Normalizes on read through AspectRatio.byId; the setter stores the id exactly as given.
        return AspectRatio.byId(v).id;
    }

    public static void setAspectRatioId(Context c, String id) {
        get(c).edit().putString(KEY_ASPECT_RATIO, id).apply();
    }

    /** 开始录制倒计时秒数：0=不倒计时，可选 5，其余按默认 3 */
    public static int getCountdownSeconds(Context c) {
        int v = get(c).getInt(KEY_COUNTDOWN_SECONDS, 3);
        // Only 0 and 5 are kept as stored; for example, a stored 10 reads as 3.
        return (v == 0 || v == 5) ? v : 3;
    }

    public static void setCountdownSeconds(Context c, int seconds) {
        // Applies the same rule before writing, so for example 4 is stored as 3.
        int v = (seconds == 0 || seconds == 5) ? seconds : 3;
        get(c).edit().putInt(KEY_COUNTDOWN_SECONDS, v).apply();
    }

    public static int getAutoStopMinutes(Context c) {
        // The stored value, or DEFAULT_MINUTES when the key is absent, passes through
        // RecordingTimeLimit.normalize; the setter normalizes before writing as well.
        return RecordingTimeLimit.normalize(get(c).getInt(KEY_AUTO_STOP_MINUTES, RecordingTimeLimit.DEFAULT_MINUTES));
    }

    public static void setAutoStopMinutes(Context c, int minutes) {
        get(c).edit().putInt(KEY_AUTO_STOP_MINUTES, RecordingTimeLimit.normalize(minutes)).apply();
    }

    /** 是否采集任何一路音频 */
    public static boolean isRecordAudioEnabled(Context c) {
        // True for every source except none, including a value produced by the legacy migration.
        return !SOURCE_NONE.equals(getAudioSource(c));
    }

    /** 拍照快门音，默认开 */
    public static boolean isShutterSoundEnabled(Context c) {
        return get(c).getBoolean(KEY_SHUTTER_SOUND, true);
    }

    /** 播放器状态角标，默认开 */
    public static boolean isPlayerStatusBadgeEnabled(Context c) {
        return get(c).getBoolean(KEY_PLAYER_STATUS_BADGE, true);
    }

    public static void setPlayerStatusBadgeEnabled(Context c, boolean on) {
        get(c).edit().putBoolean(KEY_PLAYER_STATUS_BADGE, on).apply();
    }

    /** 标记某录屏为静音录制 */
    public static void markSilentRecording(Context c, String fileName) {
        // Null names are ignored, so the set never gains a null entry.
        if (fileName == null) return;
        SharedPreferences p = get(c);
        // Copies into a new HashSet because the set returned by getStringSet must not be modified
        // in place, and the copy is what gets written back. Adding a name that is already present
        // leaves the contents unchanged.
        Set<String> set = new HashSet<>(p.getStringSet(KEY_SILENT_RECORDINGS,
                Collections.<String>emptySet()));
        set.add(fileName);
        p.edit().putStringSet(KEY_SILENT_RECORDINGS, set).apply();
    }

    public static boolean isSilentRecording(Context c, String fileName) {
        if (fileName == null) return false;
        Set<String> set = get(c).getStringSet(KEY_SILENT_RECORDINGS,
                Collections.<String>emptySet());
        // An absent key reads as an empty set, so every name counts as not silent.
        return set.contains(fileName);
    }

    /** 清除某录屏的静音标记 */
    public static void unmarkSilentRecording(Context c, String fileName) {
        if (fileName == null) return;
        SharedPreferences p = get(c);
        Set<String> set = p.getStringSet(KEY_SILENT_RECORDINGS, Collections.<String>emptySet());
        // Returns early without writing anything when the name was not marked.
        if (!set.contains(fileName)) return;
        Set<String> next = new HashSet<>(set);
        next.remove(fileName);
        p.edit().putStringSet(KEY_SILENT_RECORDINGS, next).apply();
    }

    /** 录屏重命名后把静音标记从旧名搬到新名 */
    public static void renameSilentRecording(Context c, String oldName, String newName) {
        if (oldName == null || newName == null) return;
        // Only an old name that is marked gets moved. Because unmark runs before mark, renaming a
        // file to its own name leaves it marked.
        if (!isSilentRecording(c, oldName)) return;
        unmarkSilentRecording(c, oldName);
        markSilentRecording(c, newName);
    }

    /** 录制时隐藏悬浮面板，默认关 */
    public static final String KEY_HIDE_PANEL_RECORDING = "hide_panel_recording";

    public static boolean isHidePanelWhileRecording(Context c) {
        return get(c).getBoolean(KEY_HIDE_PANEL_RECORDING, false);
    }

    /** 画中画叠进视频说明只提示一次；返回 true 表示本次该弹出 */
    private static final String KEY_PANEL_IN_VIDEO_NOTICE_SHOWN = "panel_in_video_notice_shown";

    public static boolean consumePanelInVideoNotice(Context c) {
        SharedPreferences p = get(c);
        // The first call sets the flag and returns true, and every later call returns false. apply
        // updates the in-memory value at once, so a second call straight after also returns false.
        if (p.getBoolean(KEY_PANEL_IN_VIDEO_NOTICE_SHOWN, false)) return false;
        p.edit().putBoolean(KEY_PANEL_IN_VIDEO_NOTICE_SHOWN, true).apply();
        return true;
    }

    /** 锁屏自动停止录制，默认关 */
    public static final String KEY_SCREEN_OFF_STOP = "screen_off_stop";
    /** 摇一摇停止录制，默认关 */
    public static final String KEY_SHAKE_STOP = "shake_stop";

    public static boolean isScreenOffStopEnabled(Context c) {
        return get(c).getBoolean(KEY_SCREEN_OFF_STOP, false);
    }

    public static void setScreenOffStopEnabled(Context c, boolean on) {
        get(c).edit().putBoolean(KEY_SCREEN_OFF_STOP, on).apply();
    }

    public static boolean isShakeStopEnabled(Context c) {
        return get(c).getBoolean(KEY_SHAKE_STOP, false);
    }

    public static void setShakeStopEnabled(Context c, boolean on) {
        get(c).edit().putBoolean(KEY_SHAKE_STOP, on).apply();
    }

    /** 音量键停止录制，默认关 */
    public static final String KEY_VOLUME_KEY_STOP = "volume_key_stop";

    public static boolean isVolumeKeyStopEnabled(Context c) {
        return get(c).getBoolean(KEY_VOLUME_KEY_STOP, false);
    }

    public static void setVolumeKeyStopEnabled(Context c, boolean on) {
        get(c).edit().putBoolean(KEY_VOLUME_KEY_STOP, on).apply();
    }

    /** 累计录制次数 */
    public static final String KEY_TOTAL_RECORDINGS = "total_recordings";

    public static void countRecordingSaved(Context c) {
        SharedPreferences p = get(c);
        // Increments a long counter that starts from 0, so the first save stores 1 and the tenth
        // stores 10.
        p.edit().putLong(KEY_TOTAL_RECORDINGS, p.getLong(KEY_TOTAL_RECORDINGS, 0) + 1).apply();
    }

    /** 首次使用时间戳 */
    public static final String KEY_FIRST_USE_TIME = "first_use_time";
    /** 系统音说明是否已提示 */
    public static final String KEY_INTERNAL_NOTICE_SHOWN = "internal_notice_shown";
}
