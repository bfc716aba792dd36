/*
 * Drives the keyguard facade as a host would: each test builds a theme zip through ThemeHost,
 * calls the facade, and checks what reaches theme variables, callback states, views or the
 * engine's render thread. Every opened host goes into one list that tearDown closes. tearDown also
 * clears the device-type system property and rewrites DeviceUtils' cached type, so the tablet
 * tests leave no device type behind for later tests. Battery state comes in as sticky broadcasts.
 * Checks that depend on queued work follow host.frames calls, which give the render thread time to
 * catch up.
 */
package com.zennevo.uiengine.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.core.EngineWidgetRoot;
import app.core.PadRootController;
import app.effect.PadViewContainer;
import app.util.DeviceUtils;
import testutil.ThemeHost;

/**
 * The host's calls on the facade, each through a theme zip built for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeTest {
    /** Counts the root's "pause" and "resume" external commands in #paused and #resumed. */
    private static final String COUNTERS = "<ExternalCommands>"
            + "<Trigger action=\"pause\"><VariableCommand name=\"paused\" expression=\"#paused+1\"/></Trigger>"
            + "<Trigger action=\"resume\"><VariableCommand name=\"resumed\" expression=\"#resumed+1\"/></Trigger>"
            + "</ExternalCommands>";

    /**
     * Every host a test opens, including those opened by hand with new ThemeHost, so that tearDown
     * can close each of them even when an assertion fails midway.
     */
    private final List<ThemeHost> hosts = new ArrayList<>();

    /**
     * Closes all hosts first, then undoes the tablet set-up: both the system property and the
     * cached field that DeviceUtils reads.
     */
    @After
    public void tearDown() throws Exception {
        for (ThemeHost host : hosts) {
            host.close();
        }
        System.clearProperty("uiengine.deviceType");
        deviceType("");
    }

    /**
     * Opens a host through ThemeHost.start and registers it for tearDown; manifest may be null
     * when the entries carry the manifest files.
     */
    private ThemeHost start(String manifest, Object... entries) throws Exception {
        ThemeHost host = ThemeHost.start(manifest, entries);
        hosts.add(host);
        return host;
    }

    /**
     * Wraps a body in a Lockscreen root with a fixed screenWidth of 1080; for example,
     * theme("a=\"1\"", "") gives <Lockscreen screenWidth="1080" a="1"></Lockscreen>.
     */
    private static String theme(String attrs, String body) {
        return "<Lockscreen screenWidth=\"1080\" " + attrs + ">" + body + "</Lockscreen>";
    }

    /**
     * Sends ACTION_BATTERY_CHANGED as a sticky broadcast, so a receiver that registers later still
     * gets the last one; plugged 0 means on battery and non-zero means plugged in, as in the
     * platform's broadcast.
     */
    private static void battery(int level, int plugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("plugged", plugged));
    }

    /**
     * The field is private and static, so it is opened by reflection and set with a null target.
     */
    private static void deviceType(String type) throws Exception {
        Field field = DeviceUtils.class.getDeclaredField("cachedDeviceType");
        field.setAccessible(true);
        field.set(null, type);
    }

    @Test
    public void viewForValidThemeNullWithoutManifest() throws Exception {
        // frameRate 30 with no variable updaters; the body is empty, yet the theme still builds a
        // view.
        ThemeHost host = start(theme("frameRate=\"30\" useVariableUpdater=\"none\"", ""));
        assertNotNull(host.view);
        assertNotNull(host.keyguardView());
        // A second call hands back a view again instead of failing on the view's old parent.
        assertNotNull(host.facade.getKeyguardView(host.root().getResourceManager().getPath()));

        // Its zip holds only an image and no manifest, so open must return null instead of a view.
        ThemeHost empty = new ThemeHost();
        hosts.add(empty);
        assertNull(empty.open(ThemeHost.zip(null, "bg.png", ThemeHost.png(4, 4, 0xff00ff00))));
    }

    @Test
    public void lifecycleReachesCommandsAndUpdaters() throws Exception {
        // Level 50 on battery, sent before the theme starts so the updater can only learn it from
        // the sticky copy.
        battery(50, 0);
        ThemeHost host = start(theme("useVariableUpdater=\"Battery\"", COUNTERS));
        // The sticky battery broadcast reaches the updater that attached after registering.
        assertEquals(50, host.num("#battery_level"), 0);
        // Baselines: later checks compare against these counts instead of against zero.
        double paused = host.num("#paused");
        double resumed = host.num("#resumed");

        // Pausing runs the pause trigger once. It also stops the battery updater, so the level-30
        // broadcast is not applied until resume.
        host.facade.onPause();
        host.frames(50);
        assertEquals(paused + 1, host.num("#paused"), 0);
        battery(30, 0);
        host.frames(50);
        assertEquals("no updates while paused", 50, host.num("#battery_level"), 0);

        // With the screen not interactive, onResume does nothing: no resume command runs, and the
        // updater stays stopped.
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        host.facade.onResume();
        host.frames(50);
        assertEquals("skipped while not interactive", resumed, host.num("#resumed"), 0);
        shadowOf(power).setIsInteractive(true);
        // Once interactive again, resume runs the trigger, and the battery updater picks up the
        // level-30 broadcast sent while paused.
        host.facade.onResume();
        host.frames(50);
        assertEquals(resumed + 1, host.num("#resumed"), 0);
        assertEquals(30, host.num("#battery_level"), 0);

        // Screen off and on act as pause and resume, each adding one more count.
        host.facade.onScreenTurnedOff();
        host.frames(50);
        assertEquals(paused + 2, host.num("#paused"), 0);
        host.facade.onScreenTurnedOn();
        host.frames(50);
        assertEquals(resumed + 2, host.num("#resumed"), 0);

        // After cleanUp the facade has no states, and the thread named uiengine_global_thread must
        // end within 2 seconds; if no such thread exists, the loop checks nothing.
        host.facade.onPause();
        host.facade.cleanUp();
        assertNull(host.facade.getKeyguardStates());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("uiengine_global_thread".equals(thread.getName())) {
                thread.join(2000);
                assertFalse("render thread stopped", thread.isAlive());
            }
        }
    }

    @Test
    public void infoBundleReachesVariablesAndSurfaceViews() throws Exception {
        // The Video element puts a SurfaceView into the view tree; its source is 16 zero bytes
        // packed into the zip.
        ThemeHost host = start(theme("useVariableUpdater=\"none\"", "<Video src=\"v.mp4\"/>"), "v.mp4", new byte[16]);
        Bundle info = new Bundle();
        // Each group of values travels with its change flag: unread counts with
        // unread_info_changed, and screen sizes with screen_height_changed.
        info.putBoolean("unread_info_changed", true);
        info.putInt("call_missed_count", 3);
        info.putInt("sms_unread_count", 4);
        info.putBoolean("screen_height_changed", true);
        info.putInt("screen_width", 1080);
        info.putInt("screen_height", 2000);
        host.facade.onKeyguardInfoChange(info);
        assertEquals(3, host.num("#call_missed_count"), 0);
        assertEquals(4, host.num("#sms_unread_count"), 0);
        assertEquals(1080, host.num("#screen_width"), 0);
        assertEquals(2000, host.num("#screen_height"), 0);

        // pre_hide_keyguard hides the theme's surface views, and reset_pre_hide shows them again.
        SurfaceView surface = ThemeHost.find(host.view, SurfaceView.class);
        Bundle hide = new Bundle();
        hide.putBoolean("pre_hide_keyguard", true);
        host.facade.onKeyguardInfoChange(hide);
        assertEquals(View.GONE, surface.getVisibility());
        Bundle show = new Bundle();
        show.putBoolean("reset_pre_hide", true);
        host.facade.onKeyguardInfoChange(show);
        assertEquals(View.VISIBLE, surface.getVisibility());
    }

    @Test
    public void statesAndCallbacksFromManifest() throws Exception {
        // Manifest attributes turn into callback states. notification is set only inside the pause
        // trigger, yet getKeyguardStates reports 5.
        ThemeHost host = start(theme("faceUnlockColor=\"dark\" supportPressureSense=\"true\" useVariableUpdater=\"none\"",
                "<ExternalCommands><Trigger action=\"pause\"><VariableCommand name=\"notification\" expression=\"5\"/></Trigger></ExternalCommands>"));
        assertEquals(5, host.facade.getKeyguardStates().getInt("notification"));
        assertEquals("dark", host.last(IKeyguardCallback.STATE_FACE_UNLOCK_COLOR));
        // supportPressureSense="true" arrives as the game-pad listening state.
        assertEquals(true, host.last(IKeyguardCallback.STATE_LISTEN_GAME_PAD_EVENT));
    }

    @Test
    public void manifestVariantByRatioThenLocale() throws Exception {
        // 1080x2340 is taller than 19.3:9; without a 20:9 manifest the 19.3:9 one in the language wins.
        String language = RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage();
        // The plain manifest and the plain 19.3:9 one say light; only the 19.3:9 manifest with the
        // current language suffix says dark, so dark proves it was chosen.
        ThemeHost host = start(theme("faceUnlockColor=\"light\"", ""),
                "19.3_9_manifest.xml", theme("faceUnlockColor=\"light\" useVariableUpdater=\"none\"", ""),
                "19.3_9_manifest_" + language + ".xml", theme("faceUnlockColor=\"dark\" useVariableUpdater=\"none\"", ""));
        assertEquals("dark", host.last(IKeyguardCallback.STATE_FACE_UNLOCK_COLOR));
    }

    @Test
    public void tabletRootsFollowOrientationAndScreen() throws Exception {
        // Marks the device as a tablet and empties the cache, so the facade builds the pad
        // container with two roots.
        System.setProperty("uiengine.deviceType", "tablet");
        deviceType("");
        String note = "<ExternalCommands><Trigger action=\"pause\"><VariableCommand name=\"notification\" expression=\"%d\"/>"
                + "</Trigger></ExternalCommands>";
        // There is no plain manifest, only the two sized ones; each sets notification to a
        // different value, which shows which root the states came from.
        ThemeHost host = start(null,
                "manifest_2560.xml", theme("useVariableUpdater=\"none\"", String.format(note, 1)),
                "manifest_1600.xml", theme("useVariableUpdater=\"none\"", String.format(note, 2)));
        assertTrue(host.view instanceof PadViewContainer);
        // Both roots are built; the portrait one is read last.
        assertEquals(2, host.facade.getKeyguardStates().getInt("notification"));
        // The pad controller is a private field of the facade, read by reflection to reach both
        // roots.
        Field field = FtKeyguardFacade.class.getDeclaredField("mPadRootController");
        field.setAccessible(true);
        PadRootController pad = (PadRootController) field.get(host.facade);
        EngineWidgetRoot land = pad.getLandWidget();
        ViewGroup container = (ViewGroup) host.view;
        assertSame(pad.getPortraitWidget().getKeyguardView(), container.getChildAt(0));

        // Switching to landscape qualifiers and dispatching the new configuration swaps the
        // container's only child to the land root's view.
        RuntimeEnvironment.setQualifiers("+land");
        container.dispatchConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertEquals(1, container.getChildCount());
        assertSame(land.getKeyguardView(), container.getChildAt(0));

        // Screen off and on reach the land root's view too, flipping its screenOn flag.
        host.facade.onScreenTurnedOff();
        assertFalse(land.getKeyguardView().screenOn);
        host.facade.onScreenTurnedOn();
        assertTrue(land.getKeyguardView().screenOn);
    }

    @Test
    public void tabletWithoutPortraitManifestStopsTheStartedLandRoot() throws Exception {
        // Only a landscape manifest: open fails, and the land root that had already started must
        // still have its render thread stopped.
        System.setProperty("uiengine.deviceType", "tablet");
        deviceType("");
        ThemeHost host = new ThemeHost();
        hosts.add(host);
        assertNull(host.open(ThemeHost.zip(null, "manifest_2560.xml", theme("useVariableUpdater=\"none\"", ""))));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("uiengine_global_thread".equals(thread.getName())) {
                thread.join(2000);
                assertFalse("render thread stopped", thread.isAlive());
            }
        }
    }

    @Test
    public void frameRateFollowsBatteryState() throws Exception {
        // Level 50 and plugged in, so the charging rate of 45 applies at start.
        battery(50, 1);
        ThemeHost host = start(theme("frameRate=\"30\" frameRateCharging=\"45\" frameRateBatteryLow=\"10\" "
                + "frameRateBatteryFull=\"20\" useVariableUpdater=\"Battery\"", ""));
        EngineWidgetRoot root = host.root();
        assertEquals(45, root.getFrameRate(), 0);
        // Level 10 on battery selects the low rate of 10; level 100 plugged in selects the full
        // rate of 20 rather than the charging rate of 45.
        battery(10, 0);
        host.frames(50);
        assertEquals(10, root.getFrameRate(), 0);
        battery(100, 1);
        host.frames(50);
        assertEquals(20, root.getFrameRate(), 0);
    }

    @Test
    public void touchSetsTouchVariables() throws Exception {
        ThemeHost host = start(theme("useVariableUpdater=\"none\"", ""));
        // The down point is kept as the begin point, while the move updates the current point.
        host.touch("down", 540, 1800);
        host.touch("move", 900, 1700);
        // The render thread handles the queued touches on its own time.
        for (int i = 0; i < 40 && host.num("#touch_x") != 900; i++) {
            host.frames(50);
        }
        // The loop above waits at most 40 rounds of 50 frames for the move to land.
        assertEquals(900, host.num("#touch_x"), 0);
        assertEquals(1700, host.num("#touch_y"), 0);
        assertEquals(540, host.num("#touch_begin_x"), 0);
        assertEquals(1800, host.num("#touch_begin_y"), 0);
        // The begin time is stamped on down, so it is past zero.
        assertTrue(host.num("#touch_begin_time") > 0);
    }
}
