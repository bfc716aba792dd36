package com.zennevo.uiengine.keyguard.parallax;

/**
 * Host lifecycle callbacks; the view registers itself through addHostCallback in its constructor.
 */
public interface StateChangeListener {
    void onPause();
    void onResume();
    void onStart();
    void onStop();
}
