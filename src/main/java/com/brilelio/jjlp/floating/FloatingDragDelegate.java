package com.brilelio.jjlp.floating;

import android.view.View;
import android.view.WindowManager;

/** [FloatingDragLayout] 拖拽时向所属浮窗取参数、回报松手。 */
public interface FloatingDragDelegate {

    /** 拖动时直接改写的窗口参数；为 null 时不拖动。 */
    WindowManager.LayoutParams getLayoutParams();

    /** 随手指移动的窗口根 view，也用来取宽高算边界。 */
    View getPanelView();

    /** 拖动过阈值后松手 / 取消时调用。 */
    void onDragEnded();

    /** true 时只允许上下拖动（全宽面板）。 */
    boolean isFullWidthDragOnly();
}
