/*
 * Sends one analytics event per ad step, all under the "ad" category. Every step except suppressed
 * starts from a base property map of placement, network and code id built by properties. fail and
 * impressionWithEcpm extend that map before tracking.
 */
package com.brilelio.jjlp.ads;

import com.brilelio.jjlp.analytics.AnalyticsClient;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 广告漏斗埋点：请求、填充、失败、展示、点击、关闭与被跳过，每一步一条统计事件。
 */
public final class AdAnalytics {

    private AdAnalytics() {}

    public static void request(String placement, String network, String codeId) {
        AnalyticsClient.track("ad_request", "ad", properties(placement, network, codeId));
    }

    public static void loaded(String placement, String network, String codeId) {
        AnalyticsClient.track("ad_loaded", "ad", properties(placement, network, codeId));
    }

    public static void fail(String placement, String network, String codeId, String reason) {
        Map<String, Object> properties = properties(placement, network, codeId);
        // A null reason is reported as "unknown", so the key is always present on ad_fail events.
        properties.put("reason", reason == null ? "unknown" : reason);
        AnalyticsClient.track("ad_fail", "ad", properties);
    }

    public static void click(String placement, String network, String codeId) {
        AnalyticsClient.track("ad_click", "ad", properties(placement, network, codeId));
    }

    public static void close(String placement, String network, String codeId) {
        AnalyticsClient.track("ad_close", "ad", properties(placement, network, codeId));
    }

    /** 展示时带上 SDK 给出的本次 eCPM；取不到时不带该字段。 */
    public static void impressionWithEcpm(String placement, String network, String codeId,
                                          MediationBaseManager manager) {
        Map<String, Object> properties = properties(placement, network, codeId);
        // A null manager, no eCPM info, or a null value from getEcpm each leave the ecpm key out
        // instead of sending null.
        MediationAdEcpmInfo info = manager == null ? null : manager.getShowEcpm();
        if (info != null && info.getEcpm() != null) properties.put("ecpm", info.getEcpm());
        AnalyticsClient.track("ad_impression", "ad", properties);
    }

    /** 广告位本次被跳过（免广告、未配置、时间闸、录制中等）。 */
    public static void suppressed(String placement, String reason) {
        // Carries only placement and reason, with no network or code id; unlike fail, a null
        // reason is not replaced.
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement", placement);
        properties.put("reason", reason);
        AnalyticsClient.track("ad_suppressed", "ad", properties);
    }

    private static Map<String, Object> properties(String placement, String network, String codeId) {
        // A new mutable map on each call, so callers can add keys without affecting other events.
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement", placement);
        properties.put("network", network);
        properties.put("codeId", codeId);
        return properties;
    }
}
