/*
 * Shows the list of web novel sites for the current user and sends a tap either to search or to
 * that site's categories inside NovelActivity. onCreate builds the Novel interface from
 * MineApp.user and calls getData before any view exists. The isConnection flag lets onCreateView
 * tell whether that request is still pending; if it is, onCreateView only shows the waiting state
 * and the request callback fills the list later. mList holds the fetched rows as maps read by the
 * keys "name" and "value", and its order is the row order of the ListView, which onItemClick
 * depends on.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.BookShelfActivity;
import com.galdevia.android.secretary.activity.LocalNovelActivity;
import com.galdevia.android.secretary.activity.NovelActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NovelWebFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData
{
    private String mId = "";                                    //网络小说站id
    /**
     * Set just before novel.web is called and cleared on every exit of its callback; while it is
     * true, getData returns at once, so a refresh or a rebuilt view never starts a second request.
     */
    private boolean isConnection;                               //是否正在连接服务器
    private ListView mListView = null;                          //小说站列表
    /**
     * Stays null until a request succeeds; onCreateView treats null and empty alike and fetches
     * again.
     */
    private ArrayList<HashMap<String, String>> mList = null;    //网络小说站列表
    private String mTitle = "";                                 //标题
    private Novel novel;                                        //小说接口类

    /**
     * 得到网络小说站
     * @param id 网络小说站ID
     * @param title 网络小说站名称
     * @return 网络小说站Fragment
     */
    public static NovelWebFragment newInstance(String id, String title)
    {
        NovelWebFragment fragment = new NovelWebFragment();
        Bundle args = new Bundle();
        // The site id is stored under the key "url", and onCreate reads it back under that same
        // key.
        args.putString("url", id);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The list request starts here, before onCreateView, so mListView can still be null when the
     * callback runs; in that case the callback only stores mList and onCreateView shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mId = getArguments().getString("url");
            mTitle = getArguments().getString("title");
        }
        //获取小说接口
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        //获取小说列表
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_novel_list, container, false);
        //网络小说站列表
        mListView = view.findViewById(R.id.novel_listview_list);
        mListView.setOnItemClickListener(this);
        //显示底部工具栏
        view.findViewById(R.id.novel_foot).setVisibility(View.VISIBLE);
        //书架按钮
        view.findViewById(R.id.novel_button_shelf).setOnClickListener(this);
        //本地阅读按钮
        view.findViewById(R.id.novel_button_local).setOnClickListener(this);

        //判断是否正在加载
        if(isConnection)
        {
            // A request from onCreate or an earlier view is still running, so only the waiting
            // state is shown; because mListView is now set, the callback calls showList when the
            // request ends.
            ToolUtil.connectListView(getActivity(), mListView);
        }
        else
        {
            // A failed or empty earlier fetch leaves mList null or empty, so a new view requests
            // the list again instead of staying on the error state.
            if (mList == null || mList.isEmpty())
            {
                //加载小说列表
                getData();
            }
            else
            {
                // A list already held is shown again without a new request when the view is
                // created again while the fragment keeps its fields.
                showList();
            }
        }

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.novel_button_local:    //本地阅读
                //读写文件的权限检测
                List<String> permissions = new ArrayList<String>();
                // Only write access is listed; the same list is used both to check the permission
                // and to request it. If the user grants it, LocalNovelActivity opens as in the
                // direct branch; if the user denies it, only a toast is shown.
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                //判断是否有读写文件权限
                if (!ToolUtil.hasPermission(getActivity(), permissions))
                {
                    //没有读写文件权限，申请权限
                    ToolUtil.requestPermission(getActivity(),
                            permissions,
                            ToolUtil.PermissionType.WRITE,
                            new ToolUtil.PermissionExecute() {
                                @Override
                                public void execute()
                                {
                                    //跳转到本地阅读活动
                                    startActivity(LocalNovelActivity.newIntent(getActivity()));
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
                    //有读写文件权限，跳转到本地阅读活动
                    startActivity(LocalNovelActivity.newIntent(getActivity()));
                }
                break;
            case R.id.novel_button_shelf:    //书架
                //跳转到书架活动
                startActivity(BookShelfActivity.newIntent(getActivity()));
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        //设置标题
        getActivity().setTitle(mTitle);
    }

    /**
     * Relies on position indexing both the ListView and mList, since showList builds the rows from
     * mList in order. A row whose "value" is "0" records setWeb("0") and starts SearchActivity
     * through the host, so the result reaches NovelActivity under REQUEST_CODE_SEARCH. Any other
     * row passes its value twice and its name to skipInterface. Taps do nothing unless the host is
     * NovelActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id)
    {
        //跳转到小说列表
        if (getActivity() != null && getActivity() instanceof NovelActivity)
        {
            //值为"0"的项跳转到搜索界面
            if (mList.get(position).get("value").equals("0"))
            {
                //当前选择的网络小说站
                ((NovelActivity)getActivity()).setWeb("0");
                //跳转到搜索界面
                getActivity().startActivityForResult(SearchActivity.newIntent(getActivity(), "novel"), NovelActivity.REQUEST_CODE_SEARCH);
            }
            else
            {
                //跳转到小说列表
                ((NovelActivity)getActivity()).skipInterface(
                        NovelActivity.ShowType.TYPE_NOVEL_CATEGORY,
                        mList.get(position).get("value"),
                        mList.get(position).get("name"),
                        mList.get(position).get("value")
                );
            }
        }
    }

    /**
     * Reached through FragmentGetData; while a request is pending, getData drops the call, so
     * repeated refreshes fold into the request already running.
     */
    @Override
    public void refreshData()
    {
        //刷新数据，重新加载
        getData();
    }

    /**
     * 得到网络小说站列表
     */
    public void getData()
    {
        //判断是否正在加载
        if (isConnection)
        {
            return;
        }
        //显示等待提示
        if (mListView != null)
        {
            // Called from onCreate the view does not exist yet; onCreateView shows the waiting
            // state later instead.
            ToolUtil.connectListView(getActivity(), mListView);
        }
        //标记正在连接
        isConnection = true;
        //发送获得网络小说站列表的网络请求
        novel.web(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int resultCode, String result)
            {
                //判断网络小说站列表是否需要显示
                if (getActivity() == null)
                {
                    //Activity已经结束，不需要更新界面
                    isConnection = false;
                    // With the fragment detached there is no Context for toasts or views, so only
                    // the flag is reset.
                    return;
                }
                //判断网络小说站列表请求结果
                if (resultCode != 0)
                {
                    // A nonzero resultCode is a failure, and result carries the message shown both
                    // in the toast and in the list area.
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                    //显示错误提示
                    if (mListView != null)
                    {
                        ToolUtil.showErrorListView(getActivity(), mListView, result);
                    }
                    isConnection = false;
                    return;
                }
                //取得网络小说站列表
                mList = novel.getWebList();
                //判断是否有网络小说站
                if (mList == null || mList.isEmpty())
                {
                    // An empty result leaves mList empty, so the next onCreateView or refresh
                    // fetches again.
                    Toast.makeText(getActivity(), getString(R.string.subforum_empty), Toast.LENGTH_SHORT).show();
                    if (mListView != null)
                    {
                        ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.subforum_empty));
                    }
                    isConnection = false;
                    return;
                }
                else
                {
                    //显示网络小说站列表
                    if (mListView != null)
                    {
                        // If the view is not created yet, mList is kept and onCreateView shows it
                        // later.
                        showList();
                    }
                }
                isConnection = false;
            }
        });
    }

    /**
     * 显示网络小说站列表
     */
    private void showList()
    {
        //取得网络小说站的名称
        String[] array = new String[mList.size()];
        // Row i shows the "name" of mList.get(i); for example, three sites give three rows, and a
        // tap on position 2 maps back to mList.get(2) in onItemClick.
        for (int i = 0; i < mList.size(); i++)
        {
            array[i] = mList.get(i).get("name");
        }
        //显示网络小说站列表
        ToolUtil.showListView(getActivity(), mListView, array);
    }
}
