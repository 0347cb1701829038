/*
 * Shows the about screen and hosts the update-check flow, which can also be called statically.
 * update asks the Update module for the latest release and, in its result listener, either shows
 * the update dialog or, for a check the user started, reports that nothing is new. updateDialog
 * fills an inflated layout with the new version's name, log and date and wires three buttons:
 * download through UpdateService after ensuring storage write permission, skip this version by
 * saving its code in default shared preferences, or close. The screen itself opens three web pages
 * and reruns the check from the menu or the version text.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Update;
import com.galdevia.android.secretary.service.UpdateService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private static final String HOME_WEB_ADDRESS = "http://www.homepage.example";
    /**
     * Preference key under which the skipped version code is stored as a string.
     */
    private static final String KEY_CURRENT_CODE = "currentcode";
    private static String QQ1_CONTACT_ADDRESS = "http://qm.qq.com/cgi-bin/qm/qr?k=CONTACT_KEY";
    private static final String QQ2_CONTACT_ADDRESS = "https://jq.qq.com/?_wv=1027&k=GROUP_KEY";

    /**
     * When isUser is false, the check stays silent unless it finds a newer version that was not
     * skipped. When it is true, both toasts appear and the saved skip is overridden.
     */
    public static void update(final Activity context,final boolean isUser){
        final Update update = new Update(context, 0);
        update.checkUpdate(context, new Module2.ResultListener() {
            @Override
            public void onFinish(int resultCode, String resultMessage) {
                if (update.isNewVersion()) {
                    String lastCurrentCode = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(KEY_CURRENT_CODE,"");
                    // skip the dialog only when the user chose to ignore this version and the check is automatic
                    if (lastCurrentCode == null || !lastCurrentCode.equals(""+update.getNewVersionCode()) || isUser)
                        updateDialog(context,update);
                }else {
                    if (isUser)
                        Toast.makeText(context,R.string.not_update,Toast.LENGTH_SHORT).show();
                }
            }
        });
        // This toast is issued right after checkUpdate is called, not from the listener, so it
        // does not wait for the result.
        if (isUser)
            Toast.makeText(context,R.string.check_updating, Toast.LENGTH_SHORT).show();
    }

    private static void updateDialog(final Activity context,final Update update){
        // Returns before inflating anything when there is no activity or the foreground check
        // fails, so no dialog is raised over a screen the user has left.
        if (context == null || !ToolUtil.isActivityForeground(context,context.getClass().getName())) return;
        View view = context.getLayoutInflater().inflate(R.layout.update_dialog,
                (ViewGroup) context.findViewById(android.R.id.content),false);
        TextView newVersion = (TextView) view.findViewById(R.id.dialog_new_version);
        TextView updateLog = (TextView) view.findViewById(R.id.dialog_update_log);
        TextView updateTime = (TextView) view.findViewById(R.id.dialog_update_time);
        newVersion.setText(context.getString(R.string.dialog_new_version)+""+update.getNewVersionName());
        updateLog.setText(context.getString(R.string.dialog_update_log)+update.getLog());
        Date date = update.getUpdateDate();
        // The date pattern comes from a string resource, so each translation can choose its own
        // format.
        SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.format_date), Locale.getDefault());
        updateTime.setText(context.getString(R.string.dialog_update_time)+sdf.format(date));
        final Dialog dialog = DialogUtil.showDialog(context, context.getString(R.string.update_dialog),
                context.getString(R.string.update_message_dialog),view);
        view.findViewById(R.id.dialog_button_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Both branches end the same way: a toast, UpdateService started with the download
                // link, then dismiss. Without the permission, the request runs first and only its
                // granted callback starts the download. On denial, a toast appears and the dialog
                // stays open.
                if (!ToolUtil.hasPermission(context,permissions)){
                    ToolUtil.requestPermission(context, permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(context,context.getString(R.string.updating),Toast.LENGTH_SHORT).show();
                            Intent intent = UpdateService.newIntent(context,update.getLink());
                            context.startService(intent);
                            dialog.dismiss();
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(context,context.getString(R.string.permission_deny),Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    Toast.makeText(context,context.getString(R.string.updating),Toast.LENGTH_SHORT).show();
                    Intent intent = UpdateService.newIntent(context,update.getLink());
                    context.startService(intent);
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.dialog_button_notversion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This records the new version as the one to skip. commit() writes
                // synchronously, so the next automatic check in update() already sees it.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_CURRENT_CODE,""+update.getNewVersionCode()).commit();
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_button_not_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initial();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.about,menu);
    }

    @Override
    public boolean handleOptionItem(MenuItem item) {
        // Only the update item is consumed here; any other item returns false.
        if (item.getItemId() == R.id.action_update){
            update(this,true);
            return true;
        }else return false;
    }

    @Override
    public void onClick(View v) {
        // Ids without a case match nothing in the switch and do nothing.
        switch (v.getId()) {
            case R.id.about_web:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME_WEB_ADDRESS)));
                break;
            case R.id.about_button_qq1:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(QQ1_CONTACT_ADDRESS)));
                break;
            case R.id.about_button_qq2:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(QQ2_CONTACT_ADDRESS)));
                break;
            case R.id.about_textview_version:
                update(this,true);
                break;
        }
    }

    private void initial(){
        findViewById(R.id.about_web).setOnClickListener(this);
        findViewById(R.id.about_button_qq1).setOnClickListener(this);
        findViewById(R.id.about_button_qq2).setOnClickListener(this);
        TextView version = (TextView) findViewById(R.id.about_textview_version);
        // The label joins a resource prefix with the installed version name. Tapping it runs a
        // manual check through onClick.
        version.setText(getString(R.string.about_version)+Update.getVersionName(this));
        version.setOnClickListener(this);
    }
}
