/*
 * Runs the player-screen tests against the real MediaService by shadowing MediaSession,
 * MediaController and TransportControls so they find each other through two static lists. Sessions
 * and controllers are matched by the identity of the session token. A session change updates each
 * matching controller's shadow at once and posts its callbacks, and a controller's command is
 * posted to the session's Callback. Because everything is posted to the main looper, tests see the
 * effects only after idling it, usually through waitUntil. The lists are cleared before each test,
 * so objects from an earlier test are never matched.
 */
package com.galdevia.android.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.MusicFavorite;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests of the player screens, which reach service/MediaService through a MediaBrowser
 * and its MediaSession.
 * <p>Robolectric binds the real MediaService when robolectric.bindRealServices is set, but it has
 * no system media-session service: a MediaController's TransportControls never reach the
 * session's Callback, and what the session sets (state, metadata, queue) never reaches the
 * controllers. The three shadows below stand in for that system service inside the process: a
 * command goes to the Callback of the session with the controller's token, and a change of a
 * session goes to the callbacks of every controller with its token, each posted to the main
 * looper as the system would deliver them.</p>
 * <p>Robolectric's MediaPlayer keeps no playback parameters, so a fourth shadow keeps the speed
 * MediaService sets. Every data source plays for a minute here, long enough to seek in.</p>
 * <p>Below the bridge are helpers of the media screens' tests: favourites made through the modules,
 * and the rows, context menus, dialogs and toasts of their lists.</p>
 */
@Config(shadows = {MediaAppTest.BridgeMediaSession.class, MediaAppTest.BridgeMediaController.class,
        MediaAppTest.BridgeTransportControls.class, MediaAppTest.BridgeMediaPlayer.class})
public abstract class MediaAppTest extends AppTest
{
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";
    // Every MediaSession created during the test, in creation order. The list is filled by
    // BridgeMediaSession's constructor.
    private static final List<BridgeMediaSession> sessions = new ArrayList<>();
    // Every MediaController created during the test. These are matched to sessions by token.
    private static final List<MediaController> controllers = new ArrayList<>();

