// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): the eCPM of a shown ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationAdEcpmInfo {
    String getEcpm();
}
