/*
 * Shows a saved-recording notice as an overlay window that fades in and fades out after four
 * seconds. When a playback Uri is given, tapping the notice opens the player. show and anchorNext
 * both post to the main-looper handler, so the one-shot anchor rectangle is read and written only
 * on the main thread, and an anchor posted before show is used by that show. If overlay permission
 * or the WindowManager is missing, or adding the window fails, the text appears as a Toast
 * instead.
 */
package com.brilelio.jjlp.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilelio.jjlp.common.OverlayPermissionState;
import com.brilelio.jjlp.playback.PlayerActivity;

/**
 * 录屏保存后用悬浮窗提示「已保存」，约 4 秒后自动消失；
 * 无悬浮窗权限或添加失败时退回 Toast。
 */
public final class SavedNoticeOverlay {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long AUTO_DISMISS_MS = 4000L;

    /** 下一次提示用的定位矩形（屏幕坐标）及其设置时间。 */
    private static Rect pendingAnchor;
    private static long anchorSetAtElapsed;
    /**
     * consumeAnchor drops any anchor set more than 15 s earlier.
     */
    private static final long ANCHOR_VALID_MS = 15_000L;

    private SavedNoticeOverlay() {
    }

    /** 在下一次 {@link #show} 中使用该矩形定位（转主线程）。 */
    public static void anchorNext(Rect rect) {
        MAIN.post(() -> {
            pendingAnchor = rect;
            anchorSetAtElapsed = SystemClock.elapsedRealtime();
        });
    }

    /**
     * The anchor is cleared whether or not it is still fresh, so each anchorNext affects at most
     * one notice.
     */
    private static Rect consumeAnchor() {
        Rect r = pendingAnchor;
        pendingAnchor = null;
        long elapsed = SystemClock.elapsedRealtime();
        if (r == null || elapsed - anchorSetAtElapsed > ANCHOR_VALID_MS) {
            return null;
        }
        return r;
    }

    public static void show(Context context, CharSequence text, Uri playbackUri, String displayName) {
        final Context app = context.getApplicationContext();
        MAIN.post(() -> showOnMain(app, text, playbackUri, displayName));
    }

    private static void showOnMain(Context context, CharSequence text, Uri playbackUri, String displayName) {
        if (!OverlayPermissionState.canDrawOverlays(context)) {
            showToastFallback(context, text);
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            showToastFallback(context, text);
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        int gap = Math.round(8f * density);
        int margin = Math.round(16f * density);
        int paddingH = Math.round(16f * density);
        int paddingV = Math.round(11f * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(paddingH, paddingV, paddingH, paddingV);
        int bgColor = 0xF0323232;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(24f * density);
        root.setBackground(bg);
        root.setElevation(6f * density);

        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Keeps 150 dp of the screen width free for padding and the edit hint.
        tv.setMaxWidth(dm.widthPixels - Math.round(150f * density));
        tv.setMaxLines(3);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(tv);

        // 有 Uri 时才显示「去编辑」入口，点击打开播放器。
        if (playbackUri != null) {
            TextView hint = new TextView(context);
            hint.setText("去编辑");
            hint.setTextColor(0xFFFF8A80);
            hint.setTypeface(null, android.graphics.Typeface.BOLD);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The gap before the hint is one and a half gaps, which is 12 dp.
            hp.setMarginStart(gap / 2 + gap);
            root.addView(hint, hp);
        }

        // FLAG_NOT_FOCUSABLE keeps key input with the window below. FLAG_NOT_TOUCH_MODAL lets
        // touches outside the notice pass through.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        final Rect anchor = consumeAnchor();
        if (anchor != null) {
            // The notice is measured first because placement needs its size, and its width is
            // capped at the screen width minus both margins. Example at density 2 on a 1080 px
            // wide screen: gap is 16, so with an anchor centre of 1000 and a measured width of
            // 400, x starts at 800 and is clamped to 1080 - 400 - 16 = 664.
            root.measure(
                    View.MeasureSpec.makeMeasureSpec(dm.widthPixels - margin * 2, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int rw = root.getMeasuredWidth();
            int rh = root.getMeasuredHeight();
            lp.gravity = Gravity.START | Gravity.TOP;
            int cx = anchor.centerX();
            int x = Math.max(gap, Math.min(cx - rw / 2, dm.widthPixels - rw - gap));
            int y = anchor.bottom + gap;
            // 下方放不下时改放到锚点上方
            if (y + rh > dm.heightPixels - margin) {
                y = Math.max(gap, anchor.top - rh - gap);
            }
            lp.x = x;
            lp.y = y;
        } else {
            // Without a fresh anchor, the notice sits centred 96 dp above the bottom edge.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.y = Math.round(96f * density);
        }
        lp.horizontalMargin = 0f;

        // 自动消失：淡出后移除悬浮窗。
        final Runnable[] dismissRef = new Runnable[1];
        dismissRef[0] = () -> {
            MAIN.removeCallbacks(dismissRef[0]);
            root.animate()
                    .alpha(0f)
                    .setDuration(160L)
                    .withEndAction(() -> removeSafely(wm, root))
                    .start();
        };

        if (playbackUri != null) {
            root.setOnClickListener(v -> {
                try {
                    Intent i = PlayerActivity.createIntent(context, playbackUri, displayName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(context, "无法打开录像，请在回放列表中查看", Toast.LENGTH_SHORT).show();
                }
                // A tap removes the window at once, without the fade, and cancels the timer so it
                // does not later animate a removed view.
                MAIN.removeCallbacks(dismissRef[0]);
                removeSafely(wm, root);
            });
        }

        // The notice starts transparent so it appears through the fade-in. If addView fails, the
        // method returns before any dismiss timer is posted.
        root.setAlpha(0f);
        try {
            wm.addView(root, lp);
        } catch (Exception e) {
            showToastFallback(context, text);
            return;
        }
        root.animate().alpha(1f).setDuration(160L).start();
        MAIN.postDelayed(dismissRef[0], AUTO_DISMISS_MS);
    }

    private static void showToastFallback(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exceptions from removal are swallowed, so both the tap path and the fade path can call this.
     */
    private static void removeSafely(WindowManager wm, View v) {
        try {
            wm.removeViewImmediate(v);
        } catch (Exception ignored) {
        }
    }
}
