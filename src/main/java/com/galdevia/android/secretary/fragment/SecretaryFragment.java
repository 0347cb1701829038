/*
 * A hub screen with five buttons; each one logs a click event through GetuiTool and opens a
 * feature activity. The screen also starts an advertisement in the AdvertisementTextView. The
 * local-read button first checks the write-storage permission and then either opens
 * LocalReadActivity at once or asks for the permission, so it returns from onClick on its own. The
 * other buttons only pick an intent and share the startActivity call at the end.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.AnmoActivity;
import com.galdevia.android.secretary.activity.CloudNoteActivity;
import com.galdevia.android.secretary.activity.DemandActivity;
import com.galdevia.android.secretary.activity.LocalReadActivity;
import com.galdevia.android.secretary.activity.WeatherActivity;
import com.galdevia.android.secretary.tool.GetuiTool;
import com.galdevia.android.secretary.tool.ToolUtil;
import com.galdevia.android.secretary.widget.AdvertisementTextView;

import java.util.ArrayList;
import java.util.List;

public class SecretaryFragment extends Fragment implements View.OnClickListener
{
    /**
     * Holds the permission that local read needs; filled in onCreateView and read by onClick.
     */
    private List<String> permissions = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_secretary, container, false);

        //需要的文件读写权限
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //取得各按钮
        view.findViewById(R.id.secretary_button_local_read).setOnClickListener(this);
        view.findViewById(R.id.secretary_button_anmo).setOnClickListener(this);
        view.findViewById(R.id.secretary_button_cloudNote).setOnClickListener(this);
        view.findViewById(R.id.secretary_button_qiuzhi).setOnClickListener(this);
        view.findViewById(R.id.secretary_button_weather).setOnClickListener(this);

        //显示广告
        ((AdvertisementTextView)view.findViewById(R.id.advertisement)).showAdvertisement(getActivity());

        return view;
    }

    @Override
    public void onClick(View b)
    {
        // An empty placeholder; each case that reaches startActivity replaces it, and the default
        // case returns first.
        Intent intent = new Intent();
        //判断点击的按钮
        switch (b.getId())
        {
            case R.id.secretary_button_local_read:
                // The event is logged on every tap before the permission check, so taps that end
                // in a denial are counted too.
                GetuiTool.onEvent("click_event_id", "本地阅读按钮");
                //判断是否有文件读取权限
                if (!ToolUtil.hasPermission(getActivity(), permissions))
                {
                    //没有文件读取权限，申请权限
                    ToolUtil.requestPermission(getActivity(),
                            permissions,
                            ToolUtil.PermissionType.WRITE,
                            new ToolUtil.PermissionExecute() {
                                // A grant opens LocalReadActivity as in the direct branch below;
                                // the second callback handles a denial with a toast only.
                                @Override
                                public void execute()
                                {
                                    //有文件读取权限，可以正常处理
                                    startActivity(new Intent(getActivity(), LocalReadActivity.class));
                                }
                            },
                            new ToolUtil.PermissionExecute() {
                                @Override
                                public void execute()
                                {
                                    Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                }
                else
                {
                    //有文件读取权限，可以正常处理
                    startActivity(new Intent(getActivity(), LocalReadActivity.class));
                }
                // Returns instead of breaking because this branch starts its activity itself,
                // possibly only after the permission callback.
                return;
            case R.id.secretary_button_anmo:
                //跳转到按摩统计活动
                GetuiTool.onEvent("click_event_id", "按摩统计按钮");
                intent = new Intent(getActivity(), AnmoActivity.class);
                break;
            case R.id.secretary_button_cloudNote:
                //跳转到云记事活动
                GetuiTool.onEvent("click_event_id", "云记事按钮");
                intent = new Intent(getActivity(), CloudNoteActivity.class);
                break;
            case R.id.secretary_button_qiuzhi:
                //进入供求信息界面
                GetuiTool.onEvent("click_event_id", "供求信息按钮");
                intent = DemandActivity.newIntent(getActivity());
                break;
            case R.id.secretary_button_weather:
                //进入天气界面
                intent = WeatherActivity.newIntent(getActivity());
                GetuiTool.onEvent("click_event_id", "天气按钮");
                break;
            default:
                // An unknown id returns here, so the empty default Intent is never started.
                return;
        }
        //跳转到相应的活动
        startActivity(intent);
    }
}
