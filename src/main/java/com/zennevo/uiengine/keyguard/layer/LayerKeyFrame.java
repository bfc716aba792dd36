/*
 * Pairs a bitmap path with the time in milliseconds when LayerFrame shows it.
 */
package com.zennevo.uiengine.keyguard.layer;

public class LayerKeyFrame {
    String mFrame;
    long mTime;

    public LayerKeyFrame(String frame, long time) {
        mFrame = frame;
        mTime = time;
    }
}
