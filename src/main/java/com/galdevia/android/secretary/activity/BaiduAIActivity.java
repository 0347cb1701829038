/*
 * Reuses the inherited chat screen, but its setup swaps the ai backend for a BaiduAI instance,
 * renames the two conversation roles and asks that backend to generate a token.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;

import com.galdevia.android.secretary.module.BaiduAI;
import com.galdevia.android.secretary.module.Module2;

public class BaiduAIActivity extends GoogleAIActivity
{
    public static Intent newIntent(Context packageContext)
    {
        return new Intent(packageContext, BaiduAIActivity.class);
    }

    protected void initial()
    {
        super.initial();
        // Assigned after super.initial(), so these are the values left in place once setup
        // returns.
        ai = new BaiduAI(this, 0);
        key_user = "user";
        key_model = "assistant";

        ((BaiduAI) ai).generateToken(this, new Module2.ResultListener()
        {
            public void onFinish(int case_id, String message)
            {

            }
        });
    }
}
