/*
 * Loads a banner ad into a container the caller provides, choosing between a vivo bridge and
 * GroMore (TTAdSdk) for each attempt. `fetchAndShow` hides the container first. If the route
 * config picks vivo and an implementation loads, the request goes there, and a vivo failure can
 * fall back to GroMore when fallback is enabled. The GroMore path waits for `AdSdkManager.init`,
 * loads an express banner, and attaches interaction and dislike listeners. It then inserts the
 * view, reports success and renders. `canPresent` is checked again after each async step, because
 * the activity, the window attachment or the recording state can change in between.
 */
package com.brilelio.jjlp.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.brilelio.jjlp.record.RecordingStateBus;

import java.util.List;

/**
 * 穿山甲模板 Banner 广告管理器。
 * <p>
 * 单例、无状态，负责：创建 TTAdNative → 配置 AdSlot → 加载模板 Banner →
 * 绑定交互监听 → 把 ExpressView 注入调用方提供的容器并渲染。
 * <p>
 * 容器默认隐藏，拿到广告视图后才显示，避免空白占位闪现。
 */
public final class BannerAdManager {

    public interface BannerCallback {
        void onShowSuccess(View bannerView, TTNativeExpressAd ad);
        void onFail(String msg);
        default void onClosed() {}
    }

    static final String CODE_ID = "YOUR_BANNER_CODE_ID";

    private static final BannerAdManager INSTANCE = new BannerAdManager();

    private BannerAdManager() {}

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * 加载并显示 Banner 模板广告，注入指定容器。
     * 广告创建、SDK 初始化、渲染、绑定交互全链路内部完成。
     *
     * @param activity 调用方 Activity
     * @param container 广告容器视图（ExpressView 会 addView 进来）
     * @param callback 生命周期回调，可为 null
     */
    public void fetchAndShow(Activity activity,
                              ViewGroup container,
                              BannerCallback callback) {
        // Returns without calling the callback, so callers get no result for a finishing activity
        // or a null container.
        if (activity == null || activity.isFinishing() || container == null) return;
        // 默认隐藏容器，拿到广告视图后再显示，避免加载失败时露出空白占位
        container.setVisibility(View.GONE);

        // When `VivoAds.get()` returns null, control falls through and the attempt is tracked as a
        // plain GroMore route.
        if (AdRouteConfig.useVivoThisTime(activity)) {
            VivoAdBridge vivoForAttempt = VivoAds.get();
            if (vivoForAttempt != null) {
                AdRouteConfig.trackRoute("banner", true, false);
                vivoForAttempt.initIfNeeded(activity);
                vivoForAttempt.loadBanner(activity, container, new VivoAdBridge.BannerCallback() {
                    @Override
                    public void onAdShown(View vivoView) {
                        // The vivo path has no `TTNativeExpressAd`, so callers must accept a null
                        // ad in `onShowSuccess`.
                        if (callback != null) callback.onShowSuccess(vivoView, null);
                    }

                    @Override
                    public void onFail(String msg) {
                        // A finishing activity ends the attempt with no callback and no fallback.
                        if (activity.isFinishing()) return;
                        if (AdRouteConfig.vivoFallbackEnabled(activity)) {
                            AdRouteConfig.trackRoute("banner", false, true);
                            loadGroMoreBanner(activity, container, callback);
                        } else {
                            AdRouteConfig.trackNoFill("banner");
                            if (callback != null) callback.onFail(msg);
                        }
                    }
                });
                return;
            }
        }
        AdRouteConfig.trackRoute("banner", false, false);
        loadGroMoreBanner(activity, container, callback);
    }

