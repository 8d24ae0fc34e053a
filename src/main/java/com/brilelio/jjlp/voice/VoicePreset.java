/*
 * Holds a fixed table of voice-change presets. Each preset pairs an id, display name and hint for
 * the UI with a pitch shift in semitones, a ring-modulation frequency and echo delay, feedback and
 * mix values, which only this package can read. Lookups by id scan the private table and fall back
 * to its first row, the unchanged voice, so that row must stay at index 0. Callers can also build
 * an ad-hoc pitch-only preset, after turning a speed factor into semitones.
 */
package com.brilelio.jjlp.voice;

/**
 * 变声预设的纯数据表。
 *
 * 每个预设只描述「音调半音数 / 环形调制频率 / 回声参数」三个量 —— 真正的
 * DSP 放在 {@link VoiceChanger}。UI 只需要 id / 名称 / 说明。
 */
public final class VoicePreset {

    /**
     * Id of the table's first row, whose pitch, ring-modulation and delay values are all zero, so
     * isNoop holds for it.
     */
    public static final String ID_NONE = "none";

    public final String id;
    public final String displayName;
    public final String hint;

    /** 音调偏移（半音）；0 表示不变调。 */
    final float pitchSemitones;
    /** 环形调制频率（Hz）；0 表示不做环形调制。 */
    final float ringModHz;
    /** 回声延迟（ms）；0 表示不做延迟混响。 */
    final int delayMs;
    final float delayFeedback;
    final float delayMix;

    private VoicePreset(String id, String displayName, String hint,
                        float pitchSemitones, float ringModHz,
                        int delayMs, float delayFeedback, float delayMix) {
        this.id = id;
        this.displayName = displayName;
        this.hint = hint;
        this.pitchSemitones = pitchSemitones;
        this.ringModHz = ringModHz;
        this.delayMs = delayMs;
        this.delayFeedback = delayFeedback;
        this.delayMix = delayMix;
    }

    public static VoicePreset[] all() {
        // Returns a copy of the array so callers cannot reorder or replace rows of the shared
        // table; the preset objects themselves are shared, not copied.
        return ALL.clone();
    }

    /**
     * 构造一个只做变调（不加环形调制 / 回声）的预设。
     */
    public static VoicePreset pitchOnly(float semitones) {
        // The synthetic id is not in the table, so byId or indexOf on it falls back to the
        // unchanged-voice preset.
        return new VoicePreset("__pitch__", "变调", "", semitones, 0f, 0, 0f, 0f);
    }

    /**
     * 把速度倍率折算成半音偏移：speed=1 → 0；>1 → 负值；非正数返回 0。
     */
    public static float semitonesForSpeed(double speed) {
        if (speed <= 0d) return 0f;
        // Computes log2(speed) times -12: speed 2 gives -12, speed 0.5 gives +12, and speed 1
        // gives 0.
        return (float) (Math.log(speed) / Math.log(2d) * -12d);
    }

    public static VoicePreset byId(String id) {
        if (id != null) {
            for (VoicePreset preset : ALL) {
                if (preset.id.equals(id)) return preset;
            }
        }
        return ALL[0]; // 默认「不变声」
    }

    public static int indexOf(String id) {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].id.equals(id)) return i;
        }
        // A null id also ends here, because equals(null) is false for every row.
        return 0;
    }

    /** 这个预设是否什么都没做（保持原调）。 */
    public boolean isNoop() {
        return pitchSemitones == 0f && ringModHz == 0f && delayMs == 0;
    }

    /**
     * Row order sets the indexes returned by indexOf, and row 0 is the fallback for both lookups.
     */
    private static final VoicePreset[] ALL = {
            new VoicePreset(ID_NONE,      "不变声",   "保留你的原始声音",              0f,  0f,  0,   0f,    0f),
            new VoicePreset("child",      "童声",     "音调略升，偏少年感",            4f,  0f,  0,   0f,    0f),
            new VoicePreset("loli",       "萝莉音",   "音调升高，清亮",                7f,  0f,  0,   0f,    0f),
            new VoicePreset("chipmunk",   "花栗鼠",   "音调大幅升高，夸张搞怪",        12f, 0f,  0,   0f,    0f),
            new VoicePreset("uncle",      "大叔音",   "音调降低，偏成熟",             -5f,  0f,  0,   0f,    0f),
            new VoicePreset("giant",      "巨人音",   "音调大幅降低，低沉厚重",       -9f,  0f,  0,   0f,    0f),
            new VoicePreset("robot",      "机器人",   "环形调制，电子感",              0f,  40f, 0,   0f,    0f),
            new VoicePreset("alien",      "外星人",   "变调加环形调制，金属异星感",    3f,  180f,0,   0f,    0f),
            new VoicePreset("ethereal",   "空灵",     "短混响，声音更空旷",            0f,  0f,  60,  0.35f, 0.35f),
            new VoicePreset("hall",       "大厅回声", "长回声，像在大厅里说话",        0f,  0f,  220, 0.45f, 0.45f),
    };
}
