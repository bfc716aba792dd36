package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.widget.VideoView;

import com.zennevo.uiengine.facade.IKeyguardCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;

import app.util.ChineseDateFormatter;
import app.widget.BaseWidget;
import testutil.ThemeHost;
import wrapper.WrapperDrawable;

/**
 * The widgets of WidgetFactory not covered by WidgetBaseTest, and the Video view, each from a
 * theme the facade builds (screenWidth 1080 on a 1080-pixel-wide screen: theme units are pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    private ThemeHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    private ThemeHost start(String body, Object... entries) throws Exception {
        host = ThemeHost.start("<Lockscreen screenWidth=\"1080\" frameRate=\"30\" useVariableUpdater=\"none\">"
                + body + "</Lockscreen>", entries);
        return host;
    }

    /** One frame as the engine's view draws it. */
    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1200, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        host.keyguardView().draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40
                && Color.alpha(color) > 200;
    }

    private static int count(Bitmap b, int left, int top, int right, int bottom, int color) {
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                n += near(b.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * An Image draws its src at x,y, a Wallpaper without src the theme's default wallpaper; an
     * ImageNumber draws one image per character, space apart.
     */
    @Test
    public void imageAndImageNumberDrawTheirImages() throws Exception {
        start("<Image x=\"100\" y=\"100\" src=\"a.png\"/>"
                + "<Var name=\"n\" expression=\"2.1\"/>"
                + "<ImageNumber x=\"300\" y=\"100\" number=\"#n\" src=\"d.png\" space=\"10\"/>"
                + "<Wallpaper x=\"500\" y=\"100\"/>", "default_lock_wallpaper.jpg", ThemeHost.png(50, 50, BLUE),
                "a.png", ThemeHost.png(50, 50, GREEN), "d_1.png", ThemeHost.png(20, 40, RED),
                "d_2.png", ThemeHost.png(20, 40, BLUE), "d_dot.png", ThemeHost.png(10, 40, GREEN));
        Bitmap f = frame();
        assertTrue(near(f.getPixel(120, 120), GREEN));
        assertEquals(0, Color.alpha(f.getPixel(90, 120)));
        // "2" at 300..320, "." at 330..340, "1" at 350..370
        assertTrue(near(f.getPixel(310, 120), BLUE));
        assertEquals(0, Color.alpha(f.getPixel(325, 120)));
        assertTrue(near(f.getPixel(335, 120), GREEN));
        assertTrue(near(f.getPixel(360, 120), RED));
        assertTrue(near(f.getPixel(520, 120), BLUE));
    }

    /** Text shows its format filled with the text's value; DateTime formats its value as a date. */
    @Test
    public void textAndDateTimeDrawFormattedText() throws Exception {
        start("<Var name=\"v\" expression=\"5\"/>"
                + "<Text name=\"t\" x=\"100\" y=\"100\" size=\"40\" color=\"#ffff0000\" text=\"#v\" format=\"%s%%\"/>"
                + "<DateTime name=\"d\" x=\"100\" y=\"300\" size=\"40\" color=\"#ff00ff00\" value=\"1000000000000\" format=\"yyyy\"/>"
                + "<Text name=\"e\" x=\"100\" y=\"500\" size=\"40\" color=\"#ff00ff00\" format=\"2001\"/>");
        Bitmap f = frame();
        assertTrue(count(f, 100, 100, 300, 160, RED) > 20);
        float width = ((BaseWidget) host.root().findNode("d")).getDrawWidth();
        assertTrue(width > 40);
        assertEquals(((BaseWidget) host.root().findNode("e")).getDrawWidth(), width, 0);
        // 10^12 ms is in September 2001 in every time zone
        Bitmap date = Bitmap.createBitmap(f, 100, 300, 200, 60);
        Bitmap text = Bitmap.createBitmap(f, 100, 500, 200, 60);
        assertTrue(count(date, 0, 0, 200, 60, GREEN) > 20);
        assertTrue(date.sameAs(text));
    }

    /**
     * Var writes its expression into its name, VarArray its items into the array; AniFrame
     * children animate a Var; once a VariableCommand sets a Var, its own expression stops.
     */
    @Test
    public void varAndVarArrayWriteVariables() throws Exception {
        start("<Var name=\"a\" expression=\"3\"/><Var name=\"k\" expression=\"#a+1\"/>"
                + "<Var name=\"s\" type=\"string\" expression=\"'abc'\"/>"
                + "<VarArray name=\"arr\"><Item value=\"#k*2\"/><Item value=\"7\"/></VarArray>"
                + "<Var name=\"f\"><AniFrame value=\"0\" time=\"0\"/><AniFrame value=\"100\" time=\"100000\"/></Var>"
                + "<ExternalCommands><Trigger action=\"set\"><VariableCommand name=\"k\" expression=\"50\"/></Trigger>"
                + "</ExternalCommands>");
        assertEquals(4, host.num("#k"), 0);
        assertEquals(8, host.num("#arr[0]"), 0);
        assertEquals(7, host.num("#arr[1]"), 0);
        assertEquals("abc", host.str("@s"));
        host.frames(200);
        assertTrue(host.num("#f") > 0 && host.num("#f") < 100);
        host.root().runCommand("set");
        host.frames(100);
        assertEquals(50, host.num("#k"), 0);
        assertEquals(100, host.num("#arr[0]"), 0);
    }

    /** A drag short of the end slides back; one to the end unlocks through the host's callback. */
    @Test
    public void unlockerSlidToTheEndUnlocks() throws Exception {
        start("<Unlocker name=\"u\" x=\"100\" y=\"1000\" src=\"h.png\" range=\"500\"/>"
                + "<ExternalCommands><Trigger action=\"again\"><Command target=\"u.reset\" value=\"true\"/>"
                + "</Trigger></ExternalCommands>",
                "h.png", ThemeHost.png(100, 100, GREEN));
        host.touch("down", 150, 1050);
        host.touch("move", 400, 1050);
        host.frames(300);
        assertEquals(250, host.num("#u.offset"), 1);
        assertEquals(1, host.num("#u.state"), 0);
        assertTrue(near(frame().getPixel(420, 1050), GREEN));
        host.touch("up", 400, 1050);
        host.frames(400);
        assertEquals(0, host.num("#u.offset"), 0);
        assertNull(host.last(IKeyguardCallback.STATE_UNLOCK));

        host.touch("down", 150, 1050);
        host.touch("move", 700, 1050);
        host.frames(300);
        assertEquals(1, host.num("#u.progress"), 0);
        host.touch("up", 700, 1050);
        host.frames(300);
        assertNotNull(host.last(IKeyguardCallback.STATE_UNLOCK));
        assertEquals(2, host.num("#u.state"), 0);

        // The reset command puts the handle back at the start.
        host.root().runCommand("again");
        host.frames(100);
        assertEquals(0, host.num("#u.offset"), 0);
        assertEquals(0, host.num("#u.state"), 0);
    }

    /** A RotateView turns its children as the finger drags around its centre. */
    @Test
    public void rotateViewTurnsWithTheFinger() throws Exception {
        start("<RotateView name=\"r\" x=\"200\" y=\"200\" w=\"400\" h=\"400\">"
                + "<Image x=\"0\" y=\"0\" src=\"q.png\"/></RotateView>",
                "q.png", ThemeHost.png(200, 200, GREEN));
        assertTrue(near(frame().getPixel(300, 300), GREEN));
        // from right of the centre (400,400) to below it: a quarter turn clockwise
        host.touch("down", 600, 400);
        host.touch("move", 400, 600);
        host.frames(600);
        assertEquals(90, host.num("#r.angle"), 0.5);
        Bitmap f = frame();
        assertEquals(0, Color.alpha(f.getPixel(300, 300)));
        assertTrue(near(f.getPixel(500, 300), GREEN));
    }

    /** Path fills a PathUtil's SVG path at x,y; Rectangle fills its box and strokes its edge. */
    @Test
    public void pathAndRectangleDraw() throws Exception {
        start("<PathUtil name=\"tri\" path=\"M0,0 L200,0 L200,200 Z\"/>"
                + "<Path x=\"100\" y=\"100\" pathname=\"tri\" fillColor=\"#ff00ff00\"/>"
                + "<Rectangle x=\"400\" y=\"100\" w=\"200\" h=\"100\" fillColor=\"#ffff0000\""
                + " strokeColor=\"#ff0000ff\" weight=\"10\"/>");
        Bitmap f = frame();
        assertTrue(near(f.getPixel(280, 130), GREEN));
        assertEquals(0, Color.alpha(f.getPixel(130, 280)));
        assertTrue(near(f.getPixel(500, 150), RED));
        assertTrue(near(f.getPixel(403, 150), BLUE));
        assertEquals(0, Color.alpha(f.getPixel(620, 150)));
    }

    /** A shape with a bad colour draws with its default paints, and the widgets after it are drawn. */
    @Test
    public void shapeWithBadColourLeavesTheFrameDrawn() throws Exception {
        start("<Circle x=\"200\" y=\"200\" r=\"50\" fillColor=\"notacolor\"/>"
                + "<Image x=\"400\" y=\"100\" src=\"a.png\"/>", "a.png", ThemeHost.png(50, 50, GREEN));
        Bitmap f = frame();
        assertTrue(near(f.getPixel(420, 120), GREEN));
        assertTrue(near(f.getPixel(200, 200), Color.BLACK));
    }

    /** Video copies its file out of the theme, plays that copy, and pauses with the host. */
    @Test
    public void videoPlaysItsCopiedFile() throws Exception {
        byte[] clip = "not really a video".getBytes(StandardCharsets.UTF_8);
        start("<Video src=\"v/clip.mp4\"/>", "v/clip.mp4", clip);
        File copy = new File(Environment.getExternalStorageDirectory(), ".videos/v/clip.mp4");
        assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
        ShadowVideoView video = shadowOf(host.root().getVideo().getVideoView());
        assertEquals(copy.getAbsolutePath(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        host.facade.onPause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        // After the root released its keyguard view, hiding still pauses the video.
        host.root().release();
        host.root().onKeyguardVisibilityChanged(false);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    /**
     * A WaterWallpaper keeps one chain of stones falling while shown, however often the water
     * settles, none while paused, and one again on resume.
     */
    @Test
    public void waterWallpaperKeepsOneChainOfStones() throws Exception {
        start("<WaterWallpaper name=\"w\" src=\"bg.png\" xmesh=\"10\" ymesh=\"20\" torsion=\"2\"/>",
                "bg.png", ThemeHost.png(1080, 1200, RED));
        Handler handler = (Handler) field(host.root().findNode("w"), "handler");
        assertEquals(1, messages(handler, 6000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, messages(handler, 6000));
        host.facade.onPause();
        assertFalse(handler.hasMessages(6000) || handler.hasMessages(6001));
        host.facade.onResume();
        assertEquals(1, messages(handler, 6000));
    }

    /**
     * A MeshImage follows the finger that leaves it and comes back; its shake sensor is released
     * while paused, and after the screen was off it comes back and the image still springs back.
     */
    @Test
    public void meshImageFollowsAFingerBackAndKeepsItsSensorAndSpringAfterTheScreenWasOff() throws Exception {
        start("<MeshImage name=\"m\" src=\"m.png\" x=\"0\" y=\"0\" w=\"200\" h=\"200\" mesh=\"4,4\" sensor=\"true\">"
                + "<Translation values=\"1,0\" duration=\"300\" factor=\"1\"/></MeshImage>",
                "m.png", ThemeHost.png(200, 200, GREEN));
        host.touch("down", 100, 100);
        host.touch("move", 300, 100);
        host.touch("move", 320, 100);
        host.touch("move", 190, 100);
        // The finger moved 90 in all: the image now covers 90..290.
        assertTrue(near(frame().getPixel(250, 100), GREEN));
        host.touch("up", 190, 100);

        SensorManager sensors = (SensorManager) host.root().getEngineContext().getSystemService(Context.SENSOR_SERVICE);
        SensorEventListener mesh = (SensorEventListener) host.root().findNode("m");
        assertTrue(shadowOf(sensors).hasListener(mesh));
        host.facade.onPause();
        assertFalse(shadowOf(sensors).hasListener(mesh));
        host.facade.onScreenTurnedOff();
        host.facade.onScreenTurnedOn();
        host.facade.onResume();
        assertTrue(shadowOf(sensors).hasListener(mesh));
        host.touch("down", 100, 100);
        host.touch("move", 150, 100);
        assertTrue(near(frame().getPixel(230, 100), GREEN));
        host.touch("up", 151, 101);
        host.frames(800);
        assertEquals(0, Color.alpha(frame().getPixel(230, 100)));
    }

    /** The pending messages of a handler with this what on the main looper's queue. */
    private static int messages(Handler handler, int what) throws Exception {
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            n += m.getTarget() == handler && m.what == what ? 1 : 0;
        }
        return n;
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A video that does not loop stays at its end. */
    @Test
    public void videoWithoutLoopingIsNotRestarted() throws Exception {
        start("<Video src=\"clip.mp4\" looping=\"false\"/>", "clip.mp4", new byte[] {1, 2, 3});
        VideoView view = host.root().getVideo().getVideoView();
        // a finished video stands still
        view.pause();
        shadowOf(view).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
    }

    /** The lunar date names month and day, a leap month, festivals and solar terms. */
    @Test
    public void chineseDateFormatsLunarDate() {
        ChineseDateFormatter formatter = new ChineseDateFormatter(RuntimeEnvironment.getApplication().getResources());
        assertEquals("正月初一 春节", formatter.formatChineseDate(new GregorianCalendar(2024, 1, 10).getTime()));
        assertEquals("腊月廿九 除夕", formatter.formatChineseDate(new GregorianCalendar(2025, 0, 28).getTime()));
        assertEquals("冬月廿一 冬至", formatter.formatChineseDate(new GregorianCalendar(2024, 11, 21).getTime()));
        assertEquals("闰六月初六", formatter.formatChineseDate(new GregorianCalendar(2025, 6, 30).getTime()));
    }

    /** A FramerateController asks for its points' rates from its start, and nothing at rate 0. */
    @Test
    public void framerateControllerAsksForItsRate() throws Exception {
        start("<FramerateController name=\"fc\"><VariablePoint time=\"0\" frameRate=\"50\"/>"
                + "<VariablePoint time=\"100000\" frameRate=\"0\"/></FramerateController>");
        FramerateController controller = (FramerateController) host.root().findNode("fc");
        long now = SystemClock.elapsedRealtime();
        assertEquals(20, controller.getNextDelay(now));
        assertEquals(Long.MAX_VALUE, controller.getNextDelay(now + 200000));
    }

    /** A FramerateController at 60 over an idle scene draws frames at its rate, not the idle scene's. */
    @Test
    public void framerateControllerDrawsAtItsRate() throws Exception {
        host = ThemeHost.start("<Lockscreen screenWidth=\"1080\" useVariableUpdater=\"none\">"
                + "<Var name=\"n\" expression=\"#n+1\"/><FramerateController>"
                + "<VariablePoint time=\"0\" frameRate=\"60\"/></FramerateController></Lockscreen>");
        double before = host.num("#n");
        host.frames(1000);
        assertTrue(host.num("#n") - before > 10);
    }

    /** A wrapper hidden or shown passes the change on to the drawable it wraps. */
    @Test
    public void wrapperDrawableHidesAndShowsWhatItWraps() {
        ColorDrawable inner = new ColorDrawable(RED);
        WrapperDrawable wrapper = new WrapperDrawable(inner);
        assertTrue(wrapper.setVisible(false, false));
        assertFalse(inner.isVisible());
        assertTrue(wrapper.setVisible(true, false));
        assertTrue(inner.isVisible());
    }
}
