/*
 * Shows one post of a thread from the Bundle passed as the "data" argument, then refreshes its
 * subject and message through the hosting ForumActivity's shared forum object. getData fills the
 * views from that Bundle and starts the request. The callback writes the new subject to the screen
 * and stores subject and message back into the same Bundle. Edit, reply, the author link, the
 * music button and the link list all read that Bundle. Reply and edit pop this fragment off the
 * back stack and open ForumEditActivity, while tapping the author opens the author screen in
 * thread mode.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.ForumEditActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.HashMap;

/**
 * 帖子内容界面
 */
public class ForumDetailFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {

    private String mFid = "";// 地址
    private String mTitle = "";// 标题

    /**
     * 帖子内容
     */
    private Bundle mData = null;

    /**
     * 帖子内容
     */
    private HashMap<String, String> content = null;

    /**
     * 控制中心
     */
    private ForumActivity mActivity = null;

    // 界面结构
    private TextView subject, message, floor, time, author;
    private Button edit, musicButton;
    private ListView linkList;

    /**
     * 构造方法
     */
    public static ForumDetailFragment newInstance(String url, String title, boolean isThread) {
        // Only "url" and "title" go into the arguments here; mData comes from a "data" Bundle in
        // the arguments, which this method does not set.
        ForumDetailFragment f = new ForumDetailFragment();
        final Bundle args = new Bundle();

        args.putString("url", url);
        args.putString("title", title);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFid = getArguments().getString("url");// 地址
            mTitle = getArguments().getString("title");// 标题
            // mData serves as the post's key/value store for the whole screen. It holds "tid",
            // "pid", "floor", "authorName", "authorId", "createTime", "message", "isedit",
            // "music", "link_count" and "link_name_i"/"link_href_i".
            mData = getArguments().getBundle("data");// 帖子内容
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_forum_detail, container, false);

        // 获取界面部分
        subject = (TextView) rootView.findViewById(R.id.forum_textview_subject);
        message = (TextView) rootView.findViewById(R.id.forum_textview_message);
        edit = (Button) rootView.findViewById(R.id.forum_button_edit);
        edit.setOnClickListener(this);
        floor = (TextView) rootView.findViewById(R.id.forum_textview_floor);
        time = (TextView) rootView.findViewById(R.id.forum_textview_time);
        author = (TextView) rootView.findViewById(R.id.forum_textview_author);
        author.setOnClickListener(this);
        View replyThis = rootView.findViewById(R.id.forum_button_reply_this);
        replyThis.setOnClickListener(this);
        musicButton = (Button) rootView.findViewById(R.id.forum_button_music);
        musicButton.setOnClickListener(this);

        linkList = (ListView) rootView.findViewById(R.id.forum_listview_link);
        linkList.setOnItemClickListener(this);

