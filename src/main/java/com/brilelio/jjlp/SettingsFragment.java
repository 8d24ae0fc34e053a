/*
 * Builds the recording settings screen. onViewCreated looks up each value label and switch, wires
 * each row to a bottom-sheet picker, a dialog or a second-level page, and wires each switch to
 * write its preference straight to RecordPrefs. Every bottom-sheet picker goes through
 * showChoiceSheet, which builds the sheet in code with createSheetRoot and showSheet and calls
 * back with the tapped index only when it differs from the highlighted row. Each callback maps
 * that index to a stored value, saves it and redraws the labels. refreshState reads every
 * preference back into the labels and switches on each onResume, and on every preference change
 * between onStart and onStop. The shared binding flag is raised while switches are set from code
 * so their listeners do not write the same values back.
 */
package com.brilelio.jjlp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.brilelio.jjlp.record.AspectRatio;
import com.brilelio.jjlp.record.NextRecordingNotice;
import com.brilelio.jjlp.record.PermissionDenialRouter;
import com.brilelio.jjlp.record.RecordOrientation;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingTimeLimit;

/**
 * 设置页 Fragment：录制参数各行（画质 / 宽高比 / 方向 / 倒计时 / 声音 / 变声 / 定时停止）与各开关。
 */
public final class SettingsFragment extends Fragment {

    /**
     * Right-hand value labels of the setting rows. Only refreshState fills them, and they stay
     * null until onViewCreated runs, which refreshState checks through qualityValue.
     */
    private TextView qualityValue;
    private TextView aspectValue;
    private TextView orientationValue;
    private TextView countdownValue;
    private TextView audioValue;
    private TextView voiceValue;
    private TextView autoStopValue;
    /**
     * Switches whose checked state mirrors RecordPrefs. The listeners below save changes the user
     * makes, while refreshState sets the switches from code under the binding flag.
     */
    private SwitchMaterial hidePanelSwitch;
    private SwitchMaterial shutterSwitch;
    private SwitchMaterial playerBadgeSwitch;
    private SwitchMaterial screenOffSwitch;
    private SwitchMaterial shakeSwitch;

    /**
     * 抑制开关回调：程序化 setChecked 同步开关状态时不应触发持久化（避免开关回环）。
     */
    private boolean binding;

