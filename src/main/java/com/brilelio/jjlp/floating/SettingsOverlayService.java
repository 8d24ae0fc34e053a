/*
 * Shows a full-screen dimmed overlay with a centred card listing the recording settings, and
 * writes every change straight to RecordPrefs. showMain rebuilds the list from the stored values
 * each time it runs. A choice row swaps the list for its options and comes back through showMain;
 * a switch row flips its value and calls showMain; so each row shows the stored state after every
 * change. toggle flips the static showing flag and starts or stops the service, and onDestroy
 * clears the flag and removes the window.
 */
package com.brilelio.jjlp.floating;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.record.AspectRatio;
import com.brilelio.jjlp.record.MicPermissionRequestActivity;
import com.brilelio.jjlp.record.NextRecordingNotice;
import com.brilelio.jjlp.record.RecordOrientation;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingTimeLimit;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * 悬浮「录制设置」窗：录别的 App 时不用回到本应用，就能改设置页里那些录制参数。
 * 居中卡片 + 半透明遮罩；点某行在卡片里列出可选项，选中后回到列表；开关行点一下即切换。
 * 点空白处 / 关闭 → 收起。
 */
public class SettingsOverlayService extends Service {

    // 设置页把下面三组选项写在私有方法里，这里只留值和短标签（与设置页行尾显示一致）；
    // 画质、倒计时读出的值已由 RecordPrefs 归一，总在表内。
    private static final String[] QUALITIES = {
            RecordPrefs.QUALITY_SPACE, RecordPrefs.QUALITY_HD, RecordPrefs.QUALITY_SMOOTH};
    /**
     * Each label array lines up with its value array, so the index picked in addChoice maps
     * straight to the value to store.
     */
    private static final String[] QUALITY_LABELS = {"标准 720P", "高清 1080P", "高帧率 60帧"};
    /**
     * Must stay in ascending order, because showMain finds the stored value with
     * Arrays.binarySearch.
     */
    private static final int[] COUNTDOWNS = {0, 3, 5};
    private static final String[] COUNTDOWN_LABELS = {"关闭", "3 秒", "5 秒"};
    private static final String[] SOURCES = {RecordPrefs.SOURCE_NONE, RecordPrefs.SOURCE_MIC,
            RecordPrefs.SOURCE_INTERNAL, RecordPrefs.SOURCE_BOTH};
    private static final String[] SOURCE_LABELS = {"关", "麦克风", "系统声音", "麦克风 + 系统声音"};

    /** 同 DoodleOverlayService.visible：toggle 当场翻转，服务结束时改回 false。 */
    private static volatile boolean showing;

    private WindowManager windowManager;
    private View root;
    /**
     * list is the container that showMain and addChoice empty and refill; root is non-null only
     * while the window is attached.
     */
    private LinearLayout list;

