/*
 * A FrameLayout root for a floating overlay panel that takes touches in dispatchTouchEvent to drag
 * the panel's window, while short taps still reach the child views. It depends on a
 * FloatingDragDelegate for the window LayoutParams, the panel view, the full-width mode flag and a
 * drag-ended callback; with no delegate or no params it acts as a plain FrameLayout. A down
 * records the raw touch point and the window position. Each move turns the total raw travel into
 * clamped window coordinates and writes them through WindowManager.updateViewLayout, and up or
 * cancel hands the gesture to the delegate. The drag fields only hold meaning between a down and
 * the next up or cancel.
 */
package com.brilelio.jjlp.floating;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brilelio.jjlp.common.DiagnosticLog;

/**
 * 浮窗 panel 的根容器：把拖拽感知放在 FrameLayout 层。
 *
 * 行为：
 * - down：取消正在进行的浮窗状态动画；记录 touchDownRawX/Y、paramsStartX/Y
 * - move：达到 DRAG_THRESHOLD 后切到 dragging；全宽拖动只允许改 y；
 *         updateViewLayout 之前先 disableMoveAnimation
 * - up / cancel：dragging=true 时调 [FloatingDragDelegate.onDragEnded]，并延迟 80ms
 *         再做一次诊断；dragging=false（未达到拖拽阈值）不消费事件，让 child
 *         收到 click
 *
 * 所有"取消动画"操作集中在 [cancelStateAnimationIfNeeded]。
 */
public class FloatingDragLayout extends FrameLayout {

    private static final String TAG = "LDQDS.FloatDrag";
    /**
     * Raw pixel distance, not scaled by density, that a move must strictly exceed on an allowed
     * axis to count as a drag; a move of exactly 12px is still a tap.
     */
    private static final int DRAG_THRESHOLD = 12;

    /**
     * Set after construction and copied into a local at each dispatch, so one event works against
     * a single delegate reference.
     */
    private FloatingDragDelegate delegate;
    /**
     * Raw screen point of the last down; each move computes its target from this point plus the
     * total travel, not from summed per-move deltas.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    /**
     * Window x/y at the last down, the base that each move's total travel is added to.
     */
    private int paramsStartX;
    private int paramsStartY;
    /**
     * True from the first move past the threshold until up or cancel; it decides whether events
     * are consumed here or passed to children.
     */
    private boolean isDragging;

    public FloatingDragLayout(Context context) {
        super(context);
    }

