/*
 * Shows one encyclopedia entry passed in through the Intent, with its name as the window title and
 * its text in the body. The user can copy, share or hear the text. A Speaking instance drives the
 * read button: its listener sets isSpeak and switches the button label between stop and read, and
 * the instance is stopped when the screen is destroyed.
 */
package com.galdevia.android.secretary.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Speaking;
import com.galdevia.android.secretary.tool.ToolUtil;

public class BaikeContentActivity extends BaseActivity implements View.OnClickListener
{
    private TextView content;
    private Button read;
    private Speaking speech;
    /**
     * Stays null when the Intent carries no text, even though a placeholder is displayed; copy,
     * share and speech all use this field, not the shown text.
     */
    private String text;
    /**
     * Set on every speech start and passed to ToolUtil.speak with each read press.
     */
    private boolean isSpeak;

    private static final String
            KEY_NAME = "name",
            KEY_TEXT = "text";

    /**
     * Builds the launch Intent; onCreate() reads the same two extras and falls back to
     * placeholders when either is null or empty.
     */
    public static Intent newIntent(Context context, String name, String text)
    {
        Intent intent = new Intent(context, BaikeContentActivity.class);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_TEXT, text);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baike_content);

        initial();

        Intent intent = getIntent();

        if (intent != null)
        {
            String text = intent.getStringExtra(KEY_TEXT);
            if (text == null || text.equals(""))
            {
                content.setText(getString(R.string.baike_content_empty));
            }
            else
            {
                content.setText(text);
                this.text = text;
            }

            String name = intent.getStringExtra(KEY_NAME);
            // A missing or empty name gives a placeholder title, and that title is what the share
            // action later sends.
            if (name == null || name.equals(""))
            {
                setTitle(getString(R.string.baike_title_empty));
            }
            else setTitle(name);
        }
        else
        {
            content.setText(getString(R.string.baike_content_empty));
            setTitle(getString(R.string.baike_title_empty));
        }
    }

    @Override
    protected void createOptionMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.baike_content, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_share:
                // Passes the current window title along with the stored text, so a placeholder
                // title is shared as shown.
                ToolUtil.showShare(this, getTitle().toString(), text, "");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.baikeContent_button_copy:
                ClipboardManager cm = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label; hasPrimaryClip() is read back afterwards to choose the
                // success or failure toast.
                cm.setPrimaryClip(ClipData.newPlainText(null, text));
                if (cm.hasPrimaryClip())
                {
                    Toast.makeText(this,
                            getString(R.string.copy_success),
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.copy_fail),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.baikeContent_button_read:
                // Calls speech.first() before every speak request; isSpeak is passed so
                // ToolUtil.speak can tell a fresh start from a resume.
                speech.first();
                ToolUtil.speak(this, speech, text, read, isSpeak);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops any speech still running so it does not go on after the screen is gone.
        if (speech != null) speech.stop();
        super.onDestroy();
    }

    private void initial()
    {
        speech = new Speaking(this);
        speech.setListener(speechListener);
        content = findViewById(R.id.baikecontent_textview_content);

        findViewById(R.id.baikeContent_button_copy).setOnClickListener(this);

        isSpeak = false;
        read = findViewById(R.id.baikeContent_button_read);
        read.setOnClickListener(this);
    }

    /**
     * Keeps the button label and isSpeak in step with the speech engine: any start shows stop, any
     * stop shows read.
     */
    private Speaking.SpeakingListener speechListener
            = new Speaking.SpeakingListener()
    {
        @Override
        public void onStart(boolean first)
        {
            isSpeak = true;
            read.setText(getString(R.string.button_stop));
        }

        @Override
        public void onStop(int case_id)
        {
            // Only stop case 0 clears isSpeak; any other case resets the label but leaves the flag
            // set, so the next press passes true to ToolUtil.speak.
            if (case_id == 0)
            {
                isSpeak = false;
            }
            read.setText(getString(R.string.button_read));
        }
    };
}
