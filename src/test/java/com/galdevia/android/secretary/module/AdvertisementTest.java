/*
 * Checks that a failing advertisement request reaches Advertisement.list's listener exactly once,
 * with the server's message, and leaves getAdvertisementList empty. The handler is replaced for
 * this test only, and the finally block puts a new AdsHandler back so later tests see normal
 * answers.
 */
package com.galdevia.android.secretary.module;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.stub.AdsHandler;
import com.galdevia.stub.Failure;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

public class AdvertisementTest extends AppTest
{
    @Test
    public void serverErrorIsReportedOnce()
    {
        StubServer.register(AdsHandler.HOST, AdsHandler.C, r -> {
            throw new Failure(9, "广告服务维护中。");
        });
        try
        {
            int[] calls = {0};
            String[] message = {null};
            Advertisement ad = new Advertisement("", "", "");
            ad.list(RuntimeEnvironment.getApplication(), (code, text) -> {
                calls[0]++;
                message[0] = text;
            });
            waitUntil(() -> calls[0] > 0);
            // Running the main Looper after the first report lets a duplicate report arrive before
            // calls is checked, so a second call would fail the count.
            ShadowLooper.idleMainLooper();
            assertEquals(1, calls[0]);
            assertEquals("广告服务维护中。", message[0]);
            assertEquals(0, ad.getAdvertisementList().size());
        }
        finally
        {
            StubServer.register(AdsHandler.HOST, AdsHandler.C, new AdsHandler());
        }
    }
}
