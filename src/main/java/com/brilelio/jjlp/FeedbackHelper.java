/*
 * Static helpers for the feedback entry points: opening the in-app feedback page, copying the
 * support address, or starting a mail draft to it. The private constructor keeps the class from
 * being instantiated.
 */
package com.brilelio.jjlp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class FeedbackHelper {

    static final String EMAIL = "support@mail.example";

    private FeedbackHelper() {
    }

    static void show(Context context) {
        context.startActivity(AppPageActivity.createIntent(context, "feedback"));
    }

    static void copyEmail(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service, a toast asks the user to note the address by hand.
        if (clipboard == null) {
            Toast.makeText(context, "复制失败，请手动记录邮箱", Toast.LENGTH_SHORT).show();
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("客服反馈邮箱", EMAIL));
        Toast.makeText(context, "邮箱已复制", Toast.LENGTH_SHORT).show();
    }

    static void sendMail(Context context) {
        // ACTION_SENDTO with a mailto URI targets only mail apps; when none is installed
        // startActivity throws and a toast suggests copying the address.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, "极简录屏反馈");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "未找到邮件应用，可复制邮箱后反馈", Toast.LENGTH_SHORT).show();
        }
    }
}
