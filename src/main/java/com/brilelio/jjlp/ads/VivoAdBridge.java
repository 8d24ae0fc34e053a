package com.brilelio.jjlp.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * VivoAdBridge
 * 该文件定义了与 vivo 广告相关的接口，用于初始化 vivo 广告环境、加载开屏广告和横幅广告，以及销毁开屏广告。
 *
 */
public interface VivoAdBridge {

    /**
     * 如果需要的话，初始化 vivo 广告环境。
     *
     * @param context 上下文对象，用于广告相关操作
     */
    void initIfNeeded(Context context);

    /**
     * 加载开屏广告。
     *
     * @param activity 用于广告加载和展示的 Activity
     * @param host    承载开屏广告的容器
     * @param callback 开屏广告的回调接口，用于通知广告加载和展示的结果
     */
    void loadSplash(Activity activity, ViewGroup host, SplashCallback callback);

    /**
     * 加载横幅广告。
     *
     * @param activity 用于广告加载和展示的 Activity
     * @param container 承载横幅广告的容器
     * @param callback  横幅广告的回调接口，用于通知广告加载和展示的结果
     */
    void loadBanner(Activity activity, ViewGroup container, BannerCallback callback);

    /**
     * 销毁开屏广告，释放开屏广告相关的资源。
     */
    void destroySplash();

    /**
     * 开屏广告回调接口，用于监听开屏广告的加载和展示事件。
     */
    interface SplashCallback {
        /**
         * 广告展示成功时的回调方法。
         */
        void onAdShown();

        /**
         * 广告展示失败时的回调方法。
         *
         * @param reason 广告展示失败的原因
         */
        void onFail(String reason);

        /**
         * 开屏广告结束或关闭时的回调方法。
         */
        void onFinish();
    }

    /**
     * 横幅广告回调接口，用于监听横幅广告的加载和展示事件。
     */
    interface BannerCallback {
        /**
         * 广告展示成功时的回调方法。
         *
         * @param adView 已展示的广告视图
         */
        void onAdShown(View adView);

        /**
         * 广告展示失败时的回调方法。
         *
         * @param reason 广告展示失败的原因
         */
        void onFail(String reason);
    }
}
