/*
 * Builds a full-screen translucent overlay window with a centred card that lists every voice
 * preset, each row with its own sample button. Tapping a row stores that preset's id, reports it,
 * notifies any running recording, closes the panel and then runs the caller's callback. The static
 * root and windowManager fields track the single live window: show always calls hide first, so a
 * second show replaces the first one, and hide stops any sample that is playing and clears both
 * fields. When the recording source lacks the microphone, an extra entry turns the microphone on
 * and rebuilds the panel by calling show again.
 */
package com.brilelio.jjlp.floating;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.record.NextRecordingNotice;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.voice.VoicePreset;
import com.brilelio.jjlp.voice.VoiceSample;

/**
 * 悬浮窗叠加层的「变声器选择」面板：居中、竖滚动 + 每行「试听」。
 *
 * <p>单例：同一时刻最多一张（再次 show 会先关掉旧的）。点空白处 / 选中 / 关闭 → {@link #hide()}。
 */
final class VoicePickerOverlay {

    /**
     * The manager the current root was added to, so hide removes the view from that same manager;
     * it is null whenever no panel is up.
     */
    private static WindowManager windowManager;
    /**
     * Non-null only after addView has succeeded, which makes it the sole signal isShowing reads.
     */
    private static View root;
    /** 面板内试听共用一个播放器。 */
    private static final VoiceSample SAMPLE = new VoiceSample();

    private VoicePickerOverlay() {}

    static boolean isShowing() {
        return root != null;
    }

    /**
     * Can be called when nothing is shown. The sample is cancelled first so audio stops even if
     * removal fails; exceptions from removeView are swallowed.
     */
    static void hide() {
        SAMPLE.cancel();
        if (root != null && windowManager != null) {
            try {
                windowManager.removeView(root);
            } catch (Exception ignored) {
            }
        }
        // Both fields are cleared even when removal threw, so the next show starts from an empty
        // state.
        root = null;
        windowManager = null;
    }

    static void show(final Context ctx, final Runnable onChanged) {
        // Enforces the single-panel rule, and also tears down the old card when the
        // enable-microphone entry rebuilds the panel.
        hide();
        final float density = ctx.getResources().getDisplayMetrics().density;
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // With no window service nothing is shown, and the fields stay cleared from the hide call
        // above.
        if (wm == null) return;
        windowManager = wm;

        // 全屏根容器：半透明遮罩（也充当点空白关闭的命中区）。
        final LinearLayout overlay = new LinearLayout(ctx);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        // Alpha 0xB0 is 176 of 255, about 69% opaque black.
        overlay.setBackgroundColor(0xB0000000);
        // Taps outside the card land on this full-screen layer and close the panel.
        overlay.setOnClickListener(v -> hide());

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF1E262B);
        cardBg.setCornerRadius(14 * density);
        card.setBackground(cardBg);
        int pad = Math.round(16 * density);
        card.setPadding(pad, pad, pad, pad);
        card.setOnClickListener(v -> { /* 吃掉点击，别关闭 */ });

