/*
 * Lets the volume keys stop an active screen recording. The service stores itself as the static
 * instance when connected, and applyFilteringState switches key filtering on or off from
 * RecordPrefs, both at connect and whenever setVolumeStopEnabled runs. A volume key down during a
 * recording stops ScreenRecordService, and that press, with its repeats and release, is swallowed.
 * When the service is interrupted or destroyed mid-recording, the floating panel's stop fallback
 * is shown instead.
 */
package com.brilelio.jjlp.record;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.brilelio.jjlp.floating.RecorderPanelService;

import java.util.List;

public final class VolumeStopAccessibilityService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy; volatile so static callers on other
     * threads see the current connection.
     */
    private static volatile VolumeStopAccessibilityService instance;

    /**
     * Identify the one press being swallowed: a code of 0 means none, and repeats and the release
     * share the press's down time.
     */
    private int consumedKeyCode = 0;
    private long consumedDownTime;

    /**
     * Reads the system's enabled-service list, matching this package and class, so it can be true
     * before the service has connected.
     */
    public static boolean isEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager == null || !manager.isEnabled()) return false;
        List<AccessibilityServiceInfo> servicesInfo = manager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        String packageName = context.getPackageName();
        String serviceName = VolumeStopAccessibilityService.class.getName();
        for (AccessibilityServiceInfo serviceInfo : servicesInfo) {
            if (serviceInfo.getResolveInfo() == null || serviceInfo.getResolveInfo().serviceInfo == null) continue;
            if (packageName.equals(serviceInfo.getResolveInfo().serviceInfo.packageName)
                    && serviceName.equals(serviceInfo.getResolveInfo().serviceInfo.name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnected() {
        return instance != null;
    }

    /**
     * Saves the preference first, since applyFilteringState reads it back.
     */
    public static void setVolumeStopEnabled(Context context, boolean enabled) {
        RecordPrefs.setVolumeKeyStopEnabled(context, enabled);
        VolumeStopAccessibilityService service = instance;
        if (service != null) service.applyFilteringState();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        applyFilteringState();
    }

    private void applyFilteringState() {
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo == null) return;
        if (RecordPrefs.isVolumeKeyStopEnabled(this)) {
            serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        } else {
            // Key events stop arriving once filtering is off, so any pending swallow is dropped
            // rather than left to match later.
            serviceInfo.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
            consumedKeyCode = 0;
            consumedDownTime = 0L;
        }
        setServiceInfo(serviceInfo);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // This service only filters input events.
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        if (event == null) return false;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
        // Repeats and the release of the press that stopped recording are swallowed too; the
        // release ends the match.
        if (keyCode == consumedKeyCode && event.getDownTime() == consumedDownTime) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                consumedKeyCode = 0;
                consumedDownTime = 0L;
            }
            return true;
        }
        // Any new down replaces the previous press, so state whose release was never seen cannot
        // linger.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            consumedKeyCode = 0;
            consumedDownTime = 0L;
        }
        // Only a fresh down while enabled and recording triggers the stop; other events are left
        // unconsumed for normal volume handling.
        if (!RecordPrefs.isVolumeKeyStopEnabled(this) || !RecordingStateBus.isRecording()
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        consumedKeyCode = keyCode;
        consumedDownTime = event.getDownTime();
        ScreenRecordService.stop(this);
        return true;
    }

    @Override
    public void onInterrupt() {
        revealFallbackIfRecording();
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        revealFallbackIfRecording();
        super.onDestroy();
    }

    /**
     * Without this service the volume stop no longer works, so a panel-based stop is offered while
     * recording.
     */
    private void revealFallbackIfRecording() {
        if (RecordingStateBus.isRecording()) RecorderPanelService.showStopFallback(this);
    }
}
