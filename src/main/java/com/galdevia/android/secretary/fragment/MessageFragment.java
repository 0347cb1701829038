/*
 * Lists the user's conversations page by page and lets the user open, delete or start one. getData
 * requests the page in pageNumber through the activity's shared message object, re-arms the
 * one-minute refresh and passes the rows to showMessage, which updates the page indicator and
 * redraws only on change. Tapping a row stores its touid and tousername on that shared object
 * before the activity pushes the next fragment. A long press asks before deleting and pauses the
 * refresh meanwhile. Sending from the compose dialog triggers an immediate refresh.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageFragment extends MessageAbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView listview;
    private EditText pager;
    /**
     * Page sent with each list request; it keeps its initial value until the jump button stores a
     * parsed number, and every later refresh reuses it.
     */
    private String pageNumber = "";
    private ArrayList<HashMap<String, String>> datas;
    private TextView pageIndicate;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // 设置列表
        listview = (ListView) view.findViewById(R.id.message_list);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        ToolUtil.initialListView(getActivity(), listview);
        // 页码指示器
        pageIndicate = (TextView) view.findViewById(R.id.message_textview_page);
        // 页码输入框
        pager = (EditText) view.findViewById(R.id.message_edittext_page);
        // 发送按钮
        view.findViewById(R.id.message_button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        // 跳转按钮
        view.findViewById(R.id.message_jump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 准备跳转
                String page = pager.getText().toString().trim();
                // 无内容
                if (TextUtils.isEmpty(page)) {
                    Toast.makeText(getActivity(), R.string.message_page_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 转换失败
                try {
                    int p = Integer.parseInt(page);
                    // Re-formatting the parsed int normalises the text, so 007 becomes 7; text
                    // that is not an integer, or that overflows int such as 99999999999, throws
                    // and shows the error toast.
                    pageNumber = p + "";
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.message_page_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 跳转
                getData();
            }
        });

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }
        if (datas == null || datas.isEmpty()) {
            return;
        }
        // The type and the recipient fields are set before addFragmentToStack, so whatever it
        // pushes already sees the chosen conversation through the same getters
        // MessageDialogFragment reads.
        mContext.setType(1);
        mContext.getMessage().setToUid(datas.get(position).get("touid"));
        mContext.getMessage().setToUsername(datas.get(position).get("tousername"));
        mContext.addFragmentToStack();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (datas == null || datas.isEmpty()) {
            // Returning true consumes the long press, so no item click and no navigation follows
            // it.
            return true;
        }
        deleteMessage(position);
        return true;
    }

    @Override
    public void getData() {
        cancelCycle();

        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }

        mContext.getMessage().list(getActivity(), pageNumber, new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String message) {
                if (mContext == null) {
                    return;
                }
                // Re-armed whatever the status, so failures are retried each minute until the
                // fragment detaches.
                startCycle();
                if (status == 0) {
                    mContext.markMessagesRead();
                    showMessage(mContext.getMessage().getMessageList());
                } else {
                    // Clearing datas makes the next successful result redraw even if it matches
                    // the last shown list, and makes taps and long presses on the error row do
                    // nothing.
                    datas = null;
                    ToolUtil.showErrorListView(getActivity(), listview, message);
                }
            }
        });
    }

    private void showMessage(ArrayList<HashMap<String, String>> datas) {
        // this.datas 与 datas 是一样的就直接返回
        if (this.datas != null
                && !this.datas.isEmpty()
                && this.datas.equals(datas)) {
            return;
        }

        if (datas == null || datas.isEmpty()) {
            ToolUtil.showErrorListView(getActivity(), listview, getString(R.string.message_message_empty));
            this.datas = null;
            return;
        } else {
            // The indicator and the jump box both come from the first row; for example nowPage 2
            // and totalPage 5 fill the indicator text and leave 2 in the box.
            pageIndicate.setText(getString(R.string.message_textview_page,
                    datas.get(0).get("nowPage"),
                    datas.get(0).get("totalPage")));
            pager.setText(datas.get(0).get("nowPage"));
        }
        this.datas = datas;
        // 整理数据
        String[] strings = new String[datas.size()];
        for (int i = 0; i < datas.size(); ++i) {
            strings[i] = datas.get(i).get("tousername");
            strings[i] = strings[i] + " " + datas.get(i).get("message") + " " + datas.get(i).get("dateline");
        }

        ToolUtil.showListView(getActivity(), listview, strings);
    }

    private void send() {
        if (mContext == null) {
            return;
        }
        // Inflating against a throwaway LinearLayout with attachToRoot false lets the layout
        // params resolve without attaching the view anywhere before DialogUtil shows it.
        final View inputServer = mContext.getLayoutInflater().inflate(R.layout.message_send, new LinearLayout(getActivity()), false);
        final EditText content = (EditText) inputServer.findViewById(R.id.message_send_content);
        final EditText name = (EditText) inputServer.findViewById(R.id.message_send_name);
        final Dialog dialog = DialogUtil.showDialog(mContext, getString(R.string.dialog_title_sendMessage), getString(R.string.dialog_message_sendMessage), inputServer);

        inputServer.findViewById(R.id.message_send_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        inputServer.findViewById(R.id.message_send_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is checked before the content, each with its own toast, and the dialog
                // closes only once both are non-empty after trimming.
                String nickname = name.getText().toString().trim();
                if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(getActivity(), R.string.message_send_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                String m = content.getText().toString().trim();
                if (TextUtils.isEmpty(m)) {
                    Toast.makeText(getActivity(), R.string.message_send_content_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                sendMessage(nickname, m);
            }
        });
    }

    private void sendMessage(final String username, String message) {
        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }
        // 发消息
        mContext.getMessage().sendMSG(getActivity(), "", username, "", message, new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String message) {
                if (mContext == null) {
                    return;
                }
                // Triggers an immediate refresh whether or not the send succeeded; the getData it
                // reaches cancels the pending one-minute timer, so only one timer stays queued.
                postMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void deleteMessage(final int position) {
        // Pauses the refresh while the confirm dialog is open. Cancelling the dialog restarts it.
        cancelCycle();
        Dialog dialog = DialogUtil.showDialog(getActivity(),
                getString(R.string.dialog_title_delete_message),
                getString(R.string.dialog_message_delete_message),
                getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // dismiss() does not fire the OnCancelListener below, so the cancel button
                        // restarts the refresh itself.
                        startCycle();
                    }
                },
                getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The refresh stays paused here; executeDelete restarts it once the delete
                        // call finishes.
                        executeDelete(position);
                        dialog.dismiss();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A back press or a tap outside cancels the dialog without either button, so the
                // refresh is restarted here too.
                startCycle();
            }
        });
    }

    private void executeDelete(final int position) {
        if (mContext == null) {
            return;
        }
        if (mContext.getMessage() == null) {
            return;
        }

        // The row's touid selects what is deleted; position still matches datas because the
        // refresh was paused while the dialog was open.
        mContext.getMessage().delete(getActivity(), datas.get(position).get("touid"), new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String message) {
                if (mContext == null) {
                    return;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                if (status == 0) {
                    // Removes the row from a copy so showMessage sees a different list and
                    // redraws; deleting the only row leaves an empty list and shows the empty-list
                    // message.
                    ArrayList<HashMap<String, String>> datas = new ArrayList<>(MessageFragment.this.datas);
                    datas.remove(position);
                    showMessage(datas);
                }
                // Restarts the refresh paused in deleteMessage, whatever the status.
                startCycle();
            }
        });
    }
}
