/*
 * Screen that previews a video between two draggable range handles and saves that span as a new
 * video, optionally with a voice preset and a playback speed. The source arrives as a Uri or a
 * path through start(). VideoView reports the duration to the range bar, and range changes seek
 * the preview. A ticker on the main handler stops playback at the end handle. save runs
 * VideoTrimmer on a background thread, posts progress and the result back to the main handler, and
 * onTrimFinished resets the saving flag that blocks preview and the pickers. While the screen is
 * started, the floating recorder panel is hidden and restored afterwards.
 */
package com.brilelio.jjlp.trim;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjlp.MainActivity;
import com.brilelio.jjlp.R;
import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.analytics.MediaAnalytics;
import com.brilelio.jjlp.floating.RecorderPanelService;
import com.brilelio.jjlp.record.LegacyMediaStorage;
import com.brilelio.jjlp.voice.VoicePreset;
import com.brilelio.jjlp.voice.VoiceSample;

import java.io.File;
import java.util.Locale;

/**
 * 视频剪辑页。
 *
 * <p>包含 {@link TrimRangeBar} 双滑杆与基于 {@link VideoView} 的区间预览；可选变声与变速，
 * 试听通过 {@link VoiceSample} 播放；页面可见时临时收起面板悬浮窗。原视频不被改动。</p>
 */
public class TrimActivity extends AppCompatActivity {

    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_NAME = "name";

    /** 旧版存储下保存到相册所需的存储权限回调码。 */
    private static final int REQUEST_LEGACY_STORAGE = 3001;

    /** 变速挡位（播放速度倍率：小于 1 即慢放）。索引对应 {@link #speedIndex}。 */
    private static final double[] SPEEDS = {0.5, 0.75, 1.0, 1.5, 2.0};
    /**
     * Must stay the same length and order as SPEEDS, because speedIndex indexes both arrays and
     * the dialog's checked item is that index.
     */
    private static final String[] SPEED_LABELS =
            {"0.5 倍（慢放）", "0.75 倍", "原速", "1.5 倍", "2 倍（快放）"};

    public static void start(Context context, Uri uri,
                             String path, String displayName) {
        context.startActivity(new Intent(context, TrimActivity.class)
                .putExtra(EXTRA_URI, uri)
                .putExtra(EXTRA_PATH, path)
                .putExtra(EXTRA_NAME, displayName));
    }

    /**
     * All UI work from the trim thread and the preview ticker goes through this main-looper
     * handler, so onDestroy can drop every pending post at once.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VoiceSample voiceSample = new VoiceSample();

    private Uri sourceUri;
    private String sourcePath;
    private String sourceName;

    private TextView startLabel;
    private TextView endLabel;
    private TextView rangeLabel;
    private TextView saveButton;
    private TextView playHint;
    private TrimRangeBar rangeBar;
    private VideoView videoView;
    private TextView voiceButton;
    private TextView speedButton;
    private TextView hintLabel;

    private VideoTrimmer trimmer;
    /** 剪辑时应用的变声预设。 */
    private VoicePreset voicePreset = VoicePreset.byId(VoicePreset.ID_NONE);
    /** 当前选中的速度挡位在 {@link #SPEEDS} 中的索引；默认原速。 */
    private int speedIndex = 2;
    /**
     * Set once the player is prepared. While it is still 0, startPreview and save return
     * immediately.
     */
    private long durationMs;
    /**
     * True from the start of save until onTrimFinished runs. It blocks preview, both pickers and
     * repeat saves, and makes late progress posts do nothing.
     */
    private boolean saving;
    /**
     * Records whether onStart hid the panel, so onStop restores only what this screen hid.
     */
    private boolean panelWasVisible;

