package app.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testing.AppTest;

/** The app config of a backend is fetched once and cached under that backend; a failed fetch keeps the cache. */
public class LinkImportConfigTest extends AppTest {
    @Test
    public void configIsCachedPerBackendAndAFailedFetchKeepsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LinkImportConfig fetched = LinkImportConfig.fetch(app, HttpClientFactory.defaultClient, url());
        assertEquals(new LinkImportConfig(6, true, true, true), fetched);
        assertEquals(fetched, LinkImportConfig.load(app, url() + "/"));
        assertTrue(ActivityHelper.isScriptEnabled(app, url()));
        assertFalse(ActivityHelper.isScriptFree(app, url()));

        String other = url() + "/other";
        assertSame(LinkImportConfig.DEFAULT, LinkImportConfig.load(app, other));
        backend.stop();
        assertNull(LinkImportConfig.fetch(app, HttpClientFactory.defaultClient, url()));
        assertEquals(fetched, LinkImportConfig.load(app, url()));
    }
}
