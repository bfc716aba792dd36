/*
 * Resource loader whose init opens the named zip through getZipFile; the other overrides hand off
 * to ResourceLoader.
 */
package com.zennevo.uiengine.resourceloader;

import android.text.TextUtils;

import app.util.EngineLog;

import java.io.InputStream;

import app.core.EngineWidgetRoot;

public class KeyguardResourceLoader extends ResourceLoader {
    private static final String TAG = "KeyguardResourceLoader";


    public KeyguardResourceLoader(String name, EngineWidgetRoot root) {
        super(name, root);
    }

    @Override
    public InputStream getInputStream(String path, long[] results) {
        return super.getInputStream(path, results);
    }

    @Override
    protected void init(String name) {
        EngineLog.debug(TAG,", init:name is " + name);
        // A null or empty name skips opening, leaving mResourcesZipFile as it was.
        if (!TextUtils.isEmpty(name)) {
            mResourcesZipFile = getZipFile(name);
            EngineLog.debug(TAG,", init:mResourcesZipFile is " + mResourcesZipFile);
        }
    }

    @Override
    protected boolean resourceExists(String resPath) {
        return super.resourceExists(resPath);
    }
}
