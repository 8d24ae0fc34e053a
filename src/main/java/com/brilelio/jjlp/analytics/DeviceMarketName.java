/*
 * Reads the device's retail market name and ROM version from system properties picked by
 * Build.BRAND. Each lookup tries a brand-specific set of property keys in order. read accepts a
 * value only if it is non-blank and differs from Build.MODEL; it tries SystemProperties through
 * reflection first and the getprop command second. get and romVersion each compute once under the
 * class lock, using double-checked flags, and cache the result. A null result is cached too, so
 * failures are not retried.
 */
package com.brilelio.jjlp.analytics;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 设备零售市场名（类似 Huawei “营销机型”/vivo “零售机型”）。
 *
 * 通过 SystemProperties 读取各品牌写入的 vendor 属性拿到零售营销名。
 * 失败时返回 null（不崩溃）。结果缓存，线程安全。
 */
public final class DeviceMarketName {
    private static final String TAG = "DeviceMarketName";
    private static volatile String cached;
    /**
     * The result field is written before its resolved flag. Since both are volatile, a reader that
     * sees the flag true also sees the result.
     */
    private static volatile boolean resolved;
    private static volatile String cachedRom;
    private static volatile boolean romResolved;

    private DeviceMarketName() { }

    public static String get() {
        if (resolved) return cached;
        synchronized (DeviceMarketName.class) {
            if (resolved) return cached;
            String result = null;
            try {
                for (String key : keysForBrand()) {
                    String value = read(key);
                    // The first usable key wins, so the order of keys in keysForBrand sets the
                    // priority.
                    if (value != null) { result = value; break; }
                }
            } catch (Throwable t) {
                // Any Throwable gives null, and that null is still cached below.
                result = null;
            }
            cached = result;
            resolved = true;
            return cached;
        }
    }

    /**
     * ROM 系统版本。跨品牌取值：
     *
     * <p>vivo：合并 ro.vivo.os.build.display.id
     *   和 ro.vivo.os.name + ro.vivo.os.version；
     *   可能相同，相同仅显示一份。
     * <p>小米：ro.mi.os.version.name，缺省取 ro.miui.ui.version.name。
     * <p>Honor：ro.build.version.magic，缺省取 ro.build.version.emui；Huawei：ro.build.version.emui。
     * <p>OPPO/OnePlus/realme：ro.build.version.oplusrom，缺省取 ro.build.version.opporom。
     *
     * 失败返回 null，结果缓存线程安全。
     */
    public static String romVersion() {
        if (romResolved) return cachedRom;
        synchronized (DeviceMarketName.class) {
            if (romResolved) return cachedRom;
            String result = null;
            try {
                result = readRomVersion();
            } catch (Throwable t) {
                result = null;
            }
            cachedRom = result;
            romResolved = true;
            return cachedRom;
        }
    }

    /** 按品牌读取 ROM 版本属性。 */
    private static String readRomVersion() {
        // Brands are matched by substring and the branches are checked in order, so the first
        // branch whose text appears in the brand decides.
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            String id = read("ro.vivo.os.build.display.id");
            String name = joinRom(read("ro.vivo.os.name"), read("ro.vivo.os.version"));
            // Either part may be null. mergeRom then returns the other part, or null when both are
            // missing.
            return mergeRom(id, name);
        }
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            String v = read("ro.mi.os.version.name");
            // The second property is read only when the first is missing, blank or equal to the
            // model.
            return v != null ? v : read("ro.miui.ui.version.name");
        }
        if (brand.contains("honor")) {
            String magic = read("ro.build.version.magic");
            return magic != null ? magic : read("ro.build.version.emui");
        }
        if (brand.contains("huawei")) {
            return read("ro.build.version.emui");
        }
        if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            String v = read("ro.build.version.oplusrom");
            return v != null ? v : read("ro.build.version.opporom");
        }
        // 其他品牌暂不取值
        return null;
    }

    /** 合并 vivo 的 display.id 与 name+version；相同仅显示一份。 */
    private static String mergeRom(String id, String nameVer) {
        // If either input is null, the other is returned as it is.
        if (id == null) return nameVer;
        if (nameVer == null) return id;
        // 归一化比较：去空格/下划线/大小写后相互包含则视为相同，取较长者
        String a = id.replace(" ", "").replace("_", "").toLowerCase();
        String b = nameVer.replace(" ", "").replace("_", "").toLowerCase();
        // Example: "Abc OS_4.0" and "abc os 4.0" both normalise to "abcos4.0", so the id is
        // returned. Two unrelated strings "A" and "B" give "A / B".
        if (a.contains(b)) return id;
        if (b.contains(a)) return nameVer;
        return id + " / " + nameVer;
    }

    /** 拼 name + version，缺一取其一。 */
    private static String joinRom(String name, String version) {
        // An empty string counts as missing, just like null.
        boolean hasName = name != null && !name.isEmpty();
        boolean hasVer = version != null && !version.isEmpty();
        if (hasName && hasVer) return name + " " + version;
        if (hasName) return name;
        if (hasVer) return version;
        return null;
    }

    private static String[] keysForBrand() {
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return new String[]{"ro.vivo.market.name"};
        }
        if (brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco")) {
            return new String[]{"ro.product.marketname", "ro.product.mod_device"};
        }
        if (brand.contains("huawei") || brand.contains("honor")) {
            return new String[]{"ro.config.marketing_name"};
        }
        if (brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme")) {
            return new String[]{"ro.vendor.oplus.market.name", "ro.oppo.market.name"};
        }
        // An unrecognised brand tries the generic key first and then every brand key.
        return new String[]{
                "ro.product.marketname",
                "ro.config.marketing_name",
                "ro.vivo.market.name",
                "ro.vendor.oplus.market.name",
        };
    }

    /** 读属性 + 校验：非空、非空白、且不等于当前 Build.MODEL（拒绝内部码兜底）。 */
    private static String read(String key) {
        String value = readByReflection(key);
        // Values are returned trimmed, and the check against Build.MODEL ignores case.
        if (isUsable(value)) return value.trim();
        value = readByGetprop(key);
        if (isUsable(value)) return value.trim();
        return null;
    }

    private static boolean isUsable(String value) {
        if (value == null) return false;
        String v = value.trim();
        if (v.isEmpty()) return false;
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // A property that only repeats the model string is treated as absent, so the next key or
        // fallback is tried.
        return !v.equalsIgnoreCase(model);
    }

    /** 反射 android.os.SystemProperties.get(String)；异常返回 null。 */
    private static String readByReflection(String key) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection. Any
            // failure falls through to getprop.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method m = cls.getMethod("get", String.class);
            Object result = m.invoke(null, key);
            if (result instanceof String) return (String) result;
        } catch (Throwable ignored) { }
        return null;
    }

    private static final class BuildConfigDebug {
        static final boolean ENABLED = false;
    }

    /** 通过 /system/bin/getprop 读取属性的兜底方式；异常返回 null。 */
    private static String readByGetprop(String key) {
        java.lang.Process process = null;
        try {
            // Only the first line of output is used. An unset property prints an empty line, which
            // isUsable rejects.
            process = new java.lang.ProcessBuilder("/system/bin/getprop", key)
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                return reader.readLine();
            }
        } catch (Throwable t) {
            return null;
        } finally {
            // The child process is destroyed whether the read succeeded or threw.
            if (process != null) {
                try { process.destroy(); } catch (Throwable ignored) { }
            }
        }
    }
}
