/*
 * Reads one frame source from an XML element: the time attribute is parsed as a long and the frame
 * attribute becomes a LayerKeyFrame built with that time. A missing or non-numeric time throws
 * before the key frame is made, leaving getKeyFrame null and getTime 0, and the error is only
 * logged.
 */
package com.zennevo.uiengine.keyguard.layer;

import app.util.EngineLog;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class Source {

    public static final String TAG = "Layer-Source";
    private EngineWidgetRoot mRoot;
    private LayerKeyFrame mKeyFrame;
    private long mTime = 0;

    public Source(EngineWidgetRoot root, Element element) {
        mRoot = root;
        parseElement(element);
    }

    private void parseElement(Element element) {
        try {
            String keyFrame = element.getAttribute("frame");
            String time = element.getAttribute("time");
            mTime = Long.parseLong(time);
            if (keyFrame != null) {
                mKeyFrame = new LayerKeyFrame(keyFrame, mTime);
            }
        } catch (Throwable e) {
            EngineLog.error(TAG, "parseElement error: " + e.toString());
        }
    }

    public LayerKeyFrame getKeyFrame() {
        return mKeyFrame;
    }

    public long getTime() {
        return mTime;
    }
}
