package com.galdevia.android.secretary;

import com.galdevia.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
