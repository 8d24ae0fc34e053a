/*
 * Shows a full-screen overlay window with a grid of avatar choices, saves the choice the user
 * taps, then runs a caller's callback. show() first removes any earlier overlay through hide(). It
 * then builds a dimmed scrim that holds a card with a title, a hint, a scrollable three-column
 * grid built from AvatarStyle.all() and a close label, and adds the scrim through the
 * WindowManager. The two static fields are shared state: root is set only after addView succeeds,
 * and hide() clears both, so isShowing() tells whether the window is actually attached. Tapping
 * the scrim, the close label or any cell ends in hide().
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.record.RecordPrefs;

/**
 * WindowManager overlay 头像选择器：在屏幕中央展示全部卡通形象（含真人选项），
 * 点选即写入偏好并执行回调。
 */
final class AvatarPickerOverlay {

    /**
     * The attached overlay view, or null when nothing is shown; at most one picker exists at a
     * time because show() always calls hide() before building a new one.
     */
    private static View root;
    private static WindowManager windowManager;

    private AvatarPickerOverlay() {
    }

    static boolean isShowing() {
        return root != null;
    }

    static void hide() {
        // Errors from removal are swallowed and both fields are cleared anyway, so calling hide()
        // twice, or after a failed show, has no further effect.
        if (root != null && windowManager != null) {
            try {
                windowManager.removeView(root);
            } catch (Exception ignore) {
            }
        }
        root = null;
        windowManager = null;
    }

    /**
     * Returns true only when the window was added, and false when no WindowManager is available or
     * addView throws; in both failure cases nothing is left attached. onPicked runs only on a cell
     * tap, never on close.
     */
    static boolean show(Context context, final Runnable onPicked) {
        hide();
        // Density converts dp sizes to pixels; for example, 16dp of padding at density 2.75
        // becomes round(44.0) = 44 px.
        final float dp = context.getResources().getDisplayMetrics().density;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return false;
        }

        // 外层：半透明遮罩 + 居中卡片，点遮罩区域关闭。
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(0xB0000000);
        // Taps that land on the dimmed area outside the card dismiss the picker without picking
        // anything.
        container.setOnClickListener(v -> hide());

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(0xFF1E262B);
        panelBg.setCornerRadius(14 * dp);
        panel.setBackground(panelBg);
        int pad = Math.round(16 * dp);
        panel.setPadding(pad, pad, pad, pad);
        // 卡片自身点击不穿透到遮罩（否则点空白也会关闭）。
        panel.setOnClickListener(v -> {
        });

        TextView title = new TextView(context);
        title.setText("卡通形象");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        panel.addView(title);

        TextView hint = new TextView(context);
        hint.setText("套上形象后画面里只显示卡通头像，不会露脸");
        hint.setTextColor(0xFF9AA5AA);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.bottomMargin = Math.round(10 * dp);
        panel.addView(hint, hp);

        // Compared against each style id to outline the current choice; if the stored id matches
        // no style, no cell is highlighted.
        final String currentId = RecordPrefs.getAvatarId(context);
        AvatarStyle[] styles = AvatarStyle.all();
        final int cols = 3;
        float cellDp = 84f;
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < styles.length; i++) {
            // A new horizontal row starts at indices 0, 3, 6 and so on, so row is never null when
            // a cell is added to it.
            if (i % cols == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(-2, -2));
            }
            final AvatarStyle style = styles[i];
            boolean selected = style.id.equals(currentId);
            View cell = buildCell(context, dp, style, selected, onPicked);
            row.addView(cell);
        }
        // 最后一行不足 3 格时用空位撑齐。
        int remainder = styles.length % cols;
        // Pads the last row with blank 84dp by 96dp views; with 18 styles the remainder is 0 and
        // nothing is added, while 19 styles would give remainder 1 and add two blanks.
        if (remainder != 0 && row != null) {
            for (int i = remainder; i < cols; i++) {
                row.addView(new View(context), new LinearLayout.LayoutParams(
                        Math.round(cellDp * dp), Math.round(96 * dp)));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        // Height is 104dp per row, with rows found by ceiling division, capped at 330dp; 18 styles
        // give (18+2)/3 = 6 rows = 624dp, so the cap applies and the grid scrolls.
        int gridHeight = Math.min(Math.round(104 * dp) * ((styles.length + cols - 1) / cols),
                Math.round(330 * dp));
        panel.addView(scroll, new LinearLayout.LayoutParams(-2, gridHeight));

        TextView close = new TextView(context);
        close.setText("关闭");
        close.setTextColor(0xFF9AA5AA);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, Math.round(40 * dp));
        cp.topMargin = Math.round(6 * dp);
        panel.addView(close, cp);

        container.addView(panel, new LinearLayout.LayoutParams(-2, -2));

        // A translucent full-screen window above other apps. TYPE_APPLICATION_OVERLAY needs the
        // overlay permission, and addView throws without it, which is handled below.
        // FLAG_NOT_FOCUSABLE leaves key input with the window behind, so dismissal depends on the
        // taps wired above.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        FloatingWindowCompat.disableMoveAnimation(lp);

        try {
            windowManager.addView(container, lp);
            // root is assigned only after success, so isShowing() never reports a window that
            // failed to attach.
            root = container;
        } catch (Exception exception) {
            // On failure the event is reported under the "avatar_picker" key and both fields are
            // reset, so a later show() or hide() starts from a clear state.
            AnalyticsClient.trackOverlayAddFailed("avatar_picker");
            root = null;
            windowManager = null;
            return false;
        }
        return true;
    }

    /**
     * Builds one tappable cell: a round 64dp preview above the name. A selected cell gets a teal
     * ring and a bold teal name.
     */
    private static View buildCell(Context context, final float dp, final AvatarStyle style,
            boolean selected, final Runnable onPicked) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        int cp = Math.round(4 * dp);
        cell.setPadding(cp, cp, cp, cp);

        int avatarSize = Math.round(64 * dp);
        FrameLayout avatarBox = new FrameLayout(context);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFF141B21);
        box.setCornerRadius(avatarSize / 2f);
        if (selected) {
            box.setStroke(Math.round(2 * dp), 0xFF4DD0C0);
        }
        avatarBox.setBackground(box);
        // Clipping to the outline of the rounded background makes the preview circular and crops
        // the AvatarView child to that circle.
        avatarBox.setClipToOutline(true);

        // The real option has no cartoon to draw, so its cell shows a text label instead of an
        // AvatarView.
        if (style.isReal()) {
            TextView capHint = new TextView(context);
            capHint.setText("摄像头\n原画面");
            capHint.setTextColor(0xFFB6C2C9);
            capHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            capHint.setGravity(Gravity.CENTER);
            avatarBox.addView(capHint, new FrameLayout.LayoutParams(-1, -1));
        } else {
            AvatarView avatar = new AvatarView(context);
            avatar.setStyle(style);
            avatarBox.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        }
        cell.addView(avatarBox, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        TextView name = new TextView(context);
        name.setText(style.displayName);
        name.setTextColor(selected ? 0xFF4DD0C0 : Color.WHITE);
        name.setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = Math.round(4 * dp);
        cell.addView(name, np);

        // The order is persist, then remove the overlay, then run onPicked, so the callback runs
        // after the picker is gone, and any read of the saved avatar id inside it sees the new
        // value.
        cell.setOnClickListener(v -> {
            RecordPrefs.setAvatarId(context, style.id);
            hide();
            if (onPicked != null) {
                onPicked.run();
            }
        });
        return cell;
    }
}
