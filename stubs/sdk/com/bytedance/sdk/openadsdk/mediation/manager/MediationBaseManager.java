// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): the mediation manager of a loaded ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public interface MediationBaseManager {
    void destroy();

    /** The eCPM of the ad being shown, or null while none is shown. */
    MediationAdEcpmInfo getShowEcpm();
}
