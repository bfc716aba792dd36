package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zennevo.uiengine.facade.BaseKeyguardFacade;
import com.zennevo.uiengine.facade.IKeyguardCallback;
import com.zennevo.uiengine.facade.KeyguardFacadeFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.EngineWidgetRoot;
import app.effect.FuntouchKeyguardView;
import app.expr.Expression;

/**
 * Plays the lock-screen host in tests and in the example: zips a theme, gets the facade from
 * KeyguardFacadeFactory, puts its view in an activity's window and drives it (frames, touches),
 * recording every host callback.
 */
public class ThemeHost implements IKeyguardCallback {

    /** A phone-sized screen: 1080x2340 at xxhdpi. */
    public static final String PHONE = "w360dp-h780dp-xxhdpi";

    public final List<Object[]> callbacks = new CopyOnWriteArrayList<>();
    public final BaseKeyguardFacade facade;
    public Activity activity;
    public View view;
    private Canvas frame;

    public ThemeHost() {
        RuntimeEnvironment.setQualifiers(PHONE);
        facade = KeyguardFacadeFactory.getKeyguardFacade(RuntimeEnvironment.getApplication(), this,
                KeyguardFacadeFactory.LOCK_SCREEN_FUNTOUCH);
    }

    /** Zips a theme into a new temporary file: manifest.xml, then name/content pairs (byte[] or String). */
    public static String zip(String manifest, Object... entries) throws Exception {
        File file = File.createTempFile("theme", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (manifest != null) {
                put(out, "manifest.xml", manifest);
            }
            for (int i = 0; i < entries.length; i += 2) {
                put(out, (String) entries[i], entries[i + 1]);
            }
        }
        return file.getAbsolutePath();
    }

    private static void put(ZipOutputStream out, String name, Object content) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
        out.closeEntry();
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Builds the view of a theme made from the manifest and entries, shows it and runs its first frames. */
    public static ThemeHost start(String manifest, Object... entries) throws Exception {
        ThemeHost host = new ThemeHost();
        host.open(zip(manifest, entries));
        return host;
    }

    /** getKeyguardView, the view in an activity's window, visible and resumed; null view leaves the window empty. */
    public View open(String path) {
        view = facade.getKeyguardView(path);
        if (view != null) {
            // A lock screen is full screen, with no action bar.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
            controller.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
            activity = controller.setup().get();
            activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            facade.onKeyguardVisibilityChanged(true);
            facade.onResume();
            frames(300);
        }
        return view;
    }

    /**
     * Lets the engine's render thread and the main looper run for about the given time, drawing the
     * window every 10 ms as a device's display would.
     */
    public void frames(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (activity != null) {
                View decor = activity.getWindow().getDecorView();
                if (frame == null && decor.getWidth() > 0) {
                    frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
                    frame.setDensity(Bitmap.DENSITY_NONE);
                }
                if (frame != null) {
                    decor.draw(frame);
                }
            }
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Sends one touch ("down", "move" or "up") at view pixels to the engine's view, then runs a few frames. */
    public void touch(String action, float x, float y) {
        int code = "down".equals(action) ? MotionEvent.ACTION_DOWN
                : "up".equals(action) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, code, x, y, 0);
        keyguardView().dispatchTouchEvent(event);
        event.recycle();
        frames(60);
    }

    /** The engine's own drawing view inside the built view tree. */
    public View keyguardView() {
        return find(view, FuntouchKeyguardView.class);
    }

    /** The first view of the given class in a tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The phone root the facade built (read from the facade, as the host cannot). */
    public EngineWidgetRoot root() {
        try {
            Field field = facade.getClass().getDeclaredField("mKeyguardRoot");
            field.setAccessible(true);
            return (EngineWidgetRoot) field.get(facade);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A theme expression evaluated against the root's variables. */
    public double num(String expression) {
        return Expression.parse(expression, root()).evaluate(root().getVariables());
    }

    public String str(String expression) {
        return Expression.parse(expression, root()).evaluateString(root().getVariables());
    }

    /** The payload of the last callback with this state, the state itself when it has none, or null. */
    public Object last(int state) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Object[] args = callbacks.get(i);
            if (args.length > 0 && Integer.valueOf(state).equals(args[0])) {
                return args.length > 1 ? args[1] : args[0];
            }
        }
        return null;
    }

    /**
     * The window as a picture. Like a device's hardware-drawn window (and the frames above), the
     * canvas has no density, so images are drawn at their decoded size rather than scaled from
     * the density they were decoded at to the screen's.
     */
    public Bitmap shot() {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        decor.draw(canvas);
        return bitmap;
    }

    /** The host's last calls: pause, screen off, clean up. */
    public void close() {
        facade.onPause();
        facade.onScreenTurnedOff();
        facade.cleanUp();
        frames(50);
    }

    @Override
    public void onKeyguardStateChange(Object... args) {
        callbacks.add(args);
    }
}
