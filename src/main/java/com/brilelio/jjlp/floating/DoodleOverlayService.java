/*
 * Runs a full-screen overlay window on which finger strokes are drawn in red and stay until
 * cleared. toggle flips the shared visible flag at once and starts or stops the service.
 * onStartCommand builds the canvas and a top-right bar with clear and exit buttons, adds the
 * window, then brings the recorder panel back on top. onDestroy resets visible, has the panel
 * refresh its labels and removes the window, so the exit button, a second toggle and a failed add
 * all end up there.
 */
package com.brilelio.jjlp.floating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilelio.jjlp.analytics.AnalyticsClient;

/**
 * 涂鸦：全屏透明画板浮窗，手指画的笔迹直接显示在屏幕上，所以会录进视频。
 * 右上角「清除」「退出涂鸦」；面板上的涂鸦键再点一次也会关掉。
 */
public class DoodleOverlayService extends Service {

    /**
     * 涂鸦已打开。toggle 当场翻转它（服务启动是异步的，面板紧接着就读它刷新按钮文字）；
     * 窗口挂不上或服务结束时改回 false。
     */
    public static volatile boolean visible;

    private WindowManager windowManager;
    /**
     * root is the attached window's view: null until addView succeeds and null again after
     * removal, so it marks whether the canvas is up.
     */
    private View root;

    public static void toggle(Context context) {
        Intent intent = new Intent(context, DoodleOverlayService.class);
        visible = !visible;
        AnalyticsClient.trackDoodle(visible);
        if (visible) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the canvas is up adds nothing.
        if (root != null) {
            return START_NOT_STICKY;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        FrameLayout frame = new FrameLayout(this);
        DoodleView canvas = new DoodleView(this);
        frame.addView(canvas);

        LinearLayout bar = new LinearLayout(this);
        bar.addView(barButton("清除", v -> canvas.clear()));
        bar.addView(barButton("退出涂鸦", v -> stopSelf()));
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        // The bar is pushed down by the overlay top inset from FloatingPanelMetrics rather than
        // sitting at the very top edge.
        barLp.topMargin = FloatingPanelMetrics.getOverlayTopInset(this);
        frame.addView(bar, barLp);

        // The window fills the screen in a translucent format, so the app below stays visible
        // while touches land on the canvas; FLAG_NOT_FOCUSABLE leaves key input with the app
        // beneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(frame, lp);
            // root is assigned only after addView succeeds, so onDestroy tries to remove only a
            // window that was actually added.
            root = frame;
            // The panel stays above the drawing layer, so it can still close doodling or stop.
            RecorderPanelService.bringToFront();
        } catch (Exception e) {
            AnalyticsClient.trackOverlayAddFailed("doodle");
            // stopSelf leads to onDestroy, which sets visible back to false so the panel shows
            // doodling as off.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private TextView barButton(String label, View.OnClickListener click) {
        // One padding value drives the inset, the corner radius and the margins; with pad = 10dp,
        // the vertical padding and each margin are 5dp.
        int pad = FloatingPanelMetrics.dp(this, 10);
        TextView button = new TextView(this);
        button.setText(label);
        button.setTextColor(0xFFFFFFFF);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        // A semi-opaque black background keeps the white label readable over whatever is being
        // recorded.
        bg.setColor(0xB0000000);
        bg.setCornerRadius(pad);
        button.setBackground(bg);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        button.setLayoutParams(lp);
        return button;
    }

    @Override
    public void onDestroy() {
        visible = false;
        // visible is cleared before the refresh so the panel reads the off state when it rebuilds
        // its labels.
        RecorderPanelService.refreshOverlayLabels();
        if (root != null) {
            // Removal errors are ignored, and root is cleared either way.
            try {
                windowManager.removeView(root);
            } catch (Exception ignored) {
            }
            root = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 画板：所有笔画记在同一条 Path 里，每次按下另起一段。 */
    static final class DoodleView extends View {
        /**
         * A single Path holds every stroke; ACTION_DOWN starts a new contour with moveTo, so
         * separate strokes are not joined to each other.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DoodleView(Context context) {
            super(context);
            paint.setColor(0xFFFF1744);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width is 4dp, converted to pixels for this screen.
            paint.setStrokeWidth(FloatingPanelMetrics.dp(context, 4));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                path.lineTo(event.getX(), event.getY());
            }
            // Every event, including ACTION_UP, triggers a redraw and is consumed; returning true
            // on ACTION_DOWN is what keeps the rest of the gesture coming to this view.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        void clear() {
            // reset empties the path, removing every stroke at once.
            path.reset();
            invalidate();
        }
    }
}
