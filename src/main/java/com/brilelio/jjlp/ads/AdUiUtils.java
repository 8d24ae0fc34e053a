/*
 * Converts between dp and px using the screen density, adding 0.5 before truncating so the result
 * rounds; e.g. 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
 */
package com.brilelio.jjlp.ads;

import android.content.Context;

/** 广告尺寸换算：dp 与 px 互转，四舍五入。 */
public final class AdUiUtils {

    private AdUiUtils() {}

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int px2dp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5F);
    }
}
