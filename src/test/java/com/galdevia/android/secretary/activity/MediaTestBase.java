package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.service.media.MediaBrowserService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.MusicFavorite;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the screens that browse and play through service/MediaService. */
public abstract class MediaTestBase extends AccountTestBase
{
    /** Held for the whole test: the service's binder keeps only a weak reference to it. */
    private MediaService mediaService;
    /** The session callback of the app's MediaSession, and the last state and metadata it reported. */
    private Object sessionCallback;
    protected PlaybackState sessionState;
    protected MediaMetadata sessionMetadata;

    /**
     * MediaBrowsers of the app connect to a MediaService, as the system binds it on a device; a plain
     * stand-in for the system's media session service passes the controllers' transport calls to the
     * session's callback and keeps the state the session reports.
     */
    @Before
    public void bindMediaService()
    {
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(app.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService",
                proxy("android.media.session.ISessionManager", (method, args) ->
                {
                    if (!method.getName().equals("createSession")) return null;
                    sessionCallback = args[1];
                    return proxy("android.media.session.ISession", this::session);
                }));
        mediaService = Robolectric.buildService(MediaService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                mediaService.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    }

    private Object session(Method method, Object[] args)
    {
        switch (method.getName())
        {
            case "getController":
                return proxy("android.media.session.ISessionController", this::controller);
            case "setPlaybackState":
                sessionState = (PlaybackState) args[0];
                return null;
            case "setMetadata":
                sessionMetadata = (MediaMetadata) args[0];
                return null;
            case "getBinderForSetQueue":
                return new Binder();
            default:
                return null;
        }
    }

    /** A call such as playFromMediaId(package, id, extras) reaches onPlayFromMediaId(package, pid, uid, id, extras). */
    private Object controller(Method method, Object[] args) throws Exception
    {
        if (args == null || !(args[0] instanceof String)) return method.getName().equals("getPackageName") ? RuntimeEnvironment.getApplication().getPackageName() : null;
        String name = method.getName().equals("skipToQueueItem") ? "onSkipToTrack" : method.getName().equals("sendCustomAction")
                ? "onCustomAction" : "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
        for (Method target : sessionCallback.getClass().getMethods())
        {
            if (target.getName().equals(name) && target.getParameterCount() == args.length + 2)
            {
                Object[] forwarded = new Object[args.length + 2];
                forwarded[0] = args[0];
                forwarded[1] = Process.myPid();
                forwarded[2] = Process.myUid();
                System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                target.invoke(sessionCallback, forwarded);
            }
        }
        return null;
    }

    private interface Call
    {
        Object run(Method method, Object[] args) throws Exception;
    }

    /** An object of a hidden binder interface whose own methods go to call. */
    private static Object proxy(String type, Call call)
    {
        try
        {
            Class<?> cls = Class.forName(type);
            return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (self, method, args) ->
            {
                switch (method.getName())
                {
                    case "asBinder": return new Binder();
                    case "hashCode": return System.identityHashCode(self);
                    case "equals": return self == args[0];
                    case "toString": return type;
                    default:
                        Object result = call.run(method, args);
                        if (result != null || !method.getReturnType().isPrimitive()) return result;
                        return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                }
            });
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Adds a song of the site qingfeng in stubs/data/music.json to a list ("-1" history, "0" favourites) through
     * module/MusicFavorite, as playing and the music screens do.
     */
    protected static void addSong(String tag, String songId, String name, String authorId, String author, String albumId, String album)
    {
        int[] code = {-1};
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
        new Favorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword())
                .add(RuntimeEnvironment.getApplication(), Favorite.TYPE_AUDIO, "shuyuan", album, albumId, "",
                        file, fileId, progress, love, (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        assertEquals(0, code[0]);
    }

    /** Waits until a list of the screen, other than those given, shows a row containing text, and returns it. */
    protected static ListView listShowing(Activity activity, String text, ListView... others)
    {
        ListView[] found = {null};
        waitUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), text, others)) != null);
        return found[0];
    }

    private static ListView find(View view, String text, ListView[] others)
    {
        if (view instanceof ListView && view.isShown())
        {
            ListView list = (ListView) view;
            for (ListView other : others) if (other == list) return null;
            for (int i = 0; i < list.getCount(); i++)
            {
                if (String.valueOf(list.getItemAtPosition(i)).contains(text)) return list;
            }
        }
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

    protected static String row(ListView list, int position)
    {
        return String.valueOf(list.getItemAtPosition(position));
    }

    /** Long-presses a row and chooses an item of its context menu by title. */
    protected static void chooseFromContextMenu(ListView list, int position, String title)
    {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (title.equals(String.valueOf(items.getItemAtPosition(i))))
            {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static AlertDialog latestDialog()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    protected static void waitForToast(String text)
    {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Whether the stand-in server got a request of c=module with the given method and parameter value. */
    protected static boolean requested(String module, String method, String param, String value)
    {
        for (Request r : StubServer.requests())
        {
            if (r.param("c").equals(module) && r.param("method").equals(method) && r.param(param).equals(value)) return true;
        }
        return false;
    }
}
