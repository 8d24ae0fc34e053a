/*
 * Runs the capture start flow in order. It checks for a recording already in progress and for free
 * space, asks the system for screen-capture consent, takes an optional storage step and an
 * optional RECORD_AUDIO step, then starts the screenshot service or a countdown that leads to
 * ScreenRecordService. The consent result is held in approvedResultCode and approvedData across
 * these async steps and cleared once it is handed off or the flow is cancelled. Every exit
 * finishes the activity, and restorePanelAndFinish shows the floating panel again unless a service
 * has taken over. The countdown and the launch go ahead only in the foreground, and onStop cancels
 * them.
 */
package com.brilelio.jjlp.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.brilelio.jjlp.R;
import com.brilelio.jjlp.floating.RecorderPanelService;

/**
 * 录屏/截图系统授权流程容器。
 * <p>
 * 授权成功后启动 {@link ScreenRecordService} 或 {@link ScreenshotService}，
 * 录屏时在前台服务启动成功后关闭自身。
 */
public class ProjectionRequestActivity extends ComponentActivity {

    /**
     * The three codes must differ because onActivityResult and onRequestPermissionsResult each
     * dispatch on them.
     */
    private static final int REQUEST_CODE = 2001;
    private static final int REQUEST_LEGACY_STORAGE = 2002;
    private static final int REQUEST_RECORD_AUDIO = 2003;

    /** 流程用途：录屏 / 截图 */
    public static final String EXTRA_PURPOSE = "purpose";
    public static final String PURPOSE_RECORD = "record";
    public static final String PURPOSE_SCREENSHOT = "screenshot";

    /**
     * onCreate turns any value other than PURPOSE_SCREENSHOT, including a missing extra, into
     * PURPOSE_RECORD.
     */
    private String purpose = PURPOSE_RECORD;

    public static void launch(Context context) {
        launch(context, PURPOSE_RECORD);
    }