    private void loadGroMoreBanner(Activity activity, ViewGroup container, BannerCallback callback) {
        // The request is logged before SDK init, so an init failure is still recorded as a failure
        // with an `sdk_init:` prefix.
        AdAnalytics.request("banner", "gromore", CODE_ID);

        AdSdkManager.getInstance().init(activity, new AdSdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                // `AdSdkManager` delivers this callback on the main thread, possibly much later,
                // so presentability is checked again before loading.
                if (!canPresent(activity, container)) {
                    if (callback != null) callback.onFail("Banner no longer visible");
                    return;
                }

                TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
                AdSlot adSlot = buildBannerAdSlot(activity);

                adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String msg) {
                        AdAnalytics.fail("banner", "gromore", CODE_ID, code + ":" + msg);
                        container.setVisibility(View.GONE);
                        if (callback != null) callback.onFail(msg);
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        if (ads == null || ads.isEmpty()) {
                            AdAnalytics.fail("banner", "gromore", CODE_ID, "empty_ad_list");
                            container.setVisibility(View.GONE);
                            if (callback != null) callback.onFail("No ad");
                            return;
                        }
                        AdAnalytics.loaded("banner", "gromore", CODE_ID);
                        // Only the first ad in the list is shown.
                        showBannerView(activity, ads.get(0), container, callback);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                AdAnalytics.fail("banner", "gromore", CODE_ID, "sdk_init:" + msg);
                container.setVisibility(View.GONE);
                if (callback != null) callback.onFail(msg);
            }
        });
    }

    /** expressView 尺寸使用 dp 单位；imageAccepted 用 px。 */
    private AdSlot buildBannerAdSlot(Activity activity) {
        return new AdSlot.Builder()
                .setCodeId(CODE_ID)
                .setImageAcceptedSize(
                        AdUiUtils.dp2px(activity, 300.0F),
                        AdUiUtils.dp2px(activity, 130.0F))
                .setExpressViewAcceptedSize(300.0F, 130.0F)
                .build();
    }

    private void showBannerView(Activity activity,
                                TTNativeExpressAd bannerAd,
                                ViewGroup container,
                                BannerCallback callback) {
        // The load is asynchronous, so the ad is destroyed right away if the banner can no longer
        // be presented.
        if (!canPresent(activity, container)) {
            bannerAd.destroy();
            container.setVisibility(View.GONE);
            if (callback != null) callback.onFail("Banner no longer visible");
            return;
        }

        bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                AdAnalytics.click("banner", "gromore", CODE_ID);
            }

            @Override
            public void onAdShow(View view, int type) {
                // The ad and its mediation manager are passed so the impression can be logged with
                // eCPM.
                AdAnalytics.impressionWithEcpm("banner", "gromore", CODE_ID,
                        bannerAd == null ? null : bannerAd.getMediationManager());
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AdAnalytics.fail("banner", "gromore", CODE_ID, "render " + code + ":" + msg);
                // A render failure undoes the insertion done below: it clears the view, hides the
                // container and destroys the ad before reporting.
                container.removeAllViews();
                container.setVisibility(View.GONE);
                bannerAd.destroy();
                if (callback != null) callback.onFail(msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Only hides the container; the ad is not destroyed here, so it stays attached
                // until it is closed or the view is cleared.
                if (!canPresent(activity, container)) {
                    container.setVisibility(View.GONE);
                }
            }
        });

        bannerAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            // Guards against repeated selections, so close analytics, destroy and `onClosed` each
            // run only once.
            private boolean closed = false;
            @Override
            public void onShow() {}
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                if (closed) return;
                closed = true;
                AdAnalytics.close("banner", "gromore", CODE_ID);
                container.removeAllViews();
                container.setVisibility(View.GONE);
                bannerAd.destroy();
                if (callback != null) callback.onClosed();
            }
            @Override
            public void onCancel() {}
        });

        // The listeners are attached before the view is taken, so no render event is missed.
        View bannerView = bannerAd.getExpressAdView();
        if (bannerView == null) {
            AdAnalytics.fail("banner", "gromore", CODE_ID, "empty_view");
            bannerAd.destroy();
            container.setVisibility(View.GONE);
            if (callback != null) callback.onFail("Banner view is null");
            return;
        }

        // Clears any earlier banner first, so the container holds at most this one view.
        container.removeAllViews();
        container.addView(bannerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);

        // Success is reported before `render()`, so a caller may receive `onShowSuccess` and then
        // `onFail` if rendering fails.
        if (callback != null) callback.onShowSuccess(bannerView, bannerAd);

        bannerAd.render();
    }

    /**
     * Recording in progress counts as not presentable, which keeps the banner hidden during a
     * recording.
     */
    private static boolean canPresent(Activity activity, ViewGroup container) {
        return !activity.isFinishing()
                && !activity.isDestroyed()
                && container.isAttachedToWindow()
                && !RecordingStateBus.isRecording();
    }
}
