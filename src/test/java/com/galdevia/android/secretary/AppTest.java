package com.galdevia.android.secretary;

import android.os.Environment;

import com.galdevia.android.secretary.module.User;
import com.galdevia.stub.Handler;
import com.galdevia.stub.StubServer;
import com.galdevia.stub.UserHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: the stand-in server of stubs/server answers every request, and
 * waitUntil lets the app's network threads finish while the main looper runs. Accounts are made
 * and logged in through module/User, as the account screens do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    @Before
    public void startServer()
    {
        StubServer.start();
        // Every media file plays for a second, so the app's MediaPlayers can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app keeps its files on external storage, as on a device with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MineApp's crash handler ends the process; a stray exception on an app thread is only
        // printed here, so it cannot end the whole test run (CrashHandlerTest calls it directly).
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the steps while the stand-in holds back its replies for module c on host, as a slow
     * network would, then lets them go and gives the app time to take them.
     */
    protected static void withRepliesHeld(String host, String c, Runnable steps)
    {
        Handler served = StubServer.handler(host, c);
        CountDownLatch release = new CountDownLatch(1);
        StubServer.register(host, c, request -> {
            release.await();
            return served.handle(request);
        });
        try
        {
            steps.run();
        }
        finally
        {
            release.countDown();
            StubServer.register(host, c, served);
        }
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Registers the account name (password "pw-" + name, e-mail name + "@example.org") through
     * module/User, once for the life of the server.
     */
    protected static void register(String name)
    {
        if (UserHandler.find(name) != null) return;
        int[] code = {-1};
        User user = new User();
        user.setUsername(name);
        user.setPassword("pw-" + name);
        user.setEmail(name + "@example.org");
        user.register(RuntimeEnvironment.getApplication(), (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        assertEquals(user.getErrorMessage(), 0, code[0]);
    }

    /** Registers the account name if needed and logs MineApp.user in with it, as the login screen does. */
    protected static void login(String name)
    {
        register(name);
        int[] code = {-1};
        MineApp.user.setUsername(name);
        MineApp.user.setPassword("pw-" + name);
        MineApp.user.login(RuntimeEnvironment.getApplication(), (c, m) -> code[0] = c);
        waitUntil(() -> code[0] != -1);
        assertEquals(MineApp.user.getErrorMessage(), 0, code[0]);
    }
}
