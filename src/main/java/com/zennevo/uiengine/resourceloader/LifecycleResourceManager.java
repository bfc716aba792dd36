package com.zennevo.uiengine.resourceloader;

import android.os.SystemClock;

/**
 * ResourceManager whose cache follows the lock screen's life: an image older than maxAge is
 * decoded again, and a pause longer than idleLimit drops the whole cache on resume.
 */
public class LifecycleResourceManager extends ResourceManager {
    private final long maxAge;
    private final long idleLimit;
    private long pausedAt;

    public LifecycleResourceManager(ResourceLoader loader, long maxAge, long idleLimit) {
        super(loader);
        this.maxAge = maxAge;
        this.idleLimit = idleLimit;
    }

    @Override
    protected boolean isExpired(long loadTime) {
        return SystemClock.elapsedRealtime() - loadTime > maxAge;
    }

    @Override
    public void pause() {
        pausedAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void resume() {
        if (pausedAt > 0 && SystemClock.elapsedRealtime() - pausedAt > idleLimit) {
            clearCache();
        }
        pausedAt = 0;
    }
}
