/*
 * Derives two hashed device identifiers and keeps each in a static volatile field for the life of
 * the process. deviceKey prefers the OAID from OaidProvider and falls back to the ANDROID_ID, tags
 * the source, prepends a namespace and takes the SHA-256 hex. matrixUserId always hashes the
 * ANDROID_ID, under its own namespace. Both return null without caching when there is no source or
 * hashing fails, so a later call tries again.
 */
package com.brilelio.jjlp.analytics;

import android.content.Context;

import com.brilelio.jjlp.common.AndroidIdCache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** 稳定设备标识：由设备级 ID 加命名空间前缀后经 SHA-256 得出，结果缓存在内存。 */
public final class DeviceIdentity {
    private static final String DEVICE_NAMESPACE = "qdqs-device-v1:";
    private static final String MATRIX_NAMESPACE = "maoxiaodan-app-matrix-v1:";
    private static volatile String cachedDeviceKey;
    private static volatile String cachedMatrixUserId;

    private DeviceIdentity() { }

    /** Matrix 用户 ID：由 ANDROID_ID 派生，同设备稳定。 */
    public static String matrixUserId(Context context) {
        // The volatile field is read once into a local. Two first calls at the same time may both
        // compute, but they store the same string.
        String cached = cachedMatrixUserId;
        if (cached != null) return cached;
        try {
            String androidId = AndroidIdCache.get(context);
            if (androidId == null || androidId.trim().isEmpty()) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest((MATRIX_NAMESPACE + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            // Two lowercase hex digits per byte turn the 32-byte digest into a 64-character
            // string.
            for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value));
            cachedMatrixUserId = out.toString();
            return cachedMatrixUserId;
        } catch (Exception e) {
            return null;
        }
    }

    /** 设备级身份：OAID 可用优先用 OAID；否则 ANDROID_ID。 */
    public static String deviceKey(Context context) {
        String cached = cachedDeviceKey;
        if (cached != null) return cached;
        try {
            String source = deviceSource(context);
            if (source == null) return null;
            // Once cached, the key stays fixed for the process: if it came from the ANDROID_ID, an
            // OAID that arrives later does not change it.
            cachedDeviceKey = sha256Hex(DEVICE_NAMESPACE + source);
            return cachedDeviceKey;
        } catch (Exception e) {
            return null;
        }
    }

    private static String deviceSource(Context context) {
        String oaid = OaidProvider.peek(context);
        // The "o:" and "a:" tags keep an OAID and an ANDROID_ID with the same text from hashing to
        // the same key.
        if (oaid != null && !oaid.trim().isEmpty()) return "o:" + oaid;
        String androidId = AndroidIdCache.get(context);
        if (androidId != null && !androidId.trim().isEmpty()) return "a:" + androidId;
        return null;
    }

    private static String sha256Hex(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }
}
