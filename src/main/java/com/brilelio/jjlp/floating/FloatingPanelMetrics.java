/*
 * Pixel and coordinate helpers for the floating panel: screen and status-bar bounds, dp
 * conversion, panel size lookup, and moving an overlay window so its top-left corner stays put
 * when its size changes. Positions live in WindowManager.LayoutParams x/y, treated directly as
 * top-left coordinates; the center/topLeft converters return their input unchanged. The usual flow
 * captures an anchor from params, changes the width mode, then calls reanchorToTopLeft. That
 * method cancels motion, measures the panel, clamps the anchor into the usable area, writes width,
 * height, x and y, and calls updateViewLayout. The public entry points differ in whether this runs
 * two message-loop turns later, at once, or with the bottom left unclamped.
 */
package com.brilelio.jjlp.floating;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * 浮窗尺寸、坐标与控件换算：收起态迷你面板、展开态完整面板共用。
 *
 * `WindowManager.LayoutParams.x` / `.y` 直接采用 top-left 坐标，
 * 因此 center ↔ topLeft 的换算函数都是恒等映射。
 */
public final class FloatingPanelMetrics {

    private FloatingPanelMetrics() {
    }

    // ---- 屏幕尺寸查询 ----

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * overlay 内容顶部应让出的安全区高度。
     *
     * 不是 display cutout 高度，而是系统状态栏高度（取不到时为 0）。
     */
    public static int getOverlayTopInset(Context context) {
        // Looks the framework dimension up by name at runtime; an id of 0 means not found and
        // gives an inset of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * overlay 面板实际可放置区域高度：
     * 屏幕高度减去状态栏高度，最小 1。
     */
    public static int getOverlayUsableHeight(Context context) {
        // The floor of 1 keeps the height positive for callers that subtract a panel size from it
        // and clamp.
        return Math.max(1, getScreenHeight(context) - getOverlayTopInset(context));
    }

    /** 展开态固定宽度（= 屏幕宽度）。 */
    public static int getFullPanelWidth(Context context) {
        return getScreenWidth(context);
    }

    /** 脚本选择列表的最大高度（180dp）。 */
    public static int getScriptListMaxHeightPx(Context context) {
        return dp(context, 180);
    }

    // ---- 常用换算 ----

    public static int dp(Context context, float value) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 1dp at density
        // 2.625 is 3.125, giving 3.
        return (int) (value * dm.density + 0.5f);
    }

    public static int clamp(int value, int min, int max) {
        // When max is below min this returns min, unlike FloatingDragLayout.clamp, which returns
        // max in that case.
        return Math.max(min, Math.min(max, value));
    }

    // ---- 面板尺寸解析 ----

    /**
     * 返回 panel 在 overlay 中实际占用的宽度。
     *
     * 依次尝试：强制宽（params.width>0）→ getWidth() → measure → 最小 1。
     */
    public static int resolvePanelWidth(View panel, WindowManager.LayoutParams params) {
        // Only a positive width is an explicit pixel size; MATCH_PARENT (-1) and WRAP_CONTENT (-2)
        // fall through to the view.
        if (params.width > 0) {
            return params.width;
        }
        int width = panel.getWidth();
        if (width > 0) {
            return width;
        }
        // Unspecified specs measure the panel's natural size; this call replaces the panel's
        // measured dimensions until its next layout pass.
        panel.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return Math.max(panel.getMeasuredWidth(), 1);
    }

    /** 同宽度。 */
    public static int resolvePanelHeight(View panel, WindowManager.LayoutParams params) {
        if (params.height > 0) {
            return params.height;
        }
        int height = panel.getHeight();
        if (height > 0) {
            return height;
        }
        panel.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return Math.max(panel.getMeasuredHeight(), 1);
    }

    // ---- 锚点抽取 ----

    /**
     * 从 panel/params 当前态抽出 topLeft 锚点。
     */
    public static int[] captureTopLeftAnchor(View panel, WindowManager.LayoutParams params, Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getOverlayUsableHeight(context);
        // Prefers the laid-out width, and only falls back to params or a fresh measure when the
        // panel has no width yet.
        int panelWidth = panel.getWidth() > 0 ? panel.getWidth() : resolvePanelWidth(panel, params);
        int panelHeight = panel.getHeight() > 0 ? panel.getHeight() : resolvePanelHeight(panel, params);
        // Because the converters are identities, the panel sizes do not change the result: the
        // anchor is just (params.x, params.y).
        return new int[]{
                topLeftXFromCenter(params.x, panelWidth, screenWidth),
                topLeftYFromCenter(params.y, panelHeight, screenHeight)
        };
    }

