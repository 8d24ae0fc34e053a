// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): the privacy controller the app supplies.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

import java.util.Map;

public abstract class TTCustomController {
    public abstract boolean isCanUseWifiState();
    public abstract boolean isCanUseWriteExternal();
    public abstract boolean isCanUseAndroidId();
    public abstract String getAndroidId();
    public abstract boolean isCanUsePhoneState();
    public abstract boolean isCanUseLocation();
    public abstract boolean isCanUseMessage();
    public abstract boolean isCanUsePermissionRecordAudio();
    public abstract Map<String, Object> userPrivacyConfig();
    public abstract IMediationPrivacyConfig getMediationPrivacyConfig();
    public abstract boolean alist();
}
