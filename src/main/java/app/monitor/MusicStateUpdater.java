/*
 * Keeps the is_music_playing variable at 1 while an app accepted by MusicAppFilter is playing
 * audio, and at 0 otherwise. On resume it computes a starting value from the audio manager's
 * GetPlayTrackInfo text and its active playback configurations, then registers TrackStateCallback
 * with AudioFeatures; pause unregisters it and drops pending messages. Each callback event updates
 * the shared playingPkgs list and posts a delayed message, and the main-thread handler settles the
 * final value and writes it through notifyPlayState. The callback and the handler share
 * playingPkgs, uidPkgCache and rejectedUids.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFeatures;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.EngineWidgetRoot;
import media.MediaUtils;
import media.MusicAppFilter;
import app.util.DeviceUtils;
import app.util.EngineLog;
import app.data.DataVariable;

public class MusicStateUpdater extends BaseUpdater {
    /**
     * Holds 1 while music is judged to be playing and 0 otherwise; only notifyPlayState writes it.
     */
    private DataVariable musicPlayingVar;
    private DataVariable waveLevelVar;
    private AudioManager audioManager;
    private TrackStateCallback trackCallback;
    private AudioFeatures audioFeatures;
    private EngineWidgetRoot host;
    /**
     * Packages currently counted as playing. isMusicPlaying clears and rebuilds it,
     * scanActivePlayback and the handler append to it, and the callback adds on start and removes
     * on stop. While it is non-empty, a stop event still reports playing.
     */
    private List<String> playingPkgs = new ArrayList<>();
    /**
     * Maps a uid to its package, only for uids whose package passed MusicAppFilter; a hit skips
     * both the package lookup and the filter.
     */
    private HashMap<Integer, String> uidPkgCache = new HashMap<>();
    /**
     * Uids, kept as their decimal text, whose package failed the filter; later callback events
     * from them return before any lookup or notification.
     */
    private List<String> rejectedUids = new ArrayList<>();
    /**
     * Runs on the main looper and acts only on what == 1 messages from notifyStateDelayed, so the
     * final write of the playing flag happens on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            boolean playing = true;
            if (what == 1) {
                Bundle data = msg.getData();
                if (data != null) {
                    // A start message is written as it is. A stop is checked again: if the
                    // stopping package still appears in the GetPlayTrackInfo text, it is put back
                    // in playingPkgs and playing stays true; otherwise scanActivePlayback decides,
                    // adding to the list without clearing it.
                    boolean extra = data.getBoolean("music_play_state");
                    if (!extra) {
                        String info = data.getString("music_pkg_key");
                        String track = audioManager.getParameters("GetPlayTrackInfo");
                        if (!TextUtils.isEmpty(track) && info != null && track.contains(info)) {
                            if (playingPkgs != null && !playingPkgs.contains(info)) {
                                playingPkgs.add(info);
                            }
                            EngineLog.info("MusicPlayerVariableUpdater", ":onCallback " + info + " playtrack contains this , do not stop");
                        } else {
                            playing = scanActivePlayback();
                        }
                    } else {
                        playing = extra;
                    }
                    notifyPlayState(playing);
                }
            }
        }
    };

    public MusicStateUpdater(EngineWidgetRoot root) {
        super("MusicPlayerVariableUpdater", root.getEngineContext());
        this.host = root;
        this.musicPlayingVar = new DataVariable("is_music_playing", root.getVariables());
        this.waveLevelVar = new DataVariable("music_wave_level", this.host.getVariables());
        // The callback and AudioFeatures use the same TrackState: type string that onCallback
        // later expects as the prefix of each event.
        this.trackCallback = new TrackStateCallback(root.getEngineContext(), "TrackState:", new Object());
        this.audioFeatures = new AudioFeatures(root.getEngineContext(), "TrackState:", (Object)null);
        this.audioManager = (AudioManager)this.host.getEngineContext().getSystemService("audio");
    }

    /**
     * Left empty because the playing state comes from the audio callback and the handler, not from
     * hub broadcasts.
     */
    public void onBroadcast(Context context, Intent intent, Object obj) {
    }

    public void pause() {
        super.pause();
        // The callback is unregistered only when a layout uses is_music_playing, matching resume,
        // which registers it only in that case.
        if (!this.host.getVariables().isVariableUsed("is_music_playing")) {
            EngineLog.debug("MusicPlayerVariableUpdater", "pause not used music");
        } else {
            try {
                this.audioFeatures.unregisterAudioFeatureCallback(this.trackCallback, "TrackState:", (Object)null);
            } catch (Exception e) {
                EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "pause: ", e);
            }
            // Drops any pending delayed update so the variable is not written after pause.
            handler.removeCallbacksAndMessages(null);
            EngineLog.info("MusicPlayerVariableUpdater", "pause unregister Callback");
        }
    }

    public void resume() {
        super.resume();
        if (!this.host.getVariables().isVariableUsed("is_music_playing")) {
            EngineLog.debug("MusicPlayerVariableUpdater", "resume not used music");
        } else {
            // The current state is written before registering, so the variable is right even if no
            // track event arrives; a failed registration is logged and leaves that value in place.
            notifyPlayState(isMusicPlaying());

            try {
                this.audioFeatures.registerAudioFeatureCallback(this.trackCallback, "TrackState:", (Object)null);
            } catch (Exception e) {
                EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "resume: ", e);
            }

            EngineLog.info("MusicPlayerVariableUpdater", "resume register Callback");
        }
    }

    /**
     * Rebuilds playingPkgs from the track-info text and from active playback, then returns what
     * scanActivePlayback reports; the text parse only fills the list.
     */
    public boolean isMusicPlaying() {
        boolean isPlay = false;

        try {
            this.playingPkgs.clear();
            String trackInfo = this.audioManager.getParameters("GetPlayTrackInfo");
            EngineLog.info("MusicPlayerVariableUpdater", "getPlayTrackInfo: " + trackInfo);
            if (!TextUtils.isEmpty(trackInfo) && trackInfo.contains("TrackInfo")) {
                // The text is split at each TrackInfo marker. In a chunk that contains ClientName,
                // the package is the text after the first ':' cut at the next ';', so
                // 'ClientName:pkg.a;x=1' gives 'pkg.a'.
                String[] trackInfoArr = trackInfo.split("TrackInfo");
                for (String info : trackInfoArr) {
                    if (!TextUtils.isEmpty(info) && info.contains("ClientName")) {
                        String name = info.split(":")[1];
                        if (!TextUtils.isEmpty(name) && name.contains(";")) {
                            name = name.split(";")[0];
                        }

                        EngineLog.info("MusicPlayerVariableUpdater", "judgeIsMusicPlaying pkg:" + name);
                        if (MusicAppFilter.isMusicApp(name)) {
                            isPlay = true;
                            if (!this.playingPkgs.contains(name)) {
                                this.playingPkgs.add(name);
                            }

                            isPlay = true;
                        }
                    }
                }
            }

            // This replaces any value set above. If the parse throws first, as with a ClientName
            // chunk that has no ':', this line is skipped and whatever the parse had set is
            // returned.
            isPlay = this.scanActivePlayback();
        } catch (Exception e) {
            EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "judgeIsMusicPlaying ", e);
        }

        EngineLog.info("MusicPlayerVariableUpdater", "judgeIsMusicPlaying:" + isPlay);
        return isPlay;
    }

    /**
     * Returns true when an active playback configuration is in the STARTED state and its uid maps
     * to a package that MusicAppFilter accepts. Each such package is appended to playingPkgs,
     * which is not cleared here.
     */
    private boolean scanActivePlayback() {
        boolean isPlaying = false;
        List configs;

        try {
            // If the configurations cannot be read the answer is false; if the loop throws
            // partway, the result found so far is returned.
            configs = this.audioManager.getActivePlaybackConfigurations();
        } catch (Exception e) {
            EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "initPlayingList", e);
            return false;
        }

        isPlaying = false;

        try {
            for(int count = 0; count < configs.size(); ++count) {
                AudioPlaybackConfiguration cfg = (AudioPlaybackConfiguration) configs.get(count);
                int uid = MediaUtils.getClientUid(cfg);
                String pkgName = DeviceUtils.getPackageNameForUid(this.host.getEngineContext(), uid);
                int playState = MediaUtils.getPlayerState(cfg);
                EngineLog.debug("MusicPlayerVariableUpdater", "pkgName = " + pkgName + ", playState = " + playState + ", uid = " + uid);
                if (playState == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {
                    EngineLog.info("MusicPlayerVariableUpdater", "activePkg: playState " + playState + "activePkg " + pkgName);
                    if (pkgName != null && MusicAppFilter.isMusicApp(pkgName)) {
                        isPlaying = true;
                        if (!this.playingPkgs.contains(pkgName)) {
                            this.playingPkgs.add(pkgName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "initPlayingList:e= ", e);
        }

        return isPlaying;
    }

    private void notifyPlayState(boolean isPlaying) {
        if (this.musicPlayingVar != null) {
            this.musicPlayingVar.setValue(isPlaying ? 1 : 0);
            EngineLog.debug("MusicPlayerVariableUpdater", "notifyAudioStateChange playMusic" + isPlaying);
        } else {
            EngineLog.warning("MusicPlayerVariableUpdater", "notifyAudioStateChange isMusicPlaying is null");
        }

    }

    /**
     * Removing earlier what == 1 messages keeps only the newest event within the delay. A start
     * lands after 100 ms and a stop after 200 ms, so a stop at 0 ms followed by a start at 50 ms
     * is replaced, and only the start is applied, at 150 ms.
     */
    private void notifyStateDelayed(String pkgName, boolean isPlaying, int delay) {
        EngineLog.debug("MusicPlayerVariableUpdater", "notifyAudioStateDelay  pkg = " + pkgName + ", state = " + isPlaying);
        this.handler.removeMessages(1);
        Message msg = this.handler.obtainMessage(1);
        msg.what = 1;
        Bundle data = new Bundle();
        data.putString("music_pkg_key", pkgName);
        data.putBoolean("music_play_state", isPlaying);
        msg.setData(data);
        this.handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Receives track-state strings from AudioFeatures and turns STREAM_MUSIC events from accepted
     * packages into delayed notifications. The method is synchronized on the callback object, so
     * two events are processed one at a time.
     */
    private class TrackStateCallback extends AudioFeatures.AudioFeatureCallback {
        TrackStateCallback(Context context, String type, Object obj) {
            super(context, type, obj);
        }

        public synchronized String onCallback(String trackState, Object obj) {
            boolean isPlaying = false;
            EngineLog.info("MusicPlayerVariableUpdater", "onCallback arg0 is " + trackState);

            try {
                if (TextUtils.isEmpty(trackState)) {
                    return null;
                }

                if (!trackState.startsWith("TrackState:")) {
                    return null;
                }

                // Strip the "TrackState:" prefix and split into key=value fields.
                String[] arr = trackState.substring(11).split(";");
                // Fields are read by position, and only the text after each '=' is used: after the
                // prefix, 'p=1234;s=3;t=1' gives pid 1234, stream 3 and state 1. With fewer than
                // three fields the method returns null without notifying.
                if (arr.length >= 3) {
                    String strPid = arr[0].split("=")[1];
                    String streamType = arr[1].split("=")[1];
                    String playState = arr[2].split("=")[1];
                    Integer pid = Integer.valueOf(strPid);
                    int stream = Integer.valueOf(streamType);
                    int state = Integer.valueOf(playState);
                    int uid;
                    String strUid;
                    // An optional fourth field supplies the uid; otherwise it is looked up from
                    // the pid. Text that is not a number makes parseInt throw, which the outer
                    // catch logs, and no update is posted.
                    if (arr.length > 3) {
                        strUid = arr[3].split("=")[1];
                    } else {
                        strUid = DeviceUtils.getUidForPid(MusicStateUpdater.this.host.getEngineContext(), Integer.parseInt(strPid));
                    }

                    uid = Integer.parseInt(strUid);
                    // Events from the system uid, or with uid -1, are dropped before any package
                    // lookup.
                    if (uid == Process.SYSTEM_UID || uid == -1) {
                        EngineLog.error("MusicPlayerVariableUpdater", ":onCallback filter ,just return!!!  " + uid);
                        return null;
                    }

                    if (MusicStateUpdater.this.rejectedUids.contains(strUid)) {
                        EngineLog.error("MusicPlayerVariableUpdater", ":onCallback filter not white list,just return!!!  " + strUid);
                        return null;
                    }

                    // Streams other than STREAM_MUSIC are ignored.
                    if (stream == AudioManager.STREAM_MUSIC) {
                        String pkgName;
                        boolean supportPkg;
                        // A cached uid is treated as supported without running the filter again.
                        if (MusicStateUpdater.this.uidPkgCache.get(uid) != null) {
                            pkgName = MusicStateUpdater.this.uidPkgCache.get(uid);
                            supportPkg = true;
                        } else {
                            pkgName = DeviceUtils.getPackageNameForUid(MusicStateUpdater.this.host.getEngineContext(), uid);
                            supportPkg = MusicAppFilter.isMusicApp(pkgName);
                        }

                        if (supportPkg) {
                            if (MusicStateUpdater.this.uidPkgCache.get(uid) == null) {
                                MusicStateUpdater.this.uidPkgCache.put(uid, pkgName);
                            }
                            // State 1 counts as a start, and any other value removes the package.
                            // Playing stays true if another package remains: with [A, B], B
                            // stopping leaves [A] and still reports playing.
                            if (state == 1) {
                                if (MusicStateUpdater.this.playingPkgs != null && !MusicStateUpdater.this.playingPkgs.contains(pkgName)) {
                                    MusicStateUpdater.this.playingPkgs.add(pkgName);
                                }
                                isPlaying = true;
                            } else {
                                if (MusicStateUpdater.this.playingPkgs != null) {
                                    MusicStateUpdater.this.playingPkgs.remove(pkgName);
                                }

                                if (MusicStateUpdater.this.playingPkgs.size() != 0) {
                                    isPlaying = true;
                                }
                            }
                        } else {
                            // Removing before adding keeps one entry per uid.
                            MusicStateUpdater.this.rejectedUids.remove(strUid);
                            MusicStateUpdater.this.rejectedUids.add(strUid);
                            EngineLog.info("MusicPlayerVariableUpdater", ":onCallback  not not support: " + pkgName);
                        }

                        // Rejected packages also reach this line and post isPlaying false. The
                        // handler then checks again rather than taking that value as it is.
                        MusicStateUpdater.this.notifyStateDelayed(pkgName, isPlaying, isPlaying ? 100 : 200);
                        return null;
                    }

                    EngineLog.error("MusicPlayerVariableUpdater", ":onCallback not STREAM_MUSIC,just return!!!   " + strUid);
                    return null;
                }
            } catch(Exception e) {
                EngineLog.errorWithThrowable("MusicPlayerVariableUpdater", "AudioFeatureCallback error", e);
            }
            return null;
        }
    }
}
