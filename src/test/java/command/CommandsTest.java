/*
 * Fires theme commands through the facade-built root and checks their effects on variables,
 * widgets, host callbacks and Robolectric's shadowed device services. Each test starts one host
 * from a manifest assembled from string pieces, fires trigger actions by name with
 * root.runCommand, and waits frames so the render thread can run the commands before results are
 * read. tearDown closes that host. Device state such as the ringer mode is set before the theme
 * starts, so the variables the theme reads at start are known. One keyframe test builds an
 * animation from parsed XML and drives its clock by hand instead.
 */
package command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zennevo.uiengine.facade.IKeyguardCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import animation.AlphaAnimation;
import app.core.SoundManager;
import app.widget.BaseWidget;
import testutil.ThemeHost;

/**
 * Commands, triggers and animations run from themes that the facade builds. Most commands sit in
 * ExternalCommands triggers and are fired by action through the root, as the host's pause and
 * resume fire theirs; the device's answer is read back from Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /**
     * The application, used to set device state before a theme starts and to send the broadcasts
     * the engine listens for.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test; it stays null if a test fails before starting one, and tearDown skips it
     * then.
     */
    private ThemeHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * 30 frames per second and no variable updaters, so only commands and listened broadcasts
     * change the variables.
     */
    private static String theme(String body) {
        return "<Lockscreen screenWidth=\"1080\" frameRate=\"30\" useVariableUpdater=\"none\">" + body
                + "</Lockscreen>";
    }

    /**
     * Wraps commands in a Trigger for an action name, placed inside ExternalCommands so that
     * runCommand can fire it.
     */
    private static String on(String action, String commands) {
        return "<Trigger action=\"" + action + "\">" + commands + "</Trigger>";
    }

    /**
     * Runs the trigger, then waits 30 frames for its commands to take effect; delayed commands
     * need further frames.
     */
    private void fire(String action) {
        host.root().runCommand(action);
        host.frames(30);
    }

    @Test
    public void propertyVariableCycleGroupConditionDelayAndLifecycleTriggers() throws Exception {
        // Trigger targets use name.property, so g.visibility acts on the Group named g.
        host = ThemeHost.start(theme("<Group name=\"g\"/><ExternalCommands>"
                + on("hide", "<Command target=\"g.visibility\" value=\"false\"/>")
                + on("show", "<Command target=\"g.visibility\" value=\"true\"/>")
                + on("set", "<VariableCommand name=\"noIndex\" type=\"array\" expression=\"7\"/>"
                        + "<VariableCommand name=\"n\" expression=\"#n+2\"/>"
                        + "<VariableCommand name=\"s\" type=\"string\" expression=\"'hi'\"/>"
                        + "<VariableCommand name=\"arr\" type=\"array\" index=\"1\" expression=\"#n*10\"/>"
                        + "<VariableCommand name=\"big\" expression=\"1\" condition=\"gt(#n,5)\"/>"
                        + "<VariableCommand name=\"late\" expression=\"#n\" delay=\"300\"/>")
                + on("cycle", "<CycleCommand indexFlag=\"i\" frequency=\"3\">"
                        + "<Command target=\"g.visibility\" value=\"toggle\"/>"
                        + "<VariableCommand name=\"sum\" expression=\"#sum+#i\"/></CycleCommand>")
                + on("group", "<GroupCommands params=\"set\"/>")
                + on("resume", "<VariableCommand name=\"resumed\" expression=\"#resumed+1\"/>")
                + "</ExternalCommands>"));
        // hide and show write the visibility property of g directly.
        fire("hide");
        assertFalse(host.root().findNode("g").isVisible());
        fire("show");
        assertTrue(host.root().findNode("g").isVisible());

        // An array command without an index writes nothing and lets the rest of the trigger run.
        fire("set");
        // n goes 0 + 2 = 2, arr[1] = 2 * 10 = 20, and big stays 0 because 2 > 5 fails. late has a
        // 300 ms delay: 0 after the 30 frames, then 2 once 400 more frames pass.
        assertEquals(2, host.num("#n"), 0);
        assertEquals("hi", host.str("@s"));
        assertEquals(20, host.num("#arr[1]"), 0);
        assertEquals(0, host.num("#big"), 0);
        assertEquals(0, host.num("#late"), 0);
        host.frames(400);
        assertEquals(2, host.num("#late"), 0);

        // GroupCommands fires the external "set" trigger: n reaches 4 and the condition 4>5 fails.
        fire("group");
        assertEquals(4, host.num("#n"), 0);
        assertEquals(0, host.num("#big"), 0);
        // Running set directly takes n from 4 to 6, and 6 > 5 sets big.
        fire("set");
        assertEquals(1, host.num("#big"), 0);

        // Each child runs 3 times with indexes 0..5: toggled 3 times, sum = 3 + 4 + 5.
        fire("cycle");
        // g was visible after show, so three toggles leave it hidden.
        assertFalse(host.root().findNode("g").isVisible());
        assertEquals(12, host.num("#sum"), 0);

        // The host's pause and resume fire the theme's own resume trigger once, as the lifecycle
        // does.
        double resumed = host.num("#resumed");
        host.facade.onPause();
        host.frames(50);
        host.facade.onResume();
        host.frames(100);
        assertEquals(resumed + 1, host.num("#resumed"), 0);
    }

    @Test
    public void widgetAnimationsHoldTheirFramesAndReplayOnCommand() throws Exception {
        // Each animation moves from its first to its second value over 200 ms, then holds that
        // value until 100000 ms.
        host = ThemeHost.start(theme("<Image name=\"img\" x=\"10\" y=\"20\" src=\"a.png\">"
                + "<AlphaAnimation><Alpha time=\"0\" a=\"255\"/><Alpha time=\"200\" a=\"100\"/>"
                + "<Alpha time=\"100000\" a=\"100\"/></AlphaAnimation>"
                + "<PositionAnimation><Position time=\"0\" x=\"0\" y=\"0\"/><Position time=\"200\" x=\"30\" y=\"40\"/>"
                + "<Position time=\"100000\" x=\"30\" y=\"40\"/></PositionAnimation>"
                + "<RotationAnimation><Rotation time=\"0\" angle=\"0\"/><Rotation time=\"200\" angle=\"90\"/>"
                + "<Rotation time=\"100000\" angle=\"90\"/></RotationAnimation>"
                + "<SizeAnimation><Size time=\"0\" w=\"10\" h=\"10\"/><Size time=\"200\" w=\"50\" h=\"60\"/>"
                + "<Size time=\"100000\" w=\"50\" h=\"60\"/></SizeAnimation>"
                + "<SourceAnimation><Source time=\"0\" x=\"0\" y=\"0\" src=\"a.png\"/>"
                + "<Source time=\"200\" x=\"0\" y=\"0\" src=\"b.png\"/><Source time=\"100000\" x=\"0\" y=\"0\" src=\"b.png\"/>"
                + "</SourceAnimation></Image>"
                + "<Animation name=\"count\"><AniFrame time=\"0\" value=\"0\"/><AniFrame time=\"200\" value=\"100\"/>"
                + "<AniFrame time=\"100000\" value=\"100\"/></Animation>"
                + "<ExternalCommands>" + on("play", "<Command target=\"img.animation\" value=\"play\"/>")
                + on("refresh", "<BinderCommand name=\"count\" command=\"refresh\"/>") + "</ExternalCommands>"),
                "a.png", ThemeHost.png(8, 8, 0xffff0000), "b.png", ThemeHost.png(8, 8, 0xff00ff00));
        // After 400 ms, every animation sits on its held second keyframe.
        host.frames(400);
        BaseWidget img = (BaseWidget) host.root().findNode("img");
        // Drawn positions and sizes are in screen pixels, so dividing by the root's scale gives
        // theme units; the offsets add to the widget's place: x 10 + 30 = 40, y 20 + 40 = 60.
        float scale = host.root().getScaleY();
        assertEquals(100, img.getAlpha());
        assertEquals(40, img.getX() / scale, 0.01);
        assertEquals(60, img.getY() / scale, 0.01);
        assertEquals(90, img.getAngle(), 0.01);
        assertEquals(50, img.getDrawWidth() / scale, 0.01);
        assertEquals("b.png", img.getSource());
        assertEquals(100, host.root().getAnimation("count").getValue(), 0.01);

        // Replays start again from the first frame: 100 ms into their 200 ms they are between the
        // first and the last values (the render thread may draw one more frame of the old run).
        host.root().runCommand("play");
        // play restarts the widget's animations, and refresh restarts the root-level count
        // animation.
        host.root().runCommand("refresh");
        host.frames(100);
        assertTrue(img.getAlpha() > 100);
        assertTrue(host.root().getAnimation("count").getValue() < 100);
    }

    @Test
    public void easingDelayAndLoopOfAKeyFrameAnimation() throws Exception {
        // An empty theme, needed only for a root to build the animation against.
        host = ThemeHost.start(theme(""));
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                ("<AlphaAnimation delay=\"100\"><Alpha time=\"0\" a=\"0\" varSpeedFlag=\"QuadFun_In\"/>"
                        + "<Alpha time=\"1000\" a=\"200\"/></AlphaAnimation>").getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        // Built straight from the parsed element and driven by hand, with no render thread
        // involved.
        AlphaAnimation fade = new AlphaAnimation(element, host.root());
        // Starts the clock at 0; at 50 ms the 100 ms delay is still running, so the animation is
        // not visible.
        fade.reset(0);
        fade.update(50);
        assertFalse(fade.isVisible());
        // 500 ms into the segment: QuadIn(0.5) = 0.25 of the way from 0 to 200.
        fade.update(600);
        assertEquals(50, fade.getAlpha());
        // The loop is the last frame's time, so 1600 ms plays the same point again.
        fade.update(1600);
        assertEquals(50, fade.getAlpha());
    }

    @Test
    public void ringModeWifiAndDataTargetsSwitchTheDeviceAndFollowIt() throws Exception {
        // Normal ringer before start, so ring_mode begins at a known value.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        host = ThemeHost.start(theme("<ExternalCommands>"
                + on("silent", "<Command target=\"RingMode\" value=\"silent\"/>")
                + on("wifiOff", "<Command target=\"Wifi\" value=\"off\"/>")
                + on("dataOn", "<Command target=\"Data\" value=\"on\"/>") + "</ExternalCommands>"));
        // Audio and telephony come from the engine context and wifi from its application context,
        // the same managers the commands use.
        Context engine = host.root().getEngineContext();
        AudioManager audio = engine.getSystemService(AudioManager.class);
        WifiManager wifi = engine.getApplicationContext().getSystemService(WifiManager.class);
        TelephonyManager phone = engine.getSystemService(TelephonyManager.class);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, host.num("#ring_mode"), 0);

        fire("silent");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(AudioManager.RINGER_MODE_SILENT, host.num("#ring_mode"), 0);
        // Wifi is switched on first, so the off command makes a visible change.
        wifi.setWifiEnabled(true);
        fire("wifiOff");
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, host.num("#wifi_state"), 0);
        fire("dataOn");
        assertTrue(phone.isDataEnabled());

        // Changes made outside the theme reach the variables through the broadcasts.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Each broadcast only signals a change; the values are read back from the managers set
        // just before it.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.frames(50);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, host.num("#ring_mode"), 0);
        assertEquals(2, host.num("#wifi_state"), 0);
        assertEquals(1, host.num("#data_state"), 0);
    }

    /**
     * data_state follows a Data toggle, read back from the device's TelephonyManager; a Wifi toggle
     * switches wifi off when it is on and on again.
     */
    @Test
    public void dataAndWifiTogglesSwitchBothWays() throws Exception {
        // Both targets take toggle, so the same action flips the state each time it fires.
        host = ThemeHost.start(theme("<ExternalCommands>"
                + on("toggle", "<Command target=\"Data\" value=\"toggle\"/>")
                + on("wifiToggle", "<Command target=\"Wifi\" value=\"toggle\"/>") + "</ExternalCommands>"));
        TelephonyManager phone = host.root().getEngineContext().getSystemService(TelephonyManager.class);
        fire("toggle");
        // data_state is reread on the connectivity broadcast, so one is sent after each toggle.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.frames(50);
        assertTrue(phone.isDataEnabled());
        assertEquals(1, host.num("#data_state"), 0);
        fire("toggle");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.frames(50);
        assertFalse(phone.isDataEnabled());
        assertEquals(0, host.num("#data_state"), 0);

        WifiManager wifi = host.root().getEngineContext().getApplicationContext().getSystemService(WifiManager.class);
        // On before the first toggle, so the toggles go off and then on.
        wifi.setWifiEnabled(true);
        fire("wifiToggle");
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, host.num("#wifi_state"), 0);
        fire("wifiToggle");
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void unlockAndIntentCommandsReachTheHost() throws Exception {
        // Contacts and dialer are one app here, so the dialer target is moved to contacts.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Installs a contacts package whose metadata flag marks contacts and dialer as one app.
        PackageInfo contacts = new PackageInfo();
        contacts.packageName = "com.android.contacts";
        contacts.applicationInfo = new ApplicationInfo();
        contacts.applicationInfo.packageName = "com.android.contacts";
        contacts.applicationInfo.metaData = new Bundle();
        contacts.applicationInfo.metaData.putInt("vivo.contacts.combine_contacts_dialer", 1);
        packages.installPackage(contacts);
        // The dialer activity is registered under the contacts package, exported, with a DIAL
        // filter in the default category, which an implicit start needs.
        ComponentName dial = new ComponentName("com.android.contacts", "com.android.dialer.Dial");
        ActivityInfo activity = packages.addActivityIfNotPresent(dial);
        activity.exported = true;
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter("com.example.DIAL");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(dial, filter);
        // A second filter on the same activity accepts the VIEW action with the note MIME type.
        IntentFilter view = new IntentFilter("com.example.VIEW", "vnd.example/note");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(dial, view);

        host = ThemeHost.start(theme("<ExternalCommands>"
                + on("dial", "<IntentCommand action=\"com.example.DIAL\" package=\"com.android.dialer\""
                        + " class=\"com.android.dialer.Dial\"/>")
                + on("note", "<IntentCommand action=\"com.example.VIEW\" uri=\"content://com.example.notes/1\""
                        + " type=\"vnd.example/note\"/>")
                + on("unlock", "<ExternCommand command=\"unlock\" numPara=\"100\" strPara=\"'com.example.OPEN'\"/>")
                + "</ExternalCommands>"));
        // The command names the dialer package, but the intent handed to the host carries the
        // contacts component.
        fire("dial");
        Intent started = (Intent) host.last(IKeyguardCallback.STATE_START_ACTIVITY);
        assertEquals(dial, started.getComponent());
        // An intent with both uri and type keeps both.
        fire("note");
        started = (Intent) host.last(IKeyguardCallback.STATE_START_ACTIVITY);
        assertEquals("content://com.example.notes/1", String.valueOf(started.getData()));
        assertEquals("vnd.example/note", started.getType());

        // The command's string parameter becomes the started intent's action. The unlock callback
        // is checked only after 200 more frames.
        fire("unlock");
        assertEquals("com.example.OPEN", ((Intent) host.last(IKeyguardCallback.STATE_START_ACTIVITY)).getAction());
        host.frames(200);
        assertNotNull(host.last(IKeyguardCallback.STATE_UNLOCK));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonsToggleRingModeShowAVariableStartAnIntentAndUnlockOverAFadingImage() throws Exception {
        // Normal ringer at start, so a toggle must move it away from normal.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The background fades in over 2000 ms; the text shows @msg; four buttons each run one
        // command on touch up.
        host = ThemeHost.start(theme("<Image name=\"bg\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\" src=\"bg.png\">"
                + "<AlphaAnimation><Alpha time=\"0\" a=\"0\"/><Alpha time=\"2000\" a=\"255\"/>"
                + "<Alpha time=\"100000\" a=\"255\"/></AlphaAnimation></Image>"
                + "<Text x=\"0\" y=\"0\" size=\"100\" color=\"#ffffffff\" text=\"@msg\"/>"
                + button(0, "<Command target=\"RingMode\" value=\"toggle\"/>")
                + button(1, "<VariableCommand name=\"msg\" type=\"string\" expression=\"'hello'\"/>")
                + button(2, "<IntentCommand action=\"android.intent.action.VIEW\" type=\"vnd.android.cursor.dir/calls\"/>")
                + button(3, "<ExternCommand command=\"unlock\"/>")), "bg.png", ThemeHost.png(4, 4, 0xff0000ff));
        BaseWidget bg = (BaseWidget) host.root().findNode("bg");
        // Right after start the background is still partly clear, and no white text is drawn
        // because msg is not yet set.
        assertTrue(bg.getAlpha() < 255);
        assertFalse(hasWhite(host.shot()));

        AudioManager audio = host.root().getEngineContext().getSystemService(AudioManager.class);
        // The toggle changes the device ringer mode, and ring_mode follows the new value.
        tap(0);
        assertTrue(audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
        assertEquals(audio.getRingerMode(), host.num("#ring_mode"), 0);
        tap(1);
        // Once msg is hello, the white text appears in the corner.
        assertTrue(hasWhite(host.shot()));
        tap(2);
        // A VIEW intent with the calls directory type reaches the host as ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, ((Intent) host.last(IKeyguardCallback.STATE_START_ACTIVITY)).getAction());
        tap(3);
        // 2000 frames carry the fade to its held value of 255.
        host.frames(2000);
        assertNotNull(host.last(IKeyguardCallback.STATE_UNLOCK));
        assertEquals(255, bg.getAlpha());
    }

    /** A 270-wide button in a row at y 1200, running the commands on up. */
    private static String button(int i, String commands) {
        // Button i spans x from i * 270 to i * 270 + 270; for example, button 2 covers 540 to 810,
        // and y covers 1200 to 1600.
        return "<Button x=\"" + i * 270 + "\" y=\"1200\" w=\"270\" h=\"400\"><Trigger action=\"up\">" + commands
                + "</Trigger></Button>";
    }

    private void tap(int i) {
        // Touches the middle of button i: x = i * 270 + 135 and y = 1400, which lies inside 1200
        // to 1600.
        host.touch("down", i * 270 + 135, 1400);
        host.touch("up", i * 270 + 135, 1400);
    }

    /** Whether the top-left corner, where the Text draws, holds white. */
    private static boolean hasWhite(Bitmap shot) {
        // Scans the 400 by 120 corner and matches only fully opaque white.
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 120; y++) {
                if (shot.getPixel(x, y) == 0xffffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void soundAndBothVibrationsPlayOnTheDevice() throws Exception {
        // Normal ringer, set before the sound command plays.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // A fresh sound manager, so the one the command plays through is the shared instance.
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        host = ThemeHost.start(theme("<ExternalCommands>"
                + on("sound", "<SoundCommand sound=\"tap.ogg\" volume=\"1\"/>")
                + on("pattern", "<VibratorCommand spacetime=\"50\" duration=\"200\" loop=\"false\"/>")
                + on("haptic", "<VibrateCommand level=\"3\" loop=\"1\"/>") + "</ExternalCommands>"),
                "tap.ogg", new byte[]{1, 2, 3});
        // Waits 200 frames after start before firing the sound command.
        host.frames(200);

        fire("sound");
        SoundManager sounds = ReflectionHelpers.getStaticField(SoundManager.class, "instance");
        SoundPool pool = ReflectionHelpers.getField(sounds, "soundPool");
        String path = ReflectionHelpers.getStaticField(SoundManager.class, "soundDir") + "/tap.ogg";
        // The shadow pool reports the file as loaded only when told to, at the path under soundDir
        // where the command loads it; only then does the play go through.
        shadowOf(pool).notifyPathLoaded(path, true);
        host.frames(30);
        assertTrue(shadowOf(pool).wasPathPlayed(path));

        // The vibrator is taken from the application, the same one the commands reach.
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        fire("pattern");
        // spacetime 50 and duration 200 give the pattern {50, 200}; loop="false" gives repeat -1,
        // which means no repeat.
        assertArrayEquals(new long[]{50, 200}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // The vendor haptic effect of level 3 is the three steps of res/raw/vib_high.
        fire("haptic");
        assertArrayEquals(new long[]{40, 20, 40}, shadowOf(vibrator).getPattern());
    }
}
