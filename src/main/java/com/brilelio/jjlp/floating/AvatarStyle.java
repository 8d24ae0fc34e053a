/*
 * Defines the fixed catalogue of avatar looks as immutable value objects, each pairing a string id
 * and display name with colours and enum-chosen shape parts. The private ALL array is the single
 * source: all() hands out a copy for listing, and byId() looks a style up by id, falling back to
 * the first entry. That first entry is the real option, recognised by isReal() through its id.
 */
package com.brilelio.jjlp.floating;

/**
 * 卡通形象的纯色卡通脸参数。
 *
 * <p>{@link #ID_REAL} 表示不渲染形象，保留摄像头原始画面。
 */
public final class AvatarStyle {

    /** 真人选项的标识：选中时不渲染卡通形象，保留摄像头原始画面。 */
    public static final String ID_REAL = "real";

    public enum Face { ROUND, TALL, BOX, GHOST }
    public enum Ears { NONE, CAT, ROUND, BIG_ROUND, LONG, FLOPPY, ANTENNA, HORN, CREST }
    public enum Snout { NONE, MUZZLE, BEAK }
    public enum Eyes { NORMAL, PATCH, BIG_DARK, ON_TOP }

    /**
     * The key that the picker saves to preferences and matches against, and that byId searches
     * for; the ids in ALL are distinct, so a lookup matches at most one entry.
     */
    public final String id;
    public final String displayName;
    public final int faceColor;
    public final int accentColor;
    public final int featureColor;
    public final int blushColor;
    public final Face face;
    public final Ears ears;
    public final Snout snout;
    public final Eyes eyes;
    public final boolean whiskers;
    public final boolean stripes;

    /**
     * A shared dark ink for features and a translucent pink blush, reused by most entries so that
     * they look alike.
     */
    private static final int INK = 0xFF3A2E28;
    private static final int BLUSH = 0x66FF8A80;

    private AvatarStyle(String id, String displayName, int faceColor, int accentColor, int featureColor, int blushColor,
                        Face face, Ears ears, Snout snout, Eyes eyes, boolean whiskers, boolean stripes) {
        this.id = id;
        this.displayName = displayName;
        this.faceColor = faceColor;
        this.accentColor = accentColor;
        this.featureColor = featureColor;
        this.blushColor = blushColor;
        this.face = face;
        this.ears = ears;
        this.snout = snout;
        this.eyes = eyes;
        this.whiskers = whiskers;
        this.stripes = stripes;
    }

    /**
     * A short factory used only by the ALL table below to keep each row on one line.
     */
    private static AvatarStyle of(String id, String displayName, int faceColor, int accentColor, int featureColor, int blushColor,
                                  Face face, Ears ears, Snout snout, Eyes eyes, boolean whiskers, boolean stripes) {
        return new AvatarStyle(id, displayName, faceColor, accentColor, featureColor, blushColor, face, ears, snout, eyes, whiskers, stripes);
    }