    /** 录音权限请求；被拒时交给 PermissionDenialRouter 提示或引导去设置。 */
    private final ActivityResultLauncher<String> recordAudioPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // A grant needs no follow-up. The result can also arrive after the fragment has
                // left its activity, when requireActivity would throw, so both cases return early.
                if (granted || !isAdded()) {
                    return;
                }
                // The cast assumes the host is an AppCompatActivity. A short denial message and a
                // longer one about allowing the microphone from the app info page are passed, with
                // no callback.
                PermissionDenialRouter.handleDenied((androidx.appcompat.app.AppCompatActivity) requireActivity(),
                        Manifest.permission.RECORD_AUDIO,
                        "未授予录音权限，录制将没有声音",
                        "你之前拒绝过麦克风权限，系统已不再弹出授权框。\n\n"
                                + "请在应用信息页点「权限」，把麦克风改为允许，否则录制将没有声音。",
                        null);
            });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // 返回：结束所在 Activity。
        view.findViewById(R.id.btn_back).setOnClickListener(v ->
                requireActivity().finish());

        // All lookups must finish before any listener or refreshState runs. After its qualityValue
        // test, refreshState uses every one of these fields without further null checks.
        qualityValue = view.findViewById(R.id.tv_quality_value);
        aspectValue = view.findViewById(R.id.tv_aspect_value);
        orientationValue = view.findViewById(R.id.tv_orientation_value);
        countdownValue = view.findViewById(R.id.tv_countdown_value);
        audioValue = view.findViewById(R.id.tv_audio_value);
        voiceValue = view.findViewById(R.id.tv_voice_value);
        autoStopValue = view.findViewById(R.id.tv_auto_stop_value);
        hidePanelSwitch = view.findViewById(R.id.switch_hide_panel);
        shutterSwitch = view.findViewById(R.id.switch_shutter_sound);
        playerBadgeSwitch = view.findViewById(R.id.switch_player_badge);
        screenOffSwitch = view.findViewById(R.id.switch_screen_off_stop);

        shakeSwitch = view.findViewById(R.id.switch_shake_stop);

        // 画质：弹底部选择器切换「标准 / 高清 / 高帧率」三档。
        view.findViewById(R.id.row_quality).setOnClickListener(v -> showQualitySheet());
        // 成品宽高比：弹底部选择器。
        view.findViewById(R.id.row_aspect).setOnClickListener(v -> showAspectSheet());
        // 录制方向：仅「跟随屏幕」比例才有方向可选（固定比例的方向由宽高比直接决定）。
        view.findViewById(R.id.row_orientation).setOnClickListener(v -> showOrientationSheet());
        // 倒计时：0 表示关闭。
        view.findViewById(R.id.row_countdown).setOnClickListener(v -> showCountdownSheet());
        // 声音来源：弹单选，决定录麦音还是系统声音（后者仅 Android 10+ 可用）。
        view.findViewById(R.id.row_audio).setOnClickListener(v -> showAudioSheet());
        // 变声：打开二级页面。
        view.findViewById(R.id.row_voice).setOnClickListener(v ->
                startActivity(AppPageActivity.createIntent(requireContext(), "voice")));

        // Licenses reuse the same second-level page as voice, selected by a different page key.
        view.findViewById(R.id.row_licenses).setOnClickListener(v ->
                startActivity(AppPageActivity.createIntent(requireContext(), "licenses")));

        // 定时停止：弹单选，录够所选时长自动停止并保存。
        view.findViewById(R.id.row_auto_stop).setOnClickListener(v -> showAutoStopSheet());

        // 录制时隐藏浮窗：开启后录制时浮窗完全隐藏。
        hidePanelSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Set only while refreshState or the shake listener change switches from code.
            // Returning here keeps those programmatic changes from being saved again.
            if (binding) {
                return;
            }
            // Saved with apply, so the write is asynchronous. The registered prefsListener then
            // runs a refreshState of its own.
            RecordPrefs.get(requireContext()).edit().putBoolean(
                    "hide_panel_recording", checked).apply();
            // Called only after the preference is saved. The shutter, badge, screen-off and shake
            // switches do not make this call.
            NextRecordingNotice.notifyIfRecording(requireContext());
            if (checked) {
                Toast.makeText(requireContext(),
                        "录制时浮窗将完全隐藏，请用通知栏或已开启的停止方式停止",
                        Toast.LENGTH_LONG).show();
            }
        });

        // 快门提示音开关。
        shutterSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) {
                return;
            }
            RecordPrefs.get(requireContext()).edit().putBoolean(
                    "shutter_sound", checked).apply();
        });

        // 播放器状态角标开关。
        playerBadgeSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) {
                return;
            }
            RecordPrefs.setPlayerStatusBadgeEnabled(requireContext(), checked);
        });

        // 熄屏停止：锁屏或熄屏时自动停止并保存录制。
        screenOffSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) {
                return;
            }
            RecordPrefs.setScreenOffStopEnabled(requireContext(), checked);
            if (checked) {
                Toast.makeText(requireContext(),
                        "锁屏或屏幕熄灭时将自动停止并保存",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // 摇一摇停止：本机无加速度计时不允许开启。
        shakeSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (binding) {
                return;
            }
            // Turning the switch on is refused when there is no accelerometer. Turning it off
            // always goes through, so an old enabled value can still be cleared.
            if (checked && !hasAccelerometer()) {
                // Unchecking the switch from inside its own listener fires the listener again.
                // binding makes that nested call return at once, so only the explicit false below
                // is saved.
                binding = true;
                shakeSwitch.setChecked(false);
                binding = false;
                // Also stores false, in case the preference was true before.
                RecordPrefs.setShakeStopEnabled(requireContext(), false);
                Toast.makeText(requireContext(),
                        "本机没有可用的加速度传感器",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            RecordPrefs.setShakeStopEnabled(requireContext(), checked);
            if (checked) {
                Toast.makeText(requireContext(),
                        "录制中连续明显摇晃两次即可停止",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 偏好变更时刷新各行标签；在 onStart / onStop 中注册与解绑。
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener
            prefsListener = (sp, key) -> {
        // A null key, which the platform sends when the preferences are cleared, is ignored.
        // isAdded skips changes that arrive after detach. runOnUiThread runs the refresh at once
        // when already on the main thread.
        if (key != null && isAdded()) {
            requireActivity().runOnUiThread(this::refreshState);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so labels follow changes only while the fragment
        // is started. onResume covers anything that changed in between.
        RecordPrefs.get(requireContext()).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onStop() {
        // The same prefsListener instance must be passed here as in onStart. This is why it is a
        // final field and not a lambda created in each method.
        RecordPrefs.get(requireContext()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads everything on each return to the screen, for example after the voice page.
        refreshState();
    }

    // ===== 各 sheet =====

    private void showQualitySheet() {
        String cur = RecordPrefs.getVideoQuality(requireContext());
        // Unknown or missing values fall to row 1, the 1080P option. For example, "smooth"
        // highlights row 2 and "space" highlights row 0.
        int initial = "space".equals(cur) ? 0 : "smooth".equals(cur) ? 2 : 1;
        showChoiceSheet("录制画质",
                "更高画质与帧率会占用更多存储空间",
                new String[]{
                        "标准 · 720P 30帧（默认，适合短视频平台）",
                        "高清 · 1080P 30帧",
                        "高帧率 · 720P 60帧"
                },
                initial,
                which -> {
                    // Reverses the mapping above: row 0 saves "space", row 2 saves "smooth" and
                    // row 1 saves "hd".
                    String id = which == 0 ? "space" : which == 2 ? "smooth" : "hd";
                    RecordPrefs.setVideoQuality(requireContext(), id);
                    NextRecordingNotice.notifyIfRecording(requireContext());
                    refreshState();
                });
    }

    private void showAspectSheet() {
        // Labels follow the order of AspectRatio.all(), and the callback indexes the same captured
        // array, so a tapped row maps straight back to its entry.
        AspectRatio[] all = AspectRatio.all();
        String[] labels = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            labels[i] = all[i].optionLabel();
        }
        String cur = RecordPrefs.getAspectRatioId(requireContext());
        showChoiceSheet("成品宽高比",
                "屏幕内容完整放进画布，空出部分留黑边。"
                        + "固定比例决定方向：9:16 为竖屏，16:9 为横屏；"
                        + "选「跟随屏幕」可单独设置方向。",
                labels,
                AspectRatio.indexOf(cur),
                which -> {
                    AspectRatio picked = all[which];
                    RecordPrefs.setAspectRatioId(requireContext(), picked.id);
                    // 统计所选比例。
                    com.brilelio.jjlp.analytics.AnalyticsClient.trackAspectPick(picked.id);
                    NextRecordingNotice.notifyIfRecording(requireContext());
                    refreshState();
                });
    }

    /**
     * 录制方向。只有「跟随屏幕」比例才能选方向；固定比例的方向已由宽高比决定，
     * 这里说明原因而不是摆一排对它无效的按钮。
     */
    private void showOrientationSheet() {
        String aspect = RecordPrefs.getAspectRatioId(requireContext());
        // An orientation can only be picked when the stored aspect ratio's isScreen is true. Any
        // other ratio gets an explanation dialog instead of the picker.
        if (!AspectRatio.byId(aspect).isScreen()) {
            new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                    .setTitle("方向由成品宽高比决定")
                    .setMessage("固定比例已决定方向。要录横屏可选 16:9 或 4:3；"
                            + "要单独设置方向，请先将成品宽高比改为「跟随屏幕」。")
                    .setPositiveButton("调整成品宽高比", (d, w) -> showAspectSheet())
                    .setNegativeButton("关闭", null)
                    .show();
            // Nothing is saved on this path. The dialog's positive button opens the aspect picker
            // directly.
            return;
        }
        RecordOrientation[] all = RecordOrientation.all();
        String[] labels = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            labels[i] = all[i].optionLabel();
        }
        String cur = RecordPrefs.getRecordOrientationId(requireContext());
        showChoiceSheet("录制方向",
                "画布在开始录制的那一刻定下，录制途中转动屏幕不会改变它。"
                        + "要录横屏内容，请在开录前选「横屏」",
                labels,
                RecordOrientation.indexOf(cur),
                which -> {
                    RecordOrientation picked = all[which];
                    RecordPrefs.setRecordOrientationId(requireContext(), picked.id);
                    // Orientation picks are tracked through a guarded helper, while aspect picks
                    // call AnalyticsClient directly.
                    trackOrientationPick(picked.id);
                    NextRecordingNotice.notifyIfRecording(requireContext());
                    refreshState();
                });
    }

    /** 打点：录制方向选择；失败不影响选择。 */
    private void trackOrientationPick(String orientationId) {
        // Sends a "feature" event with a two-entry map: the picked orientation and a fixed source
        // of "settings".
        try {
            java.util.Map<String, Object> props = new java.util.HashMap<>();
            props.put("orientation", orientationId);
            props.put("source", "settings");
            com.brilelio.jjlp.analytics.AnalyticsClient.track(
                    "record_orientation_pick", "feature", props);
        } catch (Throwable ignored) {
            // 打点失败不影响主流程
        }
    }

    private void showCountdownSheet() {
        int cur = RecordPrefs.getCountdownSeconds(requireContext());
        // A stored 0 maps to row 0 and a stored 5 to row 2. Any other value, including 3,
        // highlights row 1.
        int initial = cur == 0 ? 0 : cur == 5 ? 2 : 1;
        showChoiceSheet("开始倒计时",
                "授权后留出准备时间，倒计时画面不会录进视频",
                new String[]{"关闭", "3 秒（默认）", "5 秒"},
                initial,
                which -> {
                    // Row 1 saves 3. With a stored value such as 10, row 1 is highlighted, and
                    // tapping it saves nothing because showChoiceSheet skips the current row.
                    int seconds = which == 0 ? 0 : which == 2 ? 5 : 3;
                    RecordPrefs.setCountdownSeconds(requireContext(), seconds);
                    NextRecordingNotice.notifyIfRecording(requireContext());
                    refreshState();
                });
    }

    private void showAutoStopSheet() {
        int cur = RecordPrefs.getAutoStopMinutes(requireContext());
        // The highlighted row and the saved minutes both come from RecordingTimeLimit, so its
        // optionLabels, indexOf and minutesAt must keep the same order.
        int initial = RecordingTimeLimit.indexOf(cur);
        showChoiceSheet("定时停止",
                "默认 60 分钟，避免忘记停止。长录制可选 120 分钟或不限时。\n"
                        + "按本次累计录制时长计算；录制中修改立即生效，若已超过所选时长会停止并保存。",
                RecordingTimeLimit.optionLabels(),
                initial,
                which -> {
                    // Unlike the other pickers, this one does not call
                    // NextRecordingNotice.notifyIfRecording after saving.
                    int minutes = RecordingTimeLimit.minutesAt(which);
                    RecordPrefs.setAutoStopMinutes(requireContext(), minutes);
                    refreshState();
                });
    }

    private void showAudioSheet() {
        // Whether system sound is supported decides both how many rows are shown and how
        // selectAudioSource maps a tapped index.
        boolean internalSupported = RecordPrefs.isInternalAudioSupported();
        String cur = RecordPrefs.getAudioSource(requireContext());
        // Stored "mic", "internal" and "both" map to rows 1 to 3, and anything else maps to row 0.
        // Without system-sound support, a stored "internal" gives index 2, which matches neither
        // of the two rows, so no row is marked as current.
        int initial = "mic".equals(cur) ? 1
                : "internal".equals(cur) ? 2
                : "both".equals(cur) ? 3 : 0;
        String[] allOptions = new String[]{
                "关", "麦克风", "系统声音", "麦克风 + 系统声音"
        };
        // The short list keeps its first two entries at the same indices, so rows 0 and 1 mean the
        // same thing in both lists.
        String[] options = internalSupported
                ? allOptions
                : new String[]{"关", "麦克风"};
        String subtitle = internalSupported
                ? "选择录进视频的声音"
                : "选择录进视频的声音（系统声音仅 Android 10 及以上可用）";
        showChoiceSheet("声音来源", subtitle, options, initial,
                which -> selectAudioSource(which));
    }

    /** 底板点选回调（带所选项下标）。 */
    private interface OnChoice {
        void onChoice(int which);
    }

    /**
     * 公共底部选择底板：圆角顶 + 顶部拖条 + 标题 + 逐项行（如有小字说明也一起画在
     * 标题下方）。点任一行关闭底板，所选项与当前项不同时回调所选下标。
     */
    private void showChoiceSheet(String title, String subtitle, String[] options,
                                 int initialIndex, OnChoice chooser) {
        // A new dialog is made on each call. The row click listeners capture it so a tap can
        // dismiss it.
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());

        LinearLayout root = createSheetRoot(title, subtitle);
        float dp = getResources().getDisplayMetrics().density;
        // Rows are a fixed 52 dp tall. At a density of 2.0 that is Math.round(104.0), or 104 px.
        int rowHeightPx = Math.round(52 * dp);
        for (int i = 0; i < options.length; i++) {
            final int which = i;
            // initialIndex only controls the accent colour, bold text and check mark. An index
            // outside the options leaves every row plain.
            final boolean selected = which == initialIndex;

            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Resolved for every row so that each row gets the current theme's touch ripple as its
            // background.
            TypedValue ripple = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);

            TextView label = new TextView(requireContext());
            label.setText(options[i]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            label.setTextColor(requireContext().getColor(
                    selected ? R.color.accent : R.color.text_primary));
            label.setTypeface(null, selected ? android.graphics.Typeface.BOLD
                    : android.graphics.Typeface.NORMAL);
            // Width 0 with weight 1 lets the label fill the space left over by the check mark,
            // which pushes the mark to the right edge.
            row.addView(label, new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1f));

            if (selected) {
                TextView mark = new TextView(requireContext());
                mark.setText("✓");
                mark.setTextColor(requireContext().getColor(R.color.accent));
                mark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
                mark.setTypeface(null, android.graphics.Typeface.BOLD);
                row.addView(mark);
            }

            row.setOnClickListener(v -> {
                sheet.dismiss();
                // The sheet closes on every tap. Tapping the current row therefore saves nothing,
                // sends no notice and does not refresh.
                if (which != initialIndex) {
                    chooser.onChoice(which);
                }
            });

            root.addView(row, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, rowHeightPx));
        }
        showSheet(sheet, root);
    }

    /**
     * 创建底板根容器（圆角顶抓手 + 标题 + 可选副标题），供 {@link #showChoiceSheet} 复用。
     * 行本身不由这里画——调用方按需逐项追加。
     */
    private LinearLayout createSheetRoot(String title, @Nullable String subtitle) {
        float dp = getResources().getDisplayMetrics().density;
        // Gives 24 dp of horizontal padding here. showSheet adds another 24 dp on each side of the
        // sheet container, so the content sits about 48 dp in from each edge.
        int hPad = Math.round(24 * dp);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_sheet_rounded_top);
        root.setPadding(hPad, Math.round(8 * dp), hPad, Math.round(48 * dp));

        // 顶部拖条
        View handle = new View(requireContext());
        // The drag handle is a 36 by 4 dp grey pill drawn in code. A 2 dp corner radius on a 4 dp
        // height makes its ends fully round.
        android.graphics.drawable.GradientDrawable pill =
                new android.graphics.drawable.GradientDrawable();
        pill.setColor(0xFFDDDDDD);
        pill.setCornerRadius(2 * dp);
        handle.setBackground(pill);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(
                Math.round(36 * dp), Math.round(4 * dp));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = Math.round(14 * dp);
        root.addView(handle, handleLp);

        TextView titleView = new TextView(requireContext());
        titleView.setText(title);
        titleView.setTextColor(requireContext().getColor(R.color.text_primary));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Leaves a smaller gap under the title when a subtitle follows it: 4 dp instead of 12 dp.
        titleLp.bottomMargin = Math.round((subtitle != null ? 4 : 12) * dp);
        root.addView(titleView, titleLp);

        // Every caller in this class passes a subtitle. A null subtitle simply skips this view.
        if (subtitle != null) {
            TextView subtitleView = new TextView(requireContext());
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(requireContext().getColor(R.color.text_hint));
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            subLp.bottomMargin = Math.round(8 * dp);
            root.addView(subtitleView, subLp);
        }
        return root;
    }

    /** 装入并展示底板：去掉系统底板自带的背景 + 插内容（已自带 padding）。 */
    private void showSheet(BottomSheetDialog sheet, View content) {
        // Content must be set first, because the design_bottom_sheet container is only looked up
        // after setContentView.
        sheet.setContentView(content);
        View bottomSheet = sheet.findViewById(
                com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Clearing the container's own background lets the root's rounded-top drawable show
            // through.
            bottomSheet.setBackgroundColor(Color.TRANSPARENT);
            // 两侧加内边距
            int sidePadding = Math.round(24 * getResources().getDisplayMetrics().density);
            bottomSheet.setPadding(sidePadding, 0, sidePadding, 0);
        }
        sheet.show();
    }

    private void selectAudioSource(int which) {
        boolean internalSupported = RecordPrefs.isInternalAudioSupported();
        String mode;
        // Rows 2 and 3 mean system sound only when it is supported. Any other index, including 0,
        // saves "none".
        if (which == 1) {
            mode = "mic";
        } else if (which == 2 && internalSupported) {
            mode = "internal";
        } else if (which == 3 && internalSupported) {
            mode = "both";
        } else {
            mode = "none";
        }
        // The choice is saved and shown before any permission step, so it stays even if the
        // permission is later refused.
        RecordPrefs.setAudioSource(requireContext(), mode);
        NextRecordingNotice.notifyIfRecording(requireContext());
        refreshState();

        // Every mode except "none" needs RECORD_AUDIO here, including system sound alone, as the
        // notice text also says. If the permission is already granted, there is nothing to ask
        // for.
        boolean micNeeded = !"none".equals(mode)
                && ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED;
        if ("internal".equals(mode) || "both".equals(mode)) {
            android.content.SharedPreferences prefs = RecordPrefs.get(requireContext());
            // The notice appears only the first time either system-sound mode is picked. The flag
            // is written before the dialog shows, so closing the dialog in any way still counts as
            // shown.
            if (!prefs.getBoolean("internal_notice_shown", false)) {
                prefs.edit().putBoolean("internal_notice_shown", true).apply();
                boolean mixMic = "both".equals(mode);
                showInternalAudioNotice(micNeeded, mixMic);
                // Returns so the permission is not requested twice. On this path, only the
                // notice's positive button launches the request.
                return;
            }
        }
        // Reached for microphone-only mode, or for system-sound modes once the notice has already
        // been shown.
        if (micNeeded) {
            recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * 系统声音首次开启时的说明：机型支持性 + 应用限制 + （按需）麦克风权限诉求。
     *
     * @param needMicPermission 本次需要顺带触发录音权限请求时为 true。
     */
    private void showInternalAudioNotice(boolean needMicPermission, boolean mixMic) {
        // mixMic picks the title and the first sentence, and needMicPermission adds the permission
        // sentence. The closing sentence also differs: with mixing, the video keeps microphone
        // sound; without it, the note about silent recordings is added.
        new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle(mixMic ? "麦克风 + 系统声音" : "录制系统声音")
                .setMessage((mixMic
                        ? "将把手机正在播放的声音和麦克风收到的声音混在一起录进视频。"
                        : "将录制手机正在播放的声音，不使用麦克风。")
                        + (needMicPermission ? "需要授予录音权限（Android 系统要求）。\n\n" : "\n\n")
                        + "请注意：部分手机不支持录制系统声音；音乐、视频等"
                        + "应用可能禁止声音被录制——"
                        + (mixMic
                        ? "这些情况下录出的视频只会有麦克风的声音。"
                        : "这些情况下录出的视频会没有声音。"
                        + "录制中如未捕获到声音，通知栏会给出提示，无声的录像也会在回放列表中标记。"))
                .setPositiveButton("知道了", (d, w) -> {
                    // Backing out of the dialog skips this button. The permission is then not
                    // requested until a different sound source is picked again.
                    if (needMicPermission) {
                        recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO);
                    }
                })
                .show();
    }

    /**
     * 重算各行右侧标签值并同步各开关。同步开关时置 binding，防止回调把值写回偏好；
     * 无加速度计时摇一摇开关显示为关闭并禁用。
     */
    private void refreshState() {
        // Before onViewCreated the label fields are null, and after detach requireContext would
        // throw. In both cases this returns without drawing.
        if (qualityValue == null || !isAdded()) return;
        String quality = RecordPrefs.getVideoQuality(requireContext());
        // Uses the same three-way mapping as the quality picker, so unknown values show as 1080P.
        qualityValue.setText("space".equals(quality) ? "标准 720P" : "smooth".equals(quality) ? "高帧率 60帧" : "高清 1080P");
        aspectValue.setText(AspectRatio.byId(
                RecordPrefs.getAspectRatioId(requireContext())).displayName);
        // The orientation label depends on both the aspect ratio and the stored orientation, which
        // is why both are read here.
        orientationValue.setText(RecordOrientation.effectiveLabel(
                RecordPrefs.getAspectRatioId(requireContext()),
                RecordPrefs.getRecordOrientationId(requireContext())));
        int countdown = RecordPrefs.getCountdownSeconds(requireContext());
        countdownValue.setText(countdown == 0 ? "关闭" : countdown + " 秒");
        String audioSource = RecordPrefs.getAudioSource(requireContext());
        audioValue.setText(
                "mic".equals(audioSource) ? "麦克风"
                        : "internal".equals(audioSource) ? "系统声音"
                        : "both".equals(audioSource) ? "麦克风 + 系统声音"
                        : "关");
        // 变声行：当前声音来源不使用麦克风时，所选预设标为未生效。
        com.brilelio.jjlp.voice.VoicePreset preset = RecordPrefs.getVoicePreset(requireContext());
        String voiceLabel;
        // A no-op preset shows as unchanged. A real preset is marked as not in effect when
        // RecordPrefs reports that the current sound source does not use the microphone.
        if (preset.isNoop()) {
            voiceLabel = "不变声";
        } else if (RecordPrefs.usesMicrophone(requireContext())) {
            voiceLabel = preset.displayName;
        } else {
            voiceLabel = preset.displayName + "（未生效）";
        }
        voiceValue.setText(voiceLabel);
        int autoStop = RecordPrefs.getAutoStopMinutes(requireContext());
        // 0 minutes means no limit. For example, 60 shows as "60 分钟".
        autoStopValue.setText(autoStop == 0 ? "不限时" : autoStop + " 分钟");

        // Checked once, so the shake switch's checked state and enabled state agree.
        boolean sensorAvailable = hasAccelerometer();
        // Raised around every setChecked below. Each listener returns early while it is set, so
        // copying preferences into the switches never writes them back or shows toasts.
        binding = true;
        hidePanelSwitch.setChecked(RecordPrefs.isHidePanelWhileRecording(requireContext()));
        shutterSwitch.setChecked(RecordPrefs.isShutterSoundEnabled(requireContext()));
        playerBadgeSwitch.setChecked(RecordPrefs.isPlayerStatusBadgeEnabled(requireContext()));
        screenOffSwitch.setChecked(RecordPrefs.isScreenOffStopEnabled(requireContext()));
        // Without an accelerometer the switch shows as off even if the stored value is true. The
        // stored value itself is left unchanged.
        shakeSwitch.setChecked(sensorAvailable
                && RecordPrefs.isShakeStopEnabled(requireContext()));
        binding = false;
        // Done after binding is cleared. setEnabled does not fire the checked-change callback.
        shakeSwitch.setEnabled(sensorAvailable);
    }

    /** 本机是否有加速度计（摇一摇手势依赖它）。 */
    private boolean hasAccelerometer() {
        // A null SensorManager is treated the same as a device without an accelerometer.
        SensorManager sm = (SensorManager) requireContext()
                .getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }
}
