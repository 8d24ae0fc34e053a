// Stand-in for the CSJ/GroMore ad SDK (not served from any registry): init does nothing, start always fails, loads report no fill.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * isInitSuccess always gives false here, unlike the real SDK, where it gives true once start has
 * succeeded.
 */
public final class TTAdSdk {

    public interface Callback {
        void success();
        void fail(int code, String msg);
    }

    private static final int NO_AD = 20001;

    private static final TTAdNative NO_FILL = new TTAdNative() {
        @Override
        public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeoutMs) {
            postOnMain(() -> listener.onSplashLoadFail(new CSJAdError(NO_AD, "no ad")));
        }

        @Override
        public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            postOnMain(() -> listener.onError(NO_AD, "no ad"));
        }
    };

    private TTAdSdk() {}

    public static void init(Context context, TTAdConfig adConfig) {
    }

    public static void start(Callback callback) {
        postOnMain(() -> callback.fail(-1, "ad SDK not available in this build"));
    }

    public static boolean isInitSuccess() {
        return false;
    }

    public static TTAdManager getAdManager() {
        return context -> NO_FILL;
    }

    private static void postOnMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