    /**
     * 当前屏幕坐标抽取；panel 为 null 或未 attachedToWindow 时返回 null。
     * 诊断用：记录 panel 的真实屏幕位置（不经过 params）。
     */
    public static int[] captureScreenTopLeft(View panel) {
        // Returns null instead of a position for a missing or detached panel; describePanel prints
        // that as "null".
        if (panel == null || !panel.isAttachedToWindow()) {
            return null;
        }
        int[] loc = new int[2];
        panel.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * 先停掉 panel 上仍在跑的动画，再从 panel/params 抓一次 topLeft 锚点。
     */
    public static int[] captureStableTopLeft(View panel, WindowManager.LayoutParams params, Context context) {
        // Motion is cancelled first so the anchor is read from the panel at rest.
        cancelPanelMotion(panel);
        return captureTopLeftAnchor(panel, params, context);
    }

    /**
     * 状态切换 / 首次布局：把面板左上角保持不动。
     *
     * 1. 把 params.width / params.height 改成目标值
     * 2. 连续 post 两次，让 panel 完成 measure
     * 3. 把 panel 左上角钉在 (anchorX, anchorY)
     */
    public static void applyStateKeepTopLeft(WindowManager wm,
                                             View panel,
                                             WindowManager.LayoutParams params,
                                             Context context,
                                             boolean fullWidth,
                                             int anchorX,
                                             int anchorY) {
        if (wm == null || panel == null || params == null) {
            return;
        }
        // These values are temporary: the deferred reanchor overwrites width and height with
        // measured pixel sizes.
        params.width = fullWidth ? getFullPanelWidth(context) : WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The two nested posts run the reanchor two message-loop turns later, using the anchor
        // given at call time, so any x/y written to params in between is overwritten.
        panel.post(() -> panel.post(() ->
                reanchorToTopLeft(wm, panel, params, context, fullWidth, anchorX, anchorY, true)));
    }

    /**
     * 立即重锚（**不**等两帧）。
     */
    public static void applyStateKeepTopLeftNow(WindowManager wm,
                                                View panel,
                                                WindowManager.LayoutParams params,
                                                Context context,
                                                boolean fullWidth,
                                                int anchorX,
                                                int anchorY) {
        if (wm == null || panel == null || params == null) {
            return;
        }
        // Runs in the caller's turn and measures the children as they are right now.
        reanchorToTopLeft(wm, panel, params, context, fullWidth, anchorX, anchorY, true);
    }

    public static void applyStateKeepTopLeftAllowBottomOverflow(WindowManager wm,
                                                                View panel,
                                                                WindowManager.LayoutParams params,
                                                                Context context,
                                                                boolean fullWidth,
                                                                int anchorX,
                                                                int anchorY) {
        if (wm == null || panel == null || params == null) {
            return;
        }
        // Passing false clamps the top only at 0, so a tall panel may extend below the usable
        // height.
        reanchorToTopLeft(wm, panel, params, context, fullWidth, anchorX, anchorY, false);
    }

    /**
     * 取消动画后按当前锚点立即重锚一次。
     */
    public static void settleCurrentTopLeft(WindowManager wm,
                                            View panel,
                                            WindowManager.LayoutParams params,
                                            Context context,
                                            boolean fullWidth) {
        if (wm == null || panel == null || params == null) {
            return;
        }
        // The anchor comes from the current params, so this pulls the panel back inside the bounds
        // for its new measured size, for example after its content grows past the bottom.
        int[] anchor = captureStableTopLeft(panel, params, context);
        reanchorToTopLeft(wm, panel, params, context, fullWidth, anchor[0], anchor[1], true);
    }

    /** @deprecated 内部转发到 [applyStateKeepTopLeft]，新代码请直接调它 */
    @Deprecated
    public static void applyPanelWidth(WindowManager wm,
                                       View panel,
                                       WindowManager.LayoutParams params,
                                       Context context,
                                       boolean fullWidth) {
        int[] anchor = captureTopLeftAnchor(panel, params, context);
        applyStateKeepTopLeft(wm, panel, params, context, fullWidth, anchor[0], anchor[1]);
    }

    /** @deprecated 同样转发到 [applyStateKeepTopLeft]，新代码请直接调它 */
    @Deprecated
    public static void reanchorAfterLayout(WindowManager wm,
                                           View panel,
                                           WindowManager.LayoutParams params,
                                           Context context) {
        int[] anchor = captureTopLeftAnchor(panel, params, context);
        // Full width is inferred when params.width is within 4px of the screen width; WRAP_CONTENT
        // (-2) never qualifies.
        boolean wantFullWidth = params.width >= getFullPanelWidth(context) - 4;
        applyStateKeepTopLeft(wm, panel, params, context, wantFullWidth, anchor[0], anchor[1]);
    }

    private static void reanchorToTopLeft(WindowManager wm,
                                          View panel,
                                          WindowManager.LayoutParams params,
                                          Context context,
                                          boolean fullWidth,
                                          int topLeftX,
                                          int topLeftY,
                                          boolean allowBottomClamp) {
        // disableMoveAnimation runs here and again right before the window update.
        cancelPanelMotion(panel);
        FloatingWindowCompat.disableMoveAnimation(params);
        int screenWidth = getScreenWidth(context);
        int screenHeight = getOverlayUsableHeight(context);
        // 0 only fills the argument slot; it is ignored under UNSPECIFIED.
        int targetWidth = fullWidth ? getFullPanelWidth(context) : 0;

        // Full-width mode measures at exactly the screen width, so children lay out against it;
        // otherwise the panel gets its natural width.
        panel.measure(
                fullWidth
                        ? View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int panelWidth = fullWidth ? targetWidth : panel.getMeasuredWidth();
        int panelHeight = panel.getMeasuredHeight();
        // Sizes are floored at 1, so the bounds below and the params written later are never zero.
        if (panelWidth <= 0) {
            panelWidth = 1;
        }
        if (panelHeight <= 0) {
            panelHeight = 1;
        }

        // Screen 1080 with a 400px panel and anchor 900 gives 680; a panel wider than the screen
        // is pinned at 0.
        int clampedLeft = clamp(topLeftX, 0, Math.max(0, screenWidth - panelWidth));
        // With usable height 2000, a 600px panel and topLeftY 1700, clamping gives 1400, while
        // overflow mode keeps 1700; a negative top becomes 0 in both modes.
        int clampedTop = allowBottomClamp
                ? clamp(topLeftY, 0, Math.max(0, screenHeight - panelHeight))
                : Math.max(0, topLeftY);

        // Explicit pixel sizes are written, so resolvePanelWidth/Height return these values until
        // the next state change.
        params.width = panelWidth;
        params.height = panelHeight;
        params.x = centerXFromTopLeft(clampedLeft, panelWidth, screenWidth);
        params.y = centerYFromTopLeft(clampedTop, panelHeight, screenHeight);
        try {
            FloatingWindowCompat.disableMoveAnimation(params);
            wm.updateViewLayout(panel, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停掉 view 上的属性动画；若 tag 上挂着 ValueAnimator，一并取消并清空 tag。
     */
    private static void cancelPanelMotion(View panel) {
        if (panel == null) {
            return;
        }
        panel.animate().cancel();
        // A ValueAnimator may be kept in the view's tag; it is cancelled and the tag cleared so it
        // is not cancelled again.
        Object animator = panel.getTag();
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).cancel();
            panel.setTag(null);
        }
    }

    /**
     * topLeft → center。
     *
     * 当前统一采用 **top-left 原生坐标**，因此这里是恒等映射。
     */
    public static int centerXFromTopLeft(int topLeftX, int panelWidth, int screenWidth) {
        return topLeftX;
    }

    /**
     * topLeft → center。
     *
     * 当前统一采用 **top-left 原生坐标**，因此这里是恒等映射。
     */
    public static int centerYFromTopLeft(int topLeftY, int panelHeight, int screenHeight) {
        return topLeftY;
    }

    /**
     * center → topLeft。
     *
     * 当前统一采用 **top-left 原生坐标**，因此这里是恒等映射。
     */
    public static int topLeftXFromCenter(int centerX, int panelWidth, int screenWidth) {
        // captureTopLeftAnchor relies on this, so any real conversion here would change every
        // anchor it returns.
        return centerX;
    }

    /**
     * center → topLeft。
     *
     * 当前统一采用 **top-left 原生坐标**，因此这里是恒等映射。
     */
    public static int topLeftYFromCenter(int centerY, int panelHeight, int screenHeight) {
        return centerY;
    }
}
