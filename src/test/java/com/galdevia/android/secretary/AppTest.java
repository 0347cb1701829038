package com.galdevia.android.secretary;

import android.os.Environment;

import com.galdevia.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: the stand-in server of stubs/server answers every request, and
 * waitUntil lets the app's network threads finish while the main looper runs.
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
}
