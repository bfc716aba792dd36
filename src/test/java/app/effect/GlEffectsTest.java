/*
 * Each test builds a small Lockscreen zip around one effect with zip, and opens it with open,
 * which records the host so tearDown closes it. The test then drives the host through facade pause
 * and resume, touches and sensor events, and checks the effect's private state with the reflective
 * get and set. Work that lands on render or GL threads is awaited with waitFor, which advances the
 * host's frames until a condition holds or the attempts run out. ticks counts the frame messages
 * still queued on the main looper, to check that pause and resume leave exactly one tick chain.
 */
package app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vivo.videoshortprocess.ImageProcessOffscreenRender;
import com.vivo.videoshortprocess.ImageProcessRenderEngine;
import com.vivo.videoshortprocess.ImageProcessSurfaceView;
import com.vivo.videoshortprocess.Utils;
import com.vivo.videoshortprocess.text.TextToBitmap;
import com.vivo.videoshortprocess.videoprocess.EffectOffscreen;
import com.vivo.videoshortprocess.videoprocess.VideoGLSurfaceView;
import com.zennevo.uiengine.facade.FtKeyguardFacade;
import com.zennevo.uiengine.keyguard.layer.GLThread;
import com.zennevo.uiengine.keyguard.layer.LayerFrame;
import com.zennevo.uiengine.keyguard.layer.MultiLayerView;
import com.zennevo.uiengine.keyguard.layer.VaryTools;
import com.zennevo.uiengine.keyguard.opengl.object.ParticleScene;
import com.zennevo.uiengine.keyguard.opengl.render.ParticleRender;
import com.zennevo.uiengine.keyguard.opengl.view.KeyguardGLView;
import com.zennevo.uiengine.keyguard.parallax.ParallaxTextureView;
import com.zennevo.uiengine.keyguard.parallax.ScaleParallaxRender;
import com.zennevo.uiengine.keyguard.parallax.WindowParallaxRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.fluids.FluidsEffectSupport;
import app.fluids.FluidsGLView;
import app.storage.ValueSharedPreferences;
import app.util.EngineUtils;
import app.vr.Orientation;
import app.vr.VrView;
import testutil.ShadowImageProcessRenderEngine;
import testutil.ThemeHost;

