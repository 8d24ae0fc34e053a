/*
 * Chooses the ad network for a request and reports that choice. useVivoThisTime defers to VivoAds,
 * vivoFallbackEnabled reuses the AdIds gate, and both track methods send an analytics event in the
 * "ad" category keyed by placement.
 */
package com.brilelio.jjlp.ads;

import android.content.Context;

import com.brilelio.jjlp.analytics.AnalyticsClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告渠道路由：vivo 实现可用时优先走 vivo，失败后可回落到 GroMore。
 */
public final class AdRouteConfig {

    private AdRouteConfig() {}

    public static boolean useVivoThisTime(Context context) {
        return VivoAds.isAvailable();
    }

    /** vivo 无填充时，只有 GroMore 本身启用才值得再请求一次。 */
    public static boolean vivoFallbackEnabled(Context context) {
        return AdIds.isEnabled(context);
    }

    public static void trackRoute(String placement, boolean vivo, boolean fallback) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement", placement);
        // Any network other than vivo is reported as "gromore"; the fallback flag is passed
        // through unchanged.
        properties.put("network", vivo ? "vivo" : "gromore");
        properties.put("fallback", fallback);
        AnalyticsClient.track("ad_route", "ad", properties);
    }

    public static void trackNoFill(String placement) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement", placement);
        AnalyticsClient.track("ad_no_fill", "ad", properties);
    }
}
