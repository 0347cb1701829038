/*
 * Form screen for creating or editing a Demand inside a DemandContentActivity. The host passes a
 * Demand in through getData, and the map from its getInfoData fills eight text fields.
 * onCreateView calls getData again with the stored Demand so the fields are filled once the views
 * exist. The save and publish buttons both run publish, which checks the fields in a fixed order
 * and stops with a toast at the first failure. It then calls the Demand's edit or add, depending
 * on DemandActivity.currentCategory, and the result listener shows the returned message and
 * finishes the host activity.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DemandActivity;
import com.galdevia.android.secretary.activity.DemandContentActivity;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;

import java.util.HashMap;

public class DemandEditFragment extends DemandContentFragment
        implements View.OnClickListener {
    /**
     * Host activity, cast in both onAttach and onActivityCreated; null when the host is some other
     * activity type, and while it is null publish does nothing.
     */
    private DemandContentActivity mActivity;

    /**
     * Demand being edited; set only through getData.
     */
    private Demand mDemand;

    /**
     * Form fields, bound in onCreateView and read by publish and getData; they stay null until the
     * view is created.
     */
    private EditText name, content, expire, contact;
    private EditText phone, otherPhone, qq, weixin;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (context instanceof DemandContentActivity) {
            mActivity = (DemandContentActivity) context;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() instanceof DemandContentActivity) {
            mActivity = (DemandContentActivity) getActivity();
        } else {
            mActivity = null;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_demand_edit, container, false);

        phone = (EditText) v.findViewById(R.id.demand_content_phone);
        name = (EditText) v.findViewById(R.id.demand_content_name);
        content = (EditText) v.findViewById(R.id.demand_content_content);
        qq = (EditText) v.findViewById(R.id.demand_content_qq);
        weixin = (EditText) v.findViewById(R.id.demand_content_weixin);
        expire = (EditText) v.findViewById(R.id.demand_content_expire);
        contact = (EditText) v.findViewById(R.id.demand_content_contact);
        otherPhone = (EditText) v.findViewById(R.id.demand_content_otherPhone);

        // Both buttons go to onClick, where the only difference is the isPublic flag passed to
        // publish.
        v.findViewById(R.id.demand_content_save).setOnClickListener(this);
        v.findViewById(R.id.demand_content_publish).setOnClickListener(this);

        // Refills the fields from a Demand stored before the view existed; when mDemand is still
        // null this call leaves it null and changes nothing.
        getData(mDemand, "");

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.demand_content_save:
                publish(false);
                break;

            case R.id.demand_content_publish:
                publish(true);
                break;

            default:
                break;
        }
    }

    /**
     * The first call made while mDemand is null only stores the demand and returns without
     * touching the fields, so it can run before onCreateView. A later call with a non-null demand
     * replaces mDemand and copies its info map into the fields. A null demand on a later call
     * keeps the current one. The cid argument is not read here.
     */
    @Override
    public void getData(Demand demand, String cid) {
        if (mDemand == null) {
            mDemand = demand;
            return;
        }

        if (demand == null) {
            return;
        }

        mDemand = demand;

        HashMap<String, String> result =
                mDemand.getInfoData();
        // Keys map to fields as follows: infoName to name, content to content, main_number to
        // phone, qq to qq, weixin to weixin, expire to expire, contacts to contact and
        // other_number to otherPhone. A null or empty map leaves the text already shown.
        if (result != null && !result.isEmpty()) {
            name.setText(result.get("infoName"));
            content.setText(result.get("content"));
            phone.setText(result.get("main_number"));
            qq.setText(result.get("qq"));
            weixin.setText(result.get("weixin"));
            expire.setText(result.get("expire"));
            contact.setText(result.get("contacts"));
            otherPhone.setText(result.get("other_number"));
        }
    }

    /**
     * isPublic is false for the save button and true for publish, and it is only passed through to
     * add or edit. All text is trimmed before the checks, which run in this order: title, body,
     * expire days, contact, main phone, other phone, qq. weixin is sent without a check.
     */
    private void publish(final boolean isPublic) {
        if (mDemand == null || mActivity == null) {
            return;
        }

        String nameText = name.getText().toString().trim();

        if (nameText.equals("")) {
            Toast.makeText(mActivity, "信息标题不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }

        String contentText = content.getText().toString().trim();

        if (contentText.equals("")) {
            Toast.makeText(mActivity, "信息正文不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }

        String expireText = expire.getText().toString().trim();

        if (expireText.equals("")) {
            Toast.makeText(mActivity, "信息有效天数不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }

        // Text that is not a number falls back to one day. For example, "abc" becomes 1 and
        // passes, and so does "99999999999", whose parse throws because it is too large for an
        // int. "-5" parses and is then rejected by the next check.
        int expireNum = 1;
        try {
            expireNum = Integer.valueOf(expireText);
        } catch (Exception e) {
            // not a number: keep the default of one day
        }

        // The accepted range is 1 to 365 days inclusive; "0" and "366" each stop here with a
        // toast.
        if (expireNum < 1) {
            Toast.makeText(getActivity(), "信息有效天数不能小鱼1天。", Toast.LENGTH_SHORT).show();
            return;
        }

        if (expireNum > 365) {
            Toast.makeText(getActivity(), "信息有效天数不能大于1年。", Toast.LENGTH_SHORT).show();
            return;
        }

        String contactText = contact.getText().toString().trim();

        if (contactText.equals("")) {
            Toast.makeText(mActivity, "联系人名称不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }

        String phoneText = phone.getText().toString().trim();

        if (phoneText.equals("")) {
            Toast.makeText(mActivity, "主要联系电话不能为空。", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!checkPhone(phoneText)) {
            Toast.makeText(getActivity(), "请输入合法的联系电话。", Toast.LENGTH_SHORT).show();
            return;
        }

        String otherPhoneText = otherPhone.getText().toString().trim();

        // The other phone and qq are optional: a blank value skips its check, while a non-blank
        // value must pass it.
        if (!otherPhoneText.equals("")) {
            if (!checkPhone(otherPhoneText)) {
                Toast.makeText(getActivity(), "请输入合法的其他联系电话。", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String qqText = qq.getText().toString().trim();

        if (!qqText.equals("")) {
            if (!checkQq(qqText)) {
                Toast.makeText(getActivity(), "请输入合法的联系QQ号码。", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        String weixinText = weixin.getText().toString().trim();

        // Runs when add or edit reports back. Whatever the result type, it shows the returned text
        // and closes the host activity, but only while the fragment is still attached.
        Module2.ResultListener listener = new Module2.ResultListener() {

            @Override
            public void onFinish(int whichType, String resultString) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), resultString, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            }
        };

        // Category "0" edits an existing record: its id is copied from the infoId entry of the
        // info map before edit is called. Any other category, or a null one, creates a new record
        // through add.
        if (DemandActivity.currentCategory != null &&
                DemandActivity.currentCategory.equals("0")) {
            mDemand.setInfoid(mDemand.getInfoData().get("infoId"));
            mDemand.edit(mActivity, mActivity.category,
                    nameText, contentText, expireNum, contactText,
                    phoneText, otherPhoneText, qqText, weixinText, isPublic, listener);
        } else {
            mDemand.add(mActivity, mActivity.category,
                    nameText, contentText, expireNum, contactText,
                    phoneText, otherPhoneText, qqText, weixinText, isPublic, listener);
        }
    }

    /**
     * Accepts only strings of at least ten ASCII digits that are not all zeros. For example,
     * "13800000000" passes, while "0000000000" and "010-1234567" fail.
     */
    private boolean checkPhone(String phone) {
        if (phone == null || phone.equals("")) {
            return false;
        }

        // Short input is rejected before either regular expression runs.
        if (phone.length() < 10) {
            return false;
        }

        if (phone.matches("^0+$")) {
            return false;
        }

        if (phone.matches("^[0-9]{10,}$")) {
            return true;
        }

        return false;
    }

    /**
     * Same rule as checkPhone with a minimum of six digits: "123456" passes, while "000000" and
     * "12345" fail.
     */
    private boolean checkQq(String qq) {
        if (qq == null || qq.equals("")) {
            return false;
        }

        if (qq.length() < 6) {
            return false;
        }

        if (qq.matches("^0+$")) {
            return false;
        }

        if (qq.matches("^[0-9]{6,}$")) {
            return true;
        }

        return false;
    }
}
