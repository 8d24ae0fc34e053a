package com.brilelio.jjlp.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Opens the local app-market listing.
 */
public final class MarketUtils {

    private static final Store HUAWEI = new Store(
            "appmarket://details?id=%s", "com.huawei.appmarket");
    private static final Store HONOR = new Store(
            null, "com.hihonor.appmarket");
    private static final Store XIAOMI = new Store(
            "mimarket://details?id=%s&back=true", "com.xiaomi.market");
    private static final Store OPPO = new Store(
            null, "com.heytap.market", "com.oppo.market");
    private static final Store VIVO = new Store(
            "vivomarket://details?id=%s", "com.bbk.appstore");
    private static final Store SAMSUNG = new Store(
            "samsungapps://ProductDetail/%s", "com.sec.android.app.samsungapps");
    private static final Store MEIZU = new Store(
            null, "com.meizu.mstore");
    private static final Store LENOVO = new Store(
            null, "com.lenovo.leos.appstore");
    private static final Store ZTE = new Store(
            null, "com.zte.market");
    private static final Store NUBIA = new Store(
            null, "com.nubia.neostore");
    private static final Store GOOGLE = new Store(
            null, "com.android.vending");

    private MarketUtils() {
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 fetches only basic info; a package that is not found throws and is reported
            // as false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean launchApp(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Opens details via the vendor market's own scheme, then market:// in the vendor market,
     * then market:// in any handler.
     */
    public static boolean launchDetail(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        Store active = resolveStore();
        if (active != null) {
            if (active.detailUri != null) {
                String detail = String.format(Locale.US, active.detailUri, packageName);
                for (String marketPackage : active.packageNames) {
                    if (launch(context, detail, marketPackage)) {
                        return true;
                    }
                }
            }
            for (String marketPackage : active.packageNames) {
                if (launch(context, "market://details?id=" + packageName, marketPackage)) {
                    return true;
                }
            }
        }
        return launch(context, "market://details?id=" + packageName, null);
    }

    private static boolean launch(Context context, String uri, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Success means only that startActivity did not throw, for instance no
            // ActivityNotFoundException when the pinned store is not installed; it does not
            // confirm that the page opened.
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Store resolveStore() {
        // Brand and manufacturer are joined with a space so a needle matches either field.
        String vendor = safeLower(Build.BRAND) + " " + safeLower(Build.MANUFACTURER);
        // Checks run top to bottom and the first hit wins. When the vendor string holds needles
        // from two rows, the earlier row decides, so reordering rows changes the chosen store.
        if (containsAny(vendor, "honor")) return HONOR;
        if (containsAny(vendor, "huawei")) return HUAWEI;
        if (containsAny(vendor, "xiaomi", "redmi", "poco", "blackshark")) return XIAOMI;
        if (containsAny(vendor, "oppo", "oneplus", "realme")) return OPPO;
        if (containsAny(vendor, "vivo", "iqoo")) return VIVO;
        if (containsAny(vendor, "samsung")) return SAMSUNG;
        if (containsAny(vendor, "meizu")) return MEIZU;
        if (containsAny(vendor, "lenovo", "moto")) return LENOVO;
        if (containsAny(vendor, "nubia")) return NUBIA;
        if (containsAny(vendor, "zte")) return ZTE;
        if (containsAny(vendor, "google", "pixel")) return GOOGLE;
        return null;
    }

    private static boolean containsAny(String value, String... needles) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static String safeLower(String value) {
        // A null field becomes empty, and Locale.US keeps lowercasing independent of the default
        // locale.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    private static final class Store {
        final String detailUri;
        final String[] packageNames;

        Store(String detailUri, String... packageNames) {
            this.detailUri = detailUri;
            this.packageNames = packageNames;
        }
    }
}
