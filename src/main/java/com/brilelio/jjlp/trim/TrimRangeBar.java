/*
 * Draws a horizontal trim bar with a track, a highlighted selected range and two handles, and lets
 * the user drag either handle to choose a start and end time within a duration. setDuration resets
 * the range to the whole clip. onDraw and onTouchEvent both map between milliseconds and x
 * positions through xOf and timeOf, using the same insets. A press near a handle picks that
 * handle; each move updates startMs or endMs and reports through the listener. Lifting or
 * cancelling reports once more with released set, then clears the drag state.
 */
package com.brilelio.jjlp.trim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilelio.jjlp.R;

public final class TrimRangeBar extends View {

    /**
     * Smallest gap kept between start and end while dragging; setDuration does not enforce it, and
     * a clip shorter than this leaves both handles pinned at 0 and the duration.
     */
    private static final long MIN_RANGE_MS = 1_000L;
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;

    /** 手柄的触控热区半径 */
    private final float touchSlop = 24f * getResources().getDisplayMetrics().density;

    /**
     * Called on every move with released false and once on release with true; draggingStart says
     * which handle moved.
     */
    interface Listener {
        void onRangeChanged(long startMs, long endMs, boolean draggingStart, boolean released);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One rectangle reused for every shape in onDraw, so drawing allocates nothing per frame.
     */
    private final RectF rect = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private final float handleWidth = 10f * density;
    private final float trackHeight = 6f * density;

    private Listener listener;
    /**
     * Kept at least 1 so xOf never divides by zero; endMs starts equal to it, so the initial range
     * is the whole bar.
     */
    private long durationMs = 1L;
    private long startMs;
    private long endMs = 1L;
    private int dragging = DRAG_NONE;

    public TrimRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.divider));
        selectedPaint.setColor(getResources().getColor(R.color.primary));
        handlePaint.setColor(getResources().getColor(R.color.primary_dark));
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clamps to at least 1 ms, selects the full clip and redraws without calling the listener.
     */
    void setDuration(long durationMs) {
        this.durationMs = Math.max(1L, durationMs);
        this.startMs = 0L;
        this.endMs = this.durationMs;
        invalidate();
    }

    long getStartMs() { return startMs; }

    long getEndMs() { return endMs; }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is inset by one handle width on each side so handles drawn outside the range
        // stay inside the content area; onTouchEvent uses the same bounds so touches match what is
        // drawn.
        float left = getPaddingLeft() + handleWidth;
        float right = getWidth() - getPaddingRight() - handleWidth;
        float center = getHeight() / 2f;

        rect.set(left, center - trackHeight / 2f, right, center + trackHeight / 2f);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, trackPaint);

        float startX = xOf(startMs, left, right);
        float endX = xOf(endMs, left, right);
        rect.set(startX, center - trackHeight / 2f, endX, center + trackHeight / 2f);
        canvas.drawRoundRect(rect, trackHeight / 2f, trackHeight / 2f, selectedPaint);

        // The start handle sits left of startX and the end handle right of endX, so neither covers
        // the selected range.
        float handleHeight = 28f * density;
        rect.set(startX - handleWidth, center - handleHeight / 2f, startX, center + handleHeight / 2f);
        canvas.drawRoundRect(rect, handleWidth / 2f, handleWidth / 2f, handlePaint);
        rect.set(endX, center - handleHeight / 2f, endX + handleWidth, center + handleHeight / 2f);
        canvas.drawRoundRect(rect, handleWidth / 2f, handleWidth / 2f, handlePaint);
    }

    /**
     * Linear map; e.g. left 10, right 210, duration 10000, time 2500 gives 10 + 200 × 0.25 = 60.
     */
    private float xOf(long time, float left, float right) {
        return left + (right - left) * ((float) time / (float) durationMs);
    }

    /**
     * Inverse of xOf, clamped to 0..duration; the max(1f) keeps the divisor positive when the view
     * is narrower than its insets, and an x past right returns durationMs.
     */
    private long timeOf(float x, float left, float right) {
        float value = (x - left) / Math.max(1f, right - left);
        return (long) (durationMs * Math.max(0f, Math.min(1f, value)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float left = getPaddingLeft() + handleWidth;
        float right = getWidth() - getPaddingRight() - handleWidth;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float startX = xOf(startMs, left, right);
                float endX = xOf(endMs, left, right);
                float x = event.getX();
                // Hit tests measure from the range edges, within touchSlop on either side.
                boolean startHit = Math.abs(x - startX) <= touchSlop;
                boolean endHit = Math.abs(x - endX) <= touchSlop;
                // When the handles are close both can hit; the midpoint decides, e.g. startX 100,
                // endX 120, x 105 picks the start handle.
                if (startHit && endHit) {
                    dragging = x < (startX + endX) / 2f ? DRAG_START : DRAG_END;
                } else if (startHit) {
                    dragging = DRAG_START;
                } else if (endHit) {
                    dragging = DRAG_END;
                } else {
                    dragging = DRAG_NONE;
                    // Returning false on the down event means this view receives none of the rest
                    // of that gesture.
                    return false;
                }
                // Keeps the parent from taking over the gesture while a handle is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragging == DRAG_NONE) return false;
                long time = timeOf(event.getX(), left, right);
                if (dragging == DRAG_START) {
                    // Keeps the start at least MIN_RANGE_MS before the end; e.g. endMs 5000 and a
                    // touch at 4500 gives 4000.
                    startMs = Math.max(0L, Math.min(time, endMs - MIN_RANGE_MS));
                } else {
                    // Mirror of the start rule: at least MIN_RANGE_MS after the start, never past
                    // durationMs.
                    endMs = Math.min(durationMs, Math.max(time, startMs + MIN_RANGE_MS));
                }
                invalidate();
                notifyChanged(false);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_NONE) return false;
                // Sent before dragging is reset, so draggingStart still names the released handle.
                // Moves report released false and the release reports true.
                notifyChanged(true);
                dragging = DRAG_NONE;
                return true;
            default:
                // Other actions, such as extra pointers, go to the default View handling.
                return super.onTouchEvent(event);
        }
    }

    /**
     * draggingStart is read from the current drag state, so it must be called before that state is
     * cleared.
     */
    private void notifyChanged(boolean released) {
        if (listener != null) {
            listener.onRangeChanged(startMs, endMs, dragging == DRAG_START, released);
        }
    }
}
