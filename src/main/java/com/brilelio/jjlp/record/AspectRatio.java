/*
 * Holds a fixed table of output aspect-ratio presets, each with a persisted id, display text and
 * an integer width:height pair, and maps stored ids back to presets or to their positions. Lookups
 * scan the private array in order. A null or unknown id resolves to entry 0, the screen-following
 * preset whose ratio parts are both zero.
 */
package com.brilelio.jjlp.record;

/**
 * 输出画面宽高比。
 *
 * widthRatio/heightRatio 为 0 表示跟随屏幕；其余为「宽:高」整数比。
 */
public final class AspectRatio {

    /** 跟随屏幕原始比例的持久化 id。 */
    public static final String ID_SCREEN = "screen";

    /**
     * Order matters: entry 0 is the fallback for both byId and indexOf, and an index from indexOf
     * is a position in this array and in the copy returned by all().
     */
    private static final AspectRatio[] ALL = new AspectRatio[] {
            new AspectRatio(ID_SCREEN, "\u8ddf\u968f\u5c4f\u5e55", "\u4e0e\u624b\u673a\u5c4f\u5e55\u4e00\u81f4\uff0c\u4e0d\u7559\u9ed1\u8fb9", 0, 0),
            new AspectRatio("9_16", "9:16 \u7ad6\u5c4f", "\u6296\u97f3 / \u5feb\u624b / \u89c6\u9891\u53f7", 9, 16),
            new AspectRatio("16_9", "16:9 \u6a2a\u5c4f", "B\u7ad9 / \u897f\u74dc / \u7535\u8111\u7aef\u64ad\u653e", 16, 9),
            new AspectRatio("1_1", "1:1 \u65b9\u5f62", "\u670b\u53cb\u5708 / \u90e8\u5206\u4fe1\u606f\u6d41", 1, 1),
            new AspectRatio("4_3", "4:3 \u6a2a\u5c4f", "\u4f20\u7edf\u6a2a\u5c4f\uff0c\u63a5\u8fd1\u5e73\u677f\u6bd4\u4f8b", 4, 3),
            new AspectRatio("3_4", "3:4 \u7ad6\u5c4f", "\u5c0f\u7ea2\u4e66 / \u56fe\u6587\u5e73\u53f0\u5e38\u7528", 3, 4),
    };

    public final String id;
    public final String displayName;
    public final String hint;
    final int widthRatio;
    final int heightRatio;

    private AspectRatio(String id, String displayName, String hint,
                        int widthRatio, int heightRatio) {
        this.id = id;
        this.displayName = displayName;
        this.hint = hint;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    public static AspectRatio[] all() {
        // Cloning keeps callers from reordering or replacing entries in the shared table; the
        // preset objects themselves are shared.
        return ALL.clone();
    }

    /** 按持久化 id 解析；未知 id 返回默认的跟随屏幕。 */
    public static AspectRatio byId(String id) {
        if (id != null) {
            for (AspectRatio entry : ALL) {
                if (entry.id.equals(id)) return entry;
            }
        }
        return ALL[0];
    }

    /** id 在预设列表中的下标；未找到返回 0。 */
    public static int indexOf(String id) {
        // A null id is not checked up front here; equals(null) is false for every entry, so null
        // also yields 0.
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i].id.equals(id)) return i;
        }
        return 0;
    }

    /** 宽或高比例非正即视为跟随屏幕。 */
    public boolean isScreen() {
        return widthRatio <= 0 || heightRatio <= 0;
    }

    /** 预设选项的显示文字：名称在前，提示在后。 */
    public String optionLabel() {
        if (hint.isEmpty()) {
            return displayName;
        }
        return displayName + " \u00b7 " + hint;
    }
}
