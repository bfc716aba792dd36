/*
 * Plays a muted video inside the engine's widget tree. It copies the source resource from the
 * ResourceManager into a cache directory on external storage, then points a VideoPlayerView at
 * that file. The copy runs on a background handler thread, which writes the file and then posts
 * playRunnable to the root's handler, so videoFilePath, cacheDir and loadSuccess are shared
 * between the two threads. The resumed flag is set by onResume and cleared by onPause, and
 * playback only starts, loops or is polled while it is set. The root scene is shown once the
 * player's position moves past zero, and pauseVideo hides it again.
 */
package app.ui;

import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import app.core.EngineWidgetRoot;
import app.widget.BaseWidget;
import app.util.EngineLog;
import app.util.HandlerThreadHolder;

import com.zennevo.uiengine.resourceloader.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Element;

public class VideoWidget extends BaseWidget {
    private VideoPlayerView videoView;
    private boolean looping = false;
    private boolean autoPlay = false;

    // cache video files to sdcard, such as "/storage/emulated/0/.videos/Video/attack.ogg"
    private String videoFilePath, cacheDir;
    /**
     * loadSuccess is set only by the background copy, and only after it has just written the file;
     * onResume calls loadVideo again whenever it is false.
     */
    private boolean loadSuccess, resumed = false;

