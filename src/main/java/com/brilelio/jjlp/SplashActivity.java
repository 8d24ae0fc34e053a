/*
 * Shows the launch splash screen: it first gates on privacy consent, then either goes straight to
 * MainActivity or loads one full-screen splash ad through the VivoAds bridge or the TTAdSdk path
 * chosen by AdRouteConfig. Every exit route ends in goMain, which the jumped flag makes one-shot.
 * A handler timer posted before any ad load forces navigation if an SDK never calls back; it is
 * lengthened once an ad is on screen. onDestroy clears pending posts and releases whichever ad
 * object was created.
 */
package com.brilelio.jjlp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.brilelio.jjlp.ads.AdAnalytics;
import com.brilelio.jjlp.ads.AdFreeState;
import com.brilelio.jjlp.ads.AdIds;
import com.brilelio.jjlp.ads.AdRouteConfig;
import com.brilelio.jjlp.ads.AdSdkManager;
import com.brilelio.jjlp.ads.AdUiUtils;
import com.brilelio.jjlp.ads.VivoAdBridge;
import com.brilelio.jjlp.ads.VivoAds;
import com.brilelio.jjlp.record.RecordingStateBus;

public class SplashActivity extends AppCompatActivity {
    /**
     * Timeout handed to the SDK's loadSplashAd call, separate from the handler fallbacks below.
     */
    private static final int SPLASH_TIMEOUT_MS = 3500;
    /**
     * Fallback window while an ad is loading or rendering; it is replaced by SHOW_FALLBACK_MS once
     * an ad is shown, so a displayed ad is not cut off at 8 seconds.
     */
    private static final long LOAD_FALLBACK_MS = 8000L;
    private static final long SHOW_FALLBACK_MS = 20000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every timer path; goMain's jumped check makes a late run harmless.
     */
    private final Runnable fallbackRunnable = () -> goMain(0L);

