/*
 * Shows a live camera feed in a small floating square window, run as a foreground camera service,
 * with an avatar layer on top that can follow detected faces. Static helpers check camera
 * permission and send start intents. onStartCommand closes on a repeated toggle, swaps the avatar
 * in place, or promotes to foreground and builds the window in attach. Once the TextureView
 * surface exists, opening, preview setup and closing run on a dedicated camera thread, whose
 * per-frame results feed face positions to the avatar layer; toasts, transforms and stopSelf are
 * posted back to the main thread. onDestroy queues the camera close before the thread quit and
 * then removes the window.
 */
package com.brilelio.jjlp.floating;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.record.CameraPermissionRequestActivity;
import com.brilelio.jjlp.record.RecordPrefs;

import java.util.Arrays;
import java.util.Collections;

/**
 * 摄像头画中画：悬浮窗里用 Camera2 + TextureView 显示摄像头画面，可叠加虚拟形象换脸层。
 * 支持拖动、双指捏合缩放、单击露出控制条（形象 / 前后 / 形状 / 大小 / 关闭）。
 */
public class CameraPipService extends Service {

    /**
     * Channel id for the foreground notification; creating a channel whose id already exists keeps
     * the existing one rather than adding a second.
     */
    private static final String CHANNEL_ID = "camera_pip";
    /**
     * One id for every startForeground call, so repeated promotions reuse a single notification.
     */
    private static final int NOTIFICATION_ID = 102;

    /** 摄像头已开着画面显示中 */
    public static volatile boolean visible = false;

    /**
     * Window manager, density, views and layout params are all set in attach; root stays null
     * until then, and onStartCommand uses that as its test for a live window.
     */
    private WindowManager windowManager;
    private FrameLayout root;
    private WindowManager.LayoutParams params;
    private float density;
    /**
     * Camera-thread callbacks post toasts, transform updates and stopSelf through this handler,
     * and it also runs the controls auto-hide timer; onDestroy clears everything still queued on
     * it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 嵌入窗口内的实时预览
    private FrameLayout previewHolder;
    private TextureView textureView;
    /**
     * The device, session, request builder and preview surface are created and released only on
     * the camera thread, in openCameraOnCameraThread, startPreview and closeCameraOnCameraThread.
     */
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder previewRequest;  // 换形象时保留，用来重发带人脸统计的请求
    private Surface previewSurface;
    /**
     * Created in attach and ended in onDestroy by a posted quitSafely, so tasks already queued on
     * it still run first.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * Written by the TextureView listener on the main thread and read on the camera thread, hence
     * volatile; onDestroy clears it so an open still in flight closes its device in onOpened.
     */
    private volatile boolean surfaceReady;
    private boolean cameraOpening;  // 只在相机线程读写：openCamera 已发出、回调未到
    private boolean cameraThreadEnding;  // 只在相机线程读写：窗口已关，线程等开着的相机回调后退出
    /**
     * Chosen per open by pickPreviewSize and used both as the SurfaceTexture buffer size and by
     * applyTransform; null before the first open.
     */
    private Size previewSize;

    // 虚拟形象换脸
    private AvatarView avatarView;
    private FaceMapper faceMapper;          // 人脸框→头像位姿的换算
    /**
     * Best mode the current camera offers, reset to OFF on each open; it only goes into a request
     * when wantsFaceTracking allows it.
     */
    private int faceDetectMode = CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF;

    // 可热切换的会话开关
    private boolean useFront = true;
    /**
     * True gives a circle, false a rounded square; flipped by the shape button and read only when
     * the outline is computed.
     */
    private boolean circle = true;

    // 窗口大小分档（dp，正方形边长），双指捏合在 [MIN_SIDE_DP, MAX_SIDE_DP] 内自由缩放，大小键在三档间循环
    private static final int[] SIZES_DP = {110, 150, 200};
    /**
     * At density 2.0 the clamp range is 160 to 640 pixels, wider than the preset range of 220 to
     * 400.
     */
    private static final int MIN_SIDE_DP = 80;
    private static final int MAX_SIDE_DP = 320;
    /**
     * Index into SIZES_DP, starting at the middle preset. Pinch resizing leaves it unchanged, so
     * the next size press goes to the preset after the last one stepped to, not after the pinched
     * size.
     */
    private int sizeStep = 1;
    /**
     * Current window side in pixels; applySide measures changes against it and keeps params.width
     * and params.height equal to it.
     */
    private int sidePx;
    private ScaleGestureDetector scaleDetector;

