/*
 * Robolectric tests that build lock-screen themes through ThemeHost and drive them with frames and
 * touches. They then check the particle widgets by drawing them onto canvases that record where
 * each bitmap or circle lands. The touch helper waits until the root's touch_x variable changes,
 * so a touch counts as handled only once the render thread has seen it. Scatter tests pause the
 * Choreographer so the animator advances only while host.frames runs. Each test assigns the shared
 * host, and tearDown closes it afterwards.
 */
package particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import app.ui.Binding;
import app.widget.BaseWidget;
import testutil.ThemeHost;
import widget.particle.ParticleView;

/**
 * The three particle features, each through a theme built by the facade: the scatter, the
 * gravity layer (tag "a") and the finger trail.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticlesTest {
    /**
     * Each test assigns this; it stays null if ThemeHost.start throws, which is why tearDown
     * checks it.
     */
    private ThemeHost host;

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Wraps a body in a Lockscreen root with screenWidth 1080 and frameRate 30; the test that
     * needs no frameRate writes its own root.
     */
    private static String theme(String body) {
        return "<Lockscreen screenWidth=\"1080\" frameRate=\"30\" useVariableUpdater=\"none\">" + body + "</Lockscreen>";
    }

    /**
     * One touch, then frames until the render thread has handled it (touch_x takes the new x, so
     * each touch of a test uses another x).
     */
    private void touch(String action, float x, float y) {
        // touch_x is compared before and after, so a touch at the same x as the last one looks
        // unhandled and the loop runs all 100 rounds, about 2 s of frames, before returning.
        double before = host.num("#touch_x");
        host.touch(action, x, y);
        // Stops at the first change; exact double comparison works here because touch_x is
        // replaced by the new x, not computed.
        for (int i = 0; i < 100 && host.num("#touch_x") == before; i++) {
            host.frames(20);
        }
    }

    /** Draws a widget on a canvas that keeps where each bitmap (its centre) and dot went. */
    private static List<String> drawn(Binding widget) {
        // Points are kept as "x,y" strings so two draws can be compared with List.equals in draw
        // order.
        List<String> points = new ArrayList<>();
        widget.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // This overload records the bitmap's top-left corner as given, not its centre.
                points.add(left + "," + top);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                // The bitmap's own centre mapped through the draw matrix gives its centre on the
                // canvas; a 20x20 bitmap translated by 100,200 records 110.0,210.0.
                float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
                matrix.mapPoints(centre);
                points.add(centre[0] + "," + centre[1]);
            }
        });
        return points;
    }

    @Test
    public void scatterStartsOnTouchUpInItsAreaAndMoves() throws Exception {
        // The scatter's animator then runs on the frames the test lets pass, not all at once.
        ShadowChoreographer.setPaused(true);
        host = ThemeHost.start(theme("<ParticleScatter name=\"scatter\" rect=\"0;0;540;1170\" style=\"1\" duration=\"3000\">"
                + "<Item src=\"p.png\" width=\"20\" height=\"20\" number=\"10\"/></ParticleScatter>"),
                "p.png", ThemeHost.png(20, 20, 0xffff0000));
        Binding scatter = host.root().findNode("scatter");

        // The point 1000,2200 is outside the scatter rect 0;0;540;1170.
        touch("down", 1000, 2200);
        // The up uses another x than the down so touch() sees touch_x change.
        touch("up", 1001, 2200);
        host.frames(100);
        assertTrue("a release outside the area starts nothing", drawn(scatter).isEmpty());

        touch("down", 270, 500);
        touch("up", 271, 500);
        List<String> first = drawn(scatter);
        // Polls up to 150 times 20 ms, about 3 s, for the scatter to start drawing.
        for (int i = 0; i < 150 && first.isEmpty(); i++) {
            host.frames(20);
            first = drawn(scatter);
        }
        assertFalse("started", first.isEmpty());
        // Each particle shakes, waits hidden, then falls: look again until some are drawn.
        List<String> later = new ArrayList<>();
        for (int i = 0; i < 50 && later.isEmpty(); i++) {
            host.frames(20);
            later = drawn(scatter);
        }
        assertFalse(later.isEmpty());
        // Different lists mean at least one particle's recorded position or the draw count
        // changed.
        assertNotEquals(first, later);
        // They fall on the screen, moved by the frame rate the widget reads once started.
        host.frames(1000);
        for (String point : drawn(scatter)) {
            String[] at = point.split(",");
            // 1080 by 2340 is the PHONE screen that ThemeHost sets; each coordinate's absolute
            // value must stay below it.
            assertTrue(point, Math.abs(Float.parseFloat(at[0])) < 1080 && Math.abs(Float.parseFloat(at[1])) < 2340);
        }
    }

    /** Waits for the scatter's particles to be drawn, and checks they are on the screen. */
    private void assertScatteredOnScreen(Binding scatter) {
        List<String> points = drawn(scatter);
        for (int i = 0; i < 150 && points.isEmpty(); i++) {
            host.frames(20);
            points = drawn(scatter);
        }
        assertFalse("scattered", points.isEmpty());
        for (String point : points) {
            String[] at = point.split(",");
            assertTrue(point, Math.abs(Float.parseFloat(at[0])) < 1080 && Math.abs(Float.parseFloat(at[1])) < 2340);
        }
    }

    @Test
    public void scatterOnARootWithoutFrameRateFallsOnScreen() throws Exception {
        ShadowChoreographer.setPaused(true);
        // This root has no frameRate attribute; the scatter must still move its particles onto the
        // screen.
        host = ThemeHost.start("<Lockscreen screenWidth=\"1080\" useVariableUpdater=\"none\">"
                + "<ParticleScatter name=\"scatter\" duration=\"3000\"><Item src=\"p.png\" width=\"20\" height=\"20\""
                + " number=\"10\"/></ParticleScatter></Lockscreen>", "p.png", ThemeHost.png(20, 20, 0xffff0000));
        touch("down", 270, 500);
        touch("up", 271, 500);
        // Past the shake, when the first particles fall.
        host.frames(1000);
        assertScatteredOnScreen(host.root().findNode("scatter"));
    }

    @Test
    public void scatterWithStartAndControlModeOneStartsWithoutATouch() throws Exception {
        ShadowChoreographer.setPaused(true);
        // With start="1" and controlMode="1" the scatter runs from its centre without any touch.
        host = ThemeHost.start(theme("<ParticleScatter name=\"scatter\" start=\"1\" controlMode=\"1\" centerX=\"540\""
                + " centerY=\"1170\" duration=\"3000\"><Item src=\"p.png\" width=\"20\" height=\"20\" number=\"10\"/>"
                + "</ParticleScatter>"), "p.png", ThemeHost.png(20, 20, 0xffff0000));
        assertScatteredOnScreen(host.root().findNode("scatter"));
    }

    @Test
    public void scatterKeepsTheItemsBeforeABadOne() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The second Item has no width or number; the particles of the first Item must still be
        // drawn.
        host = ThemeHost.start(theme("<ParticleScatter name=\"scatter\" duration=\"3000\">"
                + "<Item src=\"p.png\" width=\"20\" height=\"20\" number=\"10\"/><Item src=\"p.png\" height=\"20\"/>"
                + "</ParticleScatter>"), "p.png", ThemeHost.png(20, 20, 0xffff0000));
        touch("down", 270, 500);
        touch("up", 271, 500);
        assertScatteredOnScreen(host.root().findNode("scatter"));
    }

    @Test
    public void scatterWithoutItemsLetsTheReleaseReachLaterWidgets() throws Exception {
        // The scatter has no Item; the touch at 150,550 lies inside the Button at 100,500 sized
        // 200x100.
        host = ThemeHost.start(theme("<ParticleScatter duration=\"3000\"/><Button x=\"100\" y=\"500\" w=\"200\" h=\"100\">"
                + "<Trigger action=\"up\"><VariableCommand name=\"clicks\" expression=\"#clicks+1\"/></Trigger></Button>"));
        touch("down", 150, 550);
        touch("up", 151, 551);
        host.frames(100);
        // Exactly one click shows the release passed through the empty scatter to the Button.
        assertEquals(1, host.num("#clicks"), 0);
    }

    @Test
    public void scatterOriginsFillTheBlockAroundTheCentre() throws Exception {
        ShadowChoreographer.setPaused(true);
        // shaketime 3000 keeps the particles shaking near their origins while the positions are
        // read.
        host = ThemeHost.start(theme("<ParticleScatter name=\"scatter\" start=\"1\" controlMode=\"1\" centerX=\"540\""
                + " centerY=\"1170\" style=\"3\" duration=\"3000\" shaketime=\"3000\"><Item src=\"p.png\" width=\"20\""
                + " height=\"20\" number=\"100\"/></ParticleScatter>"), "p.png", ThemeHost.png(20, 20, 0xffff0000));
        Binding scatter = host.root().findNode("scatter");
        List<String> points = drawn(scatter);
        for (int i = 0; i < 150 && points.isEmpty(); i++) {
            host.frames(20);
            points = drawn(scatter);
        }
        // 10x10 particles of radius 5 start in the 100 px block centred on 540,1170.
        float maxX = 0;
        float maxY = 0;
        for (String point : points) {
            String[] at = point.split(",");
            maxX = Math.max(maxX, Float.parseFloat(at[0]));
            maxY = Math.max(maxY, Float.parseFloat(at[1]));
        }
        // The block spans 540±50, so its far column ends at 590 and the far row at 1220; a maximum
        // above 560 and 1190 shows the origins spread out rather than collecting at the centre.
        assertTrue(maxX + "," + maxY, maxX > 560 && maxX <= 590 && maxY > 1190 && maxY <= 1220);
    }

    @Test
    public void imageScatterShattersIntoDotsOfItsRadius() throws Exception {
        ShadowChoreographer.setPaused(true);
        // The 100x100 image with radius 10 splits into 20 px cells, 5 by 5, which gives the 25
        // dots expected below.
        host = ThemeHost.start(theme("<ParticleScatter name=\"scatter\" w=\"100\" h=\"100\" src=\"img.png\" radius=\"10\""
                + " duration=\"3000\" shaketime=\"3000\"/>"), "img.png", ThemeHost.png(100, 100, 0xff0000ff));
        Binding scatter = host.root().findNode("scatter");
        // A frame lays the widget out; the release is then tested against its rect.
        drawn(scatter);
        touch("down", 50, 50);
        touch("up", 51, 50);
        List<float[]> dots = new ArrayList<>();
        // The loop stops after the first draw that yields any circle, so the count below comes
        // from a single draw.
        for (int i = 0; i < 100 && dots.isEmpty(); i++) {
            host.frames(20);
            scatter.draw(new Canvas() {
                @Override
                public void drawCircle(float cx, float cy, float radius, Paint paint) {
                    dots.add(new float[] {cx, cy});
                }
            });
        }
        // One dot per 20x20 cell of the 100x100 image while they all shake.
        assertEquals(25, dots.size());
    }

    @Test
    public void gravityLayerParticlesMoveAndFireTheirTriggers() throws Exception {
        // The group d spans 100..900 on both axes. Its three particles fire down, up, and a
        // down-triggered command delayed by 2000 ms.
        host = ThemeHost.start(theme("<a name=\"layer\" width=\"1080\" height=\"2340\" gravityX=\"0.2\">"
                + "<d x=\"100\" y=\"100\" width=\"800\" height=\"800\"><c count=\"3\" src=\"p.png\">"
                + "<Trigger action=\"down\"><VariableCommand name=\"down\" expression=\"#down+1\"/>"
                + "<VariableCommand name=\"late\" expression=\"#late+1\" delay=\"2000\"/></Trigger>"
                + "<Trigger action=\"up\"><VariableCommand name=\"up\" expression=\"#up+1\"/></Trigger>"
                + "</c></d></a>"), "p.png", ThemeHost.png(200, 200, 0xff00ff00));
        Binding layer = host.root().findNode("layer");

        List<String> first = drawn(layer);
        // Each of the three particles is one bitmap draw.
        assertEquals(3, first.size());
        host.frames(200);
        List<String> later = drawn(layer);
        assertEquals(3, later.size());
        assertNotEquals("particles drift between frames", first, later);

        // 1060,2300 lies outside the group's 100..900 area, so no particle can be there.
        touch("down", 1060, 2300);
        assertEquals("no particle there", 0, host.num("#down"), 0);

        String[] at = later.get(0).split(",");
        // Recorded positions are in theme units; the root's X scale converts both axes to view
        // pixels for the touch.
        float scale = host.root().getScaleX();
        float x = Float.parseFloat(at[0]) * scale;
        float y = Float.parseFloat(at[1]) * scale;
        touch("down", x, y);
        // The up at x+1 keeps touch_x changing so touch() returns once it is handled.
        touch("up", x + 1, y);
        assertEquals(1, host.num("#down"), 0);
        // Up fires only after a Down on the layer marked the touch.
        assertEquals(1, host.num("#up"), 0);

        // Screen off runs the pending delayed command at once, and only then.
        host.facade.onScreenTurnedOff();
        assertEquals(1, host.num("#late"), 0);
        // 2500 ms passes the 2000 ms delay; late is still 1, so the delayed command did not run a
        // second time.
        host.frames(2500);
        assertEquals(1, host.num("#late"), 0);
    }

    @Test
    public void gravityLayerWithoutSizeTakesItsGroupsExtent() throws Exception {
        // With no size on the layer, its width is the group's right edge, 100+800=900, and its
        // height is the bottom edge, 50+900=950.
        host = ThemeHost.start(theme("<a name=\"layer\"><d x=\"100\" y=\"50\" width=\"800\" height=\"900\">"
                + "<c count=\"1\" src=\"p.png\"/></d></a>"), "p.png", ThemeHost.png(20, 20, 0xff00ff00));
        BaseWidget layer = (BaseWidget) host.root().findNode("layer");
        assertEquals(900, layer.getDrawWidth(), 0);
        assertEquals(950, layer.getDrawHeight(), 0);
    }

    @Test
    public void trailGrowsOnMoveAndEmptiesAfter() throws Exception {
        // A low speed keeps the dots near the finger on the first draw, and shrinkSpeed 0.5 lets
        // them vanish within the draws below.
        host = ThemeHost.start(theme("<ParticleView speed=\"0.01\" shrinkSpeed=\"0.5\"/>"));
        ParticleView trail = ThemeHost.find(host.view, ParticleView.class);

        touch("down", 300, 600);
        touch("move", 340, 640);
        touch("move", 380, 680);
        // The down and each of the two moves add one particle.
        assertEquals(3, trail.getParticleCount());

        List<float[]> dots = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(new float[] {cx, cy});
            }
        };
        // The trail is drawn straight onto the recording canvas, without host.frames.
        trail.draw(canvas);
        assertEquals(3, dots.size());
        for (float[] dot : dots) {
            // Each dot starts at the finger and has wandered only a little on the first frame.
            assertTrue(dot[0] > 280 && dot[0] < 420 && dot[1] > 580 && dot[1] < 720);
        }
        // Each draw advances the shrink; up to 200 draws must empty the trail.
        for (int i = 0; i < 200 && trail.getParticleCount() > 0; i++) {
            trail.draw(canvas);
        }
        assertEquals(0, trail.getParticleCount());
    }
}
