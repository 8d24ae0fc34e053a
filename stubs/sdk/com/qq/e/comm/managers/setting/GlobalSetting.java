// Stand-in for GDT's GlobalSetting (ad SDK, not served from any registry): the setter has nothing to switch.
package com.qq.e.comm.managers.setting;

public final class GlobalSetting {
    private GlobalSetting() {}

    public static void setAgreeReadAndroidId(boolean agree) {
    }
}