    @Before
    public void bindRealServices()
    {
        // Without clearing, sessions and controllers from a previous test could still match tokens
        // or be taken as the service session.
        sessions.clear();
        controllers.clear();
        System.setProperty(BIND_REAL_SERVICES, "true");
        // JUnit runs AppTest's @Before first, so this 60-second duration replaces the 1-second one
        // set there.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void unbindRealServices()
    {
        // Clearing the property after each test leaves other test classes with Robolectric's
        // default service binding.
        System.clearProperty(BIND_REAL_SERVICES);
    }

    /** The session of the MediaService, or null before one is bound */
    private static BridgeMediaSession serviceSession()
    {
        // The service's session is the first one with a Callback. Sessions without one never
        // receive commands.
        for (BridgeMediaSession s : sessions)
        {
            if (s.callback != null) return s;
        }
        return null;
    }

    /** The MediaService whose session is up, or null before one is bound */
    protected static MediaService service()
    {
        BridgeMediaSession s = serviceSession();
        // Reads this$0, the reference an inner-class instance keeps to its enclosing object, which
        // here is the MediaService that owns the Callback.
        return s == null ? null : ReflectionHelpers.getField(s.callback, "this$0");
    }

    /** The playback state the service's session set last, or null */
    protected static PlaybackState state()
    {
        BridgeMediaSession s = serviceSession();
        return s == null ? null : s.state;
    }

    /** The metadata the service's session set last, or null */
    protected static MediaMetadata metadata()
    {
        BridgeMediaSession s = serviceSession();
        return s == null ? null : s.metadata;
    }

    /** The service's MediaPlayer, or null when there is none */
    protected static MediaPlayer player()
    {
        MediaService service = service();
        // Reads the private field mMediaPlayer, so renaming that field in MediaService breaks
        // every test that uses this helper.
        return service == null ? null : ReflectionHelpers.getField(service, "mMediaPlayer");
    }

    /**
     * Adds a song of the site qingfeng in stubs/data/music.json to a list ("-1" history, "0" favourites) through
     * module/MusicFavorite, as playing and the music screens do.
     */
    protected static void addSong(String tag, String songId, String name, String authorId, String author, String albumId, String album)
    {
        int[] code = {-1};
        // Acts as MineApp.user, so the test logs in before calling this. The add must report code
        // 0.
        new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword())
                .addSong(RuntimeEnvironment.getApplication(), "qingfeng", tag, album, albumId, author, authorId,
                        name, songId, "lrc" + songId, "0", (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        assertEquals(0, code[0]);
    }

    /**
     * Adds an audio book of the site shuyuan in stubs/data/audio.json to the favourites or the listening history through
     * module/Favorite, as the listen screens do.
     */
    protected static void addAudio(boolean love, String albumId, String album, String fileId, String file, String progress)
    {
        int[] code = {-1};
        // Like addSong, this needs a logged-in MineApp.user, and the code must come back as 0.
        new Favorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword())
                .add(RuntimeEnvironment.getApplication(), Favorite.TYPE_AUDIO, "shuyuan", album, albumId, "",
                        file, fileId, progress, love, (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        assertEquals(0, code[0]);
    }

    /** Whether the stand-in server got a request of c=module with the given method and parameter value. */
    protected static boolean requested(String module, String method, String param, String value)
    {
        // Scans every request the server has recorded. All three parameter values must match
        // exactly.
        for (Request r : StubServer.requests())
        {
            if (r.param("c").equals(module) && r.param("method").equals(method) && r.param(param).equals(value)) return true;
        }
        return false;
    }

    /** 列表第 i 行显示的文字，没有时为 "" */
    protected static String row(Activity a, int listId, int i)
    {
        ListView list = a.findViewById(listId);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // A missing list, a missing adapter, or a row past the end all give "".
        if (adapter == null || adapter.getCount() <= i) return "";
        // Builds the row view from the adapter directly, so it works even for rows that are
        // scrolled off or not laid out.
        View v = adapter.getView(i, null, list);
        // A row that is a bare TextView is read directly. Other rows are searched for
        // android.R.id.text1, the id used by the standard list item layouts.
        TextView t = v instanceof TextView ? (TextView) v : v.findViewById(android.R.id.text1);
        return t == null ? "" : t.getText().toString();
    }

    /** The item of a list's row as text */
    protected static String row(ListView list, int position)
    {
        // Uses the adapter's item rather than the drawn view, so the text is the item's toString,
        // or "null" for a null item.
        return String.valueOf(list.getItemAtPosition(position));
    }

    /** Waits until a list of the screen, other than those given, shows a row containing text, and returns it. */
    protected static ListView listShowing(Activity activity, String text, ListView... others)
    {
        ListView[] found = {null};
        // The assignment inside the condition keeps the list found on the last, successful pass.
        waitUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), text, others)) != null);
        return found[0];
    }

    private static ListView find(View view, String text, ListView[] others)
    {
        // Only shown lists count, so a hidden page whose list has the same row is passed over.
        if (view instanceof ListView && view.isShown())
        {
            ListView list = (ListView) view;
            // An excluded list ends the search within its own subtree.
            for (ListView other : others) if (other == list) return null;
            for (int i = 0; i < list.getCount(); i++)
            {
                // Matches a substring of the item's text. The first match in depth-first order is
                // returned.
                if (String.valueOf(list.getItemAtPosition(i)).contains(text)) return list;
            }
        }
        // A ListView that does not match is also a ViewGroup, so its row views are searched as
        // well.
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                ListView list = find(((ViewGroup) view).getChildAt(i), text, others);
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Long-presses a row and chooses an item of its context menu by title. */
    protected static void chooseFromContextMenu(ListView list, int position, String title)
    {
        // Idles for 100 ms so pending layout settles and the list has child views for its visible
        // rows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Child views exist only for visible rows, so the child index is position minus the first
        // visible position, and the row must be on screen.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // Takes the latest dialog as the context menu and casts it to AlertDialog to reach its
        // item list.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Titles must match exactly. With no match, the test fails with "no menu item"
            // followed by the title.
            if (title.equals(String.valueOf(items.getItemAtPosition(i))))
            {
                shadowOf(menu).clickOnItem(i);
                // Runs the chosen item's handler and anything it posts.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static AlertDialog latestDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog has been dismissed. A dialog that is not an
        // AlertDialog fails the cast.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    protected static void waitForToast(String text)
    {
        // Only the latest toast is compared, and exactly. A matching toast followed by a newer one
        // will not be found.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void post(Runnable r)
    {
        // Posted work runs only when a test idles the main looper, as waitUntil does.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BridgeMediaSession session(MediaSession.Token token)
    {
        for (BridgeMediaSession s : sessions)
        {
            // Tokens are compared by identity. This holds because controllers here receive the
            // session's own token object.
            if (s.real.getSessionToken() == token) return s;
        }
        return null;
    }

    /** The controllers with the session's token */
    private static List<BridgeMediaController> controllersOf(MediaSession session)
    {
        List<BridgeMediaController> result = new ArrayList<>();
        for (MediaController c : controllers)
        {
            // Shadow.extract returns the BridgeMediaController shadow, because that class shadows
            // MediaController in this class's Config.
            if (c.getSessionToken() == session.getSessionToken()) result.add(Shadow.extract(c));
        }
        return result;
    }

    /** Posts the change to each callback of a controller, as the system delivers it */
    private static void deliver(BridgeMediaController controller, Consumer<MediaController.Callback> change)
    {
        // Iterates over a copy, so only the callbacks registered at the time of the change receive
        // it. Each callback gets its own post, and the posts run later in order.
        for (MediaController.Callback cb : new ArrayList<>(controller.getCallbacks()))
        {
            post(() -> change.accept(cb));
        }
    }

    @Implements(MediaSession.class)
    public static class BridgeMediaSession extends ShadowMediaSession
    {
        @RealObject
        MediaSession real;
        /**
         * Set by setCallback. It stays null for sessions the service never wires up.
         */
        MediaSession.Callback callback;
        /**
         * The last state and metadata set. A controller created later is seeded from these values.
         */
        PlaybackState state;
        MediaMetadata metadata;
        List<MediaSession.QueueItem> queue;

        @Override
        protected void __constructor__(Context context, String tag)
        {
            super.__constructor__(context, tag);
            // Every session is recorded so that serviceSession and session can find it.
            sessions.add(this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler)
        {
            // The handler is ignored. Commands are always posted to the main looper instead.
            this.callback = callback;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state)
        {
            this.state = state;
            for (BridgeMediaController c : controllersOf(real))
            {
                // The controller's shadow is updated at once, so getPlaybackState reads the new
                // value before the posted callback runs.
                c.setPlaybackState(state);
                deliver(c, cb -> cb.onPlaybackStateChanged(state));
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata)
        {
            this.metadata = metadata;
            for (BridgeMediaController c : controllersOf(real))
            {
                // Same order as for the state: the stored value is updated first, then the
                // callbacks are posted.
                c.setMetadata(metadata);
                deliver(c, cb -> cb.onMetadataChanged(metadata));
            }
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue)
        {
            // Copied so that later changes to the service's list do not alter what getQueue
            // returns.
            this.queue = queue == null ? null : new ArrayList<>(queue);
            // The local pins this call's list for the posted callbacks. Reading the field later
            // could pick up a list from a newer setQueue.
            List<MediaSession.QueueItem> copy = this.queue;
            for (BridgeMediaController c : controllersOf(real))
            {
                deliver(c, cb -> cb.onQueueChanged(copy));
            }
        }
    }

    @Implements(MediaController.class)
    public static class BridgeMediaController extends ShadowMediaController
    {
        @RealObject
        MediaController real;

        @Override
        protected void __constructor__(Context context, MediaSession.Token token)
        {
            super.__constructor__(context, token);
            // Recorded before seeding, so any later session change reaches this controller too.
            controllers.add(real);
            BridgeMediaSession s = session(token);
            // A controller created after its session starts with the session's current state and
            // metadata. No callbacks fire for these seeded values.
            if (s != null)
            {
                setPlaybackState(s.state);
                setMetadata(s.metadata);
            }
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue()
        {
            BridgeMediaSession s = session(real.getSessionToken());
            // Read live from the session on every call and returned as a new list. Returns null
            // when there is no session or no queue yet.
            return s == null || s.queue == null ? null : new ArrayList<>(s.queue);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class BridgeTransportControls
    {
        @RealObject
        MediaController.TransportControls real;

        /** Posts the command to the Callback of the session of this controls' controller. */
        private void send(Consumer<MediaSession.Callback> command)
        {
            // TransportControls is an inner class of MediaController, so this$0 reaches the
            // controller that created these controls.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            BridgeMediaSession s = session(controller.getSessionToken());
            // Commands are dropped silently while there is no session or no Callback yet.
            if (s != null && s.callback != null) post(() -> command.accept(s.callback));
        }

        @Implementation
        protected void play()
        {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause()
        {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop()
        {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext()
        {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious()
        {
            send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position)
        {
            // The argument is captured in the lambda and passed unchanged to the Callback when the
            // post runs.
            send(cb -> cb.onSeekTo(position));
        }

        @Implementation
        protected void skipToQueueItem(long id)
        {
            send(cb -> cb.onSkipToQueueItem(id));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras)
        {
            send(cb -> cb.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args)
        {
            send(cb -> cb.onCustomAction(action, args));
        }
    }

    @Implements(MediaPlayer.class)
    public static class BridgeMediaPlayer extends ShadowMediaPlayer
    {
        /**
         * Starts at normal speed, so getPlaybackParams reports 1x before anything is set.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams()
        {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params)
        {
            // The object is stored as given, so getPlaybackParams returns exactly what
            // MediaService last set.
            this.params = params;
        }
    }
}
