/*
 * Shows the camera picture-in-picture through CameraPipService once camera permission is held,
 * asking for it first if needed. The activity finishes right away when permission already exists
 * or is granted. After a denial, it finishes through the callback passed to
 * PermissionDenialRouter.
 */
package com.brilelio.jjlp.record;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brilelio.jjlp.floating.CameraPipService;

/**
 * 开启摄像头画中画前的相机权限申请。
 */
public class CameraPermissionRequestActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 2003;

    public static void launch(Context context) {
        // NEW_TASK lets this start from a non-Activity context such as a service.
        context.startActivity(new Intent(context, CameraPermissionRequestActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            CameraPipService.show(this);
            finish();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // Only the first result is checked, since a single permission is requested.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CameraPipService.show(this);
            finish();
            return;
        }
        // 权限被拒：提示用户，处理完毕后关闭本页。
        PermissionDenialRouter.handleDenied(this, Manifest.permission.CAMERA,
                "未获得相机权限，无法开启摄像头画中画",
                "你之前拒绝过相机权限，系统已不再弹出授权框。\n\n"
                        + "请在应用信息页点「权限」，把相机改为允许，再回来开启画中画。",
                this::finish);
    }
}