    public static void toggle(Context context) {
        Intent intent = new Intent(context, SettingsOverlayService.class);
        // Flipped immediately, so the next toggle call goes the other way without waiting for the
        // service.
        showing = !showing;
        if (showing) {
            AnalyticsClient.trackSettingsOverlayOpen();
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while the window is attached adds nothing.
        if (root != null) {
            return START_NOT_STICKY;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LinearLayout overlay = new LinearLayout(this);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(0xB0000000);
        // A tap on the dim area around the card closes the window.
        overlay.setOnClickListener(v -> stopSelf());

        int pad = dp(16);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xFF1E262B);
        cardBg.setCornerRadius(dp(14));
        card.setBackground(cardBg);
        card.setPadding(pad, pad, pad, pad);
        // Taps on the card must not reach the dim layer, which would close the window.
        card.setOnClickListener(v -> { });

        TextView title = text("录制设置", 16, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        card.addView(title);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        card.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(dp(360), FloatingPanelMetrics.getOverlayUsableHeight(this) * 3 / 5)));
        TextView close = text("关闭", 14, 0xFF9AA5AA);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(v -> stopSelf());
        card.addView(close, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        // The card is 280dp wide and as tall as its content, and the overlay's centre gravity
        // places it mid-screen.
        overlay.addView(card, new LinearLayout.LayoutParams(
                dp(280), LinearLayout.LayoutParams.WRAP_CONTENT));
        // The list is filled before the window is added, so the card appears already populated.
        showMain();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        try {
            windowManager.addView(overlay, lp);
            root = overlay;
        } catch (Exception e) {
            // stopSelf leads to onDestroy, which resets showing so the next toggle opens the
            // window again.
            AnalyticsClient.trackOverlayAddFailed("settings_overlay");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** 设置列表：每行标题 + 当前值，取值与写入都走 RecordPrefs。 */
    private void showMain() {
        list.removeAllViews();
        Context c = this;
        // indexOf finds the stored quality in QUALITIES, and the row shows the label at the same
        // position.
        int quality = Arrays.asList(QUALITIES).indexOf(RecordPrefs.getVideoQuality(c));
        addChoice("画质", QUALITY_LABELS, quality, true,
                which -> RecordPrefs.setVideoQuality(c, QUALITIES[which]));

        AspectRatio[] aspects = AspectRatio.all();
        String[] aspectLabels = new String[aspects.length];
        for (int i = 0; i < aspects.length; i++) {
            aspectLabels[i] = aspects[i].optionLabel();
        }
        String aspectId = RecordPrefs.getAspectRatioId(c);
        // Picking a ratio stores its id and also sends an analytics event with that id.
        addChoice("成品宽高比", aspectLabels, AspectRatio.indexOf(aspectId), true, which -> {
            RecordPrefs.setAspectRatioId(c, aspects[which].id);
            AnalyticsClient.trackAspectPick(aspects[which].id);
        });

        // As on the settings page, only the follow-screen ratio has an orientation to pick.
        String orientationId = RecordPrefs.getRecordOrientationId(c);
        if (AspectRatio.byId(aspectId).isScreen()) {
            RecordOrientation[] orientations = RecordOrientation.all();
            String[] labels = new String[orientations.length];
            for (int i = 0; i < orientations.length; i++) {
                labels[i] = orientations[i].optionLabel();
            }
            addChoice("录制方向", labels, RecordOrientation.indexOf(orientationId), true,
                    which -> RecordPrefs.setRecordOrientationId(c, orientations[which].id));
        } else {
            // For a fixed ratio, the row shows the effective orientation, and a tap only shows
            // RecordOrientation.FIXED_ASPECT_HINT as a long toast and changes nothing.
            addRow("录制方向", RecordOrientation.effectiveLabel(aspectId, orientationId), () ->
                    Toast.makeText(c, RecordOrientation.FIXED_ASPECT_HINT, Toast.LENGTH_LONG).show());
        }

        // binarySearch returns the position of the stored seconds; e.g. 5 gives 2, so the row
        // shows "5 秒".
        int countdown = Arrays.binarySearch(COUNTDOWNS, RecordPrefs.getCountdownSeconds(c));
        addChoice("开始倒计时", COUNTDOWN_LABELS, countdown, true,
                which -> RecordPrefs.setCountdownSeconds(c, COUNTDOWNS[which]));

        // An unknown stored source reads as row 0, as on the settings page.
        int source = Math.max(0, Arrays.asList(SOURCES).indexOf(RecordPrefs.getAudioSource(c)));
        addChoice("声音来源", SOURCE_LABELS, source, true, which -> {
            RecordPrefs.setAudioSource(c, SOURCES[which]);
            // Every source but none wants the microphone permission, as on the settings page.
            if (which != 0 && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The choice is already stored by this point; the permission activity is launched
                // only when RECORD_AUDIO is not yet granted.
                MicPermissionRequestActivity.launch(c);
            }
        });
        // showMain is handed to the voice picker as a Runnable, so the picker can rebuild this
        // list.
        addRow("变声", RecordPrefs.getVoicePreset(c).displayName,
                () -> VoicePickerOverlay.show(c, this::showMain));

        // The new limit applies to a running recording at once, so no next-recording notice.
        addChoice("定时停止", RecordingTimeLimit.optionLabels(),
                RecordingTimeLimit.indexOf(RecordPrefs.getAutoStopMinutes(c)), false,
                which -> RecordPrefs.setAutoStopMinutes(c, RecordingTimeLimit.minutesAt(which)));

        // Each switch captures the value read here and writes its negation, so a flip depends on
        // showMain rebuilding the row with the new value before the next tap.
        boolean hide = RecordPrefs.isHidePanelWhileRecording(c);
        addSwitch("录制时隐藏浮窗", hide, () -> RecordPrefs.get(c).edit()
                .putBoolean(RecordPrefs.KEY_HIDE_PANEL_RECORDING, !hide).apply());
        boolean shutter = RecordPrefs.isShutterSoundEnabled(c);
        addSwitch("快门提示音", shutter, () -> RecordPrefs.get(c).edit()
                .putBoolean(RecordPrefs.KEY_SHUTTER_SOUND, !shutter).apply());
        boolean badge = RecordPrefs.isPlayerStatusBadgeEnabled(c);
        addSwitch("播放器状态角标", badge, () -> RecordPrefs.setPlayerStatusBadgeEnabled(c, !badge));
        boolean screenOff = RecordPrefs.isScreenOffStopEnabled(c);
        addSwitch("熄屏停止", screenOff, () -> RecordPrefs.setScreenOffStopEnabled(c, !screenOff));
        // Shake-stop can't be switched on without an accelerometer.
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // With no sensor service or no accelerometer, the row shows off and a tap only shows a
        // toast.
        boolean sensor = sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        boolean shake = sensor && RecordPrefs.isShakeStopEnabled(c);
        addSwitch("摇一摇停止", shake, () -> {
            if (sensor) {
                RecordPrefs.setShakeStopEnabled(c, !shake);
            } else {
                Toast.makeText(c, "本机没有可用的加速度传感器", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** 选项行：点开后列出 labels，选了别的项才回调；notice 为 true 时录制中提示对下一次生效。 */
    private void addChoice(String title, String[] labels, int current, boolean notice,
                           IntConsumer pick) {
        // Tapping the row replaces the whole list with the options, marks the current one with a
        // check and an accent color, and adds a back row at the end.
        addRow(title, labels[current], () -> {
            list.removeAllViews();
            for (int i = 0; i < labels.length; i++) {
                int which = i;
                TextView option = text(i == current ? labels[i] + "  ✓" : labels[i], 14,
                        i == current ? 0xFF4DD0C0 : Color.WHITE);
                option.setOnClickListener(v -> {
                    // Picking the option that is already current stores nothing and shows no
                    // notice; it just returns to the list.
                    if (which != current) {
                        pick.accept(which);
                        if (notice) {
                            // Only rows built with notice set to true call NextRecordingNotice;
                            // the timed-stop row passes false.
                            NextRecordingNotice.notifyIfRecording(this);
                        }
                    }
                    showMain();
                });
                list.addView(option, rowParams());
            }
            TextView back = text("返回", 14, 0xFF9AA5AA);
            back.setOnClickListener(v -> showMain());
            list.addView(back, rowParams());
        });
    }

    /** 开关行：点一下切换并刷新列表。 */
    private void addSwitch(String title, boolean on, Runnable flip) {
        // Unlike choice rows, switch rows always call NextRecordingNotice after flipping.
        addRow(title, on ? "开" : "关", () -> {
            flip.run();
            NextRecordingNotice.notifyIfRecording(this);
            showMain();
        });
    }

    private void addRow(String title, String value, Runnable onClick) {
        // Each row has two lines, the title above the current value in smaller grey text, and the
        // whole row is the tap target.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(title, 14, Color.WHITE));
        row.addView(text(value, 12, 0xFF9AA5AA));
        row.setOnClickListener(v -> onClick.run());
        list.addView(row, rowParams());
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same 10dp top margin spaces the setting rows, the option rows and the back row.
        lp.topMargin = dp(10);
        return lp;
    }

    private TextView text(String s, float sizeDp, int color) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setTextColor(color);
        // Text sizes are set in dp rather than sp, so the system font scale does not change them.
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        return view;
    }

    private int dp(float value) {
        return FloatingPanelMetrics.dp(this, value);
    }

    @Override
    public void onDestroy() {
        // showing is reset here, so every way the window closes (a dim tap, the close button, a
        // toggle or a failed add) leaves toggle ready to open it again.
        showing = false;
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
}
