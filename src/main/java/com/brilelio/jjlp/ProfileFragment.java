/*
 * The profile tab inflates its layout and fills three stats: total recordings from RecordPrefs,
 * days of use, and a video count. Days of use come from a first-use time that is reconciled with
 * the package install time and saved back. The video count is computed by RecordingRepository on a
 * single background thread and posted to the UI thread. onViewCreated must run first because it
 * assigns prefs and the views that updateStats reads, which is why onResume checks prefs before
 * refreshing. The rows open app pages, feedback, another app or its market page, and an exit
 * dialog that calls finishAffinity.
 */
package com.brilelio.jjlp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.MarketUtils;
import com.brilelio.jjlp.playback.RecordingRepository;
import com.brilelio.jjlp.record.RecordPrefs;
import com.brilelio.jjlp.record.RecordingStateBus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 我的页
 */
public class ProfileFragment extends Fragment {
    private static final String LDQ_PACKAGE = "com.brilelio.ldqds";

    private SharedPreferences prefs;
    private TextView totalRecordings;
    private TextView useDays;
    private TextView videoCount;
    /**
     * Assigned late in onViewCreated, so it stays null until then; refreshLdqAction checks for
     * that.
     */
    private TextView ldqAction;

    /** 录制数量统计放后台线程，避免阻塞 UI */
    private final ExecutorService statsExecutor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater,
             ViewGroup container,
             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view,
             Bundle savedInstanceState) {
        prefs = RecordPrefs.get(requireContext());
        totalRecordings = view.findViewById(R.id.tv_total_recordings);
        videoCount = view.findViewById(R.id.tv_video_count);
        useDays = view.findViewById(R.id.tv_use_days);

        bindVersion(view);
        updateStats();

        view.findViewById(R.id.item_settings).setOnClickListener(v ->
                startActivity(AppPageActivity.createIntent(requireContext(), "settings")));

        view.findViewById(R.id.item_about).setOnClickListener(v ->
                startActivity(AppPageActivity.createIntent(requireContext(), "about")));

        view.findViewById(R.id.item_feedback).setOnClickListener(v ->
                FeedbackHelper.show(requireContext()));

        ldqAction = view.findViewById(R.id.tv_ldq_action);
        view.findViewById(R.id.item_ldq).setOnClickListener(v -> openLiandianqi());
        view.findViewById(R.id.btn_exit_app).setOnClickListener(v -> confirmExit());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (prefs != null) {
            updateStats();
        }
        refreshLdqAction();
    }

    private void refreshLdqAction() {
        if (ldqAction == null || !isAdded()) {
            return;
        }
        ldqAction.setText(MarketUtils.isInstalled(requireContext(), LDQ_PACKAGE) ? "打开" : "去看看");
    }

    private void openLiandianqi() {
        if (!isAdded()) {
            return;
        }
        Context context = requireContext();
        boolean installed = MarketUtils.isInstalled(context, LDQ_PACKAGE);
        // Tracking runs inside a catch of Throwable so that a failing analytics call cannot stop
        // the launch below.
        try {
            Map<String, Object> analyticsParams = new HashMap<>();
            analyticsParams.put("source", "profile");
            analyticsParams.put("installed", installed);
            AnalyticsClient.track("recommend_ldq_click", "feature", analyticsParams);
        } catch (Throwable ignored) { }
        // Falls back to the market detail page when the app is not installed or when launchApp
        // reports failure.
        if (installed && MarketUtils.launchApp(context, LDQ_PACKAGE)) {
            return;
        }
        MarketUtils.launchDetail(context, LDQ_PACKAGE);
    }

    private void confirmExit() {
        // While a recording is active, the message warns that exiting does not stop it.
        String message = RecordingStateBus.isRecording()
                ? "正在录制中，退出应用不会停止录制（可用通知栏停止）。确定退出吗？"
                : "确定退出极简录屏吗？";
        new AlertDialog.Builder(requireContext(), R.style.AppLightMaterialDialog)
                .setTitle("退出应用")
                .setMessage(message)
                .setPositiveButton("退出", (dialog, which) -> requireActivity().finishAffinity())
                .setNegativeButton("取消", null)
                .show();
    }

    private void bindVersion(View view) {
        // This literal is shown only when the package lookup throws.
        String version = "1.2.8";
        try {
            PackageInfo pi = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception ignored) {
        }
        ((TextView) view.findViewById(R.id.tv_version)).setText("v" + version);
        ((TextView) view.findViewById(R.id.tv_version_info)).setText("极简录屏 v" + version);
    }

    private void updateStats() {
        totalRecordings.setText(String.valueOf(prefs.getLong("total_recordings", 0)));
        long firstUse = resolveFirstUseTime();
        // Whole elapsed days plus one, never below 1. For example, a first use 36 hours ago gives
        // 129600000 / 86400000 = 1, plus 1 = 2, and a first use earlier today gives 1.
        long days = Math.max(1, (System.currentTimeMillis() - firstUse) / (24L * 60 * 60 * 1000) + 1);
        useDays.setText(String.valueOf(days));
        // The application context is taken on the calling thread, because requireContext throws
        // once the fragment is detached and the task may run later.
        Context appCtx = requireContext().getApplicationContext();
        statsExecutor.execute(() -> {
            int count = new RecordingRepository(appCtx).count();
            // The count may finish after the fragment is detached; skip the UI update then. The
            // activity is read once, as the fragment can detach between a check and a second read.
            Activity activity = getActivity();
            if (activity == null || videoCount == null) {
                return;
            }
            activity.runOnUiThread(() -> videoCount.setText(String.valueOf(count)));
        });
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running count and drops any queued ones, so no count outlives
        // the fragment.
        statsExecutor.shutdownNow();
        super.onDestroy();
    }

    private long resolveFirstUseTime() {
        long saved = prefs.getLong("first_use_time", 0L);
        long installedAt = 0L;
        try {
            PackageInfo packageInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            installedAt = packageInfo.firstInstallTime;
        } catch (Exception ignored) {
        }

        long now = System.currentTimeMillis();
        // Without an install time, the saved value is used, or now if nothing is saved.
        long firstUse = saved > 0 ? saved : now;
        if (installedAt > 0) {
            // The earlier of the saved and install times wins. For example, saved 100 and
            // installed 50 gives 50.
            firstUse = saved > 0 ? Math.min(saved, installedAt) : installedAt;
        }
        // A zero or future time is clamped to now, so the day count in updateStats never goes
        // negative.
        if (firstUse <= 0 || firstUse > now) {
            firstUse = now;
        }
        // Writes only when the value changed, so the first call stores it and later calls skip the
        // edit.
        if (saved != firstUse) {
            prefs.edit().putLong("first_use_time", firstUse).apply();
        }
        return firstUse;
    }
}
