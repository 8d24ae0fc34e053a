/*
 * Writes a Bitmap as a lossless PNG into a named subfolder of the shared Pictures collection
 * through MediaStore and returns the new Uri, or null on any failure. buildName gives a
 * timestamped file name to pass to save. The entry is inserted as pending, written, un-pended, and
 * then deleted if writing failed.
 */
package com.brilelio.jjlp.record;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 静态图像保存。
 *
 * <p>PNG 无损压缩；写入到 PICTURES/极简录屏/ 相册目录。成功返回
 * MediaStore Uri，失败返回 null。
 */
public final class ImageStorage {

    private static final String TAG = "JJLP.ImageStorage";
    private static final String DIR_NAME = "\u6781\u7b80\u5f55\u5c4f";

    private ImageStorage() {
        // 静态工具类不可实例化。
    }

    /** 生成带时间戳的 PNG 文件名。 */
    public static String buildName(String prefix) {
        // The time uses the default locale and has second resolution, so the file name changes at
        // most once per second.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        return DIR_NAME + "_" + prefix + "_" + time + ".png";
    }

    /** 将 bitmap 存为 PNG 到 PICTURES/{@value #DIR_NAME}/；失败返回 null。 */
    public static Uri save(Context context, Bitmap bitmap, String filename) {
        // Null or recycled bitmaps are rejected before any MediaStore entry is created.
        if (bitmap == null || bitmap.isRecycled()) return null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + DIR_NAME);
            // Pending hides the entry from other apps while the bytes are written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            Uri uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return null;
            boolean ok = false;
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out != null) {
                    ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception ignored) {
                // ok stays false, so the entry is deleted below.
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The pending flag is cleared before a possible delete, so success and failure both
            // leave no pending row.
            context.getContentResolver().update(uri, values, null, null);
            if (!ok) {
                // 压缩/写入失败时清理空条目，避免相册出现 0 字节占位。
                context.getContentResolver().delete(uri, null, null);
                return null;
            }
            return uri;
        } catch (Exception e) {
            Log.w(TAG, "save image failed", e);
            return null;
        }
    }
}
