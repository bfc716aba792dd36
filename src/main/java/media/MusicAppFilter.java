/*
 * Decides whether a package name is one of a fixed list of music player apps.
 */
package media;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicAppFilter {

    // package names treated as music players
    private static ArrayList<String> musicPackages= new ArrayList<>(Arrays.asList(
            "com.android.bbkmusic",
            "com.tencent.qqmusic",
            "com.kugou.android",
            "com.kugou.android.support",
            "com.netease.cloudmusic",
            "cn.kuwo.player",
            "cmccwm.mobilemusic",
            "fm.xiami.main",
            "cn.kuwo.tingshu",
            "com.tencent.qqmusiclite",
            "com.tencent.qqmusicpad",
            "cn.kuwo.kwmusichd",
            "com.kugou.android.elder",
            "com.kugou.android.lite",
            "com.tencent.karaoke",
            "com.tencent.blackkey",
            "com.luna.music",
            "cn.wenyu.bodian",
            "com.duomi.android",
            "com.changba",
            "com.ting.mp3.android",
            "com.ximalaya.ting.android",
            "com.spotify.music",
            "com.tencent.ibg.joox",
            "ru.yandex.music",
            "com.google.android.apps.youtube.music",
            "com.bsbportal.music",
            "com.jio.media.jiobeats",
            "com.gaana"
    ));


    /**
     * Matches by exact, case-sensitive string equality against the list, so a name with different
     * case or an extra suffix does not match; e.g. "com.spotify.music" matches and "com.spotify"
     * does not. Null or empty names return false before the lookup.
     */
    public static boolean isMusicApp(String packageName){
        if(TextUtils.isEmpty(packageName))
            return false;
        return musicPackages.contains(packageName);
    }

}
