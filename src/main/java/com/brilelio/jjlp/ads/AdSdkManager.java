/*
 * Gates and runs one shared start-up of the TTAdSdk ad SDK, then reports the result to every
 * waiting caller on the main thread. `init` first checks that ads are enabled for the build and
 * that analytics consent was given, then returns at once if the SDK already reports success.
 * Otherwise it queues the callback in `pendingCallbacks`, and only the caller that flips
 * `initializing` runs `TTAdSdk.init` and `start`. The start callback sets the flags and drains the
 * queue. `appContext` is captured before init because the privacy controller's `getAndroidId`
 * reads it later.
 */
package com.brilelio.jjlp.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.brilelio.jjlp.AnalyticsConsentManager;
import com.brilelio.jjlp.common.AndroidIdCache;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GroMore SDK 统一初始化管理器。
 * <p>
 * 提供线程安全的初始化逻辑：第一次调用时执行 init + start，
 * 后续调用直接返回已有结果，避免重复初始化。
 */
public final class AdSdkManager {

    private static final String TAG = "JJLP.AdSdk";

    static final String APP_ID = "YOUR_PANGLE_APP_ID";

    private static final AdSdkManager INSTANCE = new AdSdkManager();

    /**
     * Set true on start success or when the SDK's own flag already reports success, and reset to
     * false on failure.
     */
    private volatile boolean sdkInited = false;
    /**
     * Only set true while holding the `pendingCallbacks` lock; cleared in the start callbacks, so
     * a failed start lets a later `init` call try again.
     */
    private volatile boolean initializing = false;
    private volatile Context appContext;
    /**
     * Doubles as the lock for `initializing`; holds callbacks waiting for the start that is in
     * flight.
     */
    private final List<InitCallback> pendingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface InitCallback {
        void onSuccess();
        void onFail(String msg);
    }

    private AdSdkManager() {}

    public static AdSdkManager getInstance() {
        return INSTANCE;
    }

    public boolean isInited() {
        return sdkInited;
    }

    /**
     * 初始化 SDK。多次调用安全，只会执行一次真正的 init + start。
     * 回调会在主线程执行。
     */
    public void init(Context ctx, InitCallback callback) {
        // Each gate fails fast without touching the SDK or queuing the callback, so a null
        // callback means the call does nothing at all.
        if (!AdIds.isEnabled(ctx)) {
            if (callback != null) dispatchOnMain(() -> callback.onFail("ads_disabled_for_this_build"));
            return;
        }

        if (!AnalyticsConsentManager.hasConsent(ctx)) {
            if (callback != null) dispatchOnMain(() -> callback.onFail("privacy_not_accepted"));
            return;
        }

        // Also trusts `TTAdSdk.isInitSuccess()`, so a local flag that is still false does not
        // cause a second init.
        if (sdkInited || TTAdSdk.isInitSuccess()) {
            sdkInited = true;
            if (callback != null) dispatchOnMain(callback::onSuccess);
            return;
        }

        // Example: calls A then B arrive before `start` answers; A queues its callback and sets
        // `initializing`, B only queues and returns, and on success both are drained and each is
        // notified once.
        synchronized (pendingCallbacks) {
            if (callback != null) pendingCallbacks.add(callback);
            if (initializing) return;
            initializing = true;
        }

        // The application context is kept instead of the caller's context, so no Activity is held
        // by this singleton.
        appContext = ctx.getApplicationContext();
        try {
            // Any Throwable is swallowed so that a missing or failing class in that library cannot
            // stop the SDK init below.
            GlobalSetting.setAgreeReadAndroidId(false);
        } catch (Throwable ignored) {
        }
        TTAdSdk.init(appContext, buildConfig());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                // Flags are set before notifying, so callbacks that call `isInited()` already see
                // the final state.
                sdkInited = true;
                initializing = false;
                notifySuccess();
            }

            @Override
            public void fail(int code, String msg) {
                sdkInited = false;
                initializing = false;
                Log.w(TAG, "TTAdSdk start failed: " + code + ", " + msg);
                notifyFail(msg);
            }
        });
    }

    private void notifySuccess() {
        for (InitCallback cb : drainCallbacks()) dispatchOnMain(cb::onSuccess);
    }

    private void notifyFail(String msg) {
        for (InitCallback cb : drainCallbacks()) dispatchOnMain(() -> cb.onFail(msg));
    }

    /**
     * Runs inline when already on the main looper; otherwise posts, so callbacks never run on the
     * SDK's callback thread.
     */
    private void dispatchOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Copying and clearing under the lock makes each queued callback fire only once, and lets
     * callbacks run without holding the lock.
     */
    private List<InitCallback> drainCallbacks() {
        synchronized (pendingCallbacks) {
            if (pendingCallbacks.isEmpty()) return Collections.emptyList();
            ArrayList<InitCallback> copy = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            return copy;
        }
    }

    /** 穿山甲 TTAdSdk 初始化配置：开启聚合 + 隐私控制器。*/
    private TTAdConfig buildConfig() {
        // Mediation is on, debug is off, multi-process is off, and notifications are not allowed;
        // privacy decisions come from the controller below.
        return new TTAdConfig.Builder()
                .appId(APP_ID)
                .appName("\u6781\u7b80\u5f55\u5c4f")
                .useMediation(true)
                .debug(false)
                .themeStatus(0)
                .supportMultiProcess(false)
                .allowShowNotify(false)
                .customController(buildPrivacyController())
                .build();
    }

    /**
     * 隐私控制器：显式禁用位置、电话状态、WiFi、存储、录音等权限能力；
     * Android ID 仅从本地缓存提供。
     */
    private TTCustomController buildPrivacyController() {
        // Every device-capability flag returns false; the Android ID is supplied only through
        // `AndroidIdCache`, using the `appContext` set in `init`.
        return new TTCustomController() {
            @Override public boolean isCanUseWifiState() { return false; }
            @Override public boolean isCanUseWriteExternal() { return false; }
            @Override public boolean isCanUseAndroidId() { return false; }
            @Override public String getAndroidId() {
                return AndroidIdCache.get(appContext);
            }
            @Override public boolean isCanUsePhoneState() { return false; }
            @Override public boolean isCanUseLocation() { return false; }
            @Override public boolean isCanUseMessage() { return false; }
            @Override public boolean isCanUsePermissionRecordAudio() { return false; }

            @Override
            public Map<String, Object> userPrivacyConfig() {
                // A new map is built on each call, so the SDK cannot change shared state through
                // it.
                Map<String, Object> config = new HashMap<>();
                config.put("motion_info", "0");
                return config;
            }

            @Override
            public IMediationPrivacyConfig getMediationPrivacyConfig() {
                // Allows OAID, gives empty custom app and IMEI lists, enables programmatic
                // recommendation and does not limit personal ads.
                return new IMediationPrivacyConfig() {
                    @Override public boolean isCanUseOaid() { return true; }
                    @Override public List<String> getCustomAppList() { return Collections.emptyList(); }
                    @Override public List<String> getCustomDevImeis() { return Collections.emptyList(); }
                    @Override public boolean isProgrammaticRecommend() { return true; }
                    @Override public boolean isLimitPersonalAds() { return false; }
                };
            }
            @Override public boolean alist() { return false; }
        };
    }
}
