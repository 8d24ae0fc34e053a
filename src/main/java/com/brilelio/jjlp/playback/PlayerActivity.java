/*
 * Plays one video URI, given through start or createIntent, in a full-screen VideoView with a
 * MediaController, plus top-bar actions for back, trim, saving the current frame, sharing and
 * cycling playback speed. resumePositionMs is written whenever playback is paused by an action or
 * by onPause. It is read when the player becomes prepared and in onResume to seek back, and when
 * the analytics session is finished. mainHandler drives both the top bar's 3-second auto-hide and
 * a 500ms status-badge ticker, and onDestroy clears everything it holds. The recorder panel is
 * hidden in onStart if it was visible and restored in onStop.
 */
package com.brilelio.jjlp.playback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjlp.R;
import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.analytics.MediaAnalytics;
import com.brilelio.jjlp.floating.RecorderPanelService;
import com.brilelio.jjlp.record.ImageStorage;
import com.brilelio.jjlp.record.LegacyMediaStorage;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.trim.TrimActivity;

/**
 * 应用内播放器（{@code VideoView}）。
 *
 * <p>播放页可见期间临时隐藏录制控制面板，离开本页时恢复。播放支持「倍速」调节
 * （1.0x / 1.25x / 1.5x / 2.0x / 0.5x），通过 MediaPlayer 的 PlaybackParams.setSpeed 实现。
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_TITLE = "title";

    /**
     * Parallel to SPEED_LABELS and indexed by speedIndex, so both arrays must keep the same length
     * and order; taps cycle 1.0 → 1.25 → 1.5 → 2.0 → 0.5 → 1.0.
     */
    private static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2.0f, 0.5f};
    private static final String[] SPEED_LABELS = {"1.0x", "1.25x", "1.5x", "2.0x", "0.5x"};

    private VideoView videoView;
    private TextView speedButton;
    private int speedIndex = 0;
    /**
     * Assigned only in the prepared callback, so it stays null until then and applyPlaybackSpeed
     * does nothing.
     */
    private MediaPlayer mediaPlayer;
    /** 播放器顶部标题条（随点击与自动隐藏切换显隐）。 */
    private View topBar;
    /** 顶部控制条自动隐藏延迟：约 3 秒。 */
    private static final long TOP_BAR_HIDE_DELAY_MS = 3000;
    /** 点空白处显示控制条后延迟自动隐藏。 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideTopBar = () -> setTopBarVisible(false);
    /** 「正在播放 / 播放已暂停」状态标识：每 ~500ms 刷新一次。 */
    private static final long BADGE_TICK_MS = 500;
    private TextView playingBadge;
    private boolean badgeEnabled;
    /**
     * Refreshes the badge and reposts itself every BADGE_TICK_MS. It is started in onResume only
     * when the badge is enabled and stopped in onPause.
     */
    private final Runnable badgeTicker = new Runnable() {
        @Override public void run() {
            updatePlayingBadge();
            mainHandler.postDelayed(this, BADGE_TICK_MS);
        }
    };
    /** 是否在本页可见时把录制控制面板隐藏了（离开时据此恢复）。 */
    private boolean panelWasVisible;

    private MediaController mediaController;
    /** 当前播放的视频 URI。 */
    private Uri sourceUri;
    /** 当前播放会话记录；进入 Activity 即拥有并在终态结束。 */
    private MediaAnalytics.Playback playbackAnalytics;
    /** 暂停时记下的续播点（毫秒）。 */
    private int resumePositionMs;

    /** 存当前帧到相册需要的存储权限（仅在 LegacyMediaStorage 判定需要时请求）。 */
    private final ActivityResultLauncher<String[]> legacyStorage =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // The need for permission is re-checked rather than read from the result
                        // map; if it is no longer needed, the save is retried.
                        if (!LegacyMediaStorage.needsPermission(this)) {
                            saveCurrentFrame();
                        } else {
                            Toast.makeText(this, "Android 7～9 需要存储权限才能把图片存进相册",
                                    Toast.LENGTH_LONG).show();
                        }
                    });

    public static void start(Context context, Uri videoUri, String title) {
        context.startActivity(createIntent(context, videoUri, title));
    }

    public static Intent createIntent(Context context, Uri videoUri, String title) {
        return new Intent(context, PlayerActivity.class)
                .putExtra(EXTRA_URI, videoUri)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        final Uri videoUri = getIntent() != null ? getIntent().getParcelableExtra(EXTRA_URI) : null;
        this.sourceUri = videoUri;
        // The session is created before the null check, so a missing URI still produces a failed
        // record.
        playbackAnalytics = MediaAnalytics.playback();
        if (videoUri == null) {
            playbackAnalytics.finish("failed", 0);
            finish();
            return;
        }

        // 顶部标题条随「点空白处 / 自动隐藏」切换显隐。
        topBar = findViewById(R.id.player_top_bar);
        // 「正在播放 / 播放已暂停」状态标识，仅在设置开启时显示。
        playingBadge = findViewById(R.id.tv_playing_badge);
        // The badge stays hidden unless the setting is on; the same flag also gates the ticker in
        // onResume.
        badgeEnabled = RecordPrefs.isPlayerStatusBadgeEnabled(this);
        if (badgeEnabled) {
            GradientDrawable badgeBg = new GradientDrawable();
            // Alpha 0x8C is 140 of 255, about 55% opaque black.
            badgeBg.setColor(0x8C000000);
            badgeBg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            playingBadge.setBackground(badgeBg);
            playingBadge.setVisibility(View.VISIBLE);
        }
        TextView titleText = findViewById(R.id.tv_player_title);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        titleText.setText(title != null ? title : "");

        findViewById(R.id.btn_player_back).setOnClickListener(v -> finish());

        // 裁剪：暂停原片 → 打开 TrimActivity。
        findViewById(R.id.btn_player_trim).setOnClickListener(v -> {
            // Pausing here stores the position, so onResume seeks back to it when the trim screen
            // returns.
            if (videoView != null && videoView.isPlaying()) {
                resumePositionMs = videoView.getCurrentPosition();
                videoView.pause();
            }
            TrimActivity.start(this, videoUri, null, title);
            // 不 finish：回来仍在原片（已暂停）。
        });
        // 帧：抽视频当前播放帧 → 单张图存相册。取帧 + 保存在后台线程，主线程只 toast。
        findViewById(R.id.btn_player_frame).setOnClickListener(v -> {
            AnalyticsClient.trackFrameExtract();
            saveCurrentFrame();
        });
        // 分享：暂停原片 → 走系统分享面板。
        findViewById(R.id.btn_player_share).setOnClickListener(v -> shareVideo(videoUri, title));

        videoView = findViewById(R.id.video_view);

        // 原生 MediaController 承载底部进度条。
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The next setup steps only register listeners; playback starts in the prepared callback.
        videoView.setVideoURI(videoUri);

        speedButton = findViewById(R.id.btn_player_speed);
        speedButton.setOnClickListener(v -> {
            // Modulo wraps the cycle: from 0.5x at index 4, (4 + 1) % 5 = 0, which is 1.0x.
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            applyPlaybackSpeed();
            scheduleTopBarHide();  // 操作倍速是「动作」，顺延顶部自动隐藏
        });

        // Seeks to any saved position, starts playback, reveals the speed button only now that
        // mediaPlayer exists, and re-applies the current speed.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(false);
            mediaPlayer = mp;
            if (resumePositionMs > 0) {
                videoView.seekTo(resumePositionMs);
            }
            videoView.start();
            // 视频就绪后才显示倍速按钮，并把当前倍速下发到播放器。
            speedButton.setVisibility(View.VISIBLE);
            applyPlaybackSpeed();
            scheduleTopBarHide();  // 约 3 秒后自动隐藏顶部条
        });
        // The session counts as started only when the first video frame renders; returning false
        // keeps the default info handling.
        videoView.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                playbackAnalytics.started();
            }
            return false;
        });
        videoView.setOnCompletionListener(mp -> {
            playbackAnalytics.finish("completed", videoView.getCurrentPosition());
            setTopBarVisible(true);   // 播放完成显示顶部条
        });
        // Records the last saved position, not the live one. Returning true marks the error as
        // handled, so VideoView shows no error dialog of its own.
        videoView.setOnErrorListener((mp, what, extra) -> {
            playbackAnalytics.finish("failed", resumePositionMs);
            Toast.makeText(this, "视频播放失败（" + what + "," + extra + "）",
                    Toast.LENGTH_SHORT).show();
            finish();
            return true;
        });

        // 点视频本体或空白处都切换顶部条显隐。
        videoView.setOnClickListener(v -> toggleTopBar());
        // Taps on the content root toggle the bar too, not just taps on the video.
        findViewById(android.R.id.content).setOnClickListener(v -> toggleTopBar());
    }

    /**
     * 分享当前视频：先暂停原片，再走统一的跨应用分享辅助（ACTION_SEND + 系统分享面板）。
     */
    private void shareVideo(Uri uri, String title) {
        if (videoView != null && videoView.isPlaying()) {
            resumePositionMs = videoView.getCurrentPosition();
            videoView.pause();
        }
        MediaShare.open(this, uri, title, "player", false);
    }

    /**
     * 把当前播放帧抽成图存到相册。需要旧版存储权限时先申请；暂停播放后在后台线程取帧 + 保存，
     * 主线程只 toast。
     */
    private void saveCurrentFrame() {
        // Does nothing before onCreate has set up the player and URI.
        if (videoView == null || sourceUri == null) return;
        // When legacy storage access is needed, the permission request is launched and this
        // returns; the result callback calls this method again.
        if (LegacyMediaStorage.needsPermission(this)) {
            legacyStorage.launch(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return;
        }
        // The position is read before pausing, and max guards against a negative value. For
        // example, 1500ms becomes 1,500,000µs for the retriever.
        final long posMs = Math.max(0, videoView.getCurrentPosition());
        final Uri uri = sourceUri;
        // 暂停并记下续播点。
        if (videoView.isPlaying()) {
            resumePositionMs = videoView.getCurrentPosition();
            videoView.pause();
        }
        Toast.makeText(this, "正在保存当前帧…", Toast.LENGTH_SHORT).show();
        // This export session is finished on the worker thread with success or failed.
        final MediaAnalytics.Export export = MediaAnalytics.export("frame", "1.0x", false, 1);
        new Thread(() -> {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            Bitmap frame = null;
            Object saved = null;
            boolean success = false;
            try {
                // Any exception below is swallowed and leaves success false, so it ends as a
                // failed export and a failure toast.
                r.setDataSource(this, uri);
                // getFrameAtTime 接受微秒；OPTION_CLOSEST 取最接近该时间点的帧。
                frame = r.getFrameAtTime(posMs * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null) {
                    saved = ImageStorage.save(this, frame, ImageStorage.buildName("帧"));
                    success = saved != null;
                }
            } catch (Exception ignored) { } finally {
                // The bitmap is recycled and the retriever released whether or not the save
                // worked.
                if (frame != null) frame.recycle();
                try { r.release(); } catch (Exception ignored) { }
            }
            export.finish(success ? "success" : "failed");
            final boolean ok = success;
            // The toast is posted back to the main thread and skipped if the activity is finishing
            // or already destroyed.
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, ok ? "已保存到相册（图片）" : "保存失败，无法读取该帧",
                        Toast.LENGTH_SHORT).show();
            });
        }, "jjlp-frame").start();
    }

    /** 把倍速应用到媒体播放器。失败则退回 1.0x。 */
    private void applyPlaybackSpeed() {
        // Does nothing before the player is prepared; the prepared callback calls this again with
        // the current index.
        if (mediaPlayer == null || speedButton == null) return;
        float speed = SPEEDS[speedIndex];
        speedButton.setText("倍速 " + SPEED_LABELS[speedIndex]);
        try {
            // 记下原本是否在播；设置速度后若原本未播则补回暂停态。
            boolean wasPlaying = videoView != null && videoView.isPlaying();
            // On MediaPlayer, setting a non-zero speed can start playback, which is why the paused
            // state is restored right after.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            if (!wasPlaying && videoView != null) {
                videoView.pause();
            }
        } catch (Exception e) {
            // 本机播放器不支持变速：回落 1.0x 并提示。
            speedIndex = 0;
            speedButton.setText("倍速 1.0x");
            Toast.makeText(this, "本机播放器不支持变速播放",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** 点视频：切换顶部控制条显隐；显示后约 3 秒自动隐藏。 */
    private void toggleTopBar() {
        // The bar becomes visible when it is currently anything other than VISIBLE; only then is
        // the bottom controller shown and the hide timer restarted.
        boolean visible = topBar.getVisibility() != View.VISIBLE;
        setTopBarVisible(visible);
        if (visible) {
            if (mediaController != null) mediaController.show();  // 同时显示底部播放条
            scheduleTopBarHide();
        }
    }

    private void setTopBarVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        if (topBar != null) topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void scheduleTopBarHide() {
        // Removing first leaves only one pending hide, so each action restarts the full 3-second
        // window.
        mainHandler.removeCallbacks(hideTopBar);
        mainHandler.postDelayed(hideTopBar, TOP_BAR_HIDE_DELAY_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 播放页可见时隐藏录制面板。
        panelWasVisible = RecorderPanelService.isPanelVisible();
        if (panelWasVisible) RecorderPanelService.setPanelHiddenForCapture(true);
    }

    @Override
    protected void onStop() {
        // 离开播放器后恢复录制面板。
        if (panelWasVisible) {
            RecorderPanelService.setPanelHiddenForCapture(false);
            panelWasVisible = false;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // 页面不可见时停止刷新状态标识。
        mainHandler.removeCallbacks(badgeTicker);
        // 离开时记位置 + 暂停。
        if (videoView != null) {
            // The position saved here is what onResume seeks back to.
            resumePositionMs = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 回到页面时定位到续播点。
        if (videoView != null && resumePositionMs > 0) {
            videoView.seekTo(resumePositionMs);
        }
        // 页面重新可见：立即刷一次状态并重挂定时器（onPause 已停）；仅开关打开时。
        if (badgeEnabled) {
            // Removing before posting keeps a single ticker chain even if onResume runs again
            // without a matching onPause.
            mainHandler.removeCallbacks(badgeTicker);
            mainHandler.post(badgeTicker);
        }
    }

    /** 刷新「正在播放 / 播放已暂停」标识：直接读 VideoView 的 isPlaying。 */
    private void updatePlayingBadge() {
        if (playingBadge == null || videoView == null) return;
        boolean playing = false;
        // A failure reading the state is shown as paused.
        try { playing = videoView.isPlaying(); } catch (Exception ignored) { }
        playingBadge.setText(playing ? "▶ 正在播放录像" : "❚❚ 播放已暂停");
    }

    @Override
    protected void onDestroy() {
        if (playbackAnalytics != null) {
            // Uses the last saved position, which onPause has already updated.
            playbackAnalytics.finish("exited", resumePositionMs);
        }
        // 清掉所有挂起的回调，防播放器销毁后仍持有回调泄漏。
        mainHandler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            // Stops playback, and nulling the field makes later guards that check videoView return
            // early.
            videoView.stopPlayback();
            videoView = null;
        }
        super.onDestroy();
    }
}