    /** 轮询预览进度，到达保留区间终点时自动暂停。 */
    private final Runnable previewTicker = new Runnable() {
        @Override
        public void run() {
            if (videoView == null) return;
            // Checked every 100 ms, so playback can run up to about 100 ms past the end handle
            // before it pauses. The ticker stops rescheduling once it pauses or the view is
            // released.
            if (videoView.isPlaying() && videoView.getCurrentPosition() >= rangeBar.getEndMs()) {
                pausePreview();
                return;
            }
            mainHandler.postDelayed(this, 100L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        sourceUri = getIntent().getParcelableExtra(EXTRA_URI);
        sourcePath = getIntent().getStringExtra(EXTRA_PATH);
        sourceName = getIntent().getStringExtra(EXTRA_NAME);
        // Without either source there is nothing to load, so the screen closes at once.
        if (sourceUri == null && sourcePath == null) {
            finish();
            return;
        }

        TextView title = findViewById(R.id.tv_trim_title);
        title.setText(sourceName == null ? "剪辑" : sourceName);
        findViewById(R.id.btn_trim_back).setOnClickListener(v -> finish());

        startLabel = findViewById(R.id.tv_trim_start);
        endLabel = findViewById(R.id.tv_trim_end);
        rangeLabel = findViewById(R.id.tv_trim_range);
        saveButton = findViewById(R.id.btn_trim_save);
        playHint = findViewById(R.id.tv_trim_play_hint);
        rangeBar = findViewById(R.id.trim_range_bar);
        videoView = findViewById(R.id.trim_video_view);
        voiceButton = findViewById(R.id.btn_trim_voice);
        speedButton = findViewById(R.id.btn_trim_speed);
        hintLabel = findViewById(R.id.tv_trim_hint);

        voiceButton.setOnClickListener(v -> showVoicePicker());
        speedButton.setOnClickListener(v -> showSpeedPicker());
        updateVoiceLabel();

        // The content Uri is preferred, and the path is wrapped as a file Uri only when no Uri was
        // passed.
        videoView.setVideoURI(sourceUri != null ? sourceUri : Uri.fromFile(new File(sourcePath)));
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(false);
            durationMs = mp.getDuration();
            // A non-positive duration would give the range bar an empty span, so the screen closes
            // instead.
            if (durationMs <= 0) {
                Toast.makeText(this, "无法读取视频时长", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            rangeBar.setDuration(durationMs);
            refreshLabels();
            // 定位到开头，显示首帧
            videoView.seekTo(1);
        });
        videoView.setOnCompletionListener(mp -> pausePreview());
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and only the toast and finish happen.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(this, "视频加载失败（" + what + "," + extra + "）",
                    Toast.LENGTH_SHORT).show();
            finish();
            return true;
        });

        View.OnClickListener togglePlay = v -> {
            if (videoView.isPlaying()) {
                pausePreview();
            } else {
                startPreview();
            }
        };
        videoView.setOnClickListener(togglePlay);
        playHint.setOnClickListener(togglePlay);

        rangeBar.setListener((start, end, draggingStart, released) -> {
            // 拖动时暂停预览，把画面钉到被拖动的那只手柄上
            pausePreview();
            // The frame follows whichever handle is being dragged. When draggingStart is not set,
            // it goes to the end handle.
            videoView.seekTo((int) (draggingStart ? start : end));
            // Labels are recomputed on every move, which also re-evaluates whether Save is
            // enabled.
            refreshLabels();
        });
        saveButton.setOnClickListener(v -> save());
    }

    private void startPreview() {
        // Ignored until the player is prepared and while a save runs.
        if (saving || durationMs <= 0) return;
        long pos = videoView.getCurrentPosition();
        // A position outside the kept span restarts playback at the start handle. For example,
        // with start 5000, end 12000 and the position at 12000 after an auto-pause, it seeks to
        // 5000.
        if (pos < rangeBar.getStartMs() || pos >= rangeBar.getEndMs()) {
            videoView.seekTo((int) rangeBar.getStartMs());
        }
        videoView.start();
        playHint.setVisibility(View.GONE);
        // Removing before posting keeps a single ticker running even when play is tapped
        // repeatedly.
        mainHandler.removeCallbacks(previewTicker);
        mainHandler.post(previewTicker);
    }

    /**
     * Null checks cover calls after onDestroy has cleared videoView, such as a range callback or a
     * completion event arriving late.
     */
    private void pausePreview() {
        mainHandler.removeCallbacks(previewTicker);
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        if (playHint != null) playHint.setVisibility(View.VISIBLE);
    }

    private void refreshLabels() {
        long s = rangeBar.getStartMs();
        long e = rangeBar.getEndMs();
        startLabel.setText(formatTime(s));
        endLabel.setText(formatTime(e));
        rangeLabel.setText("保留 " + formatTime(e - s));
        // When the handles cover the whole video (start 0, end at the full duration), Save stays
        // disabled because nothing would be cut.
        boolean wholeVideo = s <= 0 && e >= durationMs;
        saveButton.setEnabled(!wholeVideo && !saving);
        saveButton.setAlpha(saveButton.isEnabled() ? 1f : 0.6f);
    }

