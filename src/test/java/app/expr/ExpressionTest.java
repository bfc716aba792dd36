/*
 * Tests how theme expressions are parsed and evaluated against a live root that ThemeHost starts
 * from MANIFEST. Each test gets a fresh host in setUp and closes it in tearDown. When the host
 * starts, the first pause trigger has already stored greeting, half, g.v and arr[2]. host.num and
 * host.str evaluate text as a number or a string, and isNull parses against the same root and
 * variable store. One test instead drives ValueSharedPreferences over a large file that it writes
 * beforehand.
 */
package app.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.core.EngineWidgetRoot;
import app.data.EvalContext;
import app.storage.ValueSharedPreferences;
import app.widget.BaseWidget;
import testutil.ThemeHost;

/**
 * Theme expressions parsed against a root that the facade built from a theme: arithmetic,
 * variables set by the engine and by the theme's commands, functions, and bad text.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {
    // The load-time "pause" action runs these commands; the second trigger's condition is false.
    // The button's up trigger sets the string that the Text shows.
    private static final String MANIFEST = "<Lockscreen screenWidth=\"1080\" frameRate=\"30\" useVariableUpdater=\"none\">"
            + "<Image name=\"dot\" x=\"#screen_width/2-50\" y=\"300\"/>"
            + "<Text name=\"msg\" x=\"100\" y=\"700\" size=\"60\" color=\"#ffffffff\" text=\"@some_text\"/>"
            + "<Button name=\"btn\" x=\"100\" y=\"2000\" w=\"200\" h=\"100\"><Trigger action=\"up\">"
            + "<VariableCommand name=\"some_text\" type=\"string\" expression=\"'tapped'\"/></Trigger></Button>"
            + "<ExternalCommands>"
            + "<Trigger action=\"pause\">"
            + "<VariableCommand name=\"greeting\" type=\"string\" expression=\"'hi'+'!'\"/>"
            + "<VariableCommand name=\"half\" expression=\"#screen_width/2-50\"/>"
            + "<VariableCommand name=\"g.v\" expression=\"5\"/>"
            + "<VariableCommand name=\"arr\" type=\"array\" index=\"1+1\" expression=\"7\"/>"
            + "</Trigger>"
            + "<Trigger action=\"pause\" condition=\"lt(#screen_width,0)\">"
            + "<VariableCommand name=\"blocked\" expression=\"1\"/>"
            + "</Trigger>"
            + "</ExternalCommands></Lockscreen>";

    /**
     * Owns the running engine and is closed after every test, so state never carries from one test
     * to the next.
     */
    private ThemeHost host;
    private EngineWidgetRoot root;
    private EvalContext vars;

    @Before
    public void setUp() throws Exception {
        host = ThemeHost.start(MANIFEST);
        root = host.root();
        // The store that the theme's commands wrote into; isNull and isVariableUsed query it
        // directly.
        vars = root.getVariables();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Tells an unset variable apart from a stored zero, which plain numeric evaluation cannot do
     * because both read 0.
     */
    private boolean isNull(String text) {
        return Expression.parse(text, root).isNull(vars);
    }

    @Test
    public void arithmeticFollowsPrecedenceAndOrder() {
        assertEquals(6, host.num("10-4"), 0);
        // Subtraction and division group to the left: 10-4-3 = (10-4)-3 = 3 and 20/4/5 = (20/4)/5
        // = 1, where right grouping would give 9 and 25.
        assertEquals(3, host.num("10 - 4 - 3"), 0);
        assertEquals(1, host.num("20/4/5"), 0);
        // Multiplication binds tighter, so 2+3*4 = 2+12 = 14, while the parentheses force 5*4 =
        // 20.
        assertEquals(14, host.num("2+3*4"), 0);
        assertEquals(20, host.num("(2+3)*4"), 0);
        assertEquals(3, host.num("7%4"), 0);
        assertEquals(-2, host.num("-3+1"), 0);
        // A minus right after an operator is unary, so 2*-3 evaluates to -6 instead of being
        // rejected.
        assertEquals(-6, host.num("2*-3"), 0);
        assertEquals(1.5, host.num(".5+1"), 0);
        // Division by zero follows double arithmetic and gives infinity, not an error.
        assertTrue(Double.isInfinite(host.num("1/0")));
    }

    @Test
    public void everyVariableFormReadsWhatTheEngineAndCommandsSet() {
        double width = host.num("#screen_width");
        assertTrue(width > 0);
        // The pause trigger computed half from this same formula, so it must match width/2-50
        // within the small tolerance.
        assertEquals(width / 2 - 50, host.num("#half"), 0.001);
        assertEquals(5, host.num("#g.v"), 0);
        assertEquals("hi!", host.str("@greeting"));
        assertEquals("hi!?", host.str("@greeting+'?'"));
        // The array command stored 7 at index 1+1 = 2, and 4/2 also reads index 2, so index
        // expressions are evaluated both on write and on read.
        assertEquals(7, host.num("#arr[4/2]"), 0);
        assertTrue(vars.isVariableUsed("half"));

        // Never set: reads 0 (or null text), and isNull tells it apart from a stored value.
        assertFalse(isNull("#half"));
        assertFalse(isNull("#arr[2]"));
        // Only index 2 was written, so index 3 has no stored value.
        assertTrue(isNull("#arr[3]"));
        // blocked belongs to the second pause trigger, whose condition lt(#screen_width,0) is
        // false for a positive width, so its command never ran.
        assertTrue(isNull("#blocked"));
        assertTrue(isNull("@nothing"));
        assertEquals(0, host.num("#blocked"), 0);
        assertEquals(0, host.num("#arr[3]"), 0);
        assertNull(host.str("@nothing"));
    }

    @Test
    public void functionsGiveConditionsAndChoices() {
        assertEquals(5, host.num("max(1, 5, 3)"), 0);
        assertEquals(-1, host.num("min(2, -1)"), 0);
        assertEquals(1, host.num("eq(#g.v, 5)"), 0);
        // gt(#half, 0) is 1, but the literal 0 makes the whole and 0.
        assertEquals(0, host.num("and(gt(#half, 0), 0)"), 0);
        assertEquals(1, host.num("or(0, not(0))"), 0);
        // round takes 2.5 up to 3, and int drops the fraction toward zero, so -2.7 gives -2, not
        // -3.
        assertEquals(3, host.num("round(2.5)"), 0);
        assertEquals(-2, host.num("int(-2.7)"), 0);
        assertEquals(4, host.num("abs(-4)"), 0);
        // ifelse takes condition and value pairs, then a default. With g.v = 5, gt(5,9) is 0 and
        // its pair is skipped, and ge(5,5) is 1, so the result is 'big'.
        assertEquals("big", host.str("ifelse(gt(#g.v, 9), 'huge', ge(#g.v, 5), 'big', 'small')"));
        // Unknown names and too few arguments are logged and read 0.
        assertEquals(0, host.num("nosuch(1)"), 0);
        // One argument is too few for max, so it reads 0, the same as an unknown function name.
        assertEquals(0, host.num("max(1)"), 0);
    }

    /** The widgets read them too: an Image centred by its x, a Text showing what a button's trigger set. */
    @Test
    public void widgetsFollowExpressionsAndCommandVariables() {
        BaseWidget msg = (BaseWidget) root.findNode("msg");
        // With screenWidth 1080, #screen_width/2-50 = 540-50 = 490, the Image's left edge.
        assertEquals(490, ((BaseWidget) root.findNode("dot")).getLeft(), 0);
        // some_text is unset at load, so the Text has nothing to draw and its width is 0.
        assertEquals(0, msg.getDrawWidth(), 0);
        // The point (150, 2050) lies inside the button's box, x 100 to 300 and y 2000 to 2100.
        // Down then up fires its up trigger, which sets some_text to 'tapped'.
        host.touch("down", 150, 2050);
        host.touch("up", 150, 2050);
        // The Text picks up the new value on later frames, so frames run in batches of 30 until it
        // has a width, for at most 50 batches.
        for (int i = 0; i < 50 && msg.getDrawWidth() == 0; i++) {
            host.frames(30);
        }
        assertEquals("tapped", host.str("@some_text"));
        assertTrue(msg.getDrawWidth() > 0);
    }

    /** Persisted values: a put made before the file has loaded wins, and a clear empties the file. */
    @Test
    public void storedValuesKeepPutsMadeBeforeTheLoadAndAClearIsWritten() throws Exception {
        // A fresh directory and a nanoTime-based name keep each run from reusing an earlier file.
        File dir = Files.createTempDirectory("store").toFile();
        File file = new File(dir, "s" + System.nanoTime());
        StringBuilder old = new StringBuilder();
        // 100000 entries in the key<:>value<gg> form make the load long enough that the put below
        // happens while it is still running.
        for (int i = 0; i < 100000; i++) {
            old.append("k").append(i).append("<:>").append(i).append("<gg>");
        }
        // The last entry gives a the value old, which the earlier put must override.
        Files.write(file.toPath(), old.append("a<:>old<gg>").toString().getBytes(StandardCharsets.UTF_8));
        ValueSharedPreferences prefs = ValueSharedPreferences.getInstance(dir.getPath(), file.getName());
        prefs.edit().putString("a", "new").commit();
        // The 100000 generated keys plus a make 100001 once loading has finished.
        waitFor(() -> prefs.getAll().size() == 100001);
        assertEquals("new", prefs.getString("a", null));
        // Writes reach the file asynchronously, so the test polls until the new value appears.
        waitFor(() -> read(file).contains("a<:>new<gg>"));

        prefs.edit().clear().commit();
        waitFor(() -> read(file).isEmpty());
    }

    /**
     * Gives "?" on any read failure, so a waitFor condition stays false instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, then asserts once more so a timeout fails
     * the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void blankTextGivesNullAndMalformedTextIsRejected() {
        // Null, empty and whitespace-only text give no expression at all rather than one that
        // evaluates to 0.
        assertNull(Expression.parse(null, root));
        assertNull(Expression.parse("", root));
        assertNull(Expression.parse("   ", root));
        for (String bad : new String[] {"1+", "(1", "2)", "#", "1.2.3", "abc", "2**3", "f(1,", "'open"}) {
            // The bad text is the assertion message, so a failure names the input that was wrongly
            // accepted.
            assertNull(bad, Expression.parse(bad, root));
        }
    }
}
