/*
 * Runs a floating overlay panel, as a started service, that starts and stops screen recording or
 * takes screenshots, switches between those two modes, and opens helper overlays. The live service
 * is kept in a static field, so static entry points called from elsewhere can show, hide, raise or
 * refresh the panel; when no service exists, they start it instead. The panel has three layouts: a
 * mini bar, a full panel and a docked tail. applyState, collapseToTail and expandFromTail move
 * between them while keeping the window's top-left anchor. Recording changes arrive through
 * RecordingStateBus and setting changes through a preference listener, and both redraw labels and
 * status text. The mode and the window position persist in RecordPrefs.
 */
package com.brilelio.jjlp.floating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilelio.jjlp.MainActivity;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.OverlayPermissionState;
import com.brilelio.jjlp.record.ProjectionRequestActivity;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingStateBus;
import com.brilelio.jjlp.record.RecordingTimeLimit;
import com.brilelio.jjlp.record.SavedNoticeOverlay;
import com.brilelio.jjlp.record.ScreenRecordService;
import com.brilelio.jjlp.record.ScreenshotService;
import com.brilelio.jjlp.voice.VoicePreset;

/** 悬浮录制控制面板 */
public class RecorderPanelService extends Service implements RecordingStateBus.Listener {

    /**
     * The three layout values held in panelState. Mini and full differ only in whether fullPanel
     * is shown, while tail hides both and shows only tailPanel (see applyVisibilityFor).
     */
    private static final int STATE_MINI = 0;
    private static final int STATE_FULL = 1;
    private static final int STATE_TAIL = 2;

    /**
     * Intent action that makes onStartCommand bring up the tail at once, whether the panel already
     * existed or is created by that same start.
     */
    private static final String ACTION_SHOW_STOP_FALLBACK =
            "com.brilelio.jjlp.floating.SHOW_STOP_FALLBACK";
    private static final String COLOR_RECORDING = "#FFD32F2F";
    private static final String COLOR_IDLE = "#FF1F8A55";
    private static final String COLOR_SCREENSHOT = "#FF2F6FB0";

    /**
     * Key for the last chosen mode. addPanel maps any stored value other than MODE_SCREENSHOT to
     * record mode.
     */
    private static final String KEY_PANEL_MODE = "panel_mode";
    private static final String MODE_RECORD = "record";
    private static final String MODE_SCREENSHOT = "screenshot";

    public static volatile boolean isShowing;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object. Static
     * methods copy it into a local once, so the value cannot change between their null check and
     * their use.
     */
    private static volatile RecorderPanelService instance;

    /**
     * Saved window coordinates. savePosition skips the tail state, so a docked edge position never
     * replaces the stored expanded position.
     */
    private static final String KEY_PANEL_X = "panel_x";
    private static final String KEY_PANEL_Y = "panel_y";

    private WindowManager windowManager;
    private FloatingUiKit ui;
    private FloatingDragLayout dragRoot;
    private WindowManager.LayoutParams layoutParams;
    private String panelMode = MODE_RECORD;

    private View miniPanel;
    private View fullPanel;
    private View tailPanel;
    private Button btnStartStop;
    private Button doodleButton;
    private Button cameraButton;
    private Button voiceButton;
    private Button playbackButton;

    private TextView tvFullStatus;
    private TextView tvTail;
    private TextView tvFullTip;

    /**
     * Current layout. The drag handler, tail click, recording handler and savePosition all branch
     * on it.
     */
    private int panelState = STATE_MINI;

    /**
     * Top-left corner captured when collapsing to the tail. expandFromTail reopens the panel there
     * instead of at the docked edge.
     */
    private int expandAnchorX;
    private int expandAnchorY;

    /** 进入小尾之前的状态，用于录制结束后恢复 */
    private int stateBeforeTail = STATE_MINI;

    /**
     * True only when the service exists, its root view has been created, and that root is VISIBLE.
     * INVISIBLE during a capture and GONE while recording with the hide setting both count as not
     * visible.
     */
    public static boolean isPanelVisible() {
        RecorderPanelService s = instance;
        return s != null && s.dragRoot != null && s.dragRoot.getVisibility() == View.VISIBLE;
    }

