/*
 * Checks the QQ binding form's validation order. The account is checked first, then the password,
 * then the authorised open id, and each failure is toasted while the activity stays open. Only the
 * cancel button finishes it.
 */
package com.galdevia.android.secretary.activity;

import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BindQQActivityTest extends AccountTestBase
{
    @Test
    public void bindingNeedsAccountPasswordAndAnAuthorisedQq()
    {
        BindQQActivity bind = Robolectric.buildActivity(BindQQActivity.class).setup().get();
        click(bind, R.id.bindqq_button_bindqq);
        assertEquals(bind.getString(R.string.bindqq_username_empty), ShadowToast.getTextOfLatestToast());
        type(bind, R.id.bindqq_edittext_account, "bind1");
        click(bind, R.id.bindqq_button_bindqq);
        assertEquals(bind.getString(R.string.bindqq_password_empty), ShadowToast.getTextOfLatestToast());

        // the ShareSDK stand-in has no authorised QQ, so there is no unionid to bind
        type(bind, R.id.bindqq_edittext_password, "pw-bind1");
        // With both fields filled, binding stops at the open-id check. The toast names the empty
        // id and the screen must not finish.
        click(bind, R.id.bindqq_button_bindqq);
        assertEquals("授权开放id为空。", ShadowToast.getTextOfLatestToast());
        assertFalse(bind.isFinishing());

        click(bind, R.id.bindqq_button_cancel);
        assertTrue(bind.isFinishing());
    }
}
