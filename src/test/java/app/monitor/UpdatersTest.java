/*
 * Checks that the engine's variable updaters follow changes in system facts, read back through
 * theme expressions. Each test builds a theme with theme(), whose USES block mentions steps_value
 * and is_music_playing so that the updaters gated on used variables start. The test then changes
 * one fact: the default time zone, the 12/24 setting, a battery broadcast, a provider row or the
 * audio playback state. It runs host.frames so the updaters can react, then reads values with
 * host.num or host.str. tearDown closes the host only if a test started one.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFeatures;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import testutil.StandInProvider;
import testutil.ThemeHost;

/**
 * The variable updaters of themes built by the facade, read through expressions after the
 * system fact changes: clock and zone, 24-hour setting, date pattern, battery broadcast, the
 * weather and step apps' providers (stand-ins registered here) and music playback.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatersTest {
    /**
     * Broadcasting this action makes the weather updater query its provider again.
     */
    private static final String WEATHER_CHANGE = "com.vivo.weather.data.change";
    /** Names the updaters' variables, so the updaters that run only for used variables run. */
    private static final String USES = "<ExternalCommands><Trigger action=\"probe\""
            + " condition=\"#steps_value+#is_music_playing\"/></ExternalCommands>";

    /**
     * Sends the broadcasts and gives access to the content resolver and the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ThemeHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * With null the useVariableUpdater attribute is left out entirely; otherwise the given list is
     * copied into it unchanged.
     */
    private static String theme(String updaters) {
        return "<Lockscreen screenWidth=\"1080\"" + (updaters == null ? "" : " useVariableUpdater=\"" + updaters + "\"")
                + ">" + USES + "</Lockscreen>";
    }

    private void assertClock() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight as the theme sees them, compared with Calendar in the JVM's
        // current default zone.
        double minutes = host.num("#hour24*60+#minute");
        double expected = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // One minute of slack for a minute that turns over during the test.
        assertTrue(minutes + " vs " + expected, Math.abs(minutes - expected) <= 1 || Math.abs(minutes - expected) == 1439);
    }

    @Test
    public void clockFollowsZoneChangesAndTheSystemTimeFormat() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            host = ThemeHost.start(theme(null));
            assertClock();
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), host.num("#year"), 0);
            assertFalse(TextUtils.isEmpty(host.str("@lunar_date")));

            long now = System.currentTimeMillis();
            // 20700000 ms is 5 h 45 min, the offset of the zone chosen otherwise. If the current
            // zone already has it, UTC is used instead, so the new zone's offset always differs
            // and the clock has to be recomputed.
            TimeZone.setDefault(TimeZone.getTimeZone(saved.getOffset(now) == 20700000 ? "UTC" : "Asia/Kathmandu"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // Frames give the updater time to handle the broadcast before the values are read.
            host.frames(50);
            assertClock();

            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            host.frames(50);
            // The test expects 1 after the system setting is 24 and 0 after it is 12.
            assertEquals(1, host.num("#time_format"), 0);
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            host.frames(50);
            assertEquals(0, host.num("#time_format"), 0);
        } finally {
            // Restores the JVM default zone so that later tests see the original one.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void dateTimePatternAndBatteryBroadcasts() throws Exception {
        // Sent sticky before the host starts, so the battery updater finds level 15, unplugged, as
        // soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The text after "DateTime." is used as the date_time pattern, here yyyy-MM.
        host = ThemeHost.start(theme("DateTime.yyyy-MM, Battery"));
        assertEquals(DateFormat.format("yyyy-MM", System.currentTimeMillis()).toString(), host.str("@date_time"));
        assertEquals(15, host.num("#battery_level"), 0);
        // Unplugged at level 15 reads state 2, and plugged at level 100 reads 3 further down.
        assertEquals(2, host.num("#battery_state"), 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        host.frames(50);
        assertEquals(100, host.num("#battery_level"), 0);
        assertEquals(3, host.num("#battery_state"), 0);
    }

    @Test
    public void weatherComesFromTheWeatherAppAndSurvivesAnEmptyAnswer() throws Exception {
        // The provider starts with no row, so the first queries get an empty answer, and later
        // reads must still work.
        StandInProvider weather = StandInProvider.weather(null);
        host = ThemeHost.start(theme(null));
        host.frames(200);

        // Fills the row and broadcasts the change so the updater queries again. The current
        // temperature comes back with ℃ appended.
        weather.row = new Object[]{"Lyon", "Sunny", "21", "25", "12", 3};
        app.sendBroadcast(new Intent(WEATHER_CHANGE));
        host.frames(300);
        assertEquals("Lyon", host.str("@weather_city"));
        assertEquals("Sunny", host.str("@weather_condition"));
        assertEquals("21℃", host.str("@weather_cur_temp"));
        assertEquals(3, host.num("#weather_icon"), 0);
    }

    @Test
    public void stepsComeFromTheStepProvider() throws Exception {
        // The provider answers 4321, and steps_value appears in USES, so the step updater runs.
        StandInProvider steps = StandInProvider.steps(4321);
        host = ThemeHost.start(theme(null));
        host.frames(300);
        assertEquals(4321, host.num("#steps_value"), 0);

        // A resume queries again at once.
        steps.row[1] = 5000;
        // Pausing and then resuming makes the updater query at once and pick up the 5000 written
        // into row[1].
        host.facade.onPause();
        host.facade.onResume();
        host.frames(300);
        assertEquals(5000, host.num("#steps_value"), 0);
    }

    @Test
    public void musicPlayingFollowsPlaybackReports() throws Exception {
        // Clears callbacks left over from earlier tests, so report reaches only this host's
        // updater.
        AudioFeatures.REGISTERED.clear();
        host = ThemeHost.start(theme(null));
        assertEquals(0, host.num("#is_music_playing"), 0);

        AudioManager audio = host.root().getEngineContext().getSystemService(AudioManager.class);
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.singletonList(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()));
        AudioPlaybackConfiguration playing = audio.getActivePlaybackConfigurations().get(0);
        // The uid and the started state are set directly on the playback configuration that the
        // shadow built.
        ReflectionHelpers.setField(playing, "mClientUid", 10123);
        ReflectionHelpers.setField(playing, "mPlayerState", AudioPlaybackConfiguration.PLAYER_STATE_STARTED);
        // Maps the uid to a package so that the playing client has a name.
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.spotify.music");
        // A started state from a uid with a package and an active configuration turns
        // is_music_playing to 1.
        report("TrackState:pid=1;stream=3;state=1;uid=10123");
        assertEquals(1, host.num("#is_music_playing"), 0);

        // A stop reported by a uid with no package goes through with a null name.
        shadowOf(audio).setActivePlaybackConfigurationsFor(Collections.emptyList());
        // With no active configuration, a report from a uid that has no package brings the value
        // back to 0.
        report("TrackState:pid=2;stream=3;state=2;uid=10999");
        assertEquals(0, host.num("#is_music_playing"), 0);
    }

    /**
     * Passes the state text to every registered callback with a null second argument, then runs
     * frames so the updater applies it.
     */
    private void report(String state) {
        for (AudioFeatures.AudioFeatureCallback callback : AudioFeatures.REGISTERED) {
            callback.onCallback(state, null);
        }
        host.frames(300);
    }
}