        TextView title = new TextView(ctx);
        title.setText("变声器");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);

        // Decides both the subtitle wording and whether the enable-microphone entry is added.
        boolean hasMic = RecordPrefs.usesMicrophone(ctx);
        TextView subtitle = new TextView(ctx);
        subtitle.setText((hasMic
                ? "只改变录进视频的麦克风声音。"
                : "当前声音来源不含麦克风，变声不会录进视频。")
                + "示例仅供试听，不会改变游戏语音聊天中的声音。");
        subtitle.setTextColor(0xFF9AA5AA);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.bottomMargin = Math.round(8 * density);
        card.addView(subtitle, sp);

        // 录制源当前不含麦克风时，变声不会录进视频：提供就地开启麦克风的入口。
        if (!hasMic) {
            TextView enableMic = new TextView(ctx);
            enableMic.setText("开启麦克风用于变声");
            enableMic.setTextColor(0xFF4DD0C0);
            enableMic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            enableMic.setGravity(Gravity.CENTER);
            // Order matters: persist the new source, report it, warn a running recording, then
            // rebuild. The rebuild re-reads usesMicrophone, so this entry disappears once the
            // change takes effect, and the callback runs last.
            enableMic.setOnClickListener(v -> {
                RecordPrefs.enableMicrophoneForVoice(ctx);
                AnalyticsClient.trackAudioSourcePick(RecordPrefs.getAudioSource(ctx));
                NextRecordingNotice.notifyIfRecording(ctx);
                show(ctx, onChanged);   // 重建面板：副标题 + 开关行随之更新
                if (onChanged != null) onChanged.run();
            });
            // Fixed 48dp height, e.g. 96px at density 2.
            card.addView(enableMic,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            Math.round(48 * density)));
        }

        LinearLayout rowContainer = new LinearLayout(ctx);
        rowContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(ctx);
        // A ScrollView takes a single direct child, so all rows go into this one vertical
        // container.
        scroll.addView(rowContainer);

        VoicePreset[] presets = VoicePreset.all();
        // Each row compares its id with this value; if nothing matches, for example when it is
        // null, no row is marked selected.
        String currentId = RecordPrefs.getVoiceEffectId(ctx);
        int rowHeight = Math.round(44 * density);
        for (final VoicePreset p : presets) {
            final boolean selected = p.id.equals(currentId);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView name = new TextView(ctx);
            // The selected row gets a trailing check mark, the accent colour and bold text.
            name.setText(selected ? p.displayName + "  ✓" : p.displayName);
            name.setTextColor(selected ? 0xFF4DD0C0 : Color.WHITE);
            name.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
            name.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 makes the name fill whatever width the sample button
            // leaves.
            row.addView(name,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            TextView sampleBtn = new TextView(ctx);
            sampleBtn.setText("试听");
            sampleBtn.setTextColor(0xFF9AD9D0);
            sampleBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            sampleBtn.setGravity(Gravity.CENTER);
            int padX = Math.round(8 * density);
            // Vertical padding is half the horizontal padding; at density 2 that is 16px by 8px.
            int padY = padX / 2;
            sampleBtn.setPadding(padX, padY, padX, padY);
            // The button consumes its own tap, so sampling never triggers the row's select
            // handler. Only failures are surfaced, as a long toast; the other callbacks are left
            // empty.
            sampleBtn.setOnClickListener(v -> SAMPLE.play(ctx, p, new VoiceSample.Listener() {
                @Override public void onFailed(String reason) {
                    Toast.makeText(ctx, reason, Toast.LENGTH_LONG).show();
                }
                @Override public void onPreparing() { }
                @Override public void onPlaying() { }
                @Override public void onFinished() { }
            }));
            row.addView(sampleBtn);

            // The panel is hidden before the callback runs, so the callback already sees isShowing
            // as false.
            row.setOnClickListener(v -> {
                RecordPrefs.setVoiceEffectId(ctx, p.id);
                AnalyticsClient.trackVoicePick(p.id);
                NextRecordingNotice.notifyIfRecording(ctx);
                hide();
                if (onChanged != null) onChanged.run();
            });
            // Each row is a fixed 214dp by 44dp.
            rowContainer.addView(row,
                    new LinearLayout.LayoutParams(Math.round(214 * density), rowHeight));
        }

        // Height is min(rows × 44dp, 300dp). At density 2, 5 presets give min(440, 600) = 440px
        // with no scrolling, while 8 presets give min(704, 600) = 600px and the list scrolls; an
        // empty list gives 0.
        card.addView(scroll,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Math.min(presets.length * rowHeight, Math.round(300 * density))));

        TextView close = new TextView(ctx);
        close.setText("关闭");
        close.setTextColor(0xFF9AA5AA);
        close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> hide());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(40 * density));
        cp.topMargin = Math.round(6 * density);
        card.addView(close, cp);

        overlay.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A full-screen application-overlay window, which needs the draw-over-other-apps
        // permission. Because it is not focusable, it takes no key input.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        FloatingWindowCompat.disableMoveAnimation(lp);

        // root is set only after addView succeeds. On failure the attempt is reported and both
        // fields are reset, so isShowing stays false.
        try {
            wm.addView(overlay, lp);
            root = overlay;
        } catch (Exception e) {
            AnalyticsClient.trackOverlayAddFailed("voice_picker");
            root = null;
            windowManager = null;
        }
    }
}
