/*
 * Runs a small guessing game: the mouse is hidden in one of four holes, and each tap on a hole
 * scores a hit or a miss. The hole views share one click listener, which maps the tapped view back
 * to its hole index. guess() updates the counters and the result text, then hides the mouse again,
 * so every guess is a fresh one-in-four draw.
 */
package com.galdevia.android.secretary.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galdevia.android.secretary.R;

import java.util.Random;

/**
 * 猜地鼠：地鼠随机藏在四个洞中的一个，点一个洞，显示打中还是没打中，并记录打中次数和总次数。
 */
public class MiceActivity extends BaseActivity implements View.OnClickListener {

    // 四个洞，下标就是洞的序号减一
    private int[] holeIds = {R.id.mice_button_hole1, R.id.mice_button_hole2,
            R.id.mice_button_hole3, R.id.mice_button_hole4};
    /**
     * nextInt(4) on this generator picks the hole index, from 0 to 3.
     */
    private Random random = new Random();
    // 地鼠所在洞的下标
    private int mouse;
    // 打中次数
    private int hits;
    // 总次数
    private int tries;
    private TextView result;
    private TextView count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mice);
        // All four holes use this activity as their listener, and onClick finds the hole by view
        // id.
        for (int id : holeIds) {
            findViewById(id).setOnClickListener(this);
        }
        result = (TextView) findViewById(R.id.mice_textview_result);
        count = (TextView) findViewById(R.id.mice_textview_count);
        hits = 0;
        tries = 0;
        result.setText(getString(R.string.mice_tip));
        count.setText(getString(R.string.mice_count, hits, tries));
        // Places the mouse before the first tap, so guess() always compares against a hole that
        // has been chosen.
        hide();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    public void onClick(View v) {
        // Linear search through holeIds; a view id that is not in the array is ignored.
        for (int i = 0; i < holeIds.length; i++) {
            if (holeIds[i] == v.getId()) {
                guess(i);
                return;
            }
        }
    }

    // 地鼠换个洞藏起来
    private void hide() {
        mouse = random.nextInt(holeIds.length);
    }

    private void guess(int hole) {
        // Example: mouse is 2 and the player taps index 2, so hits and tries both go up and the
        // text names hole 3; tapping index 0 raises only tries.
        tries++;
        if (hole == mouse) {
            hits++;
            // mouse + 1 turns the 0-based index into the hole number shown to the player.
            result.setText(getString(R.string.mice_hit, mouse + 1));
        } else {
            result.setText(getString(R.string.mice_miss, mouse + 1));
        }
        count.setText(getString(R.string.mice_count, hits, tries));
        // Hiding the mouse again after every guess means the player never learns a fixed position.
        hide();
    }
}
