package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import animation.AlphaAnimation;
import testutil.ThemeHost;

/**
 * The widget base and the widgets built on it, each from a theme the facade builds, checked on
 * the frames the engine draws (screenWidth 1080 on a 1080-pixel-wide screen, so theme units are
 * pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetBaseTest {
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

    /** One touch, then frames until the engine's render thread has handled it (it sets touch_x/y). */
    private void touch(String action, float x, float y) {
        host.touch(action, x, y);
        for (int i = 0; i < 100 && (host.num("#touch_x") != x || host.num("#touch_y") != y); i++) {
            host.frames(30);
        }
    }

    /** One frame as the engine's view draws it. */
    private Bitmap frame() {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1200, Bitmap.Config.ARGB_8888);
        // no density scaling, as on the view's own canvas
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        host.keyguardView().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A PNG of vertical stripes two pixels wide, red and blue. */
    private static byte[] stripes(int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % width / 2) % 2 == 0 ? RED : BLUE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int differing(Bitmap a, Bitmap b) {
        int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[pa.length];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int i = 0; i < pa.length; i++) {
            n += pa[i] != pb[i] ? 1 : 0;
        }
        return n;
    }

    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40
                && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40
                && Color.alpha(color) > 200;
    }

    /**
     * A gradient whose points give no position spreads its colours evenly; an Arc without closure
     * strokes its arc and leaves the pie unfilled; a Line goes from x,y to x1,y1.
     */
    @Test
    public void shapesDrawWithGradientArcAndLine() throws Exception {
        start("<Circle x=\"100\" y=\"100\" w=\"100\" h=\"100\" r=\"50\"><FillGradient>"
                + "<Linear x=\"100\" y=\"0\" x1=\"200\" y1=\"0\"><GradientPoint color=\"#ff0000\"/>"
                + "<GradientPoint color=\"#0000ff\"/></Linear></FillGradient></Circle>"
                + "<Arc x=\"300\" y=\"100\" w=\"100\" h=\"100\" startAngle=\"0\" sweepAngle=\"360\" weight=\"10\""
                + " strokeColor=\"#00ff00\" fillColor=\"#ff0000\"/>"
                + "<Line x=\"500\" y=\"150\" x1=\"700\" y1=\"150\" weight=\"10\" strokeColor=\"#0000ff\"/>");
        Bitmap f = frame();
        assertTrue(near(f.getPixel(110, 150), RED));
        assertTrue(near(f.getPixel(190, 150), BLUE));
        assertTrue(near(f.getPixel(303, 150), GREEN));
        assertEquals(0, Color.alpha(f.getPixel(350, 150)));
        assertTrue(near(f.getPixel(600, 150), BLUE));
    }

    /**
     * An Array makes one copy of its Image per index, each placed by the index variable; the
     * Group translates them to its x,y and clips them to its w,h.
     */
    @Test
    public void groupAndArrayPlaceAndClipCopies() throws Exception {
        start("<Group x=\"200\" y=\"300\" w=\"150\" h=\"100\" clip=\"true\"><Array frequency=\"3\" indexFlag=\"i\">"
                + "<Image x=\"#i*100\" y=\"0\" src=\"dot.png\"/></Array></Group>",
                "dot.png", ThemeHost.png(20, 20, GREEN));
        Bitmap f = frame();
        assertTrue(near(f.getPixel(210, 310), GREEN));
        assertTrue(near(f.getPixel(310, 310), GREEN));
        assertEquals(0, Color.alpha(f.getPixel(250, 310)));
        assertEquals(0, Color.alpha(f.getPixel(410, 310)));
    }

    /** A group advances its children to the time it is given, rather than finishing them. */
    @Test
    public void groupAdvancesChildrenWithTheTime() throws Exception {
        start("");
        WidgetGroup group = new WidgetGroup(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<Group/>".getBytes(StandardCharsets.UTF_8))).getDocumentElement(),
                host.root(), false);
        final long[] advancedTo = {-1};
        group.getChildren().add(new Binding(null, host.root()) {
            @Override
            public void advance(long realtimeMillis) {
                advancedTo[0] = realtimeMillis;
            }
        });
        group.advance(1234);
        assertEquals(1234, advancedTo[0]);
    }

    /** The Pressed group shows while a touch that began on the button stays on it; up fires the trigger. */
    @Test
    public void buttonShowsPressedStateAndFiresUpTrigger() throws Exception {
        start("<Button name=\"b\" x=\"100\" y=\"500\" w=\"200\" h=\"100\">"
                + "<Normal><Image x=\"100\" y=\"500\" src=\"n.png\"/></Normal>"
                + "<Pressed><Image x=\"100\" y=\"500\" src=\"p.png\"/></Pressed>"
                + "<Trigger action=\"up\"><VariableCommand name=\"clicks\" expression=\"#clicks+1\"/></Trigger>"
                + "</Button>",
                "n.png", ThemeHost.png(200, 100, GREEN), "p.png", ThemeHost.png(200, 100, RED));
        assertTrue(near(frame().getPixel(150, 550), GREEN));
        touch("down", 150, 550);
        assertTrue(near(frame().getPixel(150, 550), RED));
        touch("up", 151, 551);
        assertTrue(near(frame().getPixel(150, 550), GREEN));
        assertEquals(1, host.num("#clicks"), 0);
        // a press that leaves the button shows Normal again
        touch("down", 150, 550);
        touch("move", 600, 550);
        assertTrue(near(frame().getPixel(150, 550), GREEN));
    }

    /**
     * A press held past the long-press timeout fires the long trigger, also on a root without
     * frameRate; a short press does not.
     */
    @Test
    public void heldPressFiresLongTrigger() throws Exception {
        host = ThemeHost.start("<Lockscreen screenWidth=\"1080\" useVariableUpdater=\"none\">"
                + "<Button x=\"100\" y=\"500\" w=\"200\" h=\"100\"><Trigger action=\"long\"><VariableCommand name=\"longs\" expression=\"#longs+1\"/></Trigger></Button></Lockscreen>");
        touch("down", 150, 550);
        touch("up", 151, 551);
        host.frames(600);
        assertEquals(0, host.num("#longs"), 0);
        touch("down", 152, 552);
        host.frames(600);
        assertEquals(1, host.num("#longs"), 0);
    }

    /** A string Var named by a Button's listener takes the clicked button's name. */
    @Test
    public void listenerVarTakesClickedButtonName() throws Exception {
        start("<Var name=\"which\" type=\"string\"/>"
                + "<Button name=\"ok\" x=\"100\" y=\"500\" w=\"200\" h=\"100\" listener=\"which\"/>");
        touch("down", 150, 550);
        touch("up", 151, 551);
        assertEquals("ok", host.str("@which"));
    }

    /** A Paint cover is cleared along the finger's stroke, also past a tick, and its up trigger fires. */
    @Test
    public void paintScratchClearsCover() throws Exception {
        start("<Paint name=\"p\" x=\"100\" y=\"800\" w=\"300\" h=\"200\" color=\"#ff0000ff\" weight=\"40\">"
                + "<Trigger action=\"up\"><VariableCommand name=\"scratched\" expression=\"1\"/></Trigger></Paint>");
        assertTrue(near(frame().getPixel(250, 900), BLUE));
        touch("down", 150, 900);
        host.root().findNode("p").onTick(0);
        touch("move", 350, 900);
        frame();
        touch("up", 351, 901);
        Bitmap f = frame();
        assertEquals(0, Color.alpha(f.getPixel(250, 900)));
        assertTrue(near(f.getPixel(250, 980), BLUE));
        assertEquals(1, host.num("#scratched"), 0);
    }

    /**
     * A full-screen Paint (no w, h) and a centred one each take the touch where they are drawn
     * and clear under the finger.
     */
    @Test
    public void paintClearsUnderTheFingerWhereItIsDrawn() throws Exception {
        start("<Paint color=\"#ff0000ff\" weight=\"40\"/>"
                + "<Paint x=\"250\" y=\"900\" align=\"center\" alignV=\"center\" w=\"300\" h=\"200\""
                + " color=\"#ffff0000\" weight=\"40\"/>");
        touch("down", 150, 900);
        touch("move", 350, 900);
        Bitmap f = frame();
        assertEquals(0, Color.alpha(f.getPixel(250, 900)));
        assertTrue(near(f.getPixel(250, 980), RED));
        assertTrue(near(f.getPixel(250, 1100), BLUE));
    }

    /** A move trigger in a Paint fires while the finger drags. */
    @Test
    public void paintMoveTriggerFiresOnDrag() throws Exception {
        start("<Paint x=\"100\" y=\"800\" w=\"300\" h=\"200\" color=\"#ff0000ff\" weight=\"40\">"
                + "<Trigger action=\"move\"><VariableCommand name=\"moved\" expression=\"1\"/></Trigger></Paint>");
        touch("down", 150, 900);
        touch("move", 250, 900);
        assertEquals(1, host.num("#moved"), 0);
    }

    /** A Marquee strokes its named path, and its highlight turns from one frame to the next. */
    @Test
    public void marqueeStrokesNamedPathAndTurns() throws Exception {
        start("<PathUtil name=\"ring\" path=\"circle 300,300,100,0\"/>"
                + "<Marquee name=\"m\" pathname=\"ring\" scaleX=\"1\" scaleY=\"1\" color=\"#ff00ff00\""
                + " marqueeColor=\"#ffff0000\" marqueePos=\"0.5\" weight=\"10\" deltaAngle=\"45\"/>");
        // the ring is drawn with its stroke's outer edge at the origin: left point at (5,105)
        Bitmap first = frame();
        Bitmap second = frame();
        assertTrue(Color.alpha(first.getPixel(5, 105)) > 200);
        assertEquals(0, Color.alpha(first.getPixel(105, 105)));
        assertNotEquals(first.getPixel(5, 105), second.getPixel(5, 105));
    }

    /** CountDownTime writes the time to its date; a missing type is concrete, yesterday is a day back. */
    @Test
    public void countDownWritesTimeUntilDate() throws Exception {
        start("<CountDownTime name=\"cd\" date=\"2099-01-01\"/>"
                + "<CountDownTime name=\"cy\" countDownType=\"loop\" date=\"yesterday\" unit=\"hourOnly\"/>"
                + "<CountDownTime name=\"ct\" countDownType=\"loop\" date=\"tomorrow\" unit=\"hourOnly\"/>");
        assertTrue(host.num("#cd") > 365 * 70);
        assertTrue(host.num("#cy") >= 24);
        assertTrue(host.num("#ct") < 24);
    }

    /** A touch on the WaterWallpaper starts a ripple that bends the drawn image. */
    @Test
    public void waterWallpaperRipplesOnTouch() throws Exception {
        start("<WaterWallpaper src=\"bg.png\" xmesh=\"10\" ymesh=\"20\" torsion=\"2\"/>",
                "bg.png", stripes(1080, 1200));
        Bitmap still = frame();
        assertTrue(near(still.getPixel(540, 600), RED) || near(still.getPixel(540, 600), BLUE));
        touch("down", 540, 600);
        touch("move", 560, 620);
        assertTrue(differing(still, frame()) > 100);
    }

    /** A drag moves a MeshImage with Translation, and on release it springs back. */
    @Test
    public void meshImageFollowsDragAndReturns() throws Exception {
        start("<MeshImage src=\"m.png\" x=\"0\" y=\"0\" w=\"200\" h=\"200\" mesh=\"4,4\">"
                + "<Translation values=\"1,0\" duration=\"300\" factor=\"1\"/></MeshImage>",
                "m.png", ThemeHost.png(200, 200, GREEN));
        assertEquals(0, Color.alpha(frame().getPixel(230, 100)));
        touch("down", 100, 100);
        touch("move", 150, 100);
        assertTrue(near(frame().getPixel(230, 100), GREEN));
        touch("up", 151, 101);
        host.frames(800);
        assertEquals(0, Color.alpha(frame().getPixel(230, 100)));
    }

    /** A paused animation goes on from the point it paused at. */
    @Test
    public void animationResumesWhereItPaused() throws Exception {
        start("");
        AlphaAnimation fade = new AlphaAnimation(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<AlphaAnimation><Alpha time=\"0\" a=\"0\"/><Alpha time=\"1000\" a=\"200\"/>"
                        + "<Alpha time=\"10000\" a=\"200\"/></AlphaAnimation>").getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement(), host.root());
        fade.reset(SystemClock.elapsedRealtime());
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        fade.pause();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        fade.resume();
        fade.update(SystemClock.elapsedRealtime());
        assertEquals(50, fade.getAlpha());
    }
}
