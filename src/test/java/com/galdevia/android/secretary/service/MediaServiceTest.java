/*
 * Checks MediaService.onGetRoot: a request from the service's own package gets the root id
 * ~~root~~, while any other package gets null and cannot browse.
 */
package com.galdevia.android.secretary.service;

import com.galdevia.android.secretary.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MediaServiceTest extends AppTest
{
    @Test
    public void onlyThisAppMayBrowse()
    {
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        assertEquals("~~root~~", service.onGetRoot(service.getPackageName(), 0, null).getRootId());
        assertNull(service.onGetRoot("com.example.other", 0, null));
    }
}