        // This runs after every view field above is assigned, since getData writes into them
        // directly. onAttach has already run, so mActivity is set when the host is a
        // ForumActivity.
        getData();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ForumActivity) {
            mActivity = (ForumActivity) context;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mActivity != null) {
            mActivity.setTitle(mTitle);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // 打开链接
        link(mData.getString("link_href_" + position));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forum_button_reply_this:
                // 关闭当前窗口
                getActivity().getSupportFragmentManager().popBackStack();

                // 回复当前楼层
                reply(getString(R.string.reply_this, mData.getString("floor") + mData.getString("authorName")));
                break;
            case R.id.forum_button_edit:
                // 关闭当前窗口
                getActivity().getSupportFragmentManager().popBackStack();

                // 编辑当前楼层
                edit();
                break;
            case R.id.forum_textview_author:
                // 显示作者信息
                final Bundle data = new Bundle();
                // 设置搜索类型
                data.putString("type", "thread");
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_AUTHOR_DISPLAY, mData.getString("authorId"),
                        getString(R.string.title_activity_forum_author_display, mData.getString("authorName")), data);
                break;
            case R.id.forum_button_music:
                // 播放音乐
                mActivity.music(mData.getString("music"));
                break;
            default:
                break;
        }
    }

    /**
     * 编辑
     */
    private void edit() {
        // 控制中心为空
        if (mActivity == null || mActivity.forum == null || mData == null) {
            Toast.makeText(getActivity(), "缺少相关数据，无法编辑帖子。", Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开编辑窗口
        getActivity().startActivity(ForumEditActivity.newIntent(getActivity(), mActivity.forum.getForumAddress(), mData.getString("tid"),
                mData.getString("pid"), subject.getText().toString(), mData.getString("message"),
                ForumEditActivity.OperationType.TYPE_EDIT, mActivity.isSupportAudio));

        mActivity.pause();
    }

    /**
     * 回复
     */
    private void reply(String subject) {
        // 控制中心为空
        if (mActivity == null || mActivity.forum == null || mData == null) {
            Toast.makeText(getActivity(), "缺少相关数据，无法编辑帖子。", Toast.LENGTH_SHORT).show();
            return;
        }

        // 打开编辑窗口
        getActivity().startActivityForResult(ForumEditActivity.newIntent(getActivity(), mActivity.forum.getForumAddress(), mData.getString("tid"),
                mData.getString("pid"), subject, "", ForumEditActivity.OperationType.TYPE_REPLY, mActivity.isSupportAudio),
                ForumActivity.REQUEST_CODE_EDIT);

        mActivity.pause();
    }

    @Override
    public void refreshData() {
        // 重新获取数据
        getData();
    }

    /**
     * 获取内容
     */
    public void getData() {
        // 控制中心不为空
        if (mActivity != null) {
            // 是否已经初始化
            if (mActivity.forum == null) {
                // Created on first use because the request below needs it.
                mActivity.initialForum();
            }
            // 根据网站从网络获取内容
            mActivity.forum.poetContent(getActivity(), mData.getString("tid"), mData.getString("pid"),
                    new Module2.ResultListener() {
                        @Override
                        public void onFinish(int result, String msg) {
                            // Activity是否为空（按钮回退）
                            if (getActivity() == null) {
                                return;
                            }

                            // 获取帖子信息错误
                            if (result != 0) {
                                // 显示错误信息
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 帖子为空
                            if (mActivity.forum == null) {
                                // 显示错误信息
                                Toast.makeText(getActivity(), "没有获取到内容", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 获取帖子内容
                            HashMap<String, String> contentMsg = mActivity.forum.getPoetData();
                            if (contentMsg == null) {
                                // 显示错误信息
                                Toast.makeText(getActivity(), "没有获取到内容", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 填充内容
                            String subjectValue = contentMsg.get("subject");// 标题
                            // Empty or missing values keep whatever the passed-in Bundle held.
                            if (subjectValue != null && !subjectValue.equals("")) {
                                subject.setText(subjectValue);
                                mData.putString("subject", subjectValue);
                            }
                            String messageValue = contentMsg.get("message");// 内容
                            if (messageValue != null && !messageValue.equals("")) {
                                // The refreshed message is stored only in mData for edit to pass
                                // on; the message view is not touched here.
                                mData.putString("message", messageValue);
                            }
                        }
                    });
        }

        // These run at once, before any response, using the Bundle as passed in.
        message.setText(mData.getString("message"));
        time.setText(mData.getString("createTime"));
        floor.setText(mData.getString("floor"));
        author.setText(mData.getString("authorName"));

        // 可以编辑
        boolean isedit = false;
        try {
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
            // other value leaves the edit button disabled.
            isedit = Boolean.valueOf(mData.getString("isedit"));
        } catch (Exception e) {
        }
        if (!isedit) {
            edit.setEnabled(false);
        }

        // 音乐存在
        String music = mData.getString("music");
        // The music button is made visible only when a music value is present; on tap that value
        // is passed to the activity's music.
        if (music != null && !music.equals("")) {
            musicButton.setVisibility(View.VISIBLE);
        }

        // 链接个数
        int linkCount = 0;
        try {
            // A missing or non-numeric "link_count" throws inside valueOf and leaves 0, so no link
            // list is shown.
            linkCount = Integer.valueOf(mData.getString("link_count"));
        } catch (Exception e) {
        }
        if (linkCount == 0) {
            return;
        }

        // 显示链接列表
        String[] link = new String[linkCount];
        for (int i = 0; i < linkCount; i++) {
            link[i] = mData.getString("link_name_" + i);
        }
        ToolUtil.showListView(getActivity(), linkList, link);
    }

    /**
     * 链接
     *
     * @param link 网址
     */
    private void link(String link) {
        // 链接为空
        if (link == null || link.equals("")) {
            // An empty or missing href gets a toast instead of an intent.
            Toast.makeText(mActivity, getString(R.string.forum_link_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        // A chooser lets the user pick a browser; if the start throws, the exception is caught and
        // a toast is shown instead.
        try {
            // 选择浏览器
            startActivity(Intent.createChooser(intent, getString(R.string.choice_browser)));
        } catch (Exception e) {
            e.printStackTrace();
            // 无法打开链接
            Toast.makeText(mActivity, R.string.link_not_open, Toast.LENGTH_SHORT).show();
        }
    }
}
