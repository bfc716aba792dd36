package com.vivo.videoshortprocess.text;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of one text composition: its overall size, its centre on screen, its bitmap size and the
 * TextToBitmap items drawn into it.
 */
public class CompositionInfo {

    /**
     * is display or not
     */
    public boolean isDisplay = false;

    public boolean isDelete = false;
    /**
     * composition unique id
     */
    public String mCompositionId;

    /**
     * text composition width, pixel count
     */
    public float mCompositionWidth;

    /**
     * text composition height, pixel count
     */
    public float mCompositionHeight;

    /**
     * composition center, pixel count
     */
    public PointF mCenterPoint;

    /**
     * bitmap width, pixel count
     */
    public float mWidth;

    /**
     * bitmap height, pixel count
     */
    public float mHeight;

    /**
     * TextToBitmap list
     */
    public List<TextToBitmap> mTextLists = new ArrayList<TextToBitmap>();


    /**
     * @param compositionId composition's id
     */
    public CompositionInfo(String compositionId) {
        // Only the id is set here. Sizes stay 0 and mCenterPoint stays null until setParam is
        // called.
        this.mCompositionId = compositionId;
    }

    /**
     * Add TextToBitmap
     *
     * @param text Text object
     */
    public void addText(TextToBitmap text) {
        // Null and duplicate entries are accepted, and insertion order is kept.
        mTextLists.add(text);
    }

    /**
     * Set parameters of text composition
     *
     * @param compositionWidth  text composition width, pixel count
     * @param compositionHeight text composition height, pixel count
     * @param centerPoint       need draw at (x,y) of screen
     * @param width             bitmap width, pixel count
     * @param height            bitmap height, pixel count
     */
    public void setParam(float compositionWidth, float compositionHeight, PointF centerPoint, float width, float height) {
        this.mWidth = width;
        this.mHeight = height;
        this.mCompositionWidth = compositionWidth;
        this.mCompositionHeight = compositionHeight;
        // The PointF is kept by reference, so later changes the caller makes to it move this
        // composition.
        this.mCenterPoint = centerPoint;
    }
}