    public void setDragDelegate(FloatingDragDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        FloatingDragDelegate d = delegate;
        if (d == null) return super.dispatchTouchEvent(event);
        // These are the window's own LayoutParams, changed in place, so the delegate and this
        // layout read and write the same object.
        WindowManager.LayoutParams params = d.getLayoutParams();
        if (params == null) return super.dispatchTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running animation on the panel, or on this view, before the start
                // position is read.
                cancelStateAnimationIfNeeded();
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                paramsStartX = params.x;
                paramsStartY = params.y;
                // Every gesture starts as a possible tap.
                isDragging = false;
                if (DiagnosticLog.isEnabled()) {
                    DiagnosticLog.d(TAG, "down params=(" + params.x + "," + params.y + ","
                            + params.width + "," + params.height + ") panel=" + describePanel(d.getPanelView()));
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;
                boolean fullWidthDragOnly = d.isFullWidthDragOnly();
                // In full-width mode x is pinned, so only vertical travel counts: dx=30 with dy=5
                // starts a drag in normal mode but not in full-width mode.
                boolean passedThreshold = fullWidthDragOnly
                        ? Math.abs(dy) > DRAG_THRESHOLD
                        : (Math.abs(dx) > DRAG_THRESHOLD || Math.abs(dy) > DRAG_THRESHOLD);
                // Only the first crossing sends the synthesized cancel; later moves go straight to
                // positioning.
                if (!isDragging && passedThreshold) {
                    isDragging = true;
                    // The children saw the down, so they get one cancel here and drop their
                    // pressed state and pending long press.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (isDragging) {
                    View panelView = d.getPanelView();
                    // A missing panel counts as zero size, so the bounds become the whole screen
                    // width and the whole usable height.
                    int panelW = panelView == null ? 0 : panelView.getWidth();
                    int panelH = panelView == null ? 0 : panelView.getHeight();
                    // Largest x that keeps the panel fully on screen: a 1080px display and a 300px
                    // panel give maxX 780; Math.max keeps the range valid when the panel is wider
                    // than the screen.
                    int maxX = Math.max(0,
                            getResources().getDisplayMetrics().widthPixels - panelW);
                    // The vertical bound uses the usable height (screen height minus status bar),
                    // so the panel's bottom stays inside that height.
                    int maxY = Math.max(0,
                            FloatingPanelMetrics.getOverlayUsableHeight(getContext()) - panelH);
                    // Start position plus total travel: start x=100 with dx=-150 gives -50, which
                    // clamps to 0; full-width mode keeps the current x.
                    int targetX = fullWidthDragOnly ? params.x : clamp((int) (paramsStartX + dx), 0, maxX);
                    int targetY = clamp((int) (paramsStartY + dy), 0, maxY);
                    // Skips the window update when clamping leaves the position unchanged, as
                    // happens while the finger keeps pushing against an edge.
                    if (targetX != params.x || targetY != params.y) {
                        params.x = targetX;
                        params.y = targetY;
                        WindowManager wm = (WindowManager) getContext()
                                .getSystemService(Context.WINDOW_SERVICE);
                        if (wm != null && panelView != null) {
                            try {
                                // Applied to params right before each updateViewLayout, the same
                                // order reanchorToTopLeft in FloatingPanelMetrics uses.
                                FloatingWindowCompat.disableMoveAnimation(params);
                                // Exceptions from the window update are ignored, and the drag
                                // carries on with the next move.
                                wm.updateViewLayout(panelView, params);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // 拖拽中：消费事件，防止 child click
                    return true;
                } else {
                    break;
                }
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A finished drag consumes up or cancel, so children, which already got the
                // synthesized cancel, never see an up.
                if (isDragging) {
                    if (DiagnosticLog.isEnabled()) {
                        DiagnosticLog.d(TAG, "up beforeEnd params=(" + params.x + ","
                                + params.y + "," + params.width + "," + params.height + ") panel="
                                + describePanel(d.getPanelView()));
                    }
                    // The delegate's handling sits between two log snapshots, so any position
                    // change it makes shows up in the log.
                    d.onDragEnded();
                    if (DiagnosticLog.isEnabled()) {
                        DiagnosticLog.d(TAG, "up afterEnd params=(" + params.x + ","
                                + params.y + "," + params.width + "," + params.height + ") panel="
                                + describePanel(d.getPanelView()));
                    }
                    View panelView = d.getPanelView();
                    if (panelView != null && DiagnosticLog.isEnabled()) {
                        // The lambda reads the shared params object when it runs, so this line
                        // logs the values 80 ms later, including any changes made in between.
                        panelView.postDelayed(() -> {
                            DiagnosticLog.d(TAG, "up afterFrame params=(" + params.x + ","
                                    + params.y + "," + params.width + "," + params.height
                                    + ") panel=" + describePanel(panelView));
                        }, 80);
                    }
                    isDragging = false;
                    return true;
                }
                // 未拖拽：不消费，让 child click 正常触发
                isDragging = false;
                break;
            default:
                break;
        }
        // Events that are not part of a drag, the down included, go to the children, so they see a
        // complete sequence.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Checks min first, so when max is below min the result is max; callers here wrap max in
     * Math.max(0, …).
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        return Math.min(value, max);
    }

    /**
     * Targets the delegate's panel view when there is one, otherwise this layout; a ValueAnimator
     * kept in the view's tag is cancelled and the tag cleared, the same tag use as
     * FloatingPanelMetrics.cancelPanelMotion.
     */
    private void cancelStateAnimationIfNeeded() {
        FloatingDragDelegate d = delegate;
        View target = d == null ? this : d.getPanelView();
        if (target == null) target = this;
        target.animate().cancel();
        Object animator = target.getTag();
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).cancel();
            target.setTag(null);
        }
    }

    /**
     * Builds a diagnostic summary; the screen position prints as null when the panel is detached.
     */
    private String describePanel(View panel) {
        if (panel == null) return "null";
        int[] screen = FloatingPanelMetrics.captureScreenTopLeft(panel);
        return "screen=(" + (screen == null ? "null" : (screen[0] + "," + screen[1]))
                + ") size=" + panel.getWidth() + "x" + panel.getHeight()
                + " measured=" + panel.getMeasuredWidth() + "x" + panel.getMeasuredHeight()
                + " attached=" + panel.isAttachedToWindow();
    }
}
