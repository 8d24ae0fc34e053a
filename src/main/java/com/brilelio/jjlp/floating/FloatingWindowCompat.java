/*
 * Turns off the window move animation on a set of LayoutParams, using the public API or reflection
 * depending on the SDK level.
 */
package com.brilelio.jjlp.floating;

import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Field;

/** 浮窗窗口参数的系统版本兼容。 */
public final class FloatingWindowCompat {

    private FloatingWindowCompat() {
    }

    /**
     * 关掉系统给 updateViewLayout 位置变化加的移动动画，让浮窗紧跟手指。
     * Android 14+ 走公开 API；更早的版本改隐藏的 privateFlags，取不到就保持原样。从不抛异常。
     */
    public static void disableMoveAnimation(WindowManager.LayoutParams params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                params.setCanPlayMoveAnimation(false);
                return;
            }
            // The field and the flag constant are both looked up by name; if either lookup fails,
            // the Throwable catch leaves params unchanged.
            Field flags = WindowManager.LayoutParams.class.getField("privateFlags");
            int noMove = WindowManager.LayoutParams.class
                    .getField("PRIVATE_FLAG_NO_MOVE_ANIMATION").getInt(null);
            flags.setInt(params, flags.getInt(params) | noMove);
        } catch (Throwable ignored) {
        }
    }
}
