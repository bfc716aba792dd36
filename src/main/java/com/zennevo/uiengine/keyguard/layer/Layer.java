/*
 * Builds one layer's LayerFrame from an XML element. Attributes give the source, size, position,
 * depth, delay and repeat, and each nested Layer-Source element becomes a Source whose key frame
 * and time feed the frame. Pixel position and size are turned into screen-relative offsets and
 * scales before the frame is made. Parse errors are caught and logged, so a bad element can leave
 * getLayerFrame() returning null, or a frame built from only some of its sources.
 */
package com.zennevo.uiengine.keyguard.layer;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.util.EngineUtils;
import app.util.EngineLog;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Layer {
    public static final String TAG = "Multi-Layer";
    private String mSrc;
    private LayerFrame mLayerFrame;
    private List<Source> mSources = new ArrayList<>();
    private Expression mWidth;
    private Expression mHeight;
    private Expression mX;
    private Expression mY;
    private Expression mZ;
    private float mPosY;
    private float mPosX;
    private boolean mStaticCondition;
    /**
     * mSrcDelayTime and mSrcRepeatTime stay zero unless the delay or repeat attribute is at least
     * 1; see setDelayAndRepeat.
     */
    private long mSrcDelayTime;
    private int mSrcRepeatTime;
    private float mScaleX;
    private float mScaleY;
    EngineWidgetRoot mEngineWidgetRoot;

    public Layer(EngineWidgetRoot root, Element element) {
        mEngineWidgetRoot = root;
        parseElement(element);
    }

    private void calculate() {
    }

    private void parseElement(Element element) {
        try {
            // If parseLayer returns null, setFrameList below throws, the catch logs it, and the
            // layer keeps a null frame.
            mLayerFrame = parseLayer(element);
            parseSource(element);

            ArrayList<LayerKeyFrame> frameList = new ArrayList<>();
            // Starting at 0, the maximum stays 0 when there are no sources or no source has a
            // positive time.
            long srcMaxTime = 0;
            for (Source src : mSources) {
                LayerKeyFrame keyFrame = src.getKeyFrame();
                if (keyFrame != null) {
                    frameList.add(keyFrame);
                }
                if (src.getTime() > srcMaxTime) {
                    srcMaxTime = src.getTime();
                }
            }
            mLayerFrame.setFrameList(frameList);
            mLayerFrame.setSrcMaxTime(srcMaxTime);
        } catch (Exception e) {
            EngineLog.info(TAG, "parseElement error: " +  e);
        }
    }

    private LayerFrame parseLayer(Element element) {
        LayerFrame frame = null;
        try {
            mSrc = element.getAttribute("src");
            mWidth = Expression.parse(element.getAttribute("w"), mEngineWidgetRoot);
            mHeight = Expression.parse(element.getAttribute("h"), mEngineWidgetRoot);
            mX = Expression.parse(element.getAttribute("x"), mEngineWidgetRoot);
            mY = Expression.parse(element.getAttribute("y"), mEngineWidgetRoot);
            mZ = Expression.parse(element.getAttribute("z"), mEngineWidgetRoot);
            mStaticCondition = Boolean.parseBoolean(element.getAttribute("staticCondition"));

            String delay = element.getAttribute("delay");
            String repeat = element.getAttribute("repeat");
            setDelayAndRepeat(delay, repeat);

            if (mSrc != null) {
                // Gives the parsing thread a Looper if it has none, before the LayerFrame is
                // built.
                if (null == Looper.myLooper()) {
                    Looper.prepare();
                }
                // Offset of the layer's centre from the screen centre in half-screen units,
                // matching GL coordinates from -1 to 1: with screen width 1080, w 540 and x 0, the
                // result is (0 - 270) / 540 = -0.5.
                mPosX = (float) ((EngineUtils.getDoubleFromConfig(mX, mEngineWidgetRoot, 0) - (mEngineWidgetRoot.getScreenWidth() - EngineUtils.getDoubleFromConfig(mWidth, mEngineWidgetRoot, 0)) / 2.0) / (mEngineWidgetRoot.getScreenWidth() / 2.0f));
                // Same for Y but negated, since GL's y axis points up: with screen height 2000, h
                // 1000 and y 0, the result is -(0 - 500) / 1000 = 0.5.
                mPosY = (float) (-(EngineUtils.getDoubleFromConfig(mY, mEngineWidgetRoot, 0) - (mEngineWidgetRoot.getScreenHeight() - EngineUtils.getDoubleFromConfig(mHeight, mEngineWidgetRoot, 0)) / 2.0) / (mEngineWidgetRoot.getScreenHeight() / 2.0f));
                // Scale is the layer's share of the screen, e.g. 540 / 1080 = 0.5.
                mScaleX = (float) (EngineUtils.getDoubleFromConfig(mWidth, mEngineWidgetRoot, 0) / mEngineWidgetRoot.getScreenWidth());
                mScaleY = (float) (EngineUtils.getDoubleFromConfig(mHeight, mEngineWidgetRoot, 0) / mEngineWidgetRoot.getScreenHeight());
                frame = new LayerFrame(mEngineWidgetRoot, mSrc, mZ, mSrcDelayTime, mSrcRepeatTime);
                frame.setStaticCondition(mStaticCondition);
                frame.setPosX(mPosX);
                frame.setPosY(mPosY);
                frame.setScaleX(mScaleX);
                frame.setScaleY(mScaleY);
            }
            return frame;
        } catch (Exception e) {
            EngineLog.info(TAG, "parseLayer error: " +  e);
            return null;
        }
    }

    private void parseSource(Element element) {
        try {
            // getElementsByTagName returns all descendants with that tag in document order, not
            // just direct children; an exception from one Source stops the loop but keeps those
            // already added.
            NodeList list = element.getElementsByTagName("Layer-Source");
            if (list != null) {
                int length = list.getLength();
                for (int i = 0; i < length; i++) {
                    Element srcElement = ((Element) list.item(i));
                    Source source = new Source(mEngineWidgetRoot, srcElement);
                    mSources.add(source);
                }
            }
        } catch (Exception e) {
            EngineLog.info(TAG, "parseSource error: " +  e);
        }
    }

    /**
     * Only values of at least 1 are used, and they are truncated, so "2.7" gives 2 and "0.5" keeps
     * 0; text that is not a number throws NumberFormatException, which makes parseLayer return
     * null.
     */
    private void setDelayAndRepeat(String delay, String repeat) {
        EngineLog.error(TAG, "MultiLayerView delay:" + delay);
        if (delay != null && !delay.isEmpty()) {
            if (Double.parseDouble(delay) >= 1.0) {
                mSrcDelayTime = Double.valueOf(delay).longValue();
            }
        }
        if (repeat != null && !repeat.isEmpty()) {
            if (Double.parseDouble(repeat) >= 1.0) {
                mSrcRepeatTime = Double.valueOf(repeat).intValue();
            }
        }
    }

    public LayerFrame getLayerFrame() {
        return mLayerFrame;
    }
}