    // 控制条自动收起
    private LinearLayout controls;
    private static final long CONTROLS_HIDE_MS = 4000;
    /**
     * A single shared Runnable, so removeCallbacks can cancel a pending hide when the timer
     * restarts or the controls are hidden early.
     */
    private final Runnable hideControls = () -> setControlsVisible(false);

    /**
     * Without camera permission the request activity is launched instead and no service is
     * started.
     */
    public static void show(Context c) {
        if (routeToPermissionIfMissing(c)) return;
        ContextCompat.startForegroundService(c, new Intent(c, CameraPipService.class));
    }

    /**
     * Stopping the service runs onDestroy, which closes the camera and removes the window.
     */
    public static void hide(Context c) {
        c.stopService(new Intent(c, CameraPipService.class));
    }

    public static void toggle(Context c) {
        // While visible the permission check is skipped, because that start only closes the
        // overlay; otherwise a missing permission diverts to the request activity just as show
        // does.
        if (!visible && routeToPermissionIfMissing(c)) return;
        ContextCompat.startForegroundService(c,
                new Intent(c, CameraPipService.class).setAction(ACTION_TOGGLE));
    }

    /** 没有相机权限就先去申请；true = 已转去申请流程，调用方别再启动前台服务 */
    private static boolean routeToPermissionIfMissing(Context c) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        CameraPermissionRequestActivity.launch(c);
        return true;
    }

    /**
     * 「形象」入口：拉出换脸选择弹层，选完若画中画开着就立刻套上。
     * 返回 true = 弹层成功挂上。
     */
    public static boolean pickAvatar(Context c) {
        // The callback reads visible when the pick is made, not when the picker opens, so a
        // running overlay gets ACTION_AVATAR even if it was opened in between.
        return AvatarPickerOverlay.show(c, () -> {
            if (visible) {
                ContextCompat.startForegroundService(c,
                        new Intent(c, CameraPipService.class).setAction(ACTION_AVATAR));
            }
            // 画中画没开着：下次打开时按偏好里的形象显示
        });
    }

    /**
     * Actions carried by start intents; a start without an action, or a toggle while no window
     * exists, takes the normal open path.
     */
    private static final String ACTION_TOGGLE = "com.brilelio.jjlp.camera.TOGGLE";
    private static final String ACTION_AVATAR = "com.brilelio.jjlp.camera.AVATAR";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a plain start with no action.
        String action = intent == null ? null : intent.getAction();

        // 画中画已开着、收到再次 tap → 关掉（toggle 语义）
        if (ACTION_TOGGLE.equals(action) && root != null) {
            AnalyticsClient.trackCameraPip(false);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 画中画已开着、收到换形象 → 原地热换，不重建窗口不重开相机
        if (ACTION_AVATAR.equals(action)) {
            // root is non-null only after attach, so it marks a live window and a running camera
            // thread.
            if (root != null) {
                applyAvatar();
            } else {
                // 说要换形象但窗口不在 —— 别留个空的前台服务，立刻退掉
                startForegroundWithCameraType();
                // A service launched through startForegroundService must call startForeground, so
                // promotion comes first and the stop follows at once.
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // 没有相机权限：尽量先升前台（失败不管），再转去申请权限并退出
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            try {
                // Promotion with the camera type may throw without the permission; the exception
                // is swallowed so the launch and stop below still happen.
                startForegroundWithCameraType();
            } catch (Throwable ignored) {}
            CameraPermissionRequestActivity.launch(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 先升前台，再挂窗口 + 开相机
        startForegroundWithCameraType();
        // A repeated plain start while the window is up only re-promotes; attach is skipped while
        // root is set.
        if (root == null) {
            try {
                // If addView fails inside attach, root and the camera thread already exist;
                // stopSelf leads to onDestroy, which tears them down.
                attach();
            } catch (Exception e) {
                // 悬浮窗挂不上
                AnalyticsClient.trackOverlayAddFailed("camera_pip");
                Toast.makeText(this, "无法显示摄像头窗口，请检查悬浮窗权限",
                        Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * 升为前台服务并带上相机类型（64 = FOREGROUND_SERVICE_TYPE_CAMERA）。
     * ★ 调用方必须先保证已有 CAMERA 运行时权限，否则这里会 SecurityException。
     */
    private void startForegroundWithCameraType() {
        // The channel must exist before a notification is posted against its id.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "摄像头画中画", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        // Ongoing and alert-once, so repeated promotions with the same id stay silent.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("摄像头画中画")
                .setContentText("摄像头画面正显示在屏幕上")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // ServiceCompat.startForeground 的第四参是 foregroundServiceType
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA);
    }

    /**
     * The camera thread and its handler are created before the window is added, because the
     * surface callback that follows addView posts the open to cameraHandler.
     */
    private void attach() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        density = getResources().getDisplayMetrics().density;

        cameraThread = new HandlerThread("jjlp-camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());

        root = new FrameLayout(this);

        // 预览容器：承载预览画面 + 虚拟形象换脸层。形状（圆/圆角）靠 OutlineProvider，
        // 全在这一个容器上，换脸层 MATCH_PARENT 跟着裁，不用给每个子视图各裁一遍圆。
        previewHolder = new FrameLayout(this);
        GradientDrawable previewBg = new GradientDrawable();
        previewBg.setColor(0xFF000000);
        previewBg.setStroke(Math.round(2 * density), 0xFFFFFFFF);
        previewHolder.setBackground(previewBg);
        // Clipping to the outline set in applyShape rounds both children, the TextureView
        // included.
        previewHolder.setClipToOutline(true);

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                // Set before the open is posted, so the surface check in openCameraOnCameraThread
                // passes.
                surfaceReady = true;
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                // Recomputes the centre crop when the view is resized, for example after applySide
                // changes the window side.
                applyTransform(w, h);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Clearing the flag makes a pending open close its device in onOpened instead of
                // starting a preview; returning true lets the TextureView release the
                // SurfaceTexture itself.
                surfaceReady = false;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        previewHolder.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // 换脸层叠在预览画面之上，相机流不停不重开；按每帧的人脸位姿驱动头像。
        avatarView = new AvatarView(this);
        // The first style comes from the saved preference, so a pick made while the overlay was
        // closed shows here.
        avatarView.setStyle(AvatarStyle.byId(RecordPrefs.getAvatarId(this)));
        previewHolder.addView(avatarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams holderLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(previewHolder, holderLp);

        // 控制条叠在画中画底部，默认隐藏，单击露出、几秒后自动退回，免得老遮摄像头画面。
        // 五个操作：形象（打开换脸选择弹层）/ 前后 / 形状（圆/方）/ 大小 / 关闭。
        controls = buildControls();
        // Hidden at start; a tap in the touch listener shows it and schedules the auto-hide.
        controls.setVisibility(View.GONE);
        FrameLayout.LayoutParams ctrlLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ctrlLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        root.addView(controls, ctrlLp);

        AnalyticsClient.trackCameraPip(true);

        // 四边无 padding —— 多余空间由 TextureView 的 transform 在预览内部
        // 裁去（中心填满 + 居中裁切），不露出黑带。圆形/方形全靠 clipToOutline 裁切。
        int side = Math.round(SIZES_DP[sizeStep] * density);
        // Example at density 2.0: the 150 dp middle preset gives a 300-pixel window.
        sidePx = side;
        // Not focusable, so key input keeps going to the app underneath; the overlay window type
        // needs overlay permission, and a failing addView is caught in onStartCommand.
        params = new WindowManager.LayoutParams(
                side, side,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are the window's top-left offset in pixels, which the
        // drag and centre-anchored resize math relies on.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = Math.round(16 * density);
        params.y = Math.round(200 * density);
        FloatingWindowCompat.disableMoveAnimation(params);

        attachDragAndTap();
        // Set before addView, so the first layout already uses the outline.
        applyShape();   // 按默认形状裁一遍轮廓

        // Adding the window leads to the TextureView surface being created, which triggers the
        // camera open.
        windowManager.addView(root, params);
        // visible is set only after addView succeeds, and the panel labels are refreshed after it
        // changes.
        visible = true;
        RecorderPanelService.refreshOverlayLabels();
        // openCamera 会在 surface ready 后异步触发，不在这里同步调
    }

    /** 控制条：两行按钮 —— 形象 / 前后 / 形状 + 大小 / 关闭。 */
    private LinearLayout buildControls() {
        // Two rows of text buttons on a rounded panel; the facing, shape and size actions restart
        // the hide timer, so the bar stays up while it is used.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE0202A2F);
        bg.setCornerRadius(14 * density);
        col.setBackground(bg);
        int pad = Math.round(3 * density);
        col.setPadding(pad, pad, pad, pad);

        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_HORIZONTAL);
        row1.addView(makeButton("形象", v -> {
            // The picker calls applyAvatar on a selection, which swaps the style without touching
            // the camera.
            AvatarPickerOverlay.show(this, this::applyAvatar);
            setControlsVisible(false);   // 弹层打开即收控制条，避免悬在弹层之上
        }));
        row1.addView(makeButton("前后", v -> {
            // The flag flips at once, but the reopen runs later on the camera thread, so the toast
            // appears before the image switches.
            useFront = !useFront;
            restartCamera();
            Toast.makeText(this, useFront ? "已切到前置摄像头" : "已切到后置摄像头",
                    Toast.LENGTH_SHORT).show();
            scheduleHideControls();
        }));
        row1.addView(makeButton("形状", v -> {
            circle = !circle;
            applyShape();
            scheduleHideControls();
        }));
        col.addView(row1);

        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_HORIZONTAL);
        row2.addView(makeButton("大小", v -> {
            // Cycles 1, 2, 0, 1 through the presets; applySide then clamps the size and keeps the
            // centre fixed.
            sizeStep = (sizeStep + 1) % SIZES_DP.length;
            applySide(Math.round(SIZES_DP[sizeStep] * density));
            scheduleHideControls();
        }));
        // Close goes through stopSelf, so onDestroy is the single teardown path, the same one a
        // repeated toggle uses.
        TextView close = makeButton("关闭", v -> stopSelf());
        close.setTextColor(0xFFFF6B6B);
        row2.addView(close);
        col.addView(row2);

        return col;
    }

    /** 控制条上的文字按钮。 */
    private TextView makeButton(String label, View.OnClickListener click) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(0xFFFFFFFF);
        // Set in dip units, so the size does not follow the system font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        int p = Math.round(5 * density);
        tv.setPadding(p, Math.round(4 * density), p, Math.round(4 * density));
        tv.setOnClickListener(click);
        return tv;
    }

    /** 取当前偏好形象灌给换脸层；已开着时热换即时生效，不重开相机。 */
    private void applyAvatar() {
        // Returns without effect before attach or after onDestroy, when the avatar view is null.
        if (avatarView == null) return;
        // The style is re-read from preferences rather than passed in, so whatever is saved at
        // call time is what gets applied.
        AvatarStyle style = AvatarStyle.byId(RecordPrefs.getAvatarId(this));
        AnalyticsClient.trackAvatarPick(style.id);
        avatarView.setStyle(style);
        applyFaceDetection();   // 真实→Q版要启人脸跟踪，Q版→真实要停掉白耗的检测
    }

    /** 按 circle 给预览容器换轮廓：圆形 / 圆角矩形；clipToOutline 已开，子视图自动跟着裁。 */
    private void applyShape() {
        // A new provider is set on each call; it reads circle and the view's current size whenever
        // the outline is computed, and invalidateOutline forces that now.
        previewHolder.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                if (circle) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                } else {
                    // Example: at density 2.0 the corner radius is 24 pixels.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 12 * density);
                }
            }
        });
        previewHolder.invalidateOutline();
    }

    private void applySide(int newSide) {
        // 双指捏合 / 大小键都汇到这里；夹在允许范围内，且只在边长真的变了才重排窗口
        newSide = Math.max(Math.round(MIN_SIDE_DP * density),
                Math.min(Math.round(MAX_SIDE_DP * density), newSide));
        // Clamp example at density 2.0: a pinch result of 700 becomes 640 and one of 100 becomes
        // 160; when the clamped value equals the current side nothing is laid out again, so pinch
        // events beyond a limit do nothing.
        int oldSide = sidePx;
        if (newSide == oldSide) return;
        sidePx = newSide;
        params.width = newSide;
        params.height = newSide;
        // 窗口是 TOP|START，宽高变化时左上角不跟着动，得把差值补回 x/y，才能以中心为锚缩放。
        int dx = (newSide - oldSide) / 2;
        // Example at density 2.0: a size press from 150 dp to 200 dp takes the side from 300 to
        // 400, so dx is 50 and x and y each move back 50; an odd difference loses half a pixel to
        // integer division.
        params.x -= dx; params.y -= dx;
        // updateViewLayout can throw once the window is gone; the error is ignored and the outline
        // is still refreshed.
        try { windowManager.updateViewLayout(root, params); } catch (Exception ignored) {}
        applyShape();
    }

    /** 加一条 ≥8dp 位移阈值避免单击误判，再加拖动支持。双指捏合在预览上直接改窗口大小。 */
    private void attachDragAndTap() {
        // Each scale event multiplies the current side, so factors compound over one pinch: 300
        // times 1.05 twice gives 315, then 331 after rounding.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                applySide(Math.round(sidePx * d.getScaleFactor()));
                return true;
            }
        });
        // A drag adds the raw screen offset since DOWN to the window position saved at DOWN, so
        // the finger stays on the same spot however many MOVE events arrive.
        root.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float downRawX, downRawY;
            private boolean dragged;
            private boolean pinched;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The detector sees every event first, so it tracks the pinch even though the
                // listener returns early below.
                scaleDetector.onTouchEvent(e);
                // 捏合期间不当成拖动/单击；双指抬起一指的残留也一并吃掉，等下一次单指 DOWN 再重置基线
                if (scaleDetector.isInProgress() || e.getPointerCount() > 1) {
                    // Marking both flags stops the UP after a pinch from counting as a tap, and
                    // pinched keeps the leftover finger from dragging until a fresh DOWN resets
                    // them.
                    dragged = true;
                    pinched = true;
                    return true;
                }
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x; startY = params.y;
                        downRawX = e.getRawX(); downRawY = e.getRawY();
                        dragged = false;
                        pinched = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (pinched) return true;
                        float dx = e.getRawX() - downRawX;
                        float dy = e.getRawY() - downRawY;
                        if (!dragged) {
                            // Example at density 2.0: the threshold is 16 pixels, so a 10 by 10
                            // move (about 14.1) is still a tap while 12 by 12 (about 17) starts a
                            // drag; past it, the full offset from DOWN applies at once.
                            if (Math.hypot(dx, dy) < 8 * density) return true;
                            dragged = true;
                        }
                        params.x = startX + Math.round(dx);
                        params.y = startY + Math.round(dy);
                        try { windowManager.updateViewLayout(root, params); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) {
                            // 单击 → toggle 控制条显隐；控制条露出后自动排一次收起
                            setControlsVisible(controls.getVisibility() != View.VISIBLE);
                        }
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * The parameter hides the static visible flag inside this method. A pending hide is cancelled
     * first, so hiding early leaves no stale timer and showing restarts a full four seconds.
     */
    private void setControlsVisible(boolean visible) {
        if (controls == null) return;
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        mainHandler.removeCallbacks(hideControls);
        if (visible) scheduleHideControls();
    }

    private void scheduleHideControls() {
        // Removing before posting keeps at most one pending hide, so each button press pushes the
        // hide back to four seconds from now.
        mainHandler.removeCallbacks(hideControls);
        mainHandler.postDelayed(hideControls, CONTROLS_HIDE_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by start intents.
        return null;
    }

    // ===== Camera2 预览（TextureView，相机线程开相机） =====

    /** 进相机线程开相机，surface 已就绪才动手 */
    private void openCamera() {
        // cameraHandler is null before attach and after onDestroy, so surface callbacks arriving
        // then do nothing.
        if (cameraHandler == null) return;
        cameraHandler.post(this::openCameraOnCameraThread);
    }

    @SuppressWarnings("MissingPermission")
    private void openCameraOnCameraThread() {
        // Checked again here because the surface can go away between the post and this run.
        if (!surfaceReady) return;
        // Closing first lets this method also serve a reopen, as after a facing change, without
        // keeping the previous session or device.
        closeCameraOnCameraThread();

        try {
            CameraManager mgr = (CameraManager) getSystemService(CAMERA_SERVICE);
            // Both lookup failures are raised as IllegalStateException, so the shared catch below
            // shows the toast and stops the service.
            if (mgr == null) throw new IllegalStateException("no camera service");

            String id = pickCamera(mgr, useFront);
            if (id == null) throw new IllegalStateException("no camera matched");

            CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
            StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A camera without a stream map falls back to 640 by 480.
            previewSize = map == null ? new Size(640, 480) : pickPreviewSize(map);

            prepareFaceTracking(mgr, id);   // 解析人脸框→头像映射 + 选人脸检测模式（换脸档才启跟踪）

            // Set before openCamera and cleared in each state callback; the quit step queued by
            // onDestroy checks it, so the thread lives until onOpened can close the device.
            cameraOpening = true;
            mgr.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    cameraOpening = false;
                    // The surface went or the window closed while the device was opening, and the
                    // close has run. After a window close the thread was kept for this callback.
                    if (!surfaceReady) {
                        device.close();
                        // Only after onDestroy has asked the thread to end does this callback
                        // finish the quit that was deferred for it.
                        if (cameraThreadEnding) Looper.myLooper().quitSafely();
                        return;
                    }
                    camera = device;
                    // Runs on the camera thread, since the state callbacks are delivered through
                    // cameraHandler.
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    cameraOpening = false;
                    // The device is closed here on the camera thread, and the stop is posted to
                    // the main thread, where onDestroy then removes the window.
                    device.close();
                    camera = null;
                    // 相机被抢占；回调在相机线程，切主线程再动
                    mainHandler.post(() -> {
                        Toast.makeText(CameraPipService.this,
                                "摄像头被其他应用占用，画中画已关闭",
                                Toast.LENGTH_LONG).show();
                        stopSelf();
                    });
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    cameraOpening = false;
                    device.close();
                    camera = null;
                    mainHandler.post(() -> {
                        Toast.makeText(CameraPipService.this,
                                describeCameraError(error),
                                Toast.LENGTH_LONG).show();
                        stopSelf();
                    });
                }
            }, cameraHandler);
        } catch (CameraAccessException
                 | IllegalStateException | SecurityException e) {
            // Failures before a device callback, including the two raised above, are reported with
            // a toast and end the service from the main thread.
            mainHandler.post(() -> {
                Toast.makeText(CameraPipService.this,
                        "无法使用摄像头，可能已被其他应用占用",
                        Toast.LENGTH_LONG).show();
                stopSelf();
            });
        }
    }

    private static String describeCameraError(int error) {
        // Both busy-camera codes share one message; any other code, such as a device or service
        // error, is shown with its number.
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "摄像头正被其他应用使用，请先关闭它再开画中画";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "系统或安全策略禁用了摄像头，请在设置中检查相机权限";
            default:
                return "摄像头出错，画中画已关闭（错误码 " + error + "）";
        }
    }

    /** 按前后置在 cameraIdList 里挑（找不到就拿第一个可用 id 兜底，俩都没就 null） */
    private String pickCamera(CameraManager mgr, boolean front) throws CameraAccessException {
        // Example: ids 0 (back) and 1 (front) with front wanted give fallback 0 and return 1; a
        // device with only 0 (back) returns 0 for either choice. Ids without a reported facing are
        // skipped and never become the fallback.
        String[] ids = mgr.getCameraIdList();
        String fallback = null;
        for (String id : ids) {
            CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (facing == null) continue;
            if (fallback == null) fallback = id;
            boolean isFront = facing == CameraCharacteristics.LENS_FACING_FRONT;
            if (isFront == front) return id;
        }
        return fallback;
    }

    private Size pickPreviewSize(StreamConfigurationMap map) {
        // Example: outputs 1920x1080, 1280x720 and 640x480 give 1280x720, since 1920 passes the
        // cap and 921,600 pixels beat 307,200; if every size passes 1280 on a side, the smallest
        // area is taken. Equal areas keep the earlier size because the comparison is strict.
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        if (sizes == null || sizes.length == 0) return new Size(640, 480);
        // 挑两边都不超过 1280 的最大尺寸；没有就退到最小的那个
        Size best = null;
        for (Size s : sizes) {
            if (s.getWidth() > 1280 || s.getHeight() > 1280) continue;
            if (best == null || s.getWidth() * s.getHeight() > best.getWidth() * best.getHeight()) {
                best = s;
            }
        }
        if (best != null) return best;
        return Collections.min(Arrays.asList(sizes),
                (a, b) -> Integer.compare(a.getWidth() * a.getHeight(), b.getWidth() * b.getHeight()));
    }

    /**
     * 选人脸检测模式（优先 FULL → 退 SIMPLE → OFF）+ 按传感器有效区域、传感器朝向和前后置
     * 建人脸坐标映射。
     */
    private void prepareFaceTracking(CameraManager mgr, String id) {
        // Reset first, so a failure below or a camera lacking these keys leaves tracking off for
        // this open instead of reusing the previous camera's values.
        faceDetectMode = CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF;
        faceMapper = null;
        try {
            CameraCharacteristics cc = mgr.getCameraCharacteristics(id);
            int[] modes = cc.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            if (modes != null) {
                // FULL wins as soon as it is seen, while SIMPLE is only kept until FULL appears.
                // Example: [OFF, SIMPLE, FULL] and [FULL, SIMPLE] both give FULL; [OFF, SIMPLE]
                // gives SIMPLE.
                for (int m : modes) {
                    if (m == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL) { faceDetectMode = m; break; }
                    if (m == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE) faceDetectMode = m;
                }
            }
            Rect sensor = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer orient = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (sensor != null) {
                // A missing orientation counts as 90 degrees and a missing facing as not front;
                // without an active array size no mapper is built, which keeps wantsFaceTracking
                // false.
                faceMapper = new FaceMapper(sensor.left, sensor.top, sensor.width(), sensor.height(),
                        orient == null ? 90 : orient, facing != null
                                && facing == CameraCharacteristics.LENS_FACING_FRONT);
            }
        } catch (Exception ignored) {
        }
    }

    /** 当前形象是否要人脸跟踪：真实档用不上；Q版 + 设备能检测 + 已建映射 才开 */
    private boolean wantsFaceTracking() {
        // The preference is read on every call, so it reflects a pick saved just before
        // applyAvatar.
        return avatarView != null
                && !AvatarStyle.byId(RecordPrefs.getAvatarId(this)).isReal()
                && faceDetectMode != CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF
                && faceMapper != null;
    }

    /** 形象切换后同步人脸检测模式：只改检测参数重发重复请求，不拆会话不重开相机，画面零中断 */
    private void applyFaceDetection() {
        if (cameraHandler != null) cameraHandler.post(this::applyFaceDetectionOnCameraThread);
    }

    private void applyFaceDetectionOnCameraThread() {
        // Before the session is configured there is nothing to update; startPreview reads
        // wantsFaceTracking itself when it builds the first request.
        if (session == null || previewRequest == null) return;
        // The builder kept from startPreview is reused, so the preview target and autofocus mode
        // stay as they were and only this key changes.
        previewRequest.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                wantsFaceTracking() ? faceDetectMode : CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF);
        try {
            session.setRepeatingRequest(previewRequest.build(), faceCallback, cameraHandler);
        } catch (Exception ignored) {
            // 热切换这帧失败不致命：下次重开相机会按最新模式重来
        }
    }

    /**
     * 每帧结果（相机线程）：挑最大人脸（离摄像头最近=玩家）→ 映射 → 喂给换脸层。
     * 无脸时调用 setFaceLost。
     */
    private final CameraCaptureSession.CaptureCallback faceCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest req,
                                       TotalCaptureResult result) {
            // Fields are copied to locals because onDestroy on the main thread can null avatarView
            // while frames still arrive here.
            AvatarView av = avatarView;
            FaceMapper m = faceMapper;
            if (av == null || m == null) return;
            Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // An absent or empty face list tells the avatar the face is lost.
            if (faces == null || faces.length == 0) {
                av.setFaceLost();
                return;
            }
            Face best = faces[0];
            // The largest box area wins; on a tie the earlier face stays because the comparison is
            // strict.
            for (Face f : faces) if (area(f) > area(best)) best = f;
            Rect b = best.getBounds();
            FaceMapper.Face f = m.map(b.left, b.top, b.right, b.bottom,
                    pointOf(best.getLeftEyePosition()), pointOf(best.getRightEyePosition()));
            av.setFace(f.centerX, f.centerY, f.sizeRatio, f.rollDegrees);
        }
    };

    private static int area(Face f) {
        Rect b = f.getBounds();
        // Area in active-array pixels, used only to compare faces.
        return b.width() * b.height();
    }

    /** 眼睛坐标转成 {x, y}；设备没给就返回 null */
    private static int[] pointOf(Point eye) {
        if (eye == null) return null;
        return new int[]{eye.x, eye.y};
    }

    private void startPreview() {
        try {
            // Runs from onOpened on the camera thread; returns without a preview if the surface,
            // device or size is missing.
            SurfaceTexture st = textureView.getSurfaceTexture();
            if (st == null || camera == null || previewSize == null) return;
            // Sizing the buffer to the chosen output size lets applyTransform compute the crop
            // from previewSize.
            st.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(st);

            final CaptureRequest.Builder builder =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (wantsFaceTracking()) {
                builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);
            }
            // Kept so a later avatar change can rebuild the repeating request with another face
            // detection mode without a new session.
            previewRequest = builder;

            camera.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession s) {
                            // Stored before the repeating request starts, so
                            // applyFaceDetectionOnCameraThread can update it right away.
                            session = s;
                            try {
                                s.setRepeatingRequest(builder.build(), faceCallback, cameraHandler);
                            } catch (Exception ignored) {
                            }
                            // 会话就绪后按当前视图尺寸补一次变换，保证满铺
                            mainHandler.post(() -> {
                                // onDestroy may have cleared the TextureView by the time this runs
                                // on the main thread.
                                if (textureView != null) {
                                    applyTransform(textureView.getWidth(), textureView.getHeight());
                                }
                            });
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession s) {
                            // A configure failure only shows a toast; the window stays open.
                            mainHandler.post(() -> Toast.makeText(CameraPipService.this,
                                    "摄像头预览配置失败", Toast.LENGTH_SHORT).show());
                        }
                    }, cameraHandler);
        } catch (Exception e) {
            // Any exception while building the request or session stops the service from the main
            // thread.
            mainHandler.post(this::stopSelf);
        }
    }

    /** 把相机帧（宽高按转 90° 后计）等比铺满窗口并居中，溢出部分裁掉 */
    private void applyTransform(int viewW, int viewH) {
        if (textureView == null || previewSize == null || viewW == 0 || viewH == 0) return;
        // 转 90° 后 bufW = previewH, bufH = previewW，与 startPreview 设的缓冲尺寸对齐
        float bufW = previewSize.getHeight();
        float bufH = previewSize.getWidth();
        // Example: a 1280x720 preview gives bufW 720 and bufH 1280; in a 300x300 view s =
        // max(0.417, 0.234) = 0.417, so dst is 300 by about 533, shifted up about 117 pixels to
        // centre it, and the overflow at top and bottom is cropped.
        float s = Math.max(viewW / bufW, viewH / bufH);

        Matrix m = new Matrix();
        RectF viewRect = new RectF(0, 0, viewW, viewH);
        RectF dst = new RectF(0, 0, bufW * s, bufH * s);
        dst.offset(viewRect.centerX() - dst.centerX(), viewRect.centerY() - dst.centerY());
        // The source is the view rectangle because the TextureView already stretches the buffer to
        // the view; mapping it onto dst undoes that stretch and applies the fill scale in one
        // step.
        m.setRectToRect(new RectF(0, 0, viewW, viewH), dst, Matrix.ScaleToFit.FILL);
        textureView.setTransform(m);
    }

    /** 前后置切换：关会话+相机然后重开，期间不动 surface，只短暂黑一下 */
    private void restartCamera() {
        if (cameraHandler == null) return;
        cameraHandler.post(() -> {
            // Close and reopen run in one posted task, so no other camera-thread work runs between
            // them; the close inside openCameraOnCameraThread then finds nothing left to close.
            closeCameraOnCameraThread();
            openCameraOnCameraThread();
        });
    }

    private void closeCameraOnCameraThread() {
        // 丢掉预览请求，先关会话再关相机，最后释放预览 Surface
        previewRequest = null;
        if (session != null) {
            try { session.close(); } catch (Exception ignored) {}
            session = null;
        }
        if (camera != null) {
            try { camera.close(); } catch (Exception ignored) {}
            camera = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so show, toggle and pickAvatar treat the overlay as closed from here on.
        visible = false;
        RecorderPanelService.refreshOverlayLabels();
        surfaceReady = false;
        // Drops the pending auto-hide and any camera-thread posts of toasts, transforms or
        // stopSelf that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        // The close and then the quit are posted to the camera thread, so the session and device
        // are closed there before it exits. Swapping these two steps would leave the camera open.
        // An open still in flight keeps the thread: its onOpened closes the device and quits.
        if (cameraHandler != null) cameraHandler.post(this::closeCameraOnCameraThread);
        if (cameraThread != null) {
            cameraHandler.post(() -> {
                cameraThreadEnding = true;
                if (!cameraOpening) Looper.myLooper().quitSafely();
            });
            // Clearing both references makes later openCamera, restartCamera and
            // applyFaceDetection calls return without posting.
            cameraThread = null;
            cameraHandler = null;
        }
        // 收起换形象弹层，再把画中画窗口摘掉
        AvatarPickerOverlay.hide();
        // removeView throws if the window was never added, as after a failed attach; the error is
        // ignored so cleanup continues.
        if (windowManager != null && root != null) {
            try { windowManager.removeView(root); } catch (Exception ignored) {}
        }
        // Clearing root lets a later start attach a fresh window, and nulling the views makes late
        // transform posts and frame callbacks skip their work.
        root = null;
        textureView = null;
        avatarView = null;
        super.onDestroy();
    }
}
