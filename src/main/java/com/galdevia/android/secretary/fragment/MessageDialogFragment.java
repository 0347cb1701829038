/*
 * Shows the conversation with one user and lets the current user reply. getData asks the
 * activity's shared message object for the thread with its getToUid recipient, re-arms the
 * one-minute refresh when the request finishes, and hands the rows to showDialog, which redraws
 * only when they changed. sendMessage posts the typed text. On success it appends a locally built
 * row to a copy of the shown list, so the new message appears without waiting for the next
 * refresh.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Service;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MessageDialogFragment extends MessageAbstractFragment implements AdapterView.OnItemClickListener {

    private EditText content; // 发送的内容
    private ListView listview;
    private ArrayList<HashMap<String, String>> datas;
    // 震动器
    private Vibrator vibrator;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_dialog, container, false);

        // 列表
        listview = (ListView) view.findViewById(R.id.message_list);
        listview.setOnItemClickListener(this);
        ToolUtil.initialListView(getActivity(), listview);

        // 输入窗口
        content = (EditText) view.findViewById(R.id.message_edittext_page);
        // 发送按钮
        view.findViewById(R.id.message_jump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
    }

    @Override
    public void getData() {
        // Drops any queued refresh first, so a load started by onResume or by the handler never
        // leaves a second timer pending beside the one re-armed in the callback.
        cancelCycle();

        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }
        mContext.getMessage().view(getActivity(), mContext.getMessage().getToUid(), "", new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String message) {
                if (mContext == null) {
                    return;
                }
                // Re-armed on success and failure alike, so a failed load is retried a minute
                // later; only a detached fragment, with mContext null, ends the loop.
                startCycle();
                if (status == 0) {
                    mContext.markMessagesRead();
                    showDialog(mContext.getMessage().getViewList());
                } else {
                    datas = null;
                    ToolUtil.showErrorListView(getActivity(), listview, message);
                }
            }
        });
    }

    @Override
    protected void setActivityTitle() {
        if (mContext.getMessage() != null && mContext.getMessage().getToUsername() != null
                && !mContext.getMessage().getToUsername().equals("")) {
            mContext.setTitle(mContext.getMessage().getToUsername());
        } else {
            mContext.setTitle(R.string.title_activity_message_dialog);
        }
    }

    private void showDialog(ArrayList<HashMap<String, String>> datas) {
        // this.datas 与 datas 是一样的就直接返回
        if (this.datas != null
                && !this.datas.isEmpty()
                && this.datas.equals(datas)) {
            return;
        }

        if (datas == null || datas.isEmpty()) {
            ToolUtil.showErrorListView(getActivity(), listview, getString(R.string.message_dialog_empty));
            this.datas = null;
            return;
        }
        this.datas = datas;
        // 整理数据
        String[] strings = new String[datas.size()];
        for (int i = 0; i < datas.size(); ++i) {
            // Each row reads as sender, text and time joined by spaces; a missing key is
            // concatenated as the text null.
            strings[i] = datas.get(i).get("msgfrom");
            strings[i] = strings[i] + " " + datas.get(i).get("message") + " " + datas.get(i).get("dateline");
        }

        ToolUtil.showListView(getActivity(), listview, strings);

        // Targets the end of the list, where the newest appended entry sits.
        listview.setSelection(strings.length);
    }

    private void sendMessage() {
        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }
        String message = content.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final HashMap<String, String> map = new HashMap<>();
        map.put("msgfrom", MineApp.user.getUsername());
        map.put("message", message);
        //noinspection SimpleDateFormat
        map.put("dateline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
        // Vibrates for 500 ms as soon as a non-empty message is submitted, before the send result
        // is known.
        vibrator.vibrate(500);
        mContext.getMessage().sendMSG(getActivity(), mContext.getMessage().getToUid(), mContext.getMessage().getToUsername(), "", message, new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String message) {
                if (mContext == null) {
                    return;
                }
                // Here message is the callback's own parameter, which shadows the typed text, so
                // the toast shows the text returned by the send call; the typed text survives in
                // map.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                if (status == 0) {
                    ArrayList<HashMap<String, String>> datas;
                    if (MessageDialogFragment.this.datas == null) {
                        datas = new ArrayList<>();
                    } else {
                        // Copying matters: appending to this.datas itself would make showDialog
                        // compare the list with itself, find it equal and skip the redraw.
                        datas = new ArrayList<>(MessageDialogFragment.this.datas);
                    }
                    datas.add(map);
                    showDialog(datas);
                    content.setText("");
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
