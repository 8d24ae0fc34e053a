// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): hands out the ad loader.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {
    TTAdNative createAdNative(Context context);
}
