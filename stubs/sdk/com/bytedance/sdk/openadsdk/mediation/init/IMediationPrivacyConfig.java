// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): the mediation privacy settings the app supplies.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.List;

public interface IMediationPrivacyConfig {
    boolean isCanUseOaid();
    List<String> getCustomAppList();
    List<String> getCustomDevImeis();
    boolean isProgrammaticRecommend();
    boolean isLimitPersonalAds();
}
