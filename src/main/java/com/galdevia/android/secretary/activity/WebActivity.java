/*
 * Lists the latest surveys in a ListView. onCreate builds the list view and a Survey object from
 * the current user's credentials, then fetches data; the refresh option fetches again. getData()
 * puts the list into its loading state and calls newSurvey. The callback then shows an error, an
 * empty notice, or the survey titles.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Survey;
import com.galdevia.android.secretary.tool.ToolUtil;

/**
 * 问卷调查：列出最新的调查。
 */
public class WebActivity extends BaseActivity {

    private ListView surveyListView;
    private Survey survey;

    public static Intent newIntent(Context context) {
        return new Intent(context, WebActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initial();
        getData();
    }

    @Override
    protected boolean refreshOption() {
        getData();
        return true;
    }

    private void initial() {
        surveyListView = (ListView) findViewById(R.id.web_listview_survey);
        ToolUtil.initialListView(this, surveyListView);
        // The credentials are read once here, so a login made while this screen is open is not
        // used until the activity is created again.
        survey = new Survey(MineApp.user.getUsername(), MineApp.user.getUserId(),
                MineApp.user.getPassword());
    }

    // 获取最新的调查
    private void getData() {
        // Puts the list into its loading state before the request starts, so a refresh replaces
        // the old content right away.
        ToolUtil.connectListView(this, surveyListView);
        survey.newSurvey(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // Success is judged by the survey object's state through checkErrorCode, not by
                // the code argument passed to onFinish.
                if (!ToolUtil.checkErrorCode(WebActivity.this, survey)) {
                    ToolUtil.showErrorListView(WebActivity.this, surveyListView,
                            survey.getErrorMessage());
                    return;
                }
                String[] list = survey.getSurveyList();
                // A null list gets the empty notice; an empty array still goes to showListView.
                if (list == null) {
                    ToolUtil.showErrorListView(WebActivity.this, surveyListView,
                            getString(R.string.list_empty));
                    return;
                }
                ToolUtil.showListView(WebActivity.this, surveyListView, list);
            }
        });
    }
}
