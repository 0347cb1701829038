/*
 * Base for the message screens: it binds to a MessageActivity host and runs a one-minute refresh
 * loop through a private Handler. Subclasses implement getData. onResume calls it directly, and
 * the handler calls it again whenever an UPDATE message arrives. startCycle queues one delayed
 * UPDATE, postMessage queues an immediate one and cancelCycle removes pending ones, so a subclass
 * keeps the loop alive by calling startCycle after each load. onPause stops the loop.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MessageActivity;

import java.lang.ref.WeakReference;

public abstract class MessageAbstractFragment extends Fragment {

    /**    -1 更新*/
    private static final int UPDATE = -1;
    /**    一分钟*/
    private static final long WAIT_TIME = 60000;
    /**    父Activity*/
    protected MessageActivity mContext;
    /**    定时刷新用的 Handler*/
    private MessageHandler mHandler = new MessageHandler(this);

    public abstract void getData();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mContext null, and onResume then skips setting the title.
        if (context instanceof MessageActivity) {
            mContext = (MessageActivity) context;
        } else {
            mContext = null;
        }
    }

    @Override
    public void onDetach() {
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelCycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext != null) {
            setActivityTitle();
        }
        getData();
    }

    protected void setActivityTitle() {
        mContext.setTitle(R.string.title_activity_message);
    }

    /**
     * 循环
     */
    protected void startCycle() {
        // Posts a single UPDATE after WAIT_TIME, which is 60000 ms or one minute. It does not
        // repeat by itself, so the loop continues only if getData calls this again.
        mHandler.sendEmptyMessageDelayed(UPDATE, WAIT_TIME);
    }

    /**
     * 发一次消息
     */
    protected void postMessage() {
        mHandler.sendEmptyMessage(UPDATE);
    }

    /**
     * 取消循环
     */
    protected void cancelCycle() {
        mHandler.removeMessages(UPDATE);
    }

    /**
     *  持有弱引用的 Handler，收到更新消息时刷新数据
     */
    private static class MessageHandler extends Handler {

        private WeakReference<MessageAbstractFragment> mReference;

        public MessageHandler(MessageAbstractFragment fragment) {
            mReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment is held weakly, so a queued message never keeps a destroyed fragment
            // alive; once it is collected, the message is dropped here.
            MessageAbstractFragment fragment = mReference.get();
            if (fragment == null) {
                return;
            }
            if (msg.what == UPDATE) {
                fragment.getData();// 更新界面
            }
        }
    }
}
