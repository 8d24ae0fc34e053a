/*
 * Static helpers that turn a small set of dp constants into pixel sizes, LinearLayout.LayoutParams
 * and pre-styled views for the collapsed mini bar and its expanded and composer variants. Every
 * width is built from the side-button size and the gap through FloatingPanelMetrics.dp, so
 * changing SIDE_BUTTON_DP or MINI_GAP_DP moves all the layouts together. The root-sizing methods
 * set padding, LayoutParams and minimum size on the caller's root view. The composer sizing first
 * applies the expanded sizing, then widens the result.
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 收起态迷你条的统一布局契约：
 *
 * - 两侧按钮固定 50dp 方形
 * - 槽间透明空白统一 10dp
 * - 中央区块宽度等于一个侧按钮宽度
 *
 * 宽度换算走 [FloatingPanelMetrics]。
 */
public final class FloatingMiniBarHelper {

    /** 侧按钮边长 */
    public static final float SIDE_BUTTON_DP = 50f;

    /** 迷你条中央控件的统一圆角半径 */
    public static final float CENTER_BLOCK_RADIUS_DP = 12f;

    /** 外圈边距 */
    public static final float MINI_PADDING_DP = 6f;

    /** 槽间透明空白 */
    public static final float MINI_GAP_DP = 10f;

    /**
     * Private constructor; the class holds only static members.
     */
    private FloatingMiniBarHelper() {
    }

    // ---- 标准尺寸 ----

    /** 两侧按钮各自的正方形边长（px） */
    public static int sideButtonPx(Context c) {
        // Rounded to the nearest pixel: 50dp at density 2.75 is 137.5 + 0.5, which gives 138px.
        return FloatingPanelMetrics.dp(c, SIDE_BUTTON_DP);
    }

    public static int centerZoneWidthPx(Context c) {
        // Tying the center zone to the side-button size makes the standard row four equal slots.
        return sideButtonPx(c);
    }

    /**
     * StandardMiniBar 的"内容宽度"（不含外圈 padding）：
     *   button + gap + centerZone + gap + leftBtn + gap + rightBtn
     *
     * Composer Mini Panel 通过 [composerContentWidthPx] 单独给一条内容宽度。
     */
    public static int standardContentWidthPx(Context c) {
        int btn = sideButtonPx(c);
        int gap = miniGapPx(c);
        // Four slot widths and three gaps: at density 2 this is 100+20+100+20+100+20+100 = 460px.
        return btn + gap + centerZoneWidthPx(c) + gap + btn + gap + btn;
    }

    /** composer group = 4 个 sideButton 宽 */
    public static int composerGroupWidthPx(Context c) {
        // Multiplies the rounded button size, so it can differ from dp(200): at density 2.75 it
        // gives 4×138 = 552, where dp(200) gives 550.
        return sideButtonPx(c) * 4;
    }

    /**
     * Composer Mini Panel 的"内容宽度"（不含外圈 padding）：
     *   sideBtn + gap + group + gap + sideBtn
     */
    public static int composerContentWidthPx(Context c) {
        int btn = sideButtonPx(c);
        int gap = miniGapPx(c);
        // At density 2 this is 100+20+400+20+100 = 640px.
        return btn + gap + composerGroupWidthPx(c) + gap + btn;
    }

    public static int miniGapPx(Context c) {
        return FloatingPanelMetrics.dp(c, MINI_GAP_DP);
    }

    // ---- LayoutParams 工厂 ----

    /** 侧按钮：50dp 方形 */
    public static LinearLayout.LayoutParams sideButtonLayoutParams(Context c) {
        int s = sideButtonPx(c);
        return new LinearLayout.LayoutParams(s, s);
    }

    /** 侧按钮，带 start margin 表示"前方一个 gap 的透明空白" */
    public static LinearLayout.LayoutParams sideButtonLayoutParamsWithStartMargin(Context c) {
        LinearLayout.LayoutParams lp = sideButtonLayoutParams(c);
        // The gap is carried as the start margin of the following slot, so the first slot in a row
        // has none.
        lp.setMarginStart(miniGapPx(c));
        return lp;
    }

