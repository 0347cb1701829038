/*
 * Reuses the ZhipuAI chat screen and its layout but swaps in a GoogleAI model and GoogleAI's user
 * and model key names once the parent's setup is done.
 */
package com.galdevia.android.secretary.activity;

import com.galdevia.android.secretary.module.GoogleAI;

/**
 * Google AI活动，界面与智谱AI相同，只换用GoogleAI模型
 */
public class GoogleAIActivity extends ZhipuAIActivity
{
    @Override
    protected void initial()
    {
        super.initial();
        // Replaces the ZhipuAI model created by the parent; the views and listeners stay as set up
        // there.
        ai = new GoogleAI(this, 0);
        key_user = GoogleAI.KEY_USER;
        key_model = GoogleAI.KEY_MODEL;
    }
}
