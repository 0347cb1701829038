/*
 * Shared helpers for the supply and demand screen tests. They create accounts and posts by calling
 * module/Demand directly and wait for each answer. They also build DemandActivity and its post
 * screen under Robolectric and read the board's pager pages and rows. They filter
 * StubServer.requests() down to Demand calls made after a given count. The posting helpers must
 * run before the screen under test opens, because the screens load their data from the server as
 * they start.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;
import com.galdevia.stub.UserHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the supply and demand tests: accounts, posts made through module/Demand, and the board's lists. */
public abstract class DemandSupport extends AppTest
{
    /**
     * This account is raised to rank 8 so it can audit and adopt posts.
     */
    protected static final String ADMIN = "demand_admin";

    protected static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs one module request and waits for its (last) answer; returns the error code. */
    protected static int call(Consumer<Module2.ResultListener> request)
    {
        // A one-element array lets the listener lambda write the result; Integer.MIN_VALUE means
        // no answer has arrived yet.
        int[] code = {Integer.MIN_VALUE};
        // Every answer overwrites the code, and the wait ends at the first answer that comes in.
        request.accept((errorCode, message) -> code[0] = errorCode);
        waitUntil(() -> code[0] != Integer.MIN_VALUE);
        return code[0];
    }

    /** The account on the stand-in server, registered once for the life of the server. */
    protected static UserHandler.Account account(String name)
    {
        // register comes first so that find returns an account even for a name no earlier test
        // used.
        register(name);
        return UserHandler.find(name);
    }

    /** A Demand carrying the account's credentials, as the screens build it. */
    protected static Demand demandOf(String name)
    {
        UserHandler.Account a = account(name);
        return new Demand(a.username, a.uid, a.password);
    }

    /** Posts through module/Demand (published for audit or saved as a draft); returns its id. */
    protected static String post(String author, String category, String title, boolean publish)
    {
        Demand demand = demandOf(author);
        // Every post gets the same content pattern, 30 days of expiry and a fixed contact; a
        // non-zero error code fails the test here.
        assertEquals(0, call(l -> demand.add(context(), category, title, "正文：" + title, 30, "联系人",
                "13812345678", "", "", "", publish, l)));
        // add does not hand back the new id, so the author's own list is loaded and its first
        // entry is taken as the new post.
        assertEquals(0, call(l -> demand.list(context(), Demand.CATEGORY_MY, "", "", l)));
        return demand.getDataList().get(0).get(Demand.KEY_INFO_ID);
    }

    /** A post that an auditor of rank 8 has passed, so it shows (state 2). */
    protected static String showingPost(String author, String title)
    {
        String id = post(author, "2", title, true);
        // The rank is set on the server's account object, so later requests from ADMIN are checked
        // at rank 8.
        account(ADMIN).rank = 8;
        Demand admin = demandOf(ADMIN);
        // Adopting with "1" passes the audit, which moves the post to the showing state.
        assertEquals(0, call(l -> admin.adopt(context(), id, "1", l)));
        return id;
    }

    protected static DemandActivity board()
    {
        return board(new Intent(context(), DemandActivity.class));
    }

    /**
     * Builds the board and waits for its first page. The load that onStart sends can be answered before
     * the pager's first layout attaches the pages (a real network is slower than a frame); then the
     * board is refreshed from its menu, as a user would.
     */
    protected static DemandActivity board(Intent intent)
    {
        DemandActivity activity = Robolectric.buildActivity(DemandActivity.class, intent).setup().get();
        // The first load gets one second of real time before the refresh path is tried.
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> loaded(activity) || System.currentTimeMillis() > end);
        if (!loaded(activity))
        {
            shadowOf(activity).clickMenuItem(R.id.action_refresh);
            waitUntil(() -> loaded(activity));
        }
        return activity;
    }

    private static boolean loaded(DemandActivity activity)
    {
        List<String> rows = rows(list(activity, 0));
        // A first row that ends in the "cannot be empty" message is not a loaded list, so the
        // board falls back to a refresh.
        return rows.size() > 0 && !rows.get(0).endsWith("不能为空。");
    }

    /** The list of the board's page (0, 1 or 2). */
    protected static ListView list(DemandActivity activity, int page)
    {
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.demand_container + ":" + page);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.demand_list);
    }

    /** The texts of a list's rows, without its header. */
    protected static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<String>();
        if (list == null || list.getAdapter() == null) return rows;
        // The adapter's count includes header rows, so reading starts after them; for example, one
        // header and three posts gives indexes 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
        {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Lays the window out so a list's rows exist as views (for context menus). */
    protected static void layout()
    {
        // Advances the main looper by 100 ms of scheduled time, so pending layout passes run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks a row of the board's current page and opens the post it starts. */
    protected static DemandContentActivity open(DemandActivity board, int page, int row)
    {
        ListView list = list(board, page);
        // The position counts headers, so row 0 below one header is clicked at position 1.
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        return show(shadowOf(board).getNextStartedActivity());
    }

    /** Builds the post screen from its intent and waits until the post shows. */
    protected static DemandContentActivity show(Intent intent)
    {
        assertEquals(DemandContentActivity.class.getName(), intent.getComponent().getClassName());
        DemandContentActivity activity = Robolectric.buildActivity(DemandContentActivity.class, intent).setup().get();
        // The state text fills in only once the post has loaded, so an empty text means the screen
        // is still waiting.
        waitUntil(() -> text(activity, R.id.demand_content_state).length() > 0);
        return activity;
    }

    protected static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The requests with this method the server got since the given count. */
    protected static List<Request> sent(String method, int since)
    {
        List<Request> all = StubServer.requests();
        List<Request> found = new ArrayList<Request>();
        // Requests before since were made by earlier steps; since must not exceed the current
        // count.
        for (Request r : all.subList(since, all.size()))
        {
            if (r.param("c").equals("Demand") && r.param("method").equals(method)) found.add(r);
        }
        return found;
    }
}
