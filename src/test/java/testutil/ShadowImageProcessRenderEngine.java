package testutil;

import com.vivo.videoshortprocess.ImageProcessRenderEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's native effect library (libLockscreenEffect) that
 * ImageProcessRenderEngine loads: its static initializer does not load anything. Use it with
 * {@code @Config(instrumentedPackages = "com.vivo.videoshortprocess", shadows = ShadowImageProcessRenderEngine.class)},
 * so that Robolectric instruments the class and its native methods return 0 or null.
 */
@Implements(ImageProcessRenderEngine.class)
public class ShadowImageProcessRenderEngine {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
