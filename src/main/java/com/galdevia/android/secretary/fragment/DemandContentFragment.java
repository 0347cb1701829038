/*
 * Shows one demand entry and lets the user act on its contact fields. A caller passes a Demand and
 * an info id to getData, which asks the Demand to load its text and then fills the labels from its
 * infoData map, each prefixed with a string resource. Tapping a phone field opens the dialer with
 * that number, QQ and weixin copy their value to the clipboard, and the comment label opens
 * DemandCommentActivity for the stored id. The host DemandContentActivity reference is set in
 * onAttach and again in onActivityCreated, is null for any other host, and is told through state()
 * once data is shown.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DemandCommentActivity;
import com.galdevia.android.secretary.activity.DemandContentActivity;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.HashMap;

/**
 * @Purpose 需求信息内容显示Fragment
 */
public class DemandContentFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept from the last getData call; each contact click handler reads its infoData and does
     * nothing while it is null.
     */
    private Demand mDemand;
    private DemandContentActivity mActivity;
    private TextView phone;     //信息主要电话
    private TextView name;   //信息名称
    private TextView author; //信息作者名
    private TextView click;  //点击量
    private TextView content;    //内容
    private TextView comment;    //评论量
    private TextView createTime;    //创建时间
    private TextView updateTime;    //修改时间
    private TextView qq;     //QQ
    private TextView weixin; //微信
    private TextView expire; //过期时间
    private TextView expireTime; //过期时间
    private TextView contact;    //联系人
    private TextView otherPhone; //其他电话
    private TextView state;  //状态
    /**
     * Info id handed to DemandCommentActivity; stays null until getData has run.
     */
    private String mInfo;   //信息id

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof DemandContentActivity) {
            mActivity = (DemandContentActivity) activity;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Repeats the host check from onAttach once the activity has been created.
        if(getActivity() instanceof DemandContentActivity) {
            mActivity = (DemandContentActivity) getActivity();
        } else {
            mActivity = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //填充视图
        View v = inflater.inflate(R.layout.fragment_demand_content, container, false);
        //初始化
        phone = v.findViewById(R.id.demand_content_phone);
        // Only phone, comment, qq, weixin and otherPhone take clicks; the other labels are display
        // only.
        phone.setOnClickListener(this);
        name = v.findViewById(R.id.demand_content_name);
        author = v.findViewById(R.id.demand_content_author);
        click = v.findViewById(R.id.demand_content_click);
        content = v.findViewById(R.id.demand_content_content);
        comment = v.findViewById(R.id.demand_content_comment);
        comment.setOnClickListener(this);
        createTime = v.findViewById(R.id.demand_content_createTime);
        updateTime = v.findViewById(R.id.demand_content_updateTime);
        qq = v.findViewById(R.id.demand_content_qq);
        qq.setOnClickListener(this);
        weixin = v.findViewById(R.id.demand_content_weixin);
        weixin.setOnClickListener(this);
        expire = v.findViewById(R.id.demand_content_expire);
        expireTime = v.findViewById(R.id.demand_content_expireTime);
        contact = v.findViewById(R.id.demand_content_contact);
        otherPhone = v.findViewById(R.id.demand_content_otherPhone);
        otherPhone.setOnClickListener(this);
        state = v.findViewById(R.id.demand_content_state);
        return v;
    }
    @Override
    public void onClick(View v) {
        // number is only set by the two phone branches; comment, qq and weixin return before the
        // dial step at the end.
        String number = "";
        Intent intent = null;
        switch (v.getId()) {
            // mInfo is passed as it stands, so tapping before getData gives the comment screen a
            // null id.
            case R.id.demand_content_comment:
                //评论
                getActivity().startActivity(DemandCommentActivity.newIntent(getActivity(), mInfo));
                return;
            case R.id.demand_content_otherPhone:
                //其他电话号码
                if(mDemand == null || mDemand.getInfoData() == null) {
                    return;
                }
                number = mDemand.getInfoData().get("other_number");
                // A null or empty number shows a toast and returns before any dial intent is
                // built.
                if(number == null || number.equals("")) {
                    Toast.makeText(getActivity(), "其他联系电话为空，无法拨打。", Toast.LENGTH_SHORT).show();
                    return;
                }
                //开始拨打其他电话号码
                break;
            case R.id.demand_content_phone:
                if(mDemand == null || mDemand.getInfoData() == null) {
                    return;
                }
                number = mDemand.getInfoData().get("main_number");
                if(number == null || number.equals("")) {
                    Toast.makeText(getActivity(), "主要联系电话号码为空，无法拨打。", Toast.LENGTH_SHORT).show();
                    return;
                }
                //开始拨打
                break;
            case R.id.demand_content_qq:
                //复制QQ
                if(mDemand == null || mDemand.getInfoData() == null) {
                    return;
                }
                String QQNumber = mDemand.getInfoData().get("qq");
                if(QQNumber == null || QQNumber.equals("")) {
                    Toast.makeText(getActivity(), "QQ号码为空，不能复制。", Toast.LENGTH_SHORT).show();
                    return;
                }
                //复制qq号码
                ToolUtil.copyToClipboard(getActivity(), QQNumber, "复制联系QQ号码成功。", "复制联系QQ号码失败。");
                return;
            case R.id.demand_content_weixin:
                //复制微信号码
                if(mDemand == null || mDemand.getInfoData() == null) {
                    return;
                }
                String weixinNumber = mDemand.getInfoData().get("weixin");
                if(weixinNumber == null || weixinNumber.equals("")) {
                    //微信号码不能为空
                    Toast.makeText(getActivity(), "微信账号为空，不能复制。", Toast.LENGTH_SHORT).show();
                    return;
                }
                //复制微信号
                ToolUtil.copyToClipboard(getActivity(), weixinNumber, "复制联系微信账号成功。", "复制联系微信账号失败。");
                return;
            default:
                break;
        }
        //拨打电话
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number));
        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in, for example
        // main_number "12345" becomes tel:12345; the user still has to start the call.
        getActivity().startActivity(intent);
    }
    /**
     * 文本化指定信息，同时获取信息内容并且设置
     * @param demand 需求信息对象
     * @param info   信息id
     */
    public void getData(final Demand demand, final String info) {
        // A null demand returns before mDemand and mInfo change, so the previously shown entry
        // stays in use.
        if(demand == null) {
            //信息不能为空
            return;
        }
        // Stored before loading, so the click handlers use this Demand even if the text request
        // later fails.
        this.mDemand = demand;
        this.mInfo = info;
        //文本化
        demand.text(getActivity(), info, new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String result) {
                // The result may arrive after the fragment has left its activity, when getString
                // and the toasts would fail.
                if (getActivity() == null) {
                    return;
                }
                // A non-zero status shows a toast only when the host is a DemandContentActivity,
                // and the labels keep their old text.
                if(status != 0) {
                    //不成功
                    if(mActivity != null) {
                        Toast.makeText(mActivity, "获取信息失败。", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                //获取展示数据
                HashMap<String, String> map = demand.getInfoData();
                // Labels are left unchanged when the loaded map is null or empty.
                if(map == null || map.isEmpty()) {
                    //为空
                    Toast.makeText(mActivity, "信息内容为空。", Toast.LENGTH_SHORT).show();
                } else {
                    //设置属性内容
                    name.setText(map.get("infoName"));
                    // Each label is its resource prefix plus the raw map value; a missing key
                    // appends the text "null", which is what Java string concatenation gives for a
                    // null value, and the state label first maps its code through Demand.stateMap.
                    content.setText(map.get("content"));
                    //设置author
                    author.setText(getString(R.string.demand_content_author) + map.get("authorName"));
                    //设置点击量
                    click.setText(getString(R.string.demand_content_click) + map.get("click"));
                    //设置主要电话号码
                    phone.setText(getString(R.string.demand_content_phone) + map.get("main_number"));
                    //设置评论数量
                    comment.setText(getString(R.string.demand_content_comment) + map.get("comment"));
                    //设置创建时间
                    createTime.setText(getString(R.string.demand_content_createTime) + map.get("createTime"));
                    //设置修改时间
                    updateTime.setText(getString(R.string.demand_content_updateTime) + map.get("updateTime"));
                    //qq
                    qq.setText(getString(R.string.demand_content_qq) + map.get("qq"));
                    //微信
                    weixin.setText(getString(R.string.demand_content_weixin) + map.get("weixin"));
                    //expire
                    expire.setText(getString(R.string.demand_content_expire) + map.get("expire"));
                    //过期时间
                    expireTime.setText(getString(R.string.demand_content_expireTime) + map.get("expireTime"));
                    //联系人
                    contact.setText(getString(R.string.demand_content_contact) + map.get("contacts"));
                    //信息状态
                    state.setText(getString(R.string.demand_content_state) + Demand.stateMap.get(map.get("state")));
                    //其他电话
                    otherPhone.setText(getString(R.string.demand_content_otherPhone) + map.get("other_number"));
                    // The host is notified only after every label is set, so state() runs only on
                    // a successful, non-empty load.
                    if(mActivity != null) {
                        mActivity.state();
                    }
                }
            }
        });
    }
}
