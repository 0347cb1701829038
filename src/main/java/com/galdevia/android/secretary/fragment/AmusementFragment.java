/*
 * Entertainment screen whose buttons each log a click event through GetuiTool and then open
 * another activity. The two AI buttons open their activity directly. The listen, music, news and
 * novel buttons go through checkModeAndStartIntent, which asks once for a display mode and keeps
 * the choice in the default SharedPreferences under a per-feature key. The local music and local
 * novel buttons first check the write-storage permission and either open their screen at once or
 * request it, showing a toast if it is denied. onCreateView must run before any click, since it
 * sets sp and fills the permissions list.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.BaiduAIActivity;
import com.galdevia.android.secretary.activity.ListenActivity1;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.activity.LocalNovelActivity;
import com.galdevia.android.secretary.activity.MusicActivity1;
import com.galdevia.android.secretary.activity.NewsActivity;
import com.galdevia.android.secretary.activity.NovelActivity;
import com.galdevia.android.secretary.activity.ZhipuAIActivity;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.GetuiTool;
import com.galdevia.android.secretary.tool.ToolUtil;
import com.galdevia.android.secretary.widget.AdvertisementTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Purpose 娱乐Fragment，显示娱乐功能UI
 */
public class AmusementFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView; holds the per-feature display-mode flags that checkModeAndStartIntent
     * reads and writes.
     */
    private SharedPreferences sp;
    /**
     * Permissions checked and requested before opening the local music or local novel screens.
     */
    private List<String> permissions = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //获取偏好设置
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //填充视图
        View v = inflater.inflate(R.layout.fragment_amusement, container, false);
        // Write-storage is the permission both local-file buttons need before their activity
        // starts.
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //设置按钮监听
        v.findViewById(R.id.amusement_button_zhipu_ai).setOnClickListener(this);
        // These two buttons carry mine_ ids but are handled in this fragment's onClick like the
        // others.
        v.findViewById(R.id.mine_button_local_novel).setOnClickListener(this);
        v.findViewById(R.id.mine_button_local_music).setOnClickListener(this);
        v.findViewById(R.id.amusement_button_news).setOnClickListener(this);
        v.findViewById(R.id.amusement_button_baidu_ai).setOnClickListener(this);
        v.findViewById(R.id.amusement_button_music).setOnClickListener(this);
        v.findViewById(R.id.amusement_button_novel).setOnClickListener(this);
        v.findViewById(R.id.amusement_button_listen).setOnClickListener(this);
        //显示广告
        ((AdvertisementTextView)v.findViewById(R.id.advertisement)).showAdvertisement(getActivity());
        return v;
    }
    @Override
    public void onClick(View v) {
        // Each branch sends its click statistic first, then opens its screen directly, through the
        // display-mode check or through the permission check.
        switch (v.getId()) {
            case R.id.amusement_button_baidu_ai:
                //发送统计
                GetuiTool.onEvent("click_event_id", "百度ai按钮");
                //开启百度ai活动
                startActivity(BaiduAIActivity.newIntent(getActivity()));
                break;
            case R.id.amusement_button_listen:
                //发送统计
                GetuiTool.onEvent("click_event_id", "听吧按钮");
                // Preference key that records the display mode chosen for the listen screen.
                final String listenKey = "listen_list";
                final Intent intent2 = ListenActivity1.newIntent(getActivity());
                // Starts the intent at once if listen_list is already stored, otherwise only after
                // the user picks a mode in the dialog.
                checkModeAndStartIntent(listenKey, intent2);
                break;
            case R.id.amusement_button_music:
                //发送统计
                GetuiTool.onEvent("click_event_id", "音乐按钮");
                final String musicKey = "music_list";
                final Intent intent3 = MusicActivity1.newIntent(getActivity());
                checkModeAndStartIntent(musicKey, intent3);
                break;
            case R.id.amusement_button_news:
                //发送统计
                GetuiTool.onEvent("click_event_id", "新闻按钮");
                final String newKey = "news_list";
                final Intent intent4 = NewsActivity.newIntent(getActivity());
                checkModeAndStartIntent(newKey, intent4);
                break;
            case R.id.amusement_button_novel:
                //发送统计
                GetuiTool.onEvent("click_event_id", "书吧按钮");
                final String novelKey = "novel_list";
                final Intent intent5 = NovelActivity.newIntent(getActivity());
                checkModeAndStartIntent(novelKey, intent5);
                break;
            case R.id.amusement_button_zhipu_ai:
                //发送统计
                GetuiTool.onEvent("click_event_id", "智谱清言ai按钮");
                //开启智谱清言ai活动
                startActivity(ZhipuAIActivity.newIntent(getActivity()));
                break;
            // Opens LocalMusicActivity with 0 as its second argument, both when the permission is
            // already held and after it is granted.
            case R.id.mine_button_local_music:
                //发送统计
                GetuiTool.onEvent("click_event_id", "娱乐的本地音乐按钮");
                //检查权限并申请
                if(!ToolUtil.hasPermission(getActivity(), permissions)) {
                    //没有权限时申请
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        // Called when the permission request is granted.
                        @Override
                        public void execute() {
                            //有权限
                            startActivity(LocalMusicActivity.newIntent(getActivity(), 0));
                        }
                    }, new ToolUtil.PermissionExecute() {
                        // Called when the request is denied; only a toast is shown and no activity
                        // starts.
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    //有权限就开启本地音乐播放
                    startActivity(LocalMusicActivity.newIntent(getActivity(), 0));
                }
                break;
            // Same permission flow as local music, ending in LocalNovelActivity.
            case R.id.mine_button_local_novel:
                //发送统计
                GetuiTool.onEvent("click_event_id", "娱乐的本地小说按钮");
                //检查权限并申请
                if(!ToolUtil.hasPermission(getActivity(), permissions)) {
                    //没有权限时申请
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            //有权限
                            startActivity(LocalNovelActivity.newIntent(getActivity()));
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    //有权限就开启本地小说查看
                    startActivity(LocalNovelActivity.newIntent(getActivity()));
                }
                break;
            default:
                break;
        }
    }
    /**
     * 根据传入键名检查显示模型启动指定意图
     * @param key 键名
     * @param intent 指定意图
     */
    private void checkModeAndStartIntent(final String key, final Intent intent) {
        //检测是否存在键值，不存在要进行用户选择
        if(!sp.contains(key)) {
            //弹出系统对话框
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_display), getResources().getStringArray(R.array.display),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Item 0 of the display array stores false and any other item stores true; for
                    // example, picking the second entry writes true under the key, and later taps
                    // skip the dialog because contains(key) is then true.
                    if(which == 0) {
                        // apply saves to disk in the background but updates the in-memory
                        // preferences at once, so the next contains check already sees the value.
                        sp.edit().putBoolean(key, false).apply();
                    } else {
                        sp.edit().putBoolean(key, true).apply();
                    }
                    //启动意图
                    startActivity(intent);
                }
            });
        } else {
            //直接启动意图
            startActivity(intent);
        }
    }
}