    public static void launch(Context context, String purpose) {
        context.startActivity(new Intent(context, ProjectionRequestActivity.class)
                .putExtra(EXTRA_PURPOSE, purpose)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 暂存授权结果，待麦克风权限返回后再派发对应 Service */
    private int approvedResultCode;
    /**
     * Null means there is nothing to dispatch, and dispatchApproved and launchRecordingService
     * then end the flow.
     */
    private Intent approvedData;
    /**
     * Set from the service start until the ResultReceiver replies; it blocks back presses and a
     * second launch.
     */
    private boolean waitingForService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView countdownNumber;
    private boolean countdownActive;
    private int countdownRemaining;
    /**
     * Set when the countdown ends while the activity is not resumed; onResume then retries the
     * launch.
     */
    private boolean launchPending;
    /**
     * When still true in onDestroy, the panel is shown again; paths that already restored it, or
     * that handed it to a service, clear this flag.
     */
    private boolean shouldRestorePanel = true;
    /**
     * With 3 seconds the tick shows 3, 2 and 1 one second apart, then on the fourth tick, about 3
     * seconds in, remaining is 0 and the launch starts.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            // This guard drops ticks that were still queued after a cancel or finish.
            if (!countdownActive || isFinishing()) return;
            if (countdownRemaining <= 0) {
                launchRecordingService();
                return;
            }
            if (countdownNumber != null) {
                countdownNumber.setText(String.valueOf(countdownRemaining));
                countdownNumber.setContentDescription("录屏将在" + countdownRemaining + "秒后开始");
            }
            countdownRemaining--;
            mainHandler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        purpose = getIntent() == null
                ? PURPOSE_RECORD
                : getIntent().getStringExtra(EXTRA_PURPOSE);
        if (!PURPOSE_SCREENSHOT.equals(purpose)) {
            purpose = PURPOSE_RECORD;
        }
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (waitingForService) return; // The service, not this Activity,
                                                         // now owns capture and cleanup.
                        if (countdownActive) cancelCountdown();
                        else {
                            // Disabling this callback before dispatching again lets the default
                            // back handling finish the activity instead of looping back into this
                            // callback.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                });
        if (PURPOSE_RECORD.equals(purpose) && RecordingStateBus.isRecording()) {
            // Already recording: finish without uncovering the panel.
            shouldRestorePanel = false;
            finish();
            return;
        }
        // 不调 setContentView，避免闪屏：系统授权对话框天然是透明覆盖
        if (PURPOSE_RECORD.equals(purpose) && !RecordingStorage.hasEnoughSpaceToStart(this)) {
            // Only recording checks for free space; screenshots skip this check.
            Toast.makeText(this, "存储空间不足，请至少留出 500 MB 后再录制",
                    Toast.LENGTH_LONG).show();
            restorePanelAndFinish();
            return;
        }
        requestProjection();
    }

    private void requestProjection() {
        try {
            // Building the capture intent can throw on devices without screen capture, and the
            // catch ends the flow with a toast.
            Intent capture = ScreenRecordService.createScreenCaptureIntent(this);
            startActivityForResult(capture, REQUEST_CODE);
        } catch (Exception e) {
            Toast.makeText(this, "当前设备不支持屏幕录制", Toast.LENGTH_SHORT).show();
            restorePanelAndFinish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // 无论是否授权都继续以已授权的流启动服务：未授权则静音，等同麦克风开关关闭
            dispatchApproved();
            return;
        }
        // Only the storage request is handled from here down, and other codes are ignored.
        if (requestCode != REQUEST_LEGACY_STORAGE) return;
        // needsPermission is false, so this branch keeps the flow going to the microphone step.
        if (!LegacyMediaStorage.needsPermission(this)) {
            // 已无需存储权限：继续主流程，免得卡住
            requestAudioThenDispatch();
            return;
        }
        Toast.makeText(this, "Android 7～9 需要存储权限，才能把录像和截图保存到系统相册",
                Toast.LENGTH_LONG).show();
        // Dropping the consent makes any later dispatch end instead of starting capture.
        approvedData = null;
        restorePanelAndFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE) return;
        // A user cancel comes back as a code other than RESULT_OK, and it ends the flow.
        if (resultCode != RESULT_OK || data == null) {
            Toast.makeText(this, "未获得录屏授权，已取消", Toast.LENGTH_SHORT).show();
            restorePanelAndFinish();
            return;
        }
        approvedResultCode = resultCode;
        approvedData = data;
        // 系统投屏授权拿到后，老系统补存储权限，再进入统一的录音判断链路，避免丢失后续步骤
        if (LegacyMediaStorage.needsPermission(this)) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_LEGACY_STORAGE);
            return;
        }
        requestAudioThenDispatch();
    }

    /**
     * 如需录制麦克风，先申请 RECORD_AUDIO 权限；否则（关闭麦克风、已有权限或截屏）立即派发
     */
    private void requestAudioThenDispatch() {
        // A screenshot never asks for the microphone, and neither does recording when the
        // microphone is off in the settings.
        if (PURPOSE_RECORD.equals(purpose)
                && RecordPrefs.isRecordAudioEnabled(this)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
            return;
        }
        dispatchApproved();
    }

    private void dispatchApproved() {
        // This is null after the storage step has ended the flow.
        if (approvedData == null) {
            restorePanelAndFinish();
            return;
        }
        if (PURPOSE_SCREENSHOT.equals(purpose)) {
            // Start the service before finishing this Activity.
            ScreenshotService.start(this, approvedResultCode, approvedData);
            // Consent goes to the service, and the cleared flag keeps onDestroy from showing the
            // panel again.
            approvedData = null;
            shouldRestorePanel = false;
            finish();
            return;
        }
        beginRecordingCountdown(approvedResultCode, approvedData);
    }

    private void beginRecordingCountdown(int resultCode, Intent data) {
        approvedResultCode = resultCode;
        approvedData = data;
        int seconds = RecordPrefs.getCountdownSeconds(this);
        // A zero or negative setting skips the countdown UI and launches at once.
        if (seconds <= 0) {
            launchRecordingService();
            return;
        }

        countdownActive = true;
        countdownRemaining = seconds;
        // Keeping the screen on prevents sleep, which would trigger onStop and cancel the
        // countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A layout is set only now, so the earlier steps stay transparent over the system dialogs.
        setContentView(R.layout.activity_record_countdown);
        countdownNumber = findViewById(R.id.tv_countdown_number);
        findViewById(R.id.btn_cancel_countdown).setOnClickListener(v -> cancelCountdown());
        mainHandler.post(countdownTick);
    }

    private void launchRecordingService() {
        // Both the countdown tick and the onResume retry call this method, so this guard stops a
        // second start.
        if (waitingForService) return;
        if (approvedData == null || isFinishing()) {
            restorePanelAndFinish();
            return;
        }
        countdownActive = false;
        mainHandler.removeCallbacks(countdownTick);
        // Only start the service while this Activity is resumed; otherwise retry from onResume().
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            launchPending = true;
            return;
        }
        launchPending = false;
        waitingForService = true;
        // Clear the countdown UI while waiting for the service.
        setContentView(new View(this));
        try {
            ScreenRecordService.start(this, approvedResultCode, approvedData,
                    new ResultReceiver(mainHandler) {
                @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                    waitingForService = false;
                    if (isDestroyed() || isFinishing()) return;
                    // RESULT_OK means the service took over capture, so the activity finishes
                    // without showing the panel again.
                    if (resultCode == Activity.RESULT_OK) {
                        shouldRestorePanel = false;
                        finish();
                    }
                    else restorePanelAndFinish();
                }
            });
        } catch (Exception e) {
            // The start can throw when the system refuses it, and the toast asks the user to
            // return to the foreground.
            approvedData = null;
            waitingForService = false;
            Toast.makeText(this, "请回到前台后再开始录制", Toast.LENGTH_SHORT).show();
            restorePanelAndFinish();
            return;
        }
        // The consent now belongs to the service and is cleared so it cannot be reused.
        approvedData = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting delays the call until the lifecycle has reached RESUMED, which the check in
        // launchRecordingService requires.
        if (launchPending) mainHandler.post(this::launchRecordingService);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground cancels a pending countdown or launch instead of
        // starting capture invisibly.
        if (!countdownActive && !launchPending) return;
        launchPending = false;
        countdownActive = false;
        approvedData = null;
        mainHandler.removeCallbacks(countdownTick);
        Toast.makeText(this, "已取消录制，请保持在前台完成开录", Toast.LENGTH_SHORT).show();
        restorePanelAndFinish();
    }

    private void cancelCountdown() {
        if (!countdownActive) return;
        countdownActive = false;
        approvedData = null;
        mainHandler.removeCallbacks(countdownTick);
        Toast.makeText(this, "已取消录制", Toast.LENGTH_SHORT).show();
        restorePanelAndFinish();
    }

    private void restorePanelAndFinish() {
        RecorderPanelService.setPanelHiddenForCapture(false);
        // Clearing the flag stops onDestroy from showing the panel a second time.
        shouldRestorePanel = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        countdownActive = false;
        mainHandler.removeCallbacks(countdownTick);
        // This covers exits that bypass restorePanelAndFinish, such as the default back press, so
        // the panel still comes back.
        if (shouldRestorePanel) RecorderPanelService.setPanelHiddenForCapture(false);
        super.onDestroy();
    }
}
