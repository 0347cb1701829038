/*
 * Menu screen of buttons that each open another activity, with an advertisement view filled when
 * the view is created. Every handled click first logs a labelled click event through
 * GetuiTool.onEvent and then starts the intent chosen for that button.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.AdvertisementActivity;
import com.galdevia.android.secretary.activity.BaikeActivity;
import com.galdevia.android.secretary.activity.DiceActivity;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.MiceActivity;
import com.galdevia.android.secretary.activity.WebActivity;
import com.galdevia.android.secretary.tool.GetuiTool;
import com.galdevia.android.secretary.widget.AdvertisementTextView;

public class FindFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_find, container, false);

        // All buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        v.findViewById(R.id.find_button_forum).setOnClickListener(this);
        v.findViewById(R.id.find_button_dice).setOnClickListener(this);
        v.findViewById(R.id.find_button_baike).setOnClickListener(this);
        v.findViewById(R.id.find_button_survey).setOnClickListener(this);
        // The survey button is hidden, so its onClick case cannot be reached by tapping while it
        // stays gone, even though its listener is set.
        v.findViewById(R.id.find_button_survey).setVisibility(View.GONE);
        v.findViewById(R.id.find_button_advertisement).setOnClickListener(this);
        v.findViewById(R.id.find_button_mice).setOnClickListener(this);

        ((AdvertisementTextView) v.
                findViewById(R.id.advertisement)).showAdvertisement(getActivity());

        return v;
    }

    @Override
    public void onClick(View v) {
        // Stays null for unknown ids, in which case nothing is started.
        Intent intent = null;

        switch (v.getId()) {
            case R.id.find_button_forum:
                // Each case logs under the same event id with a different label, so the buttons
                // are told apart only by label.
                GetuiTool.onEvent("click_event_id", "论坛按钮");
                // Some targets come from a newIntent factory and others from a plain Intent to the
                // class; in both cases only the intent is built here.
                intent = ForumActivity.newIntent(getActivity());
                break;

            case R.id.find_button_dice:
                GetuiTool.onEvent("click_event_id", "头子按钮");
                intent = new Intent(getActivity(), DiceActivity.class);
                break;

            case R.id.find_button_baike:
                GetuiTool.onEvent("click_event_id", "百科按钮");
                intent = new Intent(getActivity(), BaikeActivity.class);
                break;

            case R.id.find_button_survey:
                GetuiTool.onEvent("click_event_id", "问卷按钮");
                intent = WebActivity.newIntent(getActivity());
                break;

            case R.id.find_button_advertisement:
                GetuiTool.onEvent("click_event_id", "广告中心按钮");
                intent = AdvertisementActivity.newIntent(getActivity());
                break;

            case R.id.find_button_mice:
                GetuiTool.onEvent("click_event_id", "猜地鼠按钮");
                intent = new Intent(getActivity(), MiceActivity.class);
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }
}
