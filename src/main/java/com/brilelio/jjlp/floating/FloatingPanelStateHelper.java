/*
 * Repositions a floating panel when it changes state, with both methods ending in
 * FloatingPanelMetrics.applyStateKeepTopLeftNow. applyVisibilityKeepTopLeft runs the caller's
 * visibility change first, so the re-anchor works from the new layout. dockToEdgeKeepTop picks the
 * left or right screen edge from the window's current centre.
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/** 浮窗状态切换（迷你 / 完整 / 小尾）时的窗口摆放；尺寸与夹取走 [FloatingPanelMetrics]。 */
public final class FloatingPanelStateHelper {

    private FloatingPanelStateHelper() {
    }

    /** 先执行显隐切换，再按新尺寸把面板左上角钉回 (anchorX, anchorY)，超出屏幕时夹回。 */
    public static void applyVisibilityKeepTopLeft(WindowManager wm,
                                                  View panel,
                                                  WindowManager.LayoutParams params,
                                                  Context context,
                                                  boolean fullWidth,
                                                  int anchorX,
                                                  int anchorY,
                                                  Runnable applyVisibility) {
        // This must run before the re-anchor; in the opposite order, the position would be
        // computed from the old layout.
        applyVisibility.run();
        FloatingPanelMetrics.applyStateKeepTopLeftNow(
                wm, panel, params, context, fullWidth, anchorX, anchorY);
    }

    /**
     * 小尾吸附：窗口当前中心（收起时还是原面板的宽度，尚未重新布局）在屏幕左半边就贴左边，
     * 否则贴右边；Y 保持（夹在可用高度内）。窗口随后按只显示 tail 的新尺寸重锚，
     * 贴右时 x 给到屏幕宽，由重锚夹回到最右。
     */
    public static void dockToEdgeKeepTop(WindowManager wm,
                                         View panel,
                                         View tail,
                                         WindowManager.LayoutParams params,
                                         int fromX,
                                         int fromY,
                                         Context context) {
        int screenWidth = FloatingPanelMetrics.getScreenWidth(context);
        // Example: on a screen 1080 wide, a window at x = 300 that is 400 wide has its centre at
        // 500 < 540, so it docks left at x = 0; at x = 400 the centre is 600, so it docks right.
        boolean left = fromX + panel.getWidth() / 2 < screenWidth / 2;
        FloatingPanelMetrics.applyStateKeepTopLeftNow(
                wm, panel, params, context, false, left ? 0 : screenWidth, fromY);
    }
}