    private FrameLayout splashAdContainer;
    private View splashFallback;
    /**
     * Kept only so onDestroy can destroy its mediation manager.
     */
    private CSJSplashAd splashAd;
    /**
     * Set once by goMain and never cleared; callbacks check it so late SDK events after navigation
     * do nothing.
     */
    private boolean jumped;
    /**
     * Limits the TTAdSdk path to two load attempts in total for this activity instance.
     */
    private boolean loadRetried;
    private AlertDialog privacyConsentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 预热启动页不显示状态栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes before inflating anything,
        // so no consent dialog or ad runs.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_ad);
        splashAdContainer = findViewById(R.id.splash_ad_container);
        splashFallback = findViewById(R.id.splash_fallback);
        // Until consent is recorded, no ad SDK or fallback timer is started; the accept button is
        // the only later entry into startAdFlow.
        if (!AnalyticsConsentManager.hasConsent(this)) {
            showPrivacyConsentDialog();
            return;
        }
        startAdFlow();
    }

    /**
     * 已同意隐私：刷新免广告状态，再决定是否走开屏广告 SDK。
     * 广告未启用 / 录制中：跳过广告直接进 MainActivity。
     */
    private void startAdFlow() {
        // 1) 异步刷新一次免广告状态
        AdFreeState.refreshAsync(this);
        // 2) gate / 录制中：直接进主页，不加载任何广告
        if (!AdIds.isEnabled(this) || RecordingStateBus.isRecording()) {
            // Logs the first matching reason from suppressReason, not necessarily the condition
            // that made this branch run.
            AdAnalytics.suppressed("splash", suppressReason());
            goMain(0L);
            return;
        }
        // 3) 兜底：异常卡住时强制进主页
        handler.postDelayed(fallbackRunnable, LOAD_FALLBACK_MS);
        // 按运行时路由选择 vivo 或 GroMore 开屏
        if (VivoAds.isAvailable() && AdRouteConfig.useVivoThisTime(this)) {
            AdRouteConfig.trackRoute("splash", true, false);
            loadVivoSplashAd();
        } else {
            AdRouteConfig.trackRoute("splash", false, false);
            startGroMoreSplashFlow();
        }
    }

    /**
     * An init failure skips the ad entirely; the 8-second fallback stays pending but goMain
     * cancels it.
     */
    private void startGroMoreSplashFlow() {
        AdSdkManager.getInstance().init(this, new AdSdkManager.InitCallback() {
            @Override
            public void onSuccess() {
                loadSplashAd();
            }

            @Override
            public void onFail(String reason) {
                goMain(0L);
            }
        });
    }

    private void loadVivoSplashAd() {
        VivoAdBridge bridge = VivoAds.get();
        // A missing bridge falls through to the TTAdSdk path, with the already-posted load
        // fallback still running.
        if (bridge == null) {
            startGroMoreSplashFlow();
            return;
        }
        bridge.initIfNeeded(this);
        bridge.loadSplash(this, splashAdContainer, new VivoAdBridge.SplashCallback() {
            @Override public void onAdShown() {
                // 广告已展示：延长兜底时间并隐藏占位
                handler.removeCallbacks(fallbackRunnable);
                handler.postDelayed(fallbackRunnable, SHOW_FALLBACK_MS);
                if (splashFallback != null) splashFallback.setVisibility(View.GONE);
            }

            @Override public void onFinish() {
                goMain(0L);
            }

            @Override public void onFail(String reason) {
                // Ignores a failure that arrives after navigation or teardown, so a second SDK
                // flow is never started then.
                if (jumped || isFinishing()) return;
                // Falling back keeps the original load timer rather than restarting it, so both
                // attempts share one 8-second window.
                if (AdRouteConfig.vivoFallbackEnabled(SplashActivity.this)) {
                    AdRouteConfig.trackRoute("splash", false, true);
                    startGroMoreSplashFlow();
                } else {
                    AdRouteConfig.trackNoFill("splash");
                    goMain(0L);
                }
            }
        });
    }

    private String suppressReason() {
        // Checks run in order and the first match wins; for example, an ad-free user who is also
        // recording is reported as "adfree". A thrown error, or no match, yields "unknown".
        try {
            if (AdFreeState.isAdFree(this)) return "adfree";
            if (!AdIds.isConfigured()) return "not_configured";
            if (System.currentTimeMillis() < AdIds.adEnabledAfterMs()) return "gate";
            if (RecordingStateBus.isRecording()) return "recording";
        } catch (Throwable ignore) {}
        return "unknown";
    }

    /**
     * 《隐私政策》《用户协议》同意弹窗：
     * 1) 拒绝 -> 退出 App
     * 2) 同意 -> 记录同意状态，开始正常启动流程
     */
    private void showPrivacyConsentDialog() {
        if (isFinishing()) {
            return;
        }
        // Prevents a second dialog from stacking if this is called again while one is visible.
        if (privacyConsentDialog != null && privacyConsentDialog.isShowing()) {
            return;
        }
        View contentView = getLayoutInflater().inflate(R.layout.dialog_privacy_consent, null, false);
        privacyConsentDialog = new AlertDialog.Builder(this, R.style.AppLightMaterialDialog)
                .setView(contentView)
                .setCancelable(false)
                .create();
        privacyConsentDialog.setCanceledOnTouchOutside(false);
        // The legal-document buttons open another page on top and leave the dialog showing, so the
        // user returns to it.
        contentView.findViewById(R.id.btn_consent_privacy).setOnClickListener(v -> {
            startActivity(AppPageActivity.createLegalIntent(this, LegalDocumentFragment.DOCUMENT_PRIVACY));
        });
        contentView.findViewById(R.id.btn_consent_agreement).setOnClickListener(v -> {
            startActivity(AppPageActivity.createLegalIntent(this, LegalDocumentFragment.DOCUMENT_AGREEMENT));
        });
        // Declining closes this activity and the ones below it in the task.
        contentView.findViewById(R.id.btn_consent_decline).setOnClickListener(v -> finishAffinity());
        contentView.findViewById(R.id.btn_consent_accept).setOnClickListener(v -> {
            AnalyticsConsentManager.grantConsentAndInitialize(this);
            if (privacyConsentDialog != null) {
                privacyConsentDialog.dismiss();
                privacyConsentDialog = null;
            }
            // Consent is stored before the ad flow starts, so the next launch skips the dialog.
            startAdFlow();
        });
        privacyConsentDialog.show();
        Window window = privacyConsentDialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout supply the dialog's visible
            // shape.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void loadSplashAd() {
        if (jumped || isFinishing()) {
            return;
        }
        AdAnalytics.request("splash", "gromore", "YOUR_SPLASH_CODE_ID");
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(this);
        adNative.loadSplashAd(buildSplashSlot(), new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
                AdAnalytics.loaded("splash", "gromore", "YOUR_SPLASH_CODE_ID");
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                AdAnalytics.fail("splash", "gromore", "YOUR_SPLASH_CODE_ID",
                        error == null ? "load_fail" : (error.getCode() + ":" + error.getMsg()));
                retryOrGiveUp();
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                showSplashAd(ad);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                AdAnalytics.fail("splash", "gromore", "YOUR_SPLASH_CODE_ID",
                        error == null ? "render_fail" : ("render " + error.getCode() + ":" + error.getMsg()));
                retryOrGiveUp();
            }
        }, SPLASH_TIMEOUT_MS);
    }

    /** 加载失败时允许重试一次，再失败则直接进主页。 */
    private void retryOrGiveUp() {
        // Example: a first load fail sets loadRetried and reloads; a second load or render fail
        // goes to MainActivity with no delay.
        if (loadRetried) {
            goMain(0L);
            return;
        }
        loadRetried = true;
        loadSplashAd();
    }

    private AdSlot buildSplashSlot() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The express size is given in dp while the image size stays in raw pixels, both covering
        // the full display.
        int widthDp = AdUiUtils.px2dp(this, dm.widthPixels);
        int heightDp = AdUiUtils.px2dp(this, dm.heightPixels);
        return new AdSlot.Builder()
                .setCodeId("YOUR_SPLASH_CODE_ID")
                .setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .build();
    }

    private void showSplashAd(CSJSplashAd ad) {
        // If navigation already happened, goMain returns at once; otherwise a missing container or
        // finishing activity skips the ad.
        if (jumped || isFinishing() || splashAdContainer == null) {
            goMain(0L);
            return;
        }
        splashAd = ad;
        // Swaps the 8-second load timer for a 20-second one now that an ad is being shown.
        handler.removeCallbacks(fallbackRunnable);
        handler.postDelayed(fallbackRunnable, SHOW_FALLBACK_MS);
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd ad) {
                // 上报展示及 ECPM
                AdAnalytics.impressionWithEcpm("splash", "gromore", "YOUR_SPLASH_CODE_ID",
                        ad == null ? null : ad.getMediationManager());
                if (splashFallback != null) splashFallback.setVisibility(View.GONE);
            }

            @Override
            public void onSplashAdClick(CSJSplashAd ad) {
                AdAnalytics.click("splash", "gromore", "YOUR_SPLASH_CODE_ID");
            }

            @Override
            public void onSplashAdClose(CSJSplashAd ad, int closeType) {
                AdAnalytics.close("splash", "gromore", "YOUR_SPLASH_CODE_ID");
                // Close type 2 waits 200 ms before navigating; any other type goes at once.
                long delay = closeType == 2 ? 200L : 0L;
                goMain(delay);
            }
        });
        ad.showSplashView(splashAdContainer);
    }

    private void goMain(long delayMs) {
        if (jumped) {
            return;
        }
        jumped = true;
        // Clears the fallback and any other pending post, so the navigation posted next is the
        // only queued work.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }, Math.max(0, delayMs));
    }

    @Override
    protected void onDestroy() {
        // Also drops a navigation post that has not yet run, so destroying the activity during the
        // close delay means MainActivity is never started from here.
        handler.removeCallbacksAndMessages(null);
        if (privacyConsentDialog != null) {
            privacyConsentDialog.dismiss();
            privacyConsentDialog = null;
        }
        if (splashAd != null) {
            if (splashAd.getMediationManager() != null) {
                splashAd.getMediationManager().destroy();
            }
            splashAd = null;
        }
        // The vivo splash is released whenever the bridge exists, even if this launch used the
        // other path.
        if (VivoAds.isAvailable()) {
            VivoAdBridge bridge = VivoAds.get();
            if (bridge != null) bridge.destroySplash();
        }
        super.onDestroy();
    }
}
