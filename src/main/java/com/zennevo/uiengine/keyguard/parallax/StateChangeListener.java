package com.zennevo.uiengine.keyguard.parallax;

/**
 * Host lifecycle callbacks; ZookingSupport passes onPause and onResume to the views in its
 * stateListeners.
 */
public interface StateChangeListener {
    void onPause();
    void onResume();
    void onStart();
    void onStop();
}
