/*
 * First step of a reset flow inside a ResetActivity. The user enters an email, which is stored on
 * the host's tempUser before tempUser.reset is called. The listener shows the returned message
 * and, on success, switches the host to the password type and pushes the next fragment onto its
 * stack. A second toast appears as soon as the request has been started.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ResetActivity;
import com.galdevia.android.secretary.module.Module2;

public class EmailResetFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only when the host is a ResetActivity and never cleared here; while it is null, the
     * button does nothing.
     */
    private ResetActivity mActivity;

    private EditText email;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (context instanceof ResetActivity) {
            mActivity = (ResetActivity) context;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_email_reset, container, false);

        v.findViewById(R.id.reset_button_email_ok).setOnClickListener(this);

        email = (EditText) v.findViewById(R.id.reset_edittext_email);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_button_email_ok:
                getCheckByEmail();
                break;

            default:
                break;
        }
    }

    private void getCheckByEmail() {
        if (mActivity == null) {
            return;
        }

        String userEmail = email.getText().toString().trim();

        // Input made only of whitespace counts as empty after trim, so it stops here with a toast
        // before any request is sent.
        if (userEmail == null || userEmail.equals("")) {
            Toast.makeText(mActivity, R.string.reset_email_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The email is stored on tempUser first, so the reset call made on that same object has
        // it.
        mActivity.tempUser.setEmail(userEmail);

        Module2.ResultListener listener = new Module2.ResultListener() {

            @Override
            public void onFinish(int whichType, String resultString) {
                if (mActivity == null) {
                    return;
                }

                Toast.makeText(mActivity, resultString, Toast.LENGTH_SHORT).show();

                // whichType 0 is success; a failure only shows the message and leaves the user on
                // this step.
                if (whichType == 0) {
                    mActivity.setType(ResetActivity.TYPE_PASSWORD);
                    mActivity.addFragmentToStack();
                }
            }
        };

        mActivity.tempUser.reset(mActivity, false, listener);

        Toast.makeText(mActivity, R.string.reset_handling, Toast.LENGTH_SHORT).show();
    }
}
