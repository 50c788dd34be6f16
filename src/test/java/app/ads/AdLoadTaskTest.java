/*
 * Robolectric tests that call AdLoadTask.run() directly on the application context and watch only
 * its callback and the log. A successful run must deliver exactly one non-null object to the
 * g3.b_2 callback. When the callback throws, run() must still return normally and leave one entry
 * under the "Ads" tag.
 */
package app.ads;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {

    /** The task loads an interstitial for its unit and hands it to the load callback. */
    @Test
    public void loadHandsTheInterstitialToTheCallback() {
        Context context = RuntimeEnvironment.getApplication();
        // Collects every object passed to b, so its size counts how many times the callback ran.
        final List<g3.a_2> loaded = new ArrayList<>();
        new AdLoadTask(context, "unit", new v2.e_2.a_2().c(), new g3.b_2() {
            @Override
            public void b(g3.a_2 ad) {
                loaded.add(ad);
            }
        }).run();
        assertEquals(1, loaded.size());
        assertNotNull(loaded.get(0));
    }

    /** A load that fails with an illegal state is reported to the ads log, not thrown at the caller. */
    @Test
    public void aFailedLoadIsReportedNotThrown() {
        Context context = RuntimeEnvironment.getApplication();
        final IllegalStateException failure = new IllegalStateException("not ready");
        new AdLoadTask(context, "unit", new v2.e_2.a_2().c(), new g3.b_2() {
            @Override
            public void b(g3.a_2 ad) {
                // If this exception escaped run(), the test would fail before reaching the log
                // checks.
                throw failure;
            }
        }).run();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        assertEquals(1, logs.size());
        assertEquals("InterstitialAd.load", logs.get(0).msg);
        // Exceptions compare by identity, so this requires the very same instance to be logged,
        // not a wrapper around it.
        assertEquals(failure, logs.get(0).throwable);
    }
}
