/*
 * Shows an update prompt from the values in Constant, which are read when the dialog is created:
 * the new version number and its release notes. Cancel only closes it; update sends an ACTION_VIEW
 * intent for Constant.downloadApkUrl to whatever app handles that URL, then closes the dialog.
 */
package com.milevex.cloudmanager.version;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.milevex.cloudmanager.R;
import com.milevex.cloudmanager.user.Constant;

/**
 * 版本更新提示：显示新版本号和更新内容，"立即更新"在浏览器中打开下载地址
 */
public class UpdateVersionDialog extends Dialog {
    private Context context;

    public UpdateVersionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_version);
        TextView versionText = findViewById(R.id.versionText);
        // The version gets a V in front, e.g. a Constant.version of 2.1 shows 发现新版本 V2.1.
        versionText.setText("发现新版本 V" + Constant.version);
        TextView contentText = findViewById(R.id.contentText);
        contentText.setText(Constant.updateContent);
        Button cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(v -> dismiss());
        Button updateBtn = findViewById(R.id.updateBtn);
        updateBtn.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.downloadApkUrl));
            context.startActivity(intent);
            dismiss();
        });
    }
}
