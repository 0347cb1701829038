/*
 * Covers the demand board: opening it from the main screen, paging a category, recreation, keyword
 * search with a header that restores the full list, the Mine tab's own posts and its login
 * fallback, and the post detail screen. The board, list, rows, sent, post, open, show and shown
 * helpers come from DemandSupport. list(board, i) reads the list on pager page i. text reads a
 * TextView found inside any view.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemandActivityTest extends DemandSupport
{
    @Test
    public void demandButtonOpensTheBoardWhichListsAndPagesACategory()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.secretary_button_qiuzhi).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DemandActivity.class.getName(), intent.getComponent().getClassName());

        DemandActivity board = board(intent);
        ListView list = list(board, 0);
        waitUntil(() -> rows(list).size() == 3);
        List<String> first = rows(list);
        // Rows begin with the title followed by "，点击：", and also contain the publisher. The third
        // row's title is checked to fix the order.
        assertTrue(first.get(0), first.get(0).startsWith("出售九成新自行车，点击："));
        assertTrue(first.get(0), first.get(0).contains("发布者：老陈"));
        assertTrue(first.get(2), first.get(2).startsWith("供应新鲜蔬菜"));
        assertTrue(shown(board, R.id.demand_button_publish));

        board.findViewById(R.id.pager_button_turn).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[第1页, 第2页]", Arrays.toString(dialog.getItems()));
        // Item index 1 is the second page, labelled 第2页. It shows a single row because the expired
        // post is left out.
        dialog.clickOnItem(1);
        // the expired post (出售旧电脑显示器) is not listed
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("出租市区两居室"));
        // The last list request recorded from index 0 carries pageid "2" for item index 1, so
        // request page numbers are one-based.
        assertEquals("2", sent("list", 0).get(sent("list", 0).size() - 1).param("pageid"));
    }

    @Test
    public void aRotatedBoardLoadsItsShownPages()
    {
        ActivityController<DemandActivity> controller = Robolectric.buildActivity(DemandActivity.class).setup();
        // The board is recreated right after setup and then refreshed. Three rows on page 0 show
        // that the recreated board still loads its category.
        DemandActivity rotated = controller.recreate().get();
        shadowOf(rotated).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> rows(list(rotated, 0)).size() == 3);
    }

    @Test
    public void searchListsMatchesUnderTheKeywordUntilShowAll()
    {
        DemandActivity board = board();
        ListView list = list(board, 0);
        shadowOf(board).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(board).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        // The keyword comes back in this extra key, which the board reads from the search result.
        shadowOf(board).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("com.galdevia.android.secretary.searchactivity.keyword", "自行车"));
        waitUntil(() -> rows(list).size() == 1 && rows(list).get(0).startsWith("出售九成新自行车"));
        // The header is taken from adapter position 0. The same header instance is checked again
        // after its operate control is clicked.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("自行车", text(header, R.id.demand_header_title));

        header.findViewById(R.id.demand_header_operate).performClick();
        waitUntil(() -> rows(list).size() == 3);
        assertEquals("全部供求信息", text(header, R.id.demand_header_title));
        // Showing all posts resets the title to 全部供求信息 and hides the operate control.
        assertEquals(View.GONE, header.findViewById(R.id.demand_header_operate).getVisibility());
    }

    @Test
    public void mineTabListsTheUsersPostsWithTheirStates()
    {
        login("demand_mine");
        // Category "1" lists as 供应 and "2" as 需求. The boolean argument decides the state shown:
        // false is 待发布 and true is 审核中.
        post("demand_mine", "1", "我的草稿", false);
        post("demand_mine", "2", "我的求购", true);

        DemandActivity board = board();
        board.findViewById(R.id.demand_label_3).performClick();
        // The label click switches the pager to page index 2. Idling lets the switch and the load
        // start before the list is read.
        ShadowLooper.idleMainLooper();
        ListView mine = list(board, 2);
        waitUntil(() -> rows(mine).size() == 2);
        assertTrue(rows(mine).get(0), rows(mine).get(0).startsWith("我的求购，分类：需求，状态：审核中"));
        assertTrue(rows(mine).get(1), rows(mine).get(1).startsWith("我的草稿，分类：供应，状态：待发布"));
        // The publish button is hidden on the Mine tab.
        assertFalse(shown(board, R.id.demand_button_publish));
        assertTrue(((CheckedTextView) board.findViewById(R.id.demand_label_3)).isChecked());
    }

    @Test
    public void mineTabWithoutLoginAsksForLoginAndFallsBackToTheFirstTab()
    {
        DemandActivity board = board();
        board.findViewById(R.id.demand_label_3).performClick();
        Intent login = shadowOf(board).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ListView mine = list(board, 2);
        // While the login screen is pending, the Mine list shows a prompt row to log in first.
        waitUntil(() -> rows(mine).contains("请先登录。"));

        shadowOf(board).receiveResult(login, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // Cancelling the login returns the pager to page 0 and resets the static currentCategory
        // to "1".
        assertEquals(0, ((ViewPager) board.findViewById(R.id.demand_container)).getCurrentItem());
        assertEquals("1", DemandActivity.currentCategory);
    }

    @Test
    public void clickingARowOpensThePostAndAnExpiredPostShowsItsState()
    {
        DemandContentActivity post = open(board(), 0, 0);
        assertEquals("出售九成新自行车", text(post, R.id.demand_content_name));
        assertEquals("发布者：老陈", text(post, R.id.demand_content_author));
        assertEquals("联系电话：13800138001", text(post, R.id.demand_content_phone));
        assertEquals("信息状态：展示中", text(post, R.id.demand_content_state));
        assertTrue(text(post, R.id.demand_content_comment).startsWith("评论数："));
        assertFalse(shown(post, R.id.demand_content_author_container));

        // The detail screen can also be built directly from newIntent. Post "5" reports its
        // expired state.
        DemandContentActivity expired = show(DemandContentActivity.newIntent(context(), "5", 0, "1"));
        assertEquals("出售旧电脑显示器", text(expired, R.id.demand_content_name));
        assertEquals("信息状态：已过期", text(expired, R.id.demand_content_state));
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