/**
 * The GL effects of a theme, each built by the facade: their views in the tree and their
 * lifecycle, particles, cameras moved by tilt and drag, fluid commands, and the GL threads and
 * renderers running on Robolectric's GL/EGL stand-ins (the native effect library is a shadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.vivo.videoshortprocess", shadows = ShadowImageProcessRenderEngine.class)
public class GlEffectsTest {
    /**
     * Every zip carries this 8x8 white image, and effects name it as their src.
     */
    private static final String PNG = "p.png";

    /**
     * Any host still listed here is closed in tearDown, even after a failed assertion. A test that
     * closes a host itself also removes it from the list.
     */
    private final List<ThemeHost> hosts = new ArrayList<>();

    @After
    public void tearDown() {
        for (ThemeHost host : hosts) {
            host.close();
        }
    }

    private ThemeHost start(String body) throws Exception {
        return open(zip(body));
    }

    private static String zip(String body) throws Exception {
        // The body goes inside a 1080-wide root at 30 frames per second, with PNG as the only
        // other entry.
        return ThemeHost.zip("<Lockscreen screenWidth=\"1080\" frameRate=\"30\">" + body + "</Lockscreen>",
                PNG, ThemeHost.png(8, 8, 0xffffffff));
    }

    private ThemeHost open(String path) {
        ThemeHost host = new ThemeHost();
        hosts.add(host);
        host.open(path);
        return host;
    }

    @Test
    public void snowAndRainShowWithTheKeyguardAndEmitOnEveryFrame() throws Exception {
        // Each emitter releases 50 per frame with 20 of each kind (see emitter). Snow has three
        // scenes and rain two.
        String snow = "<SnowEffect" + emitter("Snow1", "_num", 50) + emitter("Snow2", "_num", 50) + emitter("Snow3", "_num", 50) + "/>";
        String rain = "<RainEffect" + emitter("Rain1", "_num", 50) + emitter("Rain2", "_num", 50) + "/>";
        for (String effect : Arrays.asList(snow, rain)) {
            ThemeHost host = start(effect);
            KeyguardGLView view = ThemeHost.find(host.view, KeyguardGLView.class);
            assertLifecycle(host, view);
            ((FtKeyguardFacade) host.facade).preHideKeyguard();
            assertEquals(View.GONE, view.getVisibility());
            ((FtKeyguardFacade) host.facade).resetPreHide();
            assertEquals(View.VISIBLE, view.getVisibility());

            ParticleRender render = view.getRenderer();
            // The renderer is driven on the test thread with null GL objects, so no GL thread is
            // needed.
            render.onSurfaceCreated(null, null);
            render.onSurfaceChanged(null, 1080, 2340);
            Thread.sleep(120);
            render.onDrawFrame(null);
            // particles sums over all of the renderer's scenes, so two or more counts emission
            // from any of them.
            assertTrue(particles(render) >= 2);
        }
    }

    @Test
    public void aDragAddsFollowParticlesUnderTheFinger() throws Exception {
        // Follow emitters use _Num rather than _num.
        ThemeHost host = start("<ParticleFollowEffect" + emitter("particleFollow1", "_Num", 3)
                + emitter("particleFollow2", "_Num", 3) + "/>");
        KeyguardGLView view = ThemeHost.find(host.view, KeyguardGLView.class);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Nothing is emitted before a touch.
        assertEquals(0, particles(view.getRenderer()));

        host.touch("down", 500, 1000);
        host.touch("move", 540, 1100);
        // Each scene emits its ReleaseFrequency (3) particles per move (touches reach the engine on
        // its render thread).
        waitFor("six follow particles", host, () -> particles(view.getRenderer()) == 6);
    }

    @Test
    public void vrFollowsTheLifecycleAndTurnsWithTiltAndDrag() throws Exception {
        ThemeHost host = start("<VR src=\"" + PNG + "\" touchType=\"0\"/>");
        VrView vr = ThemeHost.find(host.view, VrView.class);
        assertLifecycle(host, vr);

        float[] before = matrix(vr);
        // The accelerometer reaches the view synchronously, so the matrix is compared straight
        // away. The drag below has to be awaited, because it goes through the render thread.
        sendSensor(host, Sensor.TYPE_ACCELEROMETER, 3f, 6f, 7f);
        float[] tilted = matrix(vr);
        assertFalse(Arrays.equals(before, tilted));
        host.touch("down", 500, 1000);
        host.touch("move", 560, 1040);
        waitFor("dragged", host, () -> !Arrays.equals(tilted, matrix(vr)));
        // Taken out of the window and put back, it keeps following the device.
        ViewGroup parent = (ViewGroup) vr.getParent();
        int index = parent.indexOfChild(vr);
        parent.removeView(vr);
        parent.addView(vr, index);
        SensorManager manager = (SensorManager) host.root().getEngineContext().getSystemService(Context.SENSOR_SERVICE);
        // The view is detached and attached again, and the sensor listener must still be
        // registered afterwards.
        assertTrue(shadowOf(manager).hasListener(vr));

        // The panorama's GL thread builds the sphere and uploads the image on the EGL stand-in.
        Object sphere = get(vr, "sphere");
        SurfaceTexture surface = new SurfaceTexture(0);
        vr.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        // The sphere is ready when it holds one vertex list and its texture is no longer marked
        // dirty.
        waitFor("sphere built", host, () -> ((List<?>) get(sphere, "vertexDataList")).size() == 1 && !(Boolean) get(sphere, "textureDirty"));
        // Destroying the surface lets the GL thread finish before tearDown.
        vr.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
    }

    @Test
    public void parallaxLayersTurnWithTiltAndKeepTheirAttributes() throws Exception {
        // One layer covers the screen, and a half-size layer is centred on it.
        String layers = "<LayerInfo src=\"" + PNG + "\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\"/>"
                + "<LayerInfo src=\"" + PNG + "\" x=\"270\" y=\"585\" w=\"540\" h=\"1170\"/>";
        for (String effect : Arrays.asList("<WindowParallax posZ=\"-3;-1\">" + layers + "</WindowParallax>",
                "<ScaleParallax translation=\"2;-2\" scale=\"-1.5;1.5\" blur=\"2\">" + layers + "</ScaleParallax>")) {
            ThemeHost host = start(effect);
            ParallaxTextureView view = ThemeHost.find(host.view, ParallaxTextureView.class);
            assertLifecycle(host, view);

            // A second surface uploads the cached layer images again, so they must stay alive.
            view.mRender.onSurfaceCreated();
            view.mRender.onSurfaceCreated();
            assertFalse(view.mBitmap.get(0).isRecycled());
            view.mRender.onSurfaceChanged();
            view.mRender.onDrawFrame();
            // The clone keeps a snapshot, since the field's array may be updated in place by the
            // next draw.
            float[] before = ((float[]) get(view.mRender, "mCameraMatrix")).clone();
            sendSensor(host, Sensor.TYPE_ORIENTATION, 0f, 20f, 30f);
            view.mRender.onDrawFrame();
            assertFalse(Arrays.equals(before, (float[]) get(view.mRender, "mCameraMatrix")));
            if (effect.startsWith("<Scale")) {
                // The translation "2;-2" and scale "-1.5;1.5" are stored after a leading 0.
                assertTrue(Arrays.equals(new float[] {0, 2, -2}, (float[]) get(view.mRender, "mTrans")));
                assertTrue(Arrays.equals(new float[] {0, -1.5f, 1.5f}, (float[]) get(view.mRender, "mScale")));
            }
        }
    }

    @Test
    public void aParallaxGlThreadEndsWithItsSurfaceWhetherWaitingOrDrawing() throws Exception {
        ThemeHost host = start("<WindowParallax posZ=\"-3;-1\"><LayerInfo src=\"" + PNG + "\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\"/></WindowParallax>");
        ParallaxTextureView view = ThemeHost.find(host.view, ParallaxTextureView.class);
        // This is the renderer's live array. Zeroing it and waiting for element 15 to turn nonzero
        // tells when a new GL thread has drawn a frame.
        float[] camera = (float[]) get(view.mRender, "mCameraMatrix");
        for (boolean paused : new boolean[] {true, false}) {
            SurfaceTexture surface = new SurfaceTexture(0);
            Arrays.fill(camera, 0);
            view.onSurfaceTextureAvailable(surface, 1080, 2340);
            Thread thread = (Thread) get(view, "mGLThread");
            waitFor("drawn", host, () -> camera[15] != 0);
            if (paused) {
                // The first pass pauses before the surface goes, so the thread is waiting. The
                // second pass destroys the surface while the thread is drawing.
                host.facade.onPause();
            }
            view.onSurfaceTextureDestroyed(surface);
            // Checked at once after destruction, with no wait.
            assertFalse("GL thread ended", thread.isAlive());
            // Resuming here lets the next pass start from a running host. In the unpaused pass the
            // resume follows no pause.
            host.facade.onResume();
        }
    }

    @Test
    public void parallaxTranslationPastTheNegativeLimitStopsAtIt() {
        Context context = RuntimeEnvironment.getApplication();
        WindowParallaxRender window = new WindowParallaxRender(context);
        ScaleParallaxRender scale = new ScaleParallaxRender(context);
        // Both the two-argument and the four-argument setters are pushed far past the limit, and
        // both axes must stop at -0.2.
        window.setTranslation(-5000, 0);
        scale.setTranslation(-5000, 0);
        window.setTranslation(0, -5000, 0, 0);
        scale.setTranslation(0, -5000, 0, 0);
        for (Object render : Arrays.asList(window, scale)) {
            assertEquals(-0.2f, (Float) get(render, "xTrans"), 0f);
            assertEquals(-0.2f, (Float) get(render, "yTrans"), 0f);
        }
        // The buffer built from {1, 2} gives 2 at index 1.
        assertEquals(2f, window.setupBuffer(null, 2, new float[] {1, 2}).get(1), 0f);
    }

    @Test
    public void aDragOverAParallaxThemeStillSlidesItsUnlocker() throws Exception {
        ThemeHost host = start("<WindowParallax><LayerInfo src=\"" + PNG + "\" x=\"0\" y=\"0\" w=\"1080\" h=\"2340\"/>"
                + "</WindowParallax><Unlocker name=\"u\" x=\"100\" y=\"1000\" src=\"" + PNG + "\" range=\"500\"/>");
        // The press lands 4 pixels inside the unlocker's image, and the move drags it 250 pixels
        // right, so its offset must reach 250.
        host.touch("down", 104, 1004);
        host.touch("move", 354, 1004);
        waitFor("slid", host, () -> Math.abs(host.num("#u.offset") - 250) < 1);
    }

    @Test
    public void multiLayerKeyframesRunOnTheFirstShowingWithOrWithoutAFrameRate() throws Exception {
        // Ticks re-posted with no delay would keep the main looper busy for ever: fail them instead.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(60000);
                // Failing on the main looper makes the failure surface in whatever wait is still
                // spinning it. The finally block's interrupt stops the watchdog once both runs
                // finish.
                new Handler(Looper.getMainLooper()).post(() -> fail("the main looper never idles"));
            } catch (InterruptedException e) {
                // the test ended in time
            }
        });
        watchdog.start();
        try {
            // Runs once without a frameRate attribute and once at 30.
            for (String rate : Arrays.asList("", " frameRate=\"30\"")) {
                // Keyframe p.png shows at time 0 and q.png at time 100, so mLastSourcePath turning
                // to q.png shows that ticks ran on the first showing.
                ThemeHost host = open(ThemeHost.zip("<Lockscreen screenWidth=\"1080\"" + rate + "><MultiLayer>"
                        + "<Layer src=\"" + PNG + "\" x=\"0\" y=\"0\" z=\"1\" w=\"1080\" h=\"2340\">"
                        + "<Layer-Source frame=\"" + PNG + "\" time=\"0\"/><Layer-Source frame=\"q.png\" time=\"100\"/>"
                        + "</Layer></MultiLayer></Lockscreen>", PNG, ThemeHost.png(8, 8, 0xffffffff), "q.png", ThemeHost.png(8, 8, 0xff000000)));
                LayerFrame layer = ((List<LayerFrame>) get(ThemeHost.find(host.view, MultiLayerView.class).getRender(), "mLayerFrameList")).get(0);
                // The ticks come a frame apart, so the main looper idles between them.
                waitFor("second keyframe", host, () -> "q.png".equals(get(layer, "mLastSourcePath")));
            }
        } finally {
            watchdog.interrupt();
        }
    }

    @Test
    public void multiLayerTurnsWithDragsAndDrawsAgainOnANewSurface() throws Exception {
        // A touchType of 1 lets drags turn the camera within the pitch and side limits.
        ThemeHost host = start("<MultiLayer pitchAngle=\"20,-20\" sidesAngle=\"20,-20\" touchType=\"1\">"
                + "<Layer src=\"" + PNG + "\" x=\"0\" y=\"0\" z=\"1\" w=\"1080\" h=\"2340\">"
                + "<Layer-Source frame=\"" + PNG + "\" time=\"100\"/></Layer></MultiLayer>");
        MultiLayerView view = ThemeHost.find(host.view, MultiLayerView.class);
        host.facade.onPause();
        assertEquals(View.GONE, view.getVisibility());
        host.facade.onResume();
        assertEquals(View.VISIBLE, view.getVisibility());

        MultiLayerView.GLRenderImp render = view.getRender();
        // Initialising and drawing on the test thread gives a camera matrix to compare against.
        render.initRender();
        render.drawFrame();
        float[] before = camera(render);
        host.touch("down", 500, 1000);
        host.touch("move", 700, 1200);
        waitFor("camera turned", host, () -> {
            // Each check draws a frame first, so the camera read afterwards reflects the queued
            // drag.
            render.drawFrame();
            return !Arrays.equals(before, camera(render));
        });

        LayerFrame layer = ((List<LayerFrame>) get(render, "mLayerFrameList")).get(0);
        SurfaceTexture first = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(first, 1080, 2340);
        // A texture id of 0 means not yet uploaded.
        waitFor("layer texture", host, () -> layer.getTextureId() != 0);
        int texture = layer.getTextureId();
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(first);
        // The renderer object outlives its surface, and the new surface reuses it.
        assertSame(render, view.getRender());
        SurfaceTexture second = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(second, 1080, 2340);
        // A different id shows the layer was uploaded again for the second surface.
        waitFor("layer texture again", host, () -> layer.getTextureId() != texture);
        // Pausing a running view pauses its render: the layer frames stop and drawing is held.
        host.facade.onPause();
        assertTrue("drawing held", ((GLThread) get(view, "mGlThread")).interceptsDraw());
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(second);
    }

    @Test
    public void multiLayerPauseAndResumeKeepOneTickChainAndItsGlThreadEndsWhenDestroyed() throws Exception {
        ThemeHost host = start("<MultiLayer><Layer src=\"" + PNG + "\" x=\"0\" y=\"0\" z=\"1\" w=\"1080\" h=\"2340\">"
                + "<Layer-Source frame=\"" + PNG + "\" time=\"100\"/></Layer></MultiLayer>");
        MultiLayerView view = ThemeHost.find(host.view, MultiLayerView.class);
        MultiLayerView.GLRenderImp render = view.getRender();
        Handler handler = (Handler) get(render, "mHandler");
        // Three rounds check that repeated resumes do not stack tick chains: none may be queued
        // while paused, and exactly one after each resume.
        for (int i = 0; i < 3; i++) {
            host.facade.onPause();
            assertEquals("ticks while hidden", 0, ticks(handler));
            host.facade.onResume();
            assertEquals("tick chains", 1, ticks(handler));
        }

        // The render's pause and resume hold and wake the GL thread drawing on the surface.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        LayerFrame layer = ((List<LayerFrame>) get(render, "mLayerFrameList")).get(0);
        waitFor("layer texture", host, () -> layer.getTextureId() != 0);
        GLThread thread = (GLThread) get(view, "mGlThread");
        // Calling the render's own pause and resume must also leave a single tick chain, and a GL
        // thread that is alive, not held and rendering.
        render.pause();
        render.resume();
        assertEquals(1, ticks(handler));
        assertTrue(thread.isAlive() && !thread.interceptsDraw() && thread.getIsRendering().get());
        // Destroying its GL while the thread still draws ends the thread.
        thread.setRender(null);
        thread.destroyGL();
        thread.join(2000);
        assertFalse("GL thread ended", thread.isAlive());
    }

    @Test
    public void fluidCommandsAddAndRemoveWaterAndTheColourIsKept() throws Exception {
        String path = zip("<FluidsView bgSrc=\"" + PNG + "\" color=\"#ff0000ff\" gravityRatio=\"0.5\">"
                + "<CircleShape xPosition=\"0.5\" yPosition=\"1.2\" radius=\"0.1\"/>"
                + "<FluidsZone vertexCoordinates=\"{0,0,1,0,1,2,0,2}\"/></FluidsView>"
                + "<ExternalCommands>"
                + "<Trigger action=\"add\"><FluidsParticleCommand type=\"1\"><CircleShape xPosition=\"0.3\" yPosition=\"0.8\" radius=\"0.2\"/></FluidsParticleCommand></Trigger>"
                + "<Trigger action=\"remove\"><FluidsParticleCommand type=\"0\" radius=\"0.15\"/></Trigger>"
                + "<Trigger action=\"green\"><FluidsParticleCommand type=\"2\" color=\"#ff00ff00\"/></Trigger>"
                + "</ExternalCommands>");
        // The water level and colour are kept per theme under /data; keep this test's in a temp dir.
        String key = "" + path.hashCode();
        // Registering the key with a temp directory before opening makes the theme's stored values
        // go there.
        ValueSharedPreferences.getInstance(Files.createTempDirectory("fluids").toString(), key);
        ThemeHost host = open(path);
        FluidsGLView glView = ThemeHost.find(host.view, FluidsGLView.class);
        assertLifecycle(host, glView);
        assertNotNull(ThemeHost.find(host.view, ImageView.class));
        FluidsEffectSupport fluids = host.root().getImageSupport();
        ImageProcessRenderEngine.LiquidParam param = (ImageProcessRenderEngine.LiquidParam) get(fluids, "liquidParam");
        // The color attribute is parsed straight into the liquid parameters.
        assertEquals(0xff0000ff, param.LiquidColor);

        sendSensor(host, Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0f);
        // Upright gravity of 9.81 on y gives -50 with gravityRatio 0.5.
        assertEquals(-50f, param.gravityY, 0.1f);
        host.root().runCommand("add");
        assertTrue(param.isAddWater);
        assertEquals(0.3f, param.addWaterCenterX, 0f);
        // Both radius and centre come from the add command's CircleShape.
        assertEquals(0.2f, param.addWaterRadius, 0f);
        host.root().runCommand("remove");
        assertTrue(param.isDeleteWater);
        // Removal reuses addWaterRadius for its own radius.
        assertEquals(0.15f, param.addWaterRadius, 0f);
        host.root().runCommand("green");
        assertEquals(0xff00ff00, param.LiquidColor);
        // The new colour is both applied and saved under fluids_color for this key.
        assertEquals(0xff00ff00, EngineUtils.getIntFromFile("fluids_color", key, 0));

        // The GL thread makes the offscreen renderer on its surface, drops it on pause and makes it
        // again on resume.
        SurfaceTexture surface = new SurfaceTexture(0);
        glView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 2340);
        // The offscreen renderer is made on the GL thread, so its appearance is awaited.
        waitFor("offscreen", host, () -> get(fluids, "offscreen") != null);
        host.facade.onPause();
        waitFor("offscreen released", host, () -> get(fluids, "offscreen") == null);
        host.facade.onResume();
        waitFor("offscreen", host, () -> get(fluids, "offscreen") != null);
        glView.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        host.close();
        // Removing the host keeps tearDown from closing it a second time.
        hosts.remove(host);

        // A stored water level does not keep the stored colour from being read.
        EngineUtils.saveStringToFile("fluids_ratio", "0.5", key);
        ThemeHost again = open(path);
        param = (ImageProcessRenderEngine.LiquidParam) get(again.root().getImageSupport(), "liquidParam");
        // The reopened theme reads back the colour saved by the green command.
        assertEquals(0xff00ff00, param.LiquidColor);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void videoHelpersSurviveMissingFilesAndMetadata() throws Exception {
        // A missing file gives null rather than an exception.
        assertNull(Utils.decodeWithMax("/no/such/image.png", 1000));
        // A folder cannot be opened for writing: nothing is saved and nothing is thrown.
        Utils.saveBitmap(Files.createTempDirectory("save").toString(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.PNG);

        // A clip without a bitrate still gets its rotated size and duration.
        String clip = "/clip.mp4";
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        Utils.VideoInfo info = Utils.getVideoInfo(clip);
        // A rotation of 90 swaps the stored 1920x1080 to 1080 wide and 1920 high.
        assertEquals(1080, info.widthRotated);
        assertEquals(1920, info.heightRotated);
        assertEquals(5000, info.duration);
    }

    @Test
    public void anImageViewAndAnOffscreenRendererCanBeReleasedTwice() {
        ImageProcessSurfaceView view = new ImageProcessSurfaceView(RuntimeEnvironment.getApplication(), null);
        // Each release is called twice and must not throw.
        view.release();
        view.release();
        ImageProcessOffscreenRender offscreen = new ImageProcessOffscreenRender();
        offscreen.release();
        offscreen.release();
    }

    @Test
    public void startingTheLiquidFilterClearsTheWaterFlagsItSent() {
        EffectOffscreen offscreen = new EffectOffscreen(RuntimeEnvironment.getApplication());
        // A first start with base parameters sets up the engine before the liquid filter (40960)
        // is started.
        offscreen.start(1, new ImageProcessRenderEngine.EffectBaseParam());
        ImageProcessRenderEngine.LiquidParam param = new ImageProcessRenderEngine.LiquidParam();
        param.isAddWater = true;
        param.isDeleteWater = true;
        offscreen.start(40960, param);
        // Otherwise the next render would send them again and add or remove the water twice.
        assertFalse(param.isAddWater);
        assertFalse(param.isDeleteWater);
    }

    @Test
    public void aVideoThatCannotBeOpenedLeavesThePlayerUnprepared() throws Exception {
        VideoGLSurfaceView view = new VideoGLSurfaceView(RuntimeEnvironment.getApplication(), null);
        set(view, "mIsSurfaceCreated", true);
        view.setDataSource("/no/such/clip.mp4");
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) get(view, "mPlayerHandler")).post(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
        assertFalse((Boolean) get(view, "mIsMediaPrepared"));
        assertEquals(0, view.getDuration());
        ((HandlerThread) get(view, "mHandlerThread")).quitSafely();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textEditedBackToTheOriginalIsDrawnAgain() {
        TextToBitmap text = new TextToBitmap("t");
        text.setInitSize(200, 200);
        // The copy snapshots the first result, so later calls cannot change what it is compared
        // against.
        Bitmap original = text.getBitmapFormText("A", null, 60, 1f, 0, 0xffffff, 0).copy(Bitmap.Config.ARGB_8888, false);
        text.setEditText("WWWW");
        // A different edit text changes the drawn bitmap even though the text passed in is still
        // "A".
        Bitmap edited = text.getBitmapFormText("A", null, 60, 1f, 0, 0xffffff, 0);
        assertFalse(edited.sameAs(original));
        text.setEditText("A");
        assertTrue(text.getBitmapFormText("A", null, 60, 1f, 0, 0xffffff, 0).sameAs(original));
    }

    /** Image, count 20, release frequency and speed of one emitter. */
    private static String emitter(String name, String num, int frequency) {
        // Example: emitter("Snow1", "_num", 50) gives Snow1="p.png" Snow1_num="20"
        // Snow1_ReleaseFrequency="50" Snow1_speed="2", with a leading space.
        return " " + name + "=\"" + PNG + "\" " + name + num + "=\"20\" " + name + "_ReleaseFrequency=\"" + frequency
                + "\" " + name + "_speed=\"2\"";
    }

    /** Shown after the host's resume, hidden on its pause, shown again on resume. */
    private static void assertLifecycle(ThemeHost host, View view) {
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Pause must hide the view and resume must show it again.
        host.facade.onPause();
        assertEquals(View.GONE, view.getVisibility());
        host.facade.onResume();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    private static int particles(ParticleRender render) {
        int count = 0;
        // Only fields declared on the renderer's own class are scanned, so each ParticleScene
        // field there adds its live count.
        for (Field field : render.getClass().getDeclaredFields()) {
            if (field.getType() == ParticleScene.class) {
                count += ((ParticleScene) get(render, field.getName())).getParticleSystem().getCurrentParticleCount();
            }
        }
        return count;
    }

    private static float[] matrix(VrView vr) {
        // The VR camera is the orientation's matrix, copied out as an array for comparison.
        return ((Orientation) get(vr, "orientation")).getMatrix().array();
    }

    private static float[] camera(MultiLayerView.GLRenderImp render) {
        return ((VaryTools) get(render, "mTools")).getFinalMatrix();
    }

    /** The frame ticks queued on the main looper for the given handler. */
    private static int ticks(Handler handler) {
        int count = 0;
        // Walks the queue's private linked list from its head. Messages already being handled are
        // not counted, only those still waiting.
        for (Message m = (Message) get(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = (Message) get(m, "next")) {
            // A message counts as a tick when it targets the render's handler with what 0.
            if (m.getTarget() == handler && m.what == 0) {
                count++;
            }
        }
        return count;
    }

    private static void sendSensor(ThemeHost host, int type, float... values) {
        SensorManager manager = (SensorManager) host.root().getEngineContext().getSystemService(Context.SENSOR_SERVICE);
        // A fresh sensor of the given type is built each time, and the event is delivered
        // synchronously to every listener registered for it.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(1).build());
    }

    private static void waitFor(String what, ThemeHost host, BooleanSupplier condition) {
        // The condition is checked before each round. The wait gives up after 150 rounds of 20
        // frames (3000 frames), then fails with the label.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            host.frames(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Only the object's own class is searched, unlike get.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Object target, String name) {
        // The class chain is searched upward, so fields inherited from superclasses are found.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // An inaccessible field is rethrown as an AssertionError, so the test fails.
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }
}
