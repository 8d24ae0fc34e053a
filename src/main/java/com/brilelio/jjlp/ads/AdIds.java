/*
 * Decides whether ads may run at all. isEnabled checks, in order and stopping at the first that
 * fails: the ad-free flag from AdFreeState, the ID check in isConfigured, and the time gate from
 * adEnabledAfterMs.
 */
package com.brilelio.jjlp.ads;

import android.content.Context;

/**
 * 广告开关。代码里的广告 ID 仍是 YOUR_* 占位时视为未配置，整套广告不启用。
 */
public final class AdIds {

    /** AdSdkManager、SplashActivity（其 ID 写在调用处）、BannerAdManager 使用的 ID。 */
    private static final String[] IDS = {
            AdSdkManager.APP_ID, "YOUR_SPLASH_CODE_ID", BannerAdManager.CODE_ID
    };
    /**
     * An ID that begins with this prefix counts as unset, and a single such ID among the three
     * turns off every ad.
     */
    private static final String PLACEHOLDER_PREFIX = "YOUR_";
    /** 此时间点（毫秒）之前不展示广告；0 表示不设时间闸。 */
    private static final long AD_ENABLED_AFTER_MS = 0L;

    private AdIds() {}

    /** 非免广告、ID 已配置且过了时间闸时才启用广告。 */
    public static boolean isEnabled(Context context) {
        return !AdFreeState.isAdFree(context)
                && isConfigured()
                && System.currentTimeMillis() >= adEnabledAfterMs();
    }

    public static boolean isConfigured() {
        for (String id : IDS) {
            if (id.startsWith(PLACEHOLDER_PREFIX)) return false;
        }
        return true;
    }

    public static long adEnabledAfterMs() {
        return AD_ENABLED_AFTER_MS;
    }
}
