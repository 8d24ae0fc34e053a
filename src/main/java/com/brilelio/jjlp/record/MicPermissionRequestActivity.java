/*
 * A screen with no layout that only asks for RECORD_AUDIO. It finishes at once if the permission
 * is already held; otherwise it shows the system prompt. On denial it hands off to
 * PermissionDenialRouter, which shows a toast or a settings dialog and then finishes this activity
 * through the callback. launch adds NEW_TASK so it can be started from a context that is not an
 * activity.
 */
package com.brilelio.jjlp.record;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 补申请麦克风权限用的无界面 Activity，授权流程结束后自动关闭。
 */
public class MicPermissionRequestActivity extends AppCompatActivity {

    /**
     * The result callback compares against this code so that unrelated permission results are
     * ignored.
     */
    private static final int REQUEST_CODE = 2002;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MicPermissionRequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }
        // 运行时权限对话框会自动处于前台，不需要 setContentView
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) return;
        // An interrupted request delivers empty results, and that case is handled as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            // finish is passed as the callback rather than called here, so the activity stays
            // alive while the router's dialog is showing.
            PermissionDenialRouter.handleDenied(
                    this,
                    Manifest.permission.RECORD_AUDIO,
                    "未获得麦克风权限，将录制为静音",
                    "你之前拒绝过麦克风权限，系统已不再弹出授权框。\n\n"
                            + "请在应用信息页点「权限」，把麦克风改为允许，"
                            + "否则录制将没有声音。",
                    this::finish);
        }
    }
}