    /** 截图/录制前临时隐藏面板本体，不改变收起/展开状态 */
    public static void setPanelHiddenForCapture(boolean hidden) {
        // INVISIBLE rather than GONE keeps the view's measured size while it is hidden, so nothing
        // is relaid out when it comes back.
        RecorderPanelService s = instance;
        if (s == null || s.dragRoot == null) {
            return;
        }
        s.dragRoot.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /** 全屏浮层（涂鸦）加在面板之后会盖住面板：把面板窗口重新加到最上层，面板按钮仍可点。 */
    public static void bringToFront() {
        // Removing and re-adding the same root with the same params puts the panel window above
        // overlays added after it. The immediate removal detaches the view before addView runs,
        // because addView rejects a view that is still attached.
        RecorderPanelService s = instance;
        if (s == null || s.dragRoot == null) {
            return;
        }
        s.windowManager.removeViewImmediate(s.dragRoot);
        s.windowManager.addView(s.dragRoot, s.layoutParams);
    }

    /** 涂鸦、摄像头浮窗打开或关掉后调用：面板上两个按钮的文字跟着它们走。 */
    public static void refreshOverlayLabels() {
        RecorderPanelService s = instance;
        if (s != null) {
            s.refreshOverlayButtons();
        }
    }

    /**
     * With a live panel it only un-hides the root. While recording, it does so only if the
     * hide-while-recording setting is off, so it does not undo that setting. With no panel, it
     * starts the service.
     */
    public static void ensureVisible(Context context) {
        RecorderPanelService s = instance;
        if (s != null && s.dragRoot != null) {
            if (s.dragRoot.getVisibility() != View.VISIBLE) {
                if (!RecordingStateBus.isRecording()
                        || !RecordPrefs.isHidePanelWhileRecording(context)) {
                    s.dragRoot.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        start(context);
    }

    /**
     * A live panel switches straight to the compact tail. Otherwise the service is started with
     * ACTION_SHOW_STOP_FALLBACK, and onStartCommand shows the tail after addPanel.
     */
    public static void showStopFallback(Context context) {
        RecorderPanelService s = instance;
        if (s != null && s.dragRoot != null) {
            s.showRecordingTailNow();
            return;
        }
        context.startService(new Intent(context, RecorderPanelService.class)
                .setAction(ACTION_SHOW_STOP_FALLBACK));
    }

    /** 切换面板模式：false=录制 true=截图 */
    public static void showWithMode(Context context, boolean screenshotMode) {
        // The requested mode is saved first so that a service started below reads it in addPanel.
        // The refusal branch may overwrite it.
        RecordPrefs.get(context).edit()
                .putString(KEY_PANEL_MODE, screenshotMode ? MODE_SCREENSHOT : MODE_RECORD)
                .apply();
        RecorderPanelService s = instance;
        if (s != null && s.dragRoot != null) {
            // Only a switch into screenshot mode during recording is refused. A request for record
            // mode, or for screenshot mode while already in it, is applied.
            if (RecordingStateBus.isRecording() && screenshotMode
                    && !MODE_SCREENSHOT.equals(s.panelMode)) {
                Toast.makeText(context, "录制中无法切换模块", Toast.LENGTH_SHORT).show();
                // The refused mode is not kept, so a recreated panel opens in the mode shown now.
                RecordPrefs.get(context).edit().putString(KEY_PANEL_MODE, s.panelMode).apply();
            } else {
                s.panelMode = screenshotMode ? MODE_SCREENSHOT : MODE_RECORD;
                s.refreshModeUi();
            }
            // Runs in both branches, so any mode request also un-hides the panel, subject to the
            // hide-while-recording rule.
            ensureVisible(context);
            return;
        }
        Intent i = new Intent(context, RecorderPanelService.class);
        context.startService(i);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RecorderPanelService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, RecorderPanelService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before addPanel runs. Static helpers therefore find the service as soon as it
        // exists and check dragRoot to tell whether the window is up.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null root means the window was already added. Repeated starts must not add a
        // second window, so they only handle the fallback action.
        if (dragRoot != null) {
            if (intent != null && ACTION_SHOW_STOP_FALLBACK.equals(intent.getAction())) {
                showRecordingTailNow();
            }
            return START_STICKY;
        }
        // Without overlay permission, adding a TYPE_APPLICATION_OVERLAY window fails. The service
        // stops and returns START_NOT_STICKY so the system does not restart it.
        if (!OverlayPermissionState.canDrawOverlays(this)) {
            Toast.makeText(this, "未获得悬浮窗权限，无法启动录制器；请在系统设置中允许本应用显示悬浮窗",
                    Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }
        // addPanel can stop the service and leave dragRoot null. In that case showRecordingTailNow
        // returns early.
        addPanel();
        if (intent != null && ACTION_SHOW_STOP_FALLBACK.equals(intent.getAction())) {
            showRecordingTailNow();
        }
        return START_STICKY;
    }

    private void addPanel() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        ui = new FloatingUiKit(this);
        dragRoot = new FloatingDragLayout(this);
        // The layout is inflated against dragRoot without attaching, so its root layout params are
        // generated for that parent. It is then added explicitly on the next line.
        View contentView = LayoutInflater.from(this).inflate(R.layout.floating_recorder, dragRoot, false);
        dragRoot.addView(contentView);

        miniPanel = contentView.findViewById(R.id.mini_panel);
        FloatingMiniBarHelper.applyStandardMiniPanelSizing(
                (LinearLayout) miniPanel, this);
        fullPanel = contentView.findViewById(R.id.full_panel);
        tailPanel = contentView.findViewById(R.id.tail_panel);
        tvTail = contentView.findViewById(R.id.tv_tail);
        tvFullStatus = contentView.findViewById(R.id.tv_full_status);

        // The bind calls run before the window is added and before applyState, because they fill
        // the view fields that refreshModeUi and updateStatus null-check.
        bindMiniRow(contentView);
        bindFullContent(contentView);
        bindTail();
        bindDrag();

        // FLAG_NOT_FOCUSABLE keeps key focus with the window below. FLAG_NOT_TOUCH_MODAL lets
        // touches outside the panel reach other windows.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );
        // With TOP|START gravity, x and y are the window's top-left offsets, which is what the
        // saved position and the anchors store.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        FloatingWindowCompat.disableMoveAnimation(layoutParams);

        SharedPreferences prefs = RecordPrefs.get(this);
        // On first use the panel sits 12 dp from the left and a quarter of the usable overlay
        // height down, e.g. 500 px when that height is 2000 px.
        layoutParams.x = prefs.getInt(KEY_PANEL_X, ui.dp(12));
        layoutParams.y = prefs.getInt(KEY_PANEL_Y, FloatingPanelMetrics.getOverlayUsableHeight(this) / 4);

        // If addView throws, the failure is reported and dragRoot is cleared so later static calls
        // treat the panel as absent. The service then stops before any listener is registered.
        try {
            windowManager.addView(dragRoot, layoutParams);
        } catch (Exception e) {
            AnalyticsClient.trackOverlayAddFailed("recorder_panel");
            dragRoot = null;
            stopSelf();
            return;
        }
        isShowing = true;
        // Listeners are registered only after a successful add, and onDestroy unregisters both.
        RecordingStateBus.register(this);
        RecordPrefs.get(this).registerOnSharedPreferenceChangeListener(prefsListener);

        String savedMode = RecordPrefs.get(this).getString(KEY_PANEL_MODE, MODE_RECORD);
        panelMode = MODE_SCREENSHOT.equals(savedMode) ? MODE_SCREENSHOT : MODE_RECORD;

        // Each new window opens as the mini bar, whatever layout an earlier instance showed.
        panelState = STATE_MINI;
        applyState(STATE_MINI);
        refreshModeUi();

        // If recording began before this panel existed, the change is replayed so the panel hides
        // or shrinks to the tail as a live change would.
        if (RecordingStateBus.isRecording()) {
            onRecordingStateChanged(true);
        }
    }

    private void bindMiniRow(View root) {
        ImageView sizeBtn = root.findViewById(R.id.btn_resize);
        sizeBtn.setLayoutParams(FloatingMiniBarHelper.sideButtonLayoutParams(this));
        // Toggles mini and full. Calling applyState also records the new state and refreshes the
        // status line.
        sizeBtn.setOnClickListener(v -> applyState(panelState == STATE_FULL ? STATE_MINI : STATE_FULL));

        FrameLayout centerSlot = root.findViewById(R.id.center_slot);
        int btn = FloatingMiniBarHelper.sideButtonPx(this);
        int gap = FloatingMiniBarHelper.miniGapPx(this);
        // The center slot is two side buttons wide plus one gap. For example, 40 px buttons and an
        // 8 px gap give an 88 by 40 px slot, with the gap repeated as its start margin.
        LinearLayout.LayoutParams centerLp =
                new LinearLayout.LayoutParams(btn * 2 + gap, btn);
        centerLp.setMarginStart(gap);
        centerSlot.setLayoutParams(centerLp);

        LinearLayout centerRow = ui.createCenterCompositeBlock("录制", 0, COLOR_IDLE);
        // The first child of the composite block becomes the center button. refreshModeUi replaces
        // its text and color for each mode and recording state.
        btnStartStop = (Button) centerRow.getChildAt(0);
        btnStartStop.setTextSize(14);
        btnStartStop.setTypeface(null, android.graphics.Typeface.BOLD);
        btnStartStop.setTextColor(Color.WHITE);
        btnStartStop.setShadowLayer(ui.dp(1), 0, ui.dp(1), 0x66000000);
        btnStartStop.setOnClickListener(v -> onCenterClick());
        centerSlot.addView(centerRow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        ImageView modeBtn = root.findViewById(R.id.btn_mode_switch);
        modeBtn.setLayoutParams(FloatingMiniBarHelper.sideButtonLayoutParamsWithStartMargin(this));
        modeBtn.setOnClickListener(v -> switchMode());
    }

    /**
     * Blocked during recording. Otherwise it flips the mode, saves it, and ends any screenshot
     * session when returning to record mode.
     */
    private void switchMode() {
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(this, "录制中无法切换模块，请先停止录制", Toast.LENGTH_SHORT).show();
            return;
        }
        panelMode = MODE_RECORD.equals(panelMode) ? MODE_SCREENSHOT : MODE_RECORD;
        RecordPrefs.get(this).edit().putString(KEY_PANEL_MODE, panelMode).apply();
        if (MODE_RECORD.equals(panelMode)) {
            ScreenshotService.stopSession(this);
        }
        Toast.makeText(this,
                MODE_SCREENSHOT.equals(panelMode) ? "截图器" : "录屏器",
                Toast.LENGTH_SHORT).show();
        refreshModeUi();
    }

    /**
     * Redraws everything that depends on mode or recording state: center button, tip line, voice
     * button visibility and playback label. It then calls updateStatus for the status line and
     * overlay labels.
     */
    private void refreshModeUi() {
        boolean shot = MODE_SCREENSHOT.equals(panelMode);
        boolean recording = RecordingStateBus.isRecording();
        if (btnStartStop != null) {
            if (shot) {
                btnStartStop.setText("截图");
                ui.setCenterBlockColor(btnStartStop, COLOR_SCREENSHOT);
            } else {
                // In record mode the center button also stops a recording, so its label and color
                // follow RecordingStateBus rather than the mode alone.
                btnStartStop.setText(recording ? "停止" : "录制");
                ui.setCenterBlockColor(btnStartStop, recording ? COLOR_RECORDING : COLOR_IDLE);
            }
        }
        if (tvFullTip != null) {
            tvFullTip.setText(shot
                    ? "点「截图」经系统确认后抓取当前屏幕，保存到相册"
                    : buildStopHint(recording));
        }
        if (voiceButton != null) {
            voiceButton.setVisibility(shot ? View.GONE : View.VISIBLE);
        }
        if (playbackButton != null) {
            playbackButton.setText(shot ? "查看" : "回放");
        }
        updateStatus();
    }

    private void onCenterClick() {
        if (MODE_SCREENSHOT.equals(panelMode)) {
            takeScreenshot();
        } else {
            onStartStopClick();
        }
    }

    /**
     * The panel is hidden first so it stays out of the captured image. When requestCapture returns
     * false, the projection consent activity is launched with the screenshot tag.
     */
    private void takeScreenshot() {
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(this, "录制中不支持截图", Toast.LENGTH_SHORT).show();
            return;
        }
        setPanelHiddenForCapture(true);
        if (ScreenshotService.requestCapture(this)) {
            return;
        }
        ProjectionRequestActivity.launch(this, "screenshot");
    }

    private void bindFullContent(View root) {
        tvFullTip = root.findViewById(R.id.tv_full_tip);
        LinearLayout bottomFeature = root.findViewById(R.id.bottom_feature_row);
        // Each overlay button takes its first label from the current overlay flag.
        // refreshOverlayButtons keeps it in step afterwards.
        doodleButton = ui.createFuncButton(doodleLabel(), "#FF00897B", 12);
        doodleButton.setOnClickListener(v -> {
            DoodleOverlayService.toggle(this);
            // Relabels right after toggling. Changes made elsewhere reach the panel through
            // refreshOverlayLabels.
            refreshOverlayButtons();
        });
        bottomFeature.addView(doodleButton, ui.windowButtonLayoutParams(false));

        cameraButton = ui.createFuncButton(cameraLabel(), "#FF8E24AA", 12);
        cameraButton.setOnClickListener(v -> {
            // toggle is asynchronous, so the value read before it decides: when the toggle
            // closes a shown camera, the panel also collapses to a tail.
            boolean wasVisible = CameraPipService.visible;
            CameraPipService.toggle(this);
            if (wasVisible) {
                collapseToTail(false);
            }
        });
        bottomFeature.addView(cameraButton, ui.windowButtonLayoutParams(true));

        voiceButton = ui.createFuncButton("变声", "#FFF4511E", 12);
        // The picker gets updateStatus as its callback, so a newly chosen preset shows up in the
        // status line.
        voiceButton.setOnClickListener(v -> VoicePickerOverlay.show(this, this::updateStatus));
        bottomFeature.addView(voiceButton, ui.windowButtonLayoutParams(true));

        LinearLayout bottomApp = root.findViewById(R.id.bottom_app_row);
        playbackButton = ui.createFuncButton("回放", "#FF5C6BC0", 12);
        playbackButton.setOnClickListener(v -> openPlayback());
        bottomApp.addView(playbackButton, ui.windowButtonLayoutParams(false));

        Button settingsBtn = ui.createFuncButton("设置", "#FF78909C", 12);
        settingsBtn.setOnClickListener(v -> openSettings());
        bottomApp.addView(settingsBtn, ui.windowButtonLayoutParams(true));

        LinearLayout bottomWindow = root.findViewById(R.id.bottom_window_row);
        Button backAppBtn = ui.createFuncButton("回到App", "#FF1976D2", 12);
        backAppBtn.setOnClickListener(v -> backToApp());
        bottomWindow.addView(backAppBtn, ui.windowButtonLayoutParams(false));
        Button collapseBtn = ui.createFuncButton("收起", "#FF455A64", 12);
        collapseBtn.setOnClickListener(v -> collapseToTail(false));
        bottomWindow.addView(collapseBtn, ui.windowButtonLayoutParams(true));
        Button closeBtn = ui.createFuncButton("关闭", "#FFD32F2F", 12);
        closeBtn.setOnClickListener(v -> closePanel());
        bottomWindow.addView(closeBtn, ui.windowButtonLayoutParams(true));
    }

    private void openPlayback() {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP with
        // CLEAR_TOP reuses a running MainActivity, and the extra selects the playback tab. If the
        // start fails, a toast is shown instead.
        try {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("show_tab", "playback"));
        } catch (Exception e) {
            Toast.makeText(this, "请回到App查看回放", Toast.LENGTH_SHORT).show();
        }
    }

    private void openSettings() {
        SettingsOverlayService.toggle(this);
    }

    private void bindTail() {
        tvTail.setBackground(tailBadge(false));
        tailPanel.setOnClickListener(v -> onTailClick());
    }

    private void bindDrag() {
        // The delegate hands the drag layout the same params object the window was added with, so
        // drag moves end up in the coordinates that savePosition stores.
        dragRoot.setDragDelegate(new FloatingDragDelegate() {
            @Override
            public WindowManager.LayoutParams getLayoutParams() {
                return layoutParams;
            }

            @Override
            public View getPanelView() {
                return dragRoot;
            }

            @Override
            public void onDragEnded() {
                if (panelState == STATE_TAIL) {
                    // 小尾松手时吸附到左右边，Y 保持
                    FloatingPanelStateHelper.dockToEdgeKeepTop(
                            windowManager, dragRoot, tailPanel, layoutParams,
                            layoutParams.x, layoutParams.y,
                            RecorderPanelService.this);
                } else {
                    // Outside the tail, the dropped position is stored and becomes the start
                    // position of the next panel.
                    savePosition();
                }
            }

            @Override
            public boolean isFullWidthDragOnly() {
                return false;
            }
        });
    }

    /**
     * While recording, it anchors the saved notice to the panel and stops the recording. Otherwise
     * it hides the panel and asks for projection consent to start.
     */
    private void onStartStopClick() {
        if (RecordingStateBus.isRecording()) {
            anchorSavedNoticeToPanel();
            ScreenRecordService.stop(this);
        } else {
            setPanelHiddenForCapture(true);
            ProjectionRequestActivity.launch(this);
        }
    }

    /**
     * A tail tap stops an active recording. When idle, it restores the layout shown before the
     * tail.
     */
    private void onTailClick() {
        if (RecordingStateBus.isRecording()) {
            anchorSavedNoticeToPanel();
            ScreenRecordService.stop(this);
        } else {
            expandFromTail();
        }
    }

    /**
     * Gives SavedNoticeOverlay the panel's screen rectangle, each side at least 44 dp. A view not
     * yet measured, or the 24 dp dot, still yields a 44 dp square.
     */
    private void anchorSavedNoticeToPanel() {
        if (layoutParams == null || dragRoot == null) {
            return;
        }
        SavedNoticeOverlay.anchorNext(new android.graphics.Rect(
                layoutParams.x,
                layoutParams.y,
                layoutParams.x + Math.max(dragRoot.getWidth(), ui.dp(44)),
                layoutParams.y + Math.max(dragRoot.getHeight(), ui.dp(44))));
    }

    private void backToApp() {
        // Uses the package's own launcher intent and returns when there is none. Start failures
        // are ignored.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closing is refused during recording so a stop control stays on screen. stopSelf leads to
     * onDestroy, which removes the window.
     */
    private void closePanel() {
        if (RecordingStateBus.isRecording()) {
            Toast.makeText(this, "录制中无法关闭录制器，请先停止录制", Toast.LENGTH_SHORT).show();
            return;
        }
        stopSelf();
    }

    private void applyVisibilityFor(int state) {
        // The mini bar stays visible in the full state, so full shows the bar plus fullPanel. The
        // tail hides both.
        miniPanel.setVisibility(state == STATE_TAIL ? View.GONE : View.VISIBLE);
        fullPanel.setVisibility(state == STATE_FULL ? View.VISIBLE : View.GONE);
        tailPanel.setVisibility(state == STATE_TAIL ? View.VISIBLE : View.GONE);
    }
    private void applyState(int state) {
        if (dragRoot == null) return;
        panelState = state;
        // The top-left corner is captured before visibility changes. The switch is passed as a
        // callback so the helper can apply it while holding that corner fixed.
        int[] anchor = FloatingPanelMetrics.captureStableTopLeft(dragRoot, layoutParams, this);
        FloatingPanelStateHelper.applyVisibilityKeepTopLeft(
                windowManager, dragRoot, layoutParams, this, false,
                anchor[0], anchor[1],
                () -> applyVisibilityFor(state));
        updateStatus();
    }

    /**
     * 收起为小尾巴：记下当前左上角作为展开锚点，再吸附到屏幕边（Y 保持）。
     * 已是尾巴态时只更新尾巴样式。
     */
    private void collapseToTail(boolean compact) {
        // If already in the tail, only the tail style changes. stateBeforeTail and the anchor keep
        // their first values, so expansion still returns to the layout shown before the tail.
        if (dragRoot == null || panelState == STATE_TAIL) {
            applyTailTier(compact);
            return;
        }
        // Only mini or full is recorded, so expandFromTail never restores into the tail itself.
        stateBeforeTail = (panelState == STATE_FULL) ? STATE_FULL : STATE_MINI;
        int[] anchor = FloatingPanelMetrics.captureStableTopLeft(dragRoot, layoutParams, this);
        int fromX = anchor[0];
        int fromY = anchor[1];
        expandAnchorX = fromX;
        expandAnchorY = fromY;
        // State, style and visibility are all set before docking, so the docking helper receives
        // the tail view as it will be shown.
        panelState = STATE_TAIL;
        applyTailTier(compact);
        applyVisibilityFor(STATE_TAIL);
        FloatingPanelStateHelper.dockToEdgeKeepTop(
                windowManager, dragRoot, tailPanel, layoutParams,
                fromX, fromY, this);
    }

    /** 从尾巴态展开回 stateBeforeTail */
    private void expandFromTail() {
        if (dragRoot == null) return;
        // target copies stateBeforeTail so the callback uses the value from this call.
        // savePosition runs after the state leaves the tail, so the restored position is stored.
        panelState = stateBeforeTail;
        int target = stateBeforeTail;
        FloatingPanelStateHelper.applyVisibilityKeepTopLeft(
                windowManager, dragRoot, layoutParams, this, false,
                expandAnchorX, expandAnchorY,
                () -> applyVisibilityFor(target));
        updateStatus();
        savePosition();
    }

    /** compact=true 时尾巴缩为小圆点，颜色随录制状态 */
    private void applyTailTier(boolean compact) {
        // Returns when the tail view has not been looked up yet.
        if (tailPanel == null) {
            return;
        }
        boolean recording = RecordingStateBus.isRecording();
        // Compact mode is a 24 dp dot colored by recording state, with the text badge hidden.
        // Otherwise it is a 44 dp padded tail whose badge carries the state color.
        if (compact) {
            tailPanel.setMinimumWidth(ui.dp(24));
            tailPanel.setMinimumHeight(ui.dp(24));
            tailPanel.setPadding(0, 0, 0, 0);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.parseColor(recording ? "#FFE53935" : "#FF4CAF50"));
            bg.setStroke(ui.dp(1), Color.WHITE);
            bg.setCornerRadius(ui.dp(3));
            tailPanel.setBackground(bg);
            tvTail.setVisibility(View.GONE);
        } else {
            tailPanel.setMinimumWidth(ui.dp(44));
            tailPanel.setMinimumHeight(ui.dp(44));
            tailPanel.setPadding(ui.dp(6), ui.dp(18), ui.dp(6), ui.dp(18));
            tailPanel.setBackgroundResource(R.drawable.floating_tail_bg);
            tvTail.setVisibility(View.VISIBLE);
            tvTail.setBackground(tailBadge(recording));
        }
    }

    private android.graphics.drawable.GradientDrawable tailBadge(boolean recording) {
        // Builds a new badge on each call. Its fill uses the same two recording and idle colors as
        // the compact dot.
        android.graphics.drawable.GradientDrawable badge = new android.graphics.drawable.GradientDrawable();
        badge.setColor(Color.parseColor(recording ? "#FFE53935" : "#FF4CAF50"));
        badge.setStroke(ui.dp(2), Color.WHITE);
        badge.setCornerRadius(ui.dp(4));
        return badge;
    }

    @Override
    public void onRecordingStateChanged(boolean recording) {
        // When recording starts, the whole window is hidden if the setting asks for it. Otherwise
        // it is shown as a compact tail, so a stop control stays reachable. When recording stops,
        // the window is un-hidden and a tail expands back. A panel that is not in the tail stays
        // as it is.
        refreshRecordingUi(recording);
        if (recording) {
            if (RecordPrefs.isHidePanelWhileRecording(this)) {
                dragRoot.setVisibility(View.GONE);
            } else {
                dragRoot.setVisibility(View.VISIBLE);
                // 录制中收起为小尾巴圆点
                collapseToTail(true);
            }
        } else {
            if (dragRoot != null && dragRoot.getVisibility() != View.VISIBLE) {
                dragRoot.setVisibility(View.VISIBLE);
            }
            if (panelState == STATE_TAIL) {
                expandFromTail();
            }
        }
    }

    private void refreshRecordingUi(boolean recording) {
        refreshModeUi();
        // In the tail, the recording flag doubles as the compact flag: a dot while recording and
        // the full tail badge once stopped.
        if (panelState == STATE_TAIL) {
            applyTailTier(recording);
        }
    }

    private String doodleLabel() {
        return DoodleOverlayService.visible ? "关涂鸦" : "涂鸦";
    }

    private String cameraLabel() {
        return CameraPipService.visible ? "关摄像头" : "摄像头";
    }

    private void refreshOverlayButtons() {
        if (doodleButton != null) {
            doodleButton.setText(doodleLabel());
        }
        if (cameraButton != null) {
            cameraButton.setText(cameraLabel());
        }
    }

    /**
     * The checks run in order: screenshot mode text, then the recording hint, then a ready line
     * chosen by audio source. Any other source, including null, gives the silent line, because
     * equals is called on the literal.
     */
    private void updateStatus() {
        if (tvFullStatus == null) {
            return;
        }
        refreshOverlayButtons();
        if (MODE_SCREENSHOT.equals(panelMode)) {
            tvFullStatus.setText("截图器 · 点「截图」抓取当前屏幕");
            return;
        }
        if (RecordingStateBus.isRecording()) {
            tvFullStatus.setText(buildStopHint(true));
            return;
        }
        String source = RecordPrefs.getAudioSource(this);
        // The preset suffix appears only when the microphone is used and the preset is not a
        // no-op. For example, source both with such a preset adds " · " plus its display name.
        VoicePreset preset = RecordPrefs.usesMicrophone(this)
                ? RecordPrefs.getVoicePreset(this) : null;
        String voiceSuffix = (preset != null && !preset.isNoop())
                ? " · " + preset.displayName : "";
        if ("mic".equals(source)) {
            tvFullStatus.setText("就绪 · 麦克风录音" + voiceSuffix);
        } else if ("internal".equals(source)) {
            tvFullStatus.setText("就绪 · 录制系统声音");
        } else if ("both".equals(source)) {
            tvFullStatus.setText("就绪 · 麦克风+系统声音" + voiceSuffix);
        } else {
            tvFullStatus.setText("就绪 · 无声录制");
        }
    }

    /** 自动停止 + 摇晃 + 锁屏/通知栏 提示 */
    private String buildStopHint(boolean recording) {
        // Joins a lead text, the limit hint for the auto-stop minutes, a separator and one stop
        // method. Shake takes precedence when both shake and screen-off stopping are on.
        String stopPart = recording ? "录制中…" : "点「录制」经系统确认后开始；";
        stopPart += RecordingTimeLimit.startHint(RecordPrefs.getAutoStopMinutes(this));
        stopPart += "；";
        if (RecordPrefs.isShakeStopEnabled(this)) {
            stopPart += "连续摇晃两次或点小尾巴停止";
        } else if (RecordPrefs.isScreenOffStopEnabled(this)) {
            stopPart += "锁屏、点小尾巴或通知栏停止";
        } else {
            stopPart += "点小尾巴或通知栏停止";
        }
        return stopPart;
    }

    /** 立即显示面板并收起为小尾巴，确保随时能停 */
    private void showRecordingTailNow() {
        if (dragRoot == null) {
            return;
        }
        // Shows the window even if the hide-while-recording setting had made it GONE, then
        // collapses it to the dot so a stop control is always on screen.
        dragRoot.setVisibility(View.VISIBLE);
        collapseToTail(true);
    }

    private void savePosition() {
        // Tail positions are docked to an edge and are not stored. The saved coordinates belong
        // only to the mini or full layout.
        if (layoutParams == null || panelState == STATE_TAIL) {
            return;
        }
        RecordPrefs.get(this).edit()
                .putInt(KEY_PANEL_X, layoutParams.x)
                .putInt(KEY_PANEL_Y, layoutParams.y)
                .apply();
    }

    @Override
    public void onDestroy() {
        VoicePickerOverlay.hide();
        // Cleared only if the field still holds this service, so a newer instance is not wiped.
        if (instance == this) {
            instance = null;
        }
        isShowing = false;
        ScreenshotService.stopSession(this);
        // Stops listeners before the window goes, so no callback touches views after removal.
        // Removal errors are ignored and dragRoot is cleared.
        RecordPrefs.get(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        RecordingStateBus.unregister(this);
        if (dragRoot != null && windowManager != null) {
            try {
                windowManager.removeView(dragRoot);
            } catch (Exception ignored) {
            }
            dragRoot = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service, so binding returns no interface.
        return null;
    }

    /**
     * 倒计时 / 声音 / 摇晃 / 锁屏等设置变化时，刷新面板上的提示。
     * 仅在面板已显示时生效。
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            (prefs, key) -> {
                // A null key, which Android sends when the preferences are cleared, is skipped. So
                // is any change while no window exists. Only keys that affect the tip or status
                // text trigger a redraw.
                if (key == null || dragRoot == null) return;
                switch (key) {
                    case "auto_stop_minutes":
                    case "audio_source":
                    case "shake_stop":
                    case "screen_off_stop":
                    case "record_audio":
                        refreshModeUi();
                        break;
                    default:
                        break;
                }
            };
}