    /**
     * Runs on the root handler after a successful copy. It points the player at the cached file
     * and starts playback and first-frame polling only if the widget is already resumed; it does
     * nothing while videoView is still null.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) {
                try {
                    videoView.setVideoURI(Uri.parse(videoFilePath));
                    if (resumed) {
                        videoView.start();
                        checkPlayingRunnable.run();
                    }
                } catch (Exception e) {
                    EngineLog.warning("VideoWidget", "play video error : " + e);
                }
            }
        }
    };

    /**
     * Checks the position every 100 ms until it is past zero, then shows the root scene and
     * removes any pending copy of itself; once the widget is no longer resumed it stops
     * rescheduling.
     */
    private Runnable checkPlayingRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.getCurrentPosition() > 0)  {
                root.showScene();
                root.getHandler().removeCallbacks(checkPlayingRunnable);
            } else if (resumed) {
                root.getHandler().postDelayed(checkPlayingRunnable, 100);
            }
        }
    };

    /**
     * pauseVideo posts this 20 ms after it hides the scene, so the view disappears after the scene
     * hide has been issued.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            videoView.setVisibility(View.GONE);
        }
    };

    public VideoWidget(Element node, EngineWidgetRoot root) throws WidgetException {
        super(node, root);

        parseAttributes(node);

        // The source names a path inside the ResourceManager, and the same relative path is used
        // for the cached copy under cacheDir.
        String path = runtimeFlags.getSource();
        loadVideo(path);

        videoView = new VideoPlayerView(this.root.getEngineContext());

        // Calls setAudioFocusRequest through reflection with AUDIOFOCUS_NONE so the player does
        // not take audio focus; if the lookup or call fails, the error is only logged and the view
        // is still used.
        try {
            Method method = VideoView.class.getDeclaredMethod("setAudioFocusRequest", int.class);
            method.invoke(videoView, AudioManager.AUDIOFOCUS_NONE);
        } catch (Exception e) {
            EngineLog.error("VideoWidget", "Fail to invoke VideoView setAudioFocusRequest: " + e.toString());
        }

        // Both dimensions are scaled by the horizontal factor, and a width or height of zero or
        // less falls back to the screen size; for example, width 0 with a 1080 screen and scaleX
        // 0.5 gives 540 px.
        float scaleX = root.getScaleX();
        int width = (int) ((runtimeFlags.getWidth() > 0 ? runtimeFlags.getWidth() : root.getScreenWidth()) * scaleX);
        float baseHeight = runtimeFlags.getHeight() > 0 ? runtimeFlags.getHeight() : root.getScreenHeight();
        int height = (int) (baseHeight * scaleX);
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        // The path is normally still empty here because the background copy sets it later, so
        // playRunnable usually supplies the URI.
        if (!TextUtils.isEmpty(videoFilePath)) {
            videoView.setVideoURI(Uri.parse(videoFilePath));
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // mute
                mediaPlayer.setVolume(0, 0);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                EngineLog.info("VideoWidget", "onCompletion, resume is " + resumed + ", this is " + VideoWidget.this);
                // Looping is only applied to the player when a completion arrives, and the clip
                // restarts only while the widget is resumed.
                mediaPlayer.setLooping(looping);
                if (resumed && looping) {
                    // restart the finished video while resumed, if it loops
                    videoView.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells VideoView the error is handled, so the completion listener
                // is not called and the clip is not restarted.
                return true;
            }
        });
    }

    /**
     * Walks the tree depth-first and deletes regular files only, leaving directories in place; an
     * empty directory, or one whose listFiles returns null, ends the walk at that level.
     */
    private static void deleteRecursively(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            // nothing to delete.
            if (f.listFiles() == null || f.listFiles().length <= 0) {
                return;
            }
            File[] files = f.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        } else {
            f.delete();
        }
    }

    /**
     * Only the first call has any effect; the cache always lives in ".videos" under the external
     * storage root.
     */
    private void initCacheDir(String resourcesPath) {
        if (cacheDir != null) {
            return;
        }
        // store video to /storage/emulated/0/.videos/xxxx
        int lastSlash = resourcesPath.lastIndexOf("/");
        cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.videos";
    }

    /**
     * A missing or empty attribute keeps the default of false, and any text other than "true" (in
     * any case) parses to false.
     */
    private void parseAttributes(Element node) {
        String looping = node.getAttribute("looping");
        if (!TextUtils.isEmpty(looping)) {
            this.looping = Boolean.parseBoolean(looping);
        }
        String autoPlay = node.getAttribute("play");
        if (!TextUtils.isEmpty(autoPlay)) {
            this.autoPlay = Boolean.parseBoolean(autoPlay);
        }
    }
    /**
     * The work is posted to the shared HandlerThreadHolder thread so file I/O stays off the root
     * handler; an empty path does nothing.
     */
    private void loadVideo(final String path) {
        if (!TextUtils.isEmpty(path)) {
            HandlerThreadHolder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (cacheDir == null) {
                        initCacheDir(root.getResourceManager().getPath());
                    }
                    InputStream is = null;
                    ResourceManager manager = root.getResourceManager();
                    // If there is no manager or no stream, the whole copy is skipped and
                    // videoFilePath and loadSuccess keep their old values.
                    if (manager != null) {
                        is = manager.getInputStream(path);
                    }

                    // An existing cache directory has its files cleared first, so the file is
                    // written again on every load.
                    if (is != null) {
                        File videoDir = new File(cacheDir);
                        if (!videoDir.exists()) {
                            videoDir.mkdir();
                        } else {
                            deleteRecursively(videoDir);
                        }
                        // Creates each parent folder one level at a time; for example, "a/b/c.mp4"
                        // makes cacheDir/a, then cacheDir/a/b, leaving "c.mp4" as the file name.
                        if (path.contains("/")) {
                            int first = path.indexOf("/");
                            String fullPath = cacheDir + "/" + path.substring(0, first);
                            File file = new File(fullPath);
                            if (!file.exists()) {
                                file.mkdir();
                            }
                            String next = path.substring(first + 1);
                            while (next.contains("/")) {
                                fullPath = fullPath + "/" + next.substring(0, next.indexOf("/"));
                                file = new File(fullPath);
                                if (!file.exists()) {
                                    file.mkdir();
                                }
                                next = next.substring(next.indexOf("/") + 1);
                            }
                        }

                        videoFilePath = cacheDir + "/" + path;
                        EngineLog.info("VideoWidget", "loadVideoFiles " + videoFilePath);
                        FileOutputStream fos = null;
                        try {
                            File f = new File(videoFilePath);
                            // Playback is posted and loadSuccess is set only when this call writes
                            // the file; if the file already exists, neither happens.
                            if (!f.exists()) {
                                fos = new FileOutputStream(videoFilePath);
                                byte[] buffer = new byte[4096];
                                int len = 0;
                                while ((len = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                                fos.flush();
                                root.getHandler().post(playRunnable);
                                EngineLog.info("VideoWidget", "loadVideoFiles success!");
                                loadSuccess = true;
                            }

                        } catch (Exception e) {
                            EngineLog.error("VideoWidget", "loadAudioFile fail!, " + e.toString());
                            loadSuccess = false;
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (Exception e) {}
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
            });
        }
    }

    @Override
    public void drawBackground(Canvas c) {

    }

    @Override
    public void drawForeground(Canvas c) {
    }

    @Override
    public void tick(long gameTime) {
    }

    /**
     * resumed is set before anything else so both runnables see it. A failed or pending copy is
     * retried, then the view is shown, started and polled for its first frame.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        EngineLog.info("VideoWidget", "resume "+ (videoView!=null) +"  ,LoadVideoSuccess before: " + loadSuccess + ", this is " + this);
        if (!loadSuccess) {
            loadVideo(runtimeFlags.getSource());
        }
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
            root.getHandler().post(checkPlayingRunnable);
        }
    }

    @Override
    public void onUpdate(long gameTime) {

    }

    public void suspendPlayback() {
        if (videoView != null) {
            videoView.suspend();
        }
    }

    public VideoPlayerView getVideoView() {
        return videoView;
    }

    /**
     * The root scene is hidden at once and the view 20 ms later, then the player pauses; resumed
     * stays true, so completion and polling still treat the widget as active.
     */
    public void pauseVideo() {
        root.hideScene();
        root.getHandler().postDelayed(hideRunnable, 20);
        videoView.pause();
    }

    public void playVideo(String path) {
        if (!TextUtils.isEmpty(path)) {
            // When the cached path ends with the given path and the widget is resumed, the current
            // player is simply restarted; otherwise the resource is copied again, which posts
            // playRunnable if the copy succeeds.
            if (videoFilePath != null && videoFilePath.endsWith(path) && resumed) {
                EngineLog.info("VideoWidget", "playVideo, this is " + this);
                videoView.start();
            } else {
                loadVideo(path);
            }
        }
    }

    /**
     * Clearing resumed stops pending polls from rescheduling and keeps later completions from
     * restarting the clip.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (videoView != null) {
            videoView.pause();
            EngineLog.info("VideoWidget", "pause, this is " + this);
        }
    }
}
