/*
 * Decides whether the screen shows the conversation list or a single conversation, and holds the
 * Message object that those fragments read through getMessage(). initial() restores the page type
 * and the conversation partner from saved state. It then either builds Message from the logged-in
 * user or starts LoginActivity for a result. onActivityResult() finishes that path: it fills in
 * the user data on success and closes the screen on failure. refresh() asks the current message
 * fragment to fetch its data again, and markMessagesRead() clears the static flag that
 * MessageService reads.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.fragment.MessageAbstractFragment;
import com.galdevia.android.secretary.fragment.MessageDialogFragment;
import com.galdevia.android.secretary.fragment.MessageFragment;
import com.galdevia.android.secretary.module.Message;
import com.galdevia.android.secretary.service.MessageService;

/**
 * 站内信，类型0显示会话列表（MessageFragment），类型1显示与某个用户的对话（MessageDialogFragment）。
 * 未登录时先跳转登录，登录前getMessage()返回null，页面不请求数据。
 */
public class MessageActivity extends BaseFragmentActivity {

    /**
     * Request code that lets onActivityResult pick out the login result from any other result.
     */
    private static final int LOGIN_REQUIRE_CODE = 1;
    private static final String KEY_TYPE = "type";
    private static final String KEY_TO_UID = "touid";
    private static final String KEY_TO_USERNAME = "tousername";

    /**
     * Saved as its ordinal and restored through setType(), so TYPE_LIST must stay ordinal 0 and
     * TYPE_DIALOG ordinal 1.
     */
    private ShowType mType;
    /** 站内信功能类，登录后才创建 */
    private Message message;

    public enum ShowType {
        TYPE_LIST(MessageFragment.class.getName()),
        TYPE_DIALOG(MessageDialogFragment.class.getName());

        private String name;

        ShowType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, MessageActivity.class);
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        mType = ShowType.TYPE_LIST;
        String toUid = null;
        String toUsername = null;
        if (savedInstanceState != null) {
            // A missing key gives 0, which setType maps to the list page.
            setType(savedInstanceState.getInt(KEY_TYPE, 0));
            toUid = savedInstanceState.getString(KEY_TO_UID);
            toUsername = savedInstanceState.getString(KEY_TO_USERNAME);
        }

        // If the user is not logged in, the restored partner uid and username are dropped, so
        // after login the dialog page starts with no partner.
        if (MineApp.user.isLogin()) {
            setUserData();
            // 恢复对话对象，对话页面重建后还能继续请求
            message.setToUid(toUid);
            message.setToUsername(toUsername);
        } else {
            startActivityForResult(LoginActivity.newIntent(this), LOGIN_REQUIRE_CODE);
        }

        super.initial(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUIRE_CODE) {
            if (MineApp.user.isLogin()) {
                // 页面在随后的onResume里获取数据
                setUserData();
            } else {
                // 没有登录就不能使用站内信
                finish();
            }
            // Returns so the login result is not also passed to the superclass handler.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // TYPE_LIST is stored as 0 and TYPE_DIALOG as 1, matching how setType() reads them back.
        outState.putInt(KEY_TYPE, mType.ordinal());
        // Before login message is null, so only the type is saved and the partner fields are
        // restored as null.
        if (message != null) {
            outState.putString(KEY_TO_UID, message.getToUid());
            outState.putString(KEY_TO_USERNAME, message.getToUsername());
        }
    }

    @Override
    protected Fragment createFragment() {
        // Fallback in case createFragment runs while mType is still unset.
        if (mType == null) {
            mType = ShowType.TYPE_LIST;
        }
        return createFragment(mType.getName());
    }

    @Override
    protected void refresh() {
        // 消息页面没有实现FragmentGetData，直接让当前页面重新获取数据
        Fragment fragment = currentFragment();
        if (fragment instanceof MessageAbstractFragment) {
            ((MessageAbstractFragment) fragment).getData();
        }
    }

    /**
     * Reuses an existing Message and only rewrites the credentials, so calling it again after a
     * second login updates the same object that the fragments already hold.
     */
    private void setUserData() {
        if (message == null) {
            message = new Message(this, 0);
        }
        message.setUserId(MineApp.user.getUserId());
        message.setUsername(MineApp.user.getUsername());
        message.setPassword(MineApp.user.getPassword());
    }

    /**
     * 得到当前用户的站内信功能类
     * @return 未登录时为null
     */
    public Message getMessage() {
        return message;
    }

    /**
     * 设置下一个显示的页面类型
     * @param type 0 会话列表，1 对话
     */
    public void setType(int type) {
        // Every value other than 1 falls back to the list; for example setType(2) and setType(-1)
        // both give TYPE_LIST.
        if (type == 1) {
            mType = ShowType.TYPE_DIALOG;
        } else {
            mType = ShowType.TYPE_LIST;
        }
    }

    /**
     * 站内信已经读取，清除新消息标记，让MessageService继续检查新短讯
     */
    public void markMessagesRead() {
        // The flag is static and shared with MessageService, so clearing it here affects the whole
        // process and not only this screen.
        MessageService.isNew = false;
    }
}
