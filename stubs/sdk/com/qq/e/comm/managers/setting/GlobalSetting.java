// Stand-in for GDT's GlobalSetting (ad SDK, not served from any registry): the setters only store their values.
package com.qq.e.comm.managers.setting;

public final class GlobalSetting {
    private static volatile boolean agreeReadAndroidId = true;

    private GlobalSetting() {}

    public static void setAgreeReadAndroidId(boolean agree) {
        agreeReadAndroidId = agree;
    }
}