    /**
     * Order matters: index 0 is the fallback for byId and the first cell in the picker, which lays
     * entries out in this order three per row, so 18 entries fill six rows. The real entry's
     * colours are all 0; the picker never passes that entry to AvatarView.
     */
    private static final AvatarStyle[] ALL = new AvatarStyle[]{
            // 首项：真人选项，不渲染卡通形象。
            of(AvatarStyle.ID_REAL, "真人", 0, 0, 0, 0, Face.ROUND, Ears.NONE, Snout.NONE, Eyes.NORMAL, false, false),
            // 其余为“不露脸”的卡通形象：用头型+耳部+口吻+眼部区分。
            of("cat", "猫咪", 0xFFFFC97B, 0xFFF2A65A, INK, BLUSH, Face.ROUND, Ears.CAT, Snout.NONE, Eyes.NORMAL, true, false),
            of("shiba", "柴犬", 0xFFE8A85C, 0xFFC97C33, INK, BLUSH, Face.ROUND, Ears.CAT, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("panda", "熊猫", 0xFFF7F7F7, 0xFF2E2E2E, 0xFF2E2E2E, 0, Face.ROUND, Ears.ROUND, Snout.NONE, Eyes.PATCH, false, false),
            of("fox", "狐狸", 0xFFFF9F5A, 0xFFE2703A, INK, BLUSH, Face.ROUND, Ears.CAT, Snout.MUZZLE, Eyes.NORMAL, true, false),
            of("bear", "小熊", 0xFFC79363, 0xFF8D6742, INK, 0x55FF8A80, Face.ROUND, Ears.ROUND, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("rabbit", "兔子", 0xFFF6F1EC, 0xFFF2B8C6, INK, 0x77FF8A80, Face.ROUND, Ears.LONG, Snout.MUZZLE, Eyes.NORMAL, true, false),
            of("tiger", "老虎", 0xFFFFB44D, 0xFFE08A2B, INK, BLUSH, Face.ROUND, Ears.ROUND, Snout.MUZZLE, Eyes.NORMAL, true, true),
            of("koala", "考拉", 0xFFB0BEC5, 0xFF8D9BA3, 0xFF37474F, 0x55FF8A80, Face.ROUND, Ears.BIG_ROUND, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("puppy", "小狗", 0xFFEFD9B4, 0xFFB98A5E, INK, BLUSH, Face.ROUND, Ears.FLOPPY, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("penguin", "企鹅", 0xFF2F3A45, 0xFFFFB300, 0xFFFFFFFF, 0, Face.TALL, Ears.NONE, Snout.BEAK, Eyes.NORMAL, false, false),
            of("chick", "小鸡", 0xFFFFD75E, 0xFFFF9800, INK, BLUSH, Face.ROUND, Ears.CREST, Snout.BEAK, Eyes.NORMAL, false, false),
            of("frog", "青蛙", 0xFF7CC576, 0xFF5BA455, INK, 0, Face.ROUND, Ears.NONE, Snout.NONE, Eyes.ON_TOP, false, false),
            of("dino", "小恐龙", 0xFF66BB6A, 0xFF43A047, INK, 0, Face.ROUND, Ears.CREST, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("unicorn", "独角兽", 0xFFFDF3F7, 0xFFCE93D8, INK, 0x77FF8A80, Face.ROUND, Ears.HORN, Snout.MUZZLE, Eyes.NORMAL, false, false),
            of("alien", "外星人", 0xFF8BE0A4, 0xFF57C282, 0xFF15251C, 0, Face.TALL, Ears.NONE, Snout.NONE, Eyes.BIG_DARK, false, false),
            of("robot", "机器人", 0xFF90A4AE, 0xFF546E7A, 0xFF18FFFF, 0, Face.BOX, Ears.ANTENNA, Snout.NONE, Eyes.NORMAL, false, false),
            of("ghost", "幽灵", 0xFFE8EAF6, 0xFFB0BEC5, 0xFF37474F, 0, Face.GHOST, Ears.NONE, Snout.NONE, Eyes.NORMAL, false, false),
    };

    /**
     * Returns a shallow copy, so callers can reorder or overwrite slots without changing ALL; the
     * style objects themselves are shared, and all their fields are final.
     */
    public static AvatarStyle[] all() {
        return ALL.clone();
    }

    /** 按 id 取形象；未知 id 回退到第一个。 */
    public static AvatarStyle byId(String id) {
        // A null id and an unknown id both fall through to ALL[0]; for example, byId("lion")
        // returns the real option.
        if (id != null) {
            for (AvatarStyle style : ALL) {
                if (style.id.equals(id)) {
                    return style;
                }
            }
        }
        return ALL[0];
    }

    /** 是否为"真人"选项（不渲染卡通形象，沿用摄像头原始画面）。 */
    public boolean isReal() {
        // The id is compared by string value, not by identity, and the constant-first call also
        // returns false for a null id.
        return ID_REAL.equals(id);
    }
}
