package com.galdevia.android.secretary.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * 检查及安装系统更新
 */
public class Update extends Module2 implements Download.DownloadListener {

    private final String type = "Android";
    private UpdateListener mListener;

    private Date updateDate;

    private int currentVersion;
    private String log;
    private int newVersion;
    private String versionName;
    private String link;


    private Update() {
        moduleName = "Update";
        address = "http://adsec.service.example/";

        updateDate = null;

        currentVersion = 0;
        log = "";
        newVersion = 0;
        versionName = "";
        link = "";

        method = "";
    }

    private Update(Context currentContext) {
        this();

        this.currentContext = currentContext;
    }

    public Update(String username, String userId, String password) {
        this();

        this.username = username;
        this.userId = userId;
        this.password = password;
    }

    public Update(Context currentContext, int mediaId) {
        this();

        this.currentContext = currentContext;
        this.mediaId = mediaId;
    }

    public interface UpdateListener extends Download.DownloadListener {
    }

    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }

        String versionName = "";

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static int getVersionCode(Context context) {
        if (context == null) {
            return 0;
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public boolean isNewVersion() {
        return (newVersion > currentVersion);
    }

    public static Intent getInstallIntent(Context context, File file) {
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            return null;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider",
                    file);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");

        return intent;
    }

    public void checkUpdate(Context currentContext, ResultListener listener) {
        this.currentContext = currentContext;

        currentVersion = getVersionCode(this.currentContext);

        method = "check";

        addListener(method, listener);

        send(fixParams() + "&type=" + type + "&curver=" + currentVersion, false);
    }

    private void resolveResult(String result) {
        resolveErrorCode(result);
        if (this.errorCode != 0) {
            this.newVersion = 0;
            return;
        }

        JSONObject json = JSONUtils.createJSONObject(result);
        if (json == null) {
            return;
        }
        this.versionName = JSONUtils.resolveString(json, "vername");
        String temp = JSONUtils.resolveString(json, "vercode");
        if (temp == null || temp.equals("")) {
            this.newVersion = 0;
        } else {
            this.newVersion = Integer.valueOf(temp);
        }
        this.link = JSONUtils.resolveString(json, "dlink");
        this.log = JSONUtils.resolveString(json, "log");
        String updateTime = JSONUtils.resolveString(json, "updatetime");
        long tempTime;
        if (updateTime == null || updateTime.equals("")) {
            tempTime = 0;
        } else {
            tempTime = Long.valueOf(updateTime);
        }
        if (tempTime == 0) {
            this.errorCode = 1;
        } else {
            this.updateDate = new Date(tempTime * 1000);
        }
        this.errorMessage = "返回数据中没有json文本。";
    }

    public void update(Context currentContext, String tempFilepath, String tempFilename, boolean isShow) {
        this.currentContext = currentContext;

        if (this.link.equals("")) {
            this.errorCode = 1;
            this.errorMessage = "没有下载地址,请先检查更新，获取下载地址。";
            return;
        }
        Download download;
        if (this.currentContext != null) {
            download = new Download(this.link, this.currentContext);
        } else {
            download = new Download(this.link);
        }
        download.setIsShow(isShow);
        download.setListener(this);
        download.download(tempFilepath, tempFilename);
    }

    @Override
    public void onResult(boolean result, String filePath) {
        if (mListener != null) {
            mListener.onResult(result, filePath);
        }

        // 打开文件
        if (result) {
            File file = new File(filePath);
            Intent intent = Update.getInstallIntent(currentContext, file);
            if (intent != null) {
                currentContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        if (mListener != null) {
            mListener.onProgress(progress);
        }
    }

    @Override
    public void onFinish(String method, String result) {
        if (method.equals("check")) {
            resolveResult(result);
        }

        sendMessage(method);
    }

    public void setListener(UpdateListener listener) {
        this.mListener = listener;
    }

    public int getNewVersionCode() {
        return newVersion;
    }

    public String getLog() {
        return log;
    }

    public String getNewVersionName() {
        return versionName;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
