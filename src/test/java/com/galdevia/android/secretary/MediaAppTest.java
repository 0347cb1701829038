package com.galdevia.android.secretary;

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

import com.galdevia.android.secretary.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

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
 */
@Config(shadows = {MediaAppTest.BridgeMediaSession.class, MediaAppTest.BridgeMediaController.class,
        MediaAppTest.BridgeTransportControls.class, MediaAppTest.BridgeMediaPlayer.class})
public abstract class MediaAppTest extends AppTest
{
    private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";
    private static final List<BridgeMediaSession> sessions = new ArrayList<>();
    private static final List<MediaController> controllers = new ArrayList<>();

    @Before
    public void bindRealServices()
    {
        sessions.clear();
        controllers.clear();
        System.setProperty(BIND_REAL_SERVICES, "true");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void unbindRealServices()
    {
        System.clearProperty(BIND_REAL_SERVICES);
    }

    /** The MediaService whose session is up, or null before one is bound */
    protected static MediaService service()
    {
        for (BridgeMediaSession s : sessions)
        {
            if (s.callback != null) return ReflectionHelpers.getField(s.callback, "this$0");
        }
        return null;
    }

    /** The service's MediaPlayer, or null when there is none */
    protected static MediaPlayer player()
    {
        MediaService service = service();
        return service == null ? null : ReflectionHelpers.getField(service, "mMediaPlayer");
    }

    private static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static BridgeMediaSession session(MediaSession.Token token)
    {
        for (BridgeMediaSession s : sessions)
        {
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
            if (c.getSessionToken() == session.getSessionToken()) result.add(Shadow.extract(c));
        }
        return result;
    }

    /** Posts the change to each callback of a controller, as the system delivers it */
    private static void deliver(BridgeMediaController controller, Consumer<MediaController.Callback> change)
    {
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
        MediaSession.Callback callback;
        PlaybackState state;
        MediaMetadata metadata;
        List<MediaSession.QueueItem> queue;

        @Override
        protected void __constructor__(Context context, String tag)
        {
            super.__constructor__(context, tag);
            sessions.add(this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler)
        {
            this.callback = callback;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state)
        {
            this.state = state;
            for (BridgeMediaController c : controllersOf(real))
            {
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
                c.setMetadata(metadata);
                deliver(c, cb -> cb.onMetadataChanged(metadata));
            }
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue)
        {
            this.queue = queue == null ? null : new ArrayList<>(queue);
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
            controllers.add(real);
            BridgeMediaSession s = session(token);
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
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            BridgeMediaSession s = session(controller.getSessionToken());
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
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams()
        {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params)
        {
            this.params = params;
        }
    }
}