    // ---------- 变声 ----------

    private void showVoicePicker() {
        // Presets are not changeable during a save, since the running trim already captured the
        // preset.
        if (saving) return;
        VoicePreset[] all = VoicePreset.all();
        float density = getResources().getDisplayMetrics().density;

        // 每行左侧单选标记 + 名称 + 「试听」，点行 = 选中并应用，点试听 = 只试听。
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, Math.round(8 * density), 0, Math.round(8 * density));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog)
                .setTitle("剪辑时变声")
                .setView(scroll)
                .setNegativeButton("取消", null)
                .create();

        for (VoicePreset p : all) {
            // The current choice is matched by id, so a preset from byId and the same entry in
            // all() both count as selected.
            boolean selected = p.id.equals(voicePreset.id);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(20 * density), Math.round(10 * density),
                    Math.round(12 * density), Math.round(10 * density));
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
            row.setBackgroundResource(tv.resourceId);

            // 左侧单选标记
            TextView mark = new TextView(this);
            mark.setText(selected ? "●" : "○");
            mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mark.setTextColor(getColor(selected ? R.color.accent : R.color.text_hint));
            row.addView(mark);

            // 名称 + 一行说明
            TextView text = new TextView(this);
            text.setText(p.displayName + " · " + p.hint);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setTextColor(getColor(selected ? R.color.accent : R.color.text_primary));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginStart(Math.round(12 * density));
            row.addView(text, lp);

            // 「试听」按钮：只播放样本，不选中、不关对话框
            TextView preview = new TextView(this);
            preview.setText("试听");
            preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            preview.setTextColor(getColor(R.color.accent));
            preview.setPadding(Math.round(10 * density), Math.round(6 * density),
                    Math.round(10 * density), Math.round(6 * density));
            preview.setBackgroundResource(R.drawable.bg_voice_preview_chip);
            // Tapping 试听 only plays a sample: it neither changes voicePreset nor dismisses the
            // dialog.
            preview.setOnClickListener(vv -> previewPreset(p));
            row.addView(preview);

            // 整行点击：选中该项并应用，关闭对话框
            row.setOnClickListener(vv -> {
                // The row listener captures the dialog built above, which is why the dialog is
                // created before the rows.
                voicePreset = p;
                updateVoiceLabel();
                dialog.dismiss();
            });
            list.addView(row,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // 关闭面板时停止试听
        dialog.setOnDismissListener(di -> voiceSample.cancel());
        dialog.show();
    }

    /**
     * Only failures are surfaced. Preparing, playing and finished states change nothing on this
     * screen.
     */
    private void previewPreset(VoicePreset preset) {
        voiceSample.play(this, preset, new VoiceSample.Listener() {
            @Override
            public void onPreparing() {
            }

            @Override
            public void onPlaying() {
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(TrimActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ---------- 速度 ----------

    private void showSpeedPicker() {
        if (saving) return;
        new AlertDialog.Builder(this, R.style.AppLightMaterialDialog)
                .setTitle("播放速度")
                .setSingleChoiceItems(SPEED_LABELS, speedIndex, (d, which) -> {
                    // which is the tapped label's position, and it is valid in SPEEDS because both
                    // arrays line up.
                    speedIndex = which;
                    updateVoiceLabel();
                    d.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private double currentSpeed() {
        return SPEEDS[speedIndex];
    }

    private void updateVoiceLabel() {
        voiceButton.setText("变声：" + voicePreset.displayName);
        speedButton.setText("速度：" + SPEED_LABELS[speedIndex]);
        // Any non-noop voice or a speed other than 1.0 means the audio must be re-encoded, so the
        // hint switches to the slower-save text.
        boolean touched = !voicePreset.isNoop() || currentSpeed() != 1.0;
        hintLabel.setText(touched
                ? "不改动原视频 · 需重编码音轨，比原样保存慢；画面仍是无损拷贝"
                : "不改动原视频 · 起点按关键帧对齐，误差最多 1 秒");
    }

    // ---------- 保存 ----------

    private void save() {
        if (saving || durationMs <= 0) return;

        // On storage that needs runtime permission, save stops here and onRequestPermissionsResult
        // calls save again once the permission is granted.
        if (LegacyMediaStorage.needsPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_LEGACY_STORAGE);
            return;
        }

        // Set before any other work so a second tap or a picker cannot start during this save.
        saving = true;
        String speedLabel = SPEED_LABELS[speedIndex];
        boolean voiceChanged = !voicePreset.isNoop();
        AnalyticsClient.trackTrimSave(speedLabel, !voicePreset.isNoop());
        final MediaAnalytics.Export analytics = MediaAnalytics.export("trim", speedLabel, voiceChanged, 1);
        pausePreview();
        saveButton.setEnabled(false);
        saveButton.setText("正在保存…");

        // Start, end, preset and speed are copied into finals so later UI changes cannot alter the
        // running trim.
        final long s = rangeBar.getStartMs();
        final long e = rangeBar.getEndMs();
        // The field copy lets onDestroy cancel this trimmer. The local copy keeps the background
        // thread on the same instance after the field is cleared.
        final VideoTrimmer trimmer = this.trimmer = new VideoTrimmer();
        final VoicePreset preset = voicePreset;
        final double speed = currentSpeed();
        new Thread(() -> {
            VideoTrimmer.Result result;
            try {
                result = trimmer.trim(this, sourceUri, sourcePath, sourceName, s, e, preset, speed,
                        p -> mainHandler.post(() -> {
                            if (!saving) return;
                            saveButton.setText(String.format(Locale.getDefault(),
                                    "正在保存… %d%%", (int) (p * 100)));
                        }));
            } catch (Throwable t) {
                // A thrown error is recorded as cancelled or failed before it is rethrown. In that
                // case no result is posted to onTrimFinished.
                analytics.finish(trimmer.isCancelled() ? "cancelled" : "failed");
                throw t;
            }
            String outcome;
            // A null result is split by the cancel flag, so user cancellation and real failure are
            // recorded as different outcomes.
            if (result != null) {
                outcome = "success";
            } else if (trimmer.isCancelled()) {
                outcome = "cancelled";
            } else {
                outcome = "failed";
            }
            analytics.finish(outcome);
            VideoTrimmer.Result finalResult = result;
            mainHandler.post(() -> onTrimFinished(finalResult));
        }, "jjlp-trim").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LEGACY_STORAGE) return;
        // This re-checks the permission state instead of reading grantResults, and retries save
        // only when no permission is still missing.
        if (!LegacyMediaStorage.needsPermission(this)) {
            save();
        } else {
            Toast.makeText(this, "Android 7～9 需要存储权限，才能把剪辑保存到系统相册",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void onTrimFinished(VideoTrimmer.Result result) {
        saving = false;
        trimmer = null;
        // The saving flag and trimmer are reset first, so the state is consistent even when the
        // screen is already going away and no UI is touched.
        if (isFinishing() || isDestroyed()) return;
        if (result != null) {
            Toast.makeText(this, "已保存到相册：" + result.displayName, Toast.LENGTH_LONG).show();
            // 回到 MainActivity 并切到回放页
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("show_tab", "playback")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        } else {
            Toast.makeText(this, "保存失败，原视频未受影响", Toast.LENGTH_SHORT).show();
            // This restores the idle button text, and refreshLabels then re-enables Save according
            // to the range.
            saveButton.setText("保存为新视频");
            refreshLabels();
        }
    }

    /**
     * Seconds are truncated, and hours appear only from 60 minutes. For example, 65000 ms gives
     * "01:05" and 3725000 ms gives 3725 s, which is 62 min 5 s, shown as "1:02:05".
     */
    private static String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        if (minutes >= 60) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d",
                    minutes / 60, minutes % 60, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    // ---------- 面板联动 ----------

    @Override
    protected void onStart() {
        super.onStart();
        // The panel is hidden only if it was visible, and the flag remembers that for onStop.
        panelWasVisible = RecorderPanelService.isPanelVisible();
        if (panelWasVisible) RecorderPanelService.setPanelHiddenForCapture(true);
    }

    @Override
    protected void onStop() {
        if (panelWasVisible) {
            RecorderPanelService.setPanelHiddenForCapture(false);
            panelWasVisible = false;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops playback and the ticker, and shows the play hint again.
        pausePreview();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This drops the preview ticker and any queued progress or result posts from the trim
        // thread, so none run against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        voiceSample.cancel();
        if (trimmer != null) {
            // Cancelling lets the background trim stop early. Its result post, if any, was removed
            // above or is skipped by the isDestroyed check.
            trimmer.cancel();
            trimmer = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            // Clearing the view makes the ticker and pausePreview return early if anything still
            // calls them.
            videoView = null;
        }
        super.onDestroy();
    }
}
