/*
 * Shows the state of the overlay and notification permissions, lets the user request each one, and
 * opens the floating recorder in recording or screenshot mode. onResume calls refreshPermissions
 * every time the page returns, so a grant made in system settings shows up on return. The two
 * panel cards check only the overlay permission before starting RecorderPanelService.
 */
package com.brilelio.jjlp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.brilelio.jjlp.common.OverlayPermissionState;
import com.brilelio.jjlp.floating.RecorderPanelService;

/**
 * 首页「功能」页：先完成悬浮窗、通知两步授权，再点录屏 / 截图卡片打开对应模式的悬浮录制器。
 */
public class RecordFragment extends Fragment {

    /**
     * View references bound in onViewCreated and then updated by refreshPermissions and showState.
     */
    private View permissionCard;
    private TextView overlayState;
    private TextView notificationState;
    private TextView readyState;
    private View overlayButton;
    private View notificationButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_record, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        permissionCard = view.findViewById(R.id.card_permission_step);
        overlayState = view.findViewById(R.id.tv_overlay_state);
        notificationState = view.findViewById(R.id.tv_notification_state);
        readyState = view.findViewById(R.id.tv_ready_state);
        overlayButton = view.findViewById(R.id.btn_overlay_permission);
        notificationButton = view.findViewById(R.id.btn_notification_permission);

        overlayButton.setOnClickListener(v -> requestOverlayPermission());
        notificationButton.setOnClickListener(v -> {
            // The request is tracked before the requester runs, whether or not a system prompt
            // actually appears.
            AnalyticsClient.trackPermissionRequest("notification", "record_tab");
            NotificationPermissionRequester.requestIfNeeded(getActivity());
        });
        // 手动重查两项授权。
        view.findViewById(R.id.btn_refresh_permissions).setOnClickListener(v -> refreshPermissions());
        view.findViewById(R.id.card_recorder).setOnClickListener(v -> openPanel(false));
        view.findViewById(R.id.card_screenshot).setOnClickListener(v -> openPanel(true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated has bound the views, and again each time the user comes back
        // from a settings screen.
        refreshPermissions();
    }

    private void openPanel(boolean screenshotMode) {
        // Without overlay permission the panel service would only stop itself, so the user is
        // sent to grant it first.
        if (!OverlayPermissionState.canDrawOverlays(requireContext())) {
            Toast.makeText(requireContext(), "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show();
            requestOverlayPermission();
            return;
        }
        RecorderPanelService.showWithMode(requireContext(), screenshotMode);
    }

    private void requestOverlayPermission() {
        AnalyticsClient.trackPermissionRequest("overlay", "record_tab");
        try {
            // The package: URI points the overlay settings screen at this app's own entry.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().getPackageName())));
        } catch (Exception e) {
            // Reached when starting the settings screen throws, for example when no activity
            // handles the intent; the user is told to grant the permission by hand instead.
            Toast.makeText(requireContext(), "请在系统设置中允许本应用显示悬浮窗",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 两步授权的状态；都已完成时收起授权卡片，显示就绪提示。 */
    private void refreshPermissions() {
        boolean overlay = OverlayPermissionState.canDrawOverlays(requireContext());
        boolean notification = NotificationManagerCompat.from(requireContext())
                .areNotificationsEnabled();
        showState(overlayState, overlayButton, overlay);
        showState(notificationState, notificationButton, notification);
        // Both flags must be true to hide the card. With either missing, the card stays and the
        // ready hint hides; for example, overlay granted with notifications off shows the card
        // with only the notification button.
        permissionCard.setVisibility(overlay && notification ? View.GONE : View.VISIBLE);
        readyState.setVisibility(overlay && notification ? View.VISIBLE : View.GONE);
    }

    private void showState(TextView state, View button, boolean granted) {
        state.setText(granted ? "已开启" : "未开启");
        state.setBackgroundResource(granted ? R.drawable.bg_status_ok : R.drawable.bg_status_warning);
        state.setTextColor(requireContext().getColor(granted ? R.color.success : R.color.warning));
        // A granted step hides its request button, so only missing permissions offer one.
        button.setVisibility(granted ? View.GONE : View.VISIBLE);
    }
}
