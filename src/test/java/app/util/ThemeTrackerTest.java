package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;

import com.vivo.vcode.bean.TraceEvent;
import com.vivo.vcode.dispatch.TrackerDispatcher;
import com.vivo.vcode.impl.provider.TrackerProvider;
import com.zennevo.uiengine.resourceloader.ThemeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testutil.ThemeHost;

/**
 * Usage reports of a theme the facade builds: apply, error and clean-up events reach the tracker
 * with the theme name and lock-screen type, and clean-up reports the time since the stored apply.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTrackerTest {
    // MeshImage records the lock-screen type "MeshImage"; a mesh without "columns,rows" throws.
    private static final String MANIFEST = "<Lockscreen screenWidth=\"1080\">"
            + "<MeshImage src=\"bg.png\" x=\"0\" y=\"0\" w=\"200\" h=\"200\" mesh=\"%s\"/></Lockscreen>";

    private int mark;

    @Before
    public void setUp() {
        ShadowSystemProperties.override("persist.sys.theme.lockscreen.name", "Aurora");
        // Far from time 0, so an apply time read back as 0 shows in the reported time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        mark = TrackerProvider.getTracker().getEvents().size();
    }

    @Test
    public void applyAndCleanUpReachTrackerWithStoredApplyTime() throws Exception {
        ThemeHost host = newHost();
        long before = System.currentTimeMillis();
        assertNotNull(host.open(ThemeHost.zip(String.format(MANIFEST, "4,4"), "bg.png", bg())));
        long stored = ThemeHelper.getInstance().getLastApplyTime(host.root().getWidgetKey());
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        host.frames(1000);
        long closing = System.currentTimeMillis();
        host.close();
        long end = System.currentTimeMillis();

        assertThemeEvent(event("A596|10001"));
        Map<String, String> cleanUp = event("A596|10003");
        assertThemeEvent(cleanUp);
        long time = Long.parseLong(cleanUp.get("time"));
        assertTrue("time " + time, time >= closing - stored && time <= end - stored);
    }

    @Test
    public void failedBuildReportsErrorWithThemeNameAndType() throws Exception {
        ThemeHost host = newHost();
        assertNull(host.open(ThemeHost.zip(String.format(MANIFEST, "4"), "bg.png", bg())));
        host.facade.cleanUp();

        Map<String, String> error = event("A596|10004");
        assertThemeEvent(error);
        assertTrue(error.get("err_msg"), error.get("err_msg").startsWith("getEngineView fail!"));
    }

    /** A host whose tracker set-up, done on the engine's worker thread, has run. */
    private static ThemeHost newHost() throws InterruptedException {
        ThemeHost host = new ThemeHost();
        CountDownLatch done = new CountDownLatch(1);
        HandlerThreadHolder.getHandler().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return host;
    }

    private static byte[] bg() {
        return ThemeHost.png(200, 200, Color.BLUE);
    }

    private static void assertThemeEvent(Map<String, String> params) {
        assertEquals("Aurora", params.get("theme_name"));
        assertEquals("MeshImage", params.get("lock_type"));
    }

    /** The params of this test's first trace event with the id, after the tracker's queue has run. */
    private Map<String, String> event(String eventId) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TrackerDispatcher.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<Object> events = TrackerProvider.getTracker().getEvents();
        for (Object event : events.subList(mark, events.size())) {
            if (event instanceof TraceEvent && eventId.equals(((TraceEvent) event).getEventId())) {
                return ((TraceEvent) event).getParams();
            }
        }
        throw new AssertionError("no " + eventId + " in " + events.subList(mark, events.size()));
    }
}
