import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import testutil.StandInProvider;
import testutil.ThemeHost;

/**
 * The host example: does the lock screen's part on a theme zip and no more.
 * mvn -q test -Dtest=KeyguardHost -Dtheme=/abs/theme.zip -Dtouch="down 540 1800;move 900 1800;up 900 1800" -Dshot=target/keyguard.png
 * (-Duiengine.deviceType=tablet or foldable plays another device). Surefire does not run it by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyguardHost {

    @Test
    public void run() throws Exception {
        // The engine's log (and the usage events it reports) goes to the console.
        ShadowLog.stream = System.out;
        // Animations advance with the frames the host draws, as on a display, not all at once.
        ShadowChoreographer.setPaused(true);
        String theme = System.getProperty("theme", "");
        ThemeHost host = new ThemeHost() {
            @Override
            public void onKeyguardStateChange(Object... args) {
                super.onKeyguardStateChange(args);
                System.out.println("onKeyguardStateChange " + Arrays.toString(args));
            }
        };
        // The device's facts the engine reads: its battery, and the weather and step apps' providers
        // (stand-ins answering the data chosen here).
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        StandInProvider.weather(new Object[]{"Lyon", "Sunny", "21", "25", "12", 3});
        StandInProvider.steps(4321);
        View view = host.open(theme);
        if (view == null) {
            System.out.println("getKeyguardView returned null: no view for " + theme + " (bad path or no manifest)");
            return;
        }
        System.out.println("view tree:");
        print(view, "  ");
        host.frames(1000);
        for (String event : System.getProperty("touch", "").split(";")) {
            String[] part = event.trim().split("\\s+");
            if (part.length == 3) {
                host.touch(part[0], Float.parseFloat(part[1]), Float.parseFloat(part[2]));
                host.frames(100);
            }
        }
        // Lets delayed commands (an unlock's delay, say) land before the picture.
        host.frames(500);
        Bundle states = host.facade.getKeyguardStates();
        System.out.println("getKeyguardStates " + (states == null ? null : new TreeSet<>(states.keySet()) + " notification=" + states.get("notification")));
        String shot = System.getProperty("shot", "");
        if (!shot.isEmpty()) {
            File file = new File(shot).getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                host.shot().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("shot written to " + file);
        }
        host.close();
        System.out.println("cleaned up");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " visibility=" + view.getVisibility());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
