/*
 * Shows the signed-in user's profile held in MineApp.user on a read-only screen, with a menu entry
 * to edit it and a button to log off. onCreate binds the text views in initial() before
 * displayProfile() fills them, and that order must hold or every field would still be null.
 * Editing and logging off both open another screen through startActivityForResult.
 * onActivityResult redraws the profile on any RESULT_OK, and closes this screen when the login
 * screen comes back with any other result.
 */
package com.galdevia.android.secretary.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.DialogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which child screen returned; the two values must
     * stay distinct or a cancelled edit could be taken for a failed login.
     */
    private final int LOGIN_REQUIRE_CODE = 2, EDITPROFILE_REQUIRE_CODE = 1;
    private TextView account, email, vipDate, registerDate, lastDate, rank, point, birthday, sex,
        qqNumber, phoneNumber, comeFrom;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initial();
        displayProfile();
    }

    @Override protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
    }

    /**
     * Only the edit item is handled here; returning false for any other item reports it as not
     * consumed.
     */
    @Override protected boolean handleOptionItem(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            startActivityForResult(new Intent(this, EditProfileActivity.class),
                EDITPROFILE_REQUIRE_CODE);
            return true;
        }
        return false;
    }

    /**
     * Logging off asks for confirmation first; only the dialog's OK button runs the log-off, plays
     * a sound and opens the login screen for a result.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.profile_button_logoff) {
            DialogUtil.showDialog(this, getString(R.string.dialog_title_alert),
                getString(R.string.dialog_message_logoff), getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        MineApp.user.logoff(ProfileActivity.this);
                        // The player is started at once and no reference is kept, so nothing here
                        // stops or releases it.
                        MediaPlayer.create(ProfileActivity.this, R.raw.logoff).start();
                        startActivityForResult(LoginActivity.newIntent(ProfileActivity.this),
                            LOGIN_REQUIRE_CODE);
                    }
                });
        }
    }

    /**
     * The finish check runs before the redraw. A login screen returning RESULT_CANCELED finishes
     * this screen without redrawing, while an edit or a login returning RESULT_OK redraws with
     * whatever MineApp.user now holds.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUIRE_CODE && resultCode != RESULT_OK) {
            finish();
        }
        if (resultCode == RESULT_OK) {
            displayProfile();
        }
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated layout.
     */
    private void initial() {
        findViewById(R.id.profile_button_logoff).setOnClickListener(this);
        account = (TextView) findViewById(R.id.profile_textview_account);
        email = (TextView) findViewById(R.id.profile_textview_email);
        rank = (TextView) findViewById(R.id.profile_textview_rank);
        point = (TextView) findViewById(R.id.profile_textview_point);
        birthday = (TextView) findViewById(R.id.profile_textview_birthday);
        sex = (TextView) findViewById(R.id.profile_textview_sex);
        qqNumber = (TextView) findViewById(R.id.profile_textview_qqNumber);
        phoneNumber = (TextView) findViewById(R.id.profile_textview_phoneNumber);
        comeFrom = (TextView) findViewById(R.id.profile_textview_comeFrom);
        lastDate = (TextView) findViewById(R.id.profile_textview_lastDate);
        vipDate = (TextView) findViewById(R.id.profile_textview_vipDate);
        registerDate = (TextView) findViewById(R.id.profile_textview_registerDate);
    }

    /**
     * Each field shows its value, or the shared "none" string when the value is empty. The string
     * getters must not return null, because equals is called on their result and would throw a
     * NullPointerException.
     */
    private void displayProfile() {
        String value;
        value = MineApp.user.getUsername();
        if (!value.equals("")) {
            account.setText(value);
        } else {
            account.setText(getString(R.string.profile_textview_none));
        }
        value = MineApp.user.getEmail();
        if (!value.equals("")) {
            email.setText(value);
        } else {
            email.setText(getString(R.string.profile_textview_none));
        }
        value = String.valueOf(MineApp.user.getRank());
        if (!value.equals("")) {
            rank.setText(value);
        } else {
            rank.setText(getString(R.string.profile_textview_none));
        }
        value = String.valueOf(MineApp.user.getPoint());
        if (!value.equals("")) {
            point.setText(value);
        } else {
            point.setText(getString(R.string.profile_textview_none));
        }
        value = MineApp.user.getSex();
        if (!value.equals("")) {
            sex.setText(value);
        } else {
            sex.setText(getString(R.string.profile_textview_none));
        }
        value = MineApp.user.getQqNumber();
        if (!value.equals("")) {
            qqNumber.setText(value);
        } else {
            qqNumber.setText(getString(R.string.profile_textview_none));
        }
        value = MineApp.user.getPhoneNumber();
        if (!value.equals("")) {
            phoneNumber.setText(value);
        } else {
            phoneNumber.setText(R.string.profile_textview_none);
        }
        value = MineApp.user.getComeFrom();
        if (!value.equals("")) {
            comeFrom.setText(value);
        } else {
            comeFrom.setText(getString(R.string.profile_textview_none));
        }
        // The birthday uses a date-only year-month-day pattern in the default locale, while the
        // three timestamps below go through formatDate and include the time.
        if (MineApp.user.getBirthday() != null) {
            value = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(MineApp.user.getBirthday());
            if (!value.equals("")) {
                birthday.setText(value);
            } else {
                birthday.setText(getString(R.string.profile_textview_none));
            }
        } else {
            birthday.setText(getString(R.string.profile_textview_none));
        }
        if (MineApp.user.getVipDate() != null) {
            value = formatDate(MineApp.user.getVipDate());
            if (!value.equals("")) {
                vipDate.setText(value);
            } else {
                vipDate.setText(getString(R.string.profile_textview_none));
            }
        } else {
            vipDate.setText(getString(R.string.profile_textview_none));
        }
        if (MineApp.user.getLastDate() != null) {
            value = formatDate(MineApp.user.getLastDate());
            if (!value.equals("")) {
                lastDate.setText(value);
            } else {
                lastDate.setText(getString(R.string.profile_textview_none));
            }
        } else {
            lastDate.setText(getString(R.string.profile_textview_none));
        }
        if (MineApp.user.getRegisterDate() != null) {
            value = formatDate(MineApp.user.getRegisterDate());
            if (!value.equals("")) {
                registerDate.setText(value);
            } else {
                registerDate.setText(getString(R.string.profile_textview_none));
            }
        } else {
            registerDate.setText(getString(R.string.profile_textview_none));
        }
    }

    /**
     * Formats with a 24-hour time part; a null date gives "", which the callers' empty check would
     * turn into the "none" text.
     */
    private String formatDate(Date date) {
        if (date != null) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
        }
        return "";
    }
}
