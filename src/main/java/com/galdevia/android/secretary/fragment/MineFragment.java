/*
 * Builds the "mine" tab. Most of its buttons log a click event through GetuiTool.onEvent and then
 * open another screen; the others are login-dependent buttons, a timed exit picker and a share
 * panel. loginState is read from MineApp.user in onCreate and again after activity results.
 * state() then shows either the login and register buttons or a profile button titled with the
 * username. A successful registration skips that refresh and clicks login instead. shutdown is
 * static and uses no fragment state, so any Activity can open the same picker.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.AboutActivity;
import com.galdevia.android.secretary.activity.BookShelfActivity;
import com.galdevia.android.secretary.activity.DownloadTaskActivity;
import com.galdevia.android.secretary.activity.ListenFavoriteActivity1;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.activity.MessageActivity;
import com.galdevia.android.secretary.activity.MusicFavoriteActivity1;
import com.galdevia.android.secretary.activity.ProfileActivity;
import com.galdevia.android.secretary.activity.RegisterActivity;
import com.galdevia.android.secretary.activity.SettingsActivity;
import com.galdevia.android.secretary.broadcast.ShutdownBroadcast;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.GetuiTool;
import com.galdevia.android.secretary.widget.AdvertisementTextView;

/**
 * “我的”页面
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    // onActivityResult 请求码
    private final int LOGIN_REQUIRE_CODE = 1;
    /**
     * Request codes matched in onActivityResult; only REGISTER_REQUIRE_CODE has its own branch,
     * and the others just lead to the login re-check.
     */
    private final int REGISTER_REQUIRE_CODE = 2;
    private final int PROFILE_REQUIRE_CODE = 3;
    // 是否已登录
    private boolean loginState;
    // 按钮
    private Button register, login, profile, shutdown;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        login = (Button) view.findViewById(R.id.mine_button_login);
        login.setOnClickListener(this);
        profile = (Button) view.findViewById(R.id.mine_button_profile);
        profile.setOnClickListener(this);
        register = (Button) view.findViewById(R.id.mine_button_register);
        register.setOnClickListener(this);
        shutdown = (Button) view.findViewById(R.id.mine_button_shutdown);
        shutdown.setOnClickListener(this);
        view.findViewById(R.id.mine_button_about).setOnClickListener(this);
        view.findViewById(R.id.mine_button_listen).setOnClickListener(this);
        view.findViewById(R.id.mine_button_music).setOnClickListener(this);
        view.findViewById(R.id.mine_button_shelf).setOnClickListener(this);
        view.findViewById(R.id.mine_button_download).setOnClickListener(this);
        view.findViewById(R.id.mine_button_share).setOnClickListener(this);
        view.findViewById(R.id.mine_button_settings).setOnClickListener(this);
        view.findViewById(R.id.mine_button_message).setOnClickListener(this);

        // Applies loginState to the buttons; onCreate runs before onCreateView, so the flag is
        // already set.
        state();
        ((AdvertisementTextView) view.findViewById(R.id.advertisement)).showAdvertisement(getActivity());
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MineApp.user.isLogin()) {
            loginState = true;
        } else {
            loginState = false;
        }
    }

    @Override
    public void onClick(View v) {
        // The Intent is filled only by the about, profile and register cases; the others build
        // their own with newIntent or start no activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.mine_button_about:
                GetuiTool.onEvent("click_event_id", "登录按钮");
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_button_download:
                GetuiTool.onEvent("click_event_id", "下载中心按钮");
                startActivity(DownloadTaskActivity.newIntent(getActivity()));
                break;
            case R.id.mine_button_listen:
                GetuiTool.onEvent("click_event_id", "听吧收藏按钮");
                startActivity(ListenFavoriteActivity1.newIntent(getActivity(), true));
                break;
            case R.id.mine_button_login:
                GetuiTool.onEvent("click_event_id", "登录按钮");
                // Started for a result so that onActivityResult re-reads the login state when the
                // login screen closes.
                startActivityForResult(LoginActivity.newIntent(getActivity()), LOGIN_REQUIRE_CODE);
                break;
            case R.id.mine_button_message:
                GetuiTool.onEvent("click_event_id", "站内信按钮");
                startActivity(MessageActivity.newIntent(getActivity()));
                break;
            case R.id.mine_button_music:
                GetuiTool.onEvent("click_event_id", "音乐收藏按钮");
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), true));
                break;
            case R.id.mine_button_profile:
                GetuiTool.onEvent("click_event_id", "个人资料按钮");
                intent.setClass(getActivity(), ProfileActivity.class);
                startActivityForResult(intent, PROFILE_REQUIRE_CODE);
                break;
            case R.id.mine_button_register:
                GetuiTool.onEvent("click_event_id", "注册按钮");
                intent.setClass(getActivity(), RegisterActivity.class);
                startActivityForResult(intent, REGISTER_REQUIRE_CODE);
                break;
            case R.id.mine_button_settings:
                GetuiTool.onEvent("click_event_id", "设置按钮");
                startActivity(SettingsActivity.newIntent(getActivity()));
                break;
            case R.id.mine_button_share:
                GetuiTool.onEvent("click_event_id", "分享秘书按钮");
                share();
                break;
            case R.id.mine_button_shelf:
                GetuiTool.onEvent("click_event_id", "我的书架按钮");
                startActivity(BookShelfActivity.newIntent(getActivity()));
                break;
            case R.id.mine_button_shutdown:
                GetuiTool.onEvent("click_event_id", "定时退出按钮");
                shutdown(getActivity(), shutdown);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REGISTER_REQUIRE_CODE:// 注册后返回登录
                if (resultCode == Activity.RESULT_OK) {
                    // After a successful registration the login button is clicked in code, which
                    // opens the login screen under LOGIN_REQUIRE_CODE; the state refresh below is
                    // skipped and runs when that login returns.
                    login.performClick();
                    return;
                }
                break;
            default:
                break;
        }
        // Every other result, including a cancelled registration or a return from the profile
        // screen, re-reads the login state and redraws the buttons.
        if (MineApp.user.isLogin()) {
            loginState = true;
        } else {
            loginState = false;
        }
        state();// 设置按钮状态
    }

    private void state() {
        if (loginState) {
            register.setVisibility(View.GONE);
            login.setVisibility(View.GONE);
            profile.setVisibility(View.VISIBLE);
            profile.setText(MineApp.user.getUsername());
        } else {
            profile.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.VISIBLE);
            // Restores the default label, since a logged-in pass renamed profile to the username.
            profile.setText(getString(R.string.mine_button_profile));
        }
    }

    public static void shutdown(final Activity context, final Button shutdown) {
        DialogUtil.showDialog(context, context.getString(R.string.mine_button_shutdown),
                context.getResources().getStringArray(R.array.dialog_item_shutdown),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The labels and R.array.dialog_item_shutdown_value are matched by index,
                        // and the chosen item's value is a count of minutes.
                        long mins = Long.valueOf(context.getResources().getStringArray(R.array
                                .dialog_item_shutdown_value)[which]);// 分钟
                        // A value of 0 cancels any scheduled exit and restores the plain label.
                        // Any other value is scheduled in milliseconds and its label is appended;
                        // for example 30 becomes 30 * 60 * 1000 = 1,800,000 ms.
                        if (0 != mins) {
                            // A null button is accepted, and then only the timer changes.
                            if (shutdown != null) {
                                shutdown.setText(context.getString(R.string.mine_button_shutdown) + " " + context.getResources().getStringArray(R.array.dialog_item_shutdown)[which]);
                            }
                            ShutdownBroadcast.shutdown(context, mins * 60 * 1000);// 毫秒
                        } else {
                            if (shutdown != null) {
                                shutdown.setText(context.getString(R.string.mine_button_shutdown));
                            }
                            ShutdownBroadcast.cancelShutdown(context);
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Fills the share panel with the application name as title and site, puts the page and
     * download links in the text and target fields, then shows it over the current activity.
     */
    private void share() {
        OnekeyShare oneKeyShare = new OnekeyShare();
        oneKeyShare.setTitle(getString(R.string.application_name));
        oneKeyShare.setTitleUrl("http://secretary.example");
        oneKeyShare.setText("http://dl.secretary.example/adsec_setup.apk");
        oneKeyShare.setUrl("http://dl.secretary.example/adsec_setup.apk");
        oneKeyShare.setSite(getString(R.string.application_name));
        oneKeyShare.setSiteUrl("http://www.secretary.example");
        oneKeyShare.show(getActivity());
    }
}
