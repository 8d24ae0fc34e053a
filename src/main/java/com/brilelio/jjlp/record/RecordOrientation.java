/*
 * Defines the three fixed recording-orientation choices (follow screen, landscape, portrait) as
 * immutable instances, and resolves stored ids back to them, falling back to the follow entry for
 * a null or unknown id. effectiveLabel combines this choice with the chosen aspect ratio: when the
 * ratio is not the screen ratio, the ratio's own shape sets the direction and the orientation
 * choice is ignored.
 */
package com.brilelio.jjlp.record;

/**
 * 录制输出方向。
 *
 * <ul>
 *   <li>跟随屏幕：开录时屏幕是什么方向就录成什么方向（默认）</li>
 *   <li>横屏：只录横屏片；竖屏内容左右留黑边</li>
 *   <li>竖屏：只录竖屏片</li>
 * </ul>
 *
 * 成品宽高比为固定比例时自带方向，本选项不适用，录制按比例为准。
 */
public final class RecordOrientation {

    public static final String ID_FOLLOW = "follow";
    public static final String ID_LANDSCAPE = "landscape";
    public static final String ID_PORTRAIT = "portrait";

    /** 固定比例时给用户看的说明 */
    public static final String FIXED_ASPECT_HINT =
            "固定比例已决定方向。要录横屏可选 16:9 或 4:3；要单独设置方向，请先将成品宽高比改为「跟随屏幕」。";

    public final String id;
    public final String displayName;
    public final String hint;

    private RecordOrientation(String id, String displayName, String hint) {
        this.id = id;
        this.displayName = displayName;
        this.hint = hint;
    }

    /**
     * Order matters: index 0 is the follow entry, which byId and indexOf return as their fallback,
     * and indexOf positions match the order that all() returns.
     */
    private static final RecordOrientation[] ALL = new RecordOrientation[]{
            new RecordOrientation(ID_FOLLOW, "跟随屏幕", "开录时屏幕是什么方向就录成什么方向"),
            new RecordOrientation(ID_LANDSCAPE, "横屏", "录游戏、视频、网课；竖屏内容左右留黑边"),
            new RecordOrientation(ID_PORTRAIT, "竖屏", "录聊天、短视频、App 操作演示"),
    };

    public static RecordOrientation[] all() {
        // Returns a copy so callers cannot replace or reorder entries in the shared table.
        return ALL.clone();
    }

    public static RecordOrientation byId(String id) {
        if (id != null) {
            for (RecordOrientation ro : ALL) {
                if (ro.id.equals(id)) return ro;
            }
        }
        return ALL[0];
    }

    public static int indexOf(String id) {
        for (int i = 0; i < ALL.length; i++) {
            // A null id never matches because equals is called on the stored id, so null, like any
            // unknown id, falls through to index 0.
            if (ALL[i].id.equals(id)) return i;
        }
        return 0;
    }

    public boolean isFollow() {
        return ID_FOLLOW.equals(id);
    }

    /** 实际生效的方向文案：跟随屏幕比例时取所选方向，固定比例时由比例决定 */
    public static String effectiveLabel(String aspectId, String orientationId) {
        AspectRatio ar = AspectRatio.byId(aspectId);
        if (!ar.isScreen()) {
            String dir;
            // The direction comes from comparing the two ratio components; for example, 16 by 9
            // gives landscape, 9 by 16 gives portrait, and equal values give square.
            if (ar.widthRatio == ar.heightRatio) dir = "方形";
            else if (ar.widthRatio > ar.heightRatio) dir = "横屏";
            else dir = "竖屏";
            return dir + "（由比例决定）";
        }
        return byId(orientationId).displayName;
    }

    /** 选项展示文案（名称 + 说明） */
    public String optionLabel() {
        if (hint.isEmpty()) return displayName;
        return displayName + " · " + hint;
    }
}