    /** 中央标准控件块：50dp 高，宽度为 centerZoneWidthPx，带 start margin */
    public static LinearLayout.LayoutParams centerZoneLayoutParams(Context c) {
        int h = sideButtonPx(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(centerZoneWidthPx(c), h);
        // Like the side buttons, the center zone gets a leading gap, so it is never placed first
        // in a row.
        lp.setMarginStart(miniGapPx(c));
        return lp;
    }

    /** composer group：4 个按钮等宽容器 */
    public static LinearLayout.LayoutParams composerGroupLayoutParams(Context c) {
        int h = sideButtonPx(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(composerGroupWidthPx(c), h);
        lp.setMarginStart(miniGapPx(c));
        return lp;
    }

    // ---- 中央控件块（纯色 + 圆角）----

    /** 创建一个可容纳纯文本/单图标的中央控件块。调用方负责往里 addView。 */
    public static LinearLayout createCenterActionBlock(Context c, int color) {
        LinearLayout inner = new LinearLayout(c);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER);
        // Fills the slot it is added to, so the slot's LayoutParams set the block's size.
        inner.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        // The radius goes through dp, so it is rounded to whole pixels.
        bg.setCornerRadius(FloatingPanelMetrics.dp(c, CENTER_BLOCK_RADIUS_DP));
        inner.setBackground(bg);
        inner.setClickable(false); // 外层 slot 接管点击
        inner.setFocusable(false);
        return inner;
    }

    // ---- 迷你面板外圈容器 ----

    /**
     * 给收起态迷你面板 root LinearLayout 套标准尺寸：
     * 外圈 padding + 标准内容宽度，高度为一个侧按钮加上下 padding。
     */
    public static void applyStandardMiniPanelSizing(LinearLayout root, Context c) {
        int miniPadding = FloatingPanelMetrics.dp(c, MINI_PADDING_DP);
        // The same padding on all four sides, counted twice in each total below.
        root.setPadding(miniPadding, miniPadding, miniPadding, miniPadding);
        int sideButtonSize = sideButtonPx(c);
        int contentW = standardContentWidthPx(c);
        // At density 2: padding 12, width 460+24 = 484, height 100+24 = 124.
        int totalW = contentW + miniPadding * 2;
        int totalH = sideButtonSize + miniPadding * 2;
        root.setLayoutParams(new LinearLayout.LayoutParams(totalW, totalH));
        // The totals are also set as minimum sizes, which the view's own measuring uses whatever
        // LayoutParams it ends up with.
        root.setMinimumWidth(totalW);
        root.setMinimumHeight(totalH);
    }

    public static void applyExpandedMiniPanelSizing(LinearLayout root, Context c,
                                                    boolean includeSideRow,
                                                    boolean includeInputRow) {
        int miniPadding = FloatingPanelMetrics.dp(c, MINI_PADDING_DP);
        root.setPadding(miniPadding, miniPadding, miniPadding, miniPadding);
        int sideButtonSize = sideButtonPx(c);
        int miniGap = miniGapPx(c);
        int contentW = standardContentWidthPx(c);
        int totalW = contentW + miniPadding * 2;
        int headerH = sideButtonSize;
        // Optional rows each add a gap: at density 2 with both rows, 24 + 100 + (100+20) + (20+88)
        // = 352px.
        int totalH = miniPadding * 2 + headerH
                + (includeSideRow ? (sideButtonSize + miniGap) : 0)
                + (includeInputRow ? (miniGap + FloatingPanelMetrics.dp(c, 44)) : 0);
        // 含输入行时高度按内容撑开，totalH 只作为最小高度。
        root.setLayoutParams(new LinearLayout.LayoutParams(
                totalW, includeInputRow ? LinearLayout.LayoutParams.WRAP_CONTENT : totalH));
        root.setMinimumWidth(totalW);
        root.setMinimumHeight(totalH);
    }

    public static void applyComposerMiniPanelSizing(LinearLayout root,
                                                    Context c,
                                                    boolean includeSideRow) {
        // The expanded sizing gives the standard width, which is then widened to the composer row.
        applyExpandedMiniPanelSizing(root, c, includeSideRow, /*includeInputRow=*/false);
        // Only the width is replaced; height, padding and minimum height stay as the expanded
        // sizing set them.
        int totalW = composerContentWidthPx(c) + FloatingPanelMetrics.dp(c, MINI_PADDING_DP) * 2;
        // This is the LayoutParams object the expanded sizing has just set on root, changed in
        // place.
        root.getLayoutParams().width = totalW;
        root.setMinimumWidth(totalW);
    }

    // ---- 分隔竖线 ----

    /** 创建一条半透明竖线，位于两按钮之间（1dp x (0.55*侧按钮高度)） */
    public static View createVerticalDivider(Context c) {
        View v = new View(c);
        int h = sideButtonPx(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                FloatingPanelMetrics.dp(c, 1), (int) (h * 0.55f));
        lp.gravity = Gravity.CENTER_VERTICAL;
        v.setLayoutParams(lp);
        v.setBackgroundColor(0x44FFFFFF);
        return v;
    }
}
