/*
 * JNI entry points into the LockProcess native library, along with plain holder classes for their
 * inputs and outputs. Each native method takes an input holder and an output holder whose public
 * fields are exchanged with the native side, and it returns a long from the native code. The
 * static initializer loads the library when the class is first initialized, so the library must
 * load before any of these methods can be called.
 */
package com.vivo.videoshortprocess;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class LockProcessRenderEngine {
    private static final String TAG = "LockProcessRenderEngine";

    static {
        // If the library cannot be loaded, loadLibrary throws an UnsatisfiedLinkError and class
        // initialization fails.
        System.loadLibrary("LockProcess");
    }

    /**
     * Batch input: every block in coordList is measured against the same srcBmp. The two lists
     * start empty and are never null.
     */
    public static class BatchCalBlockGrayValueInParam {
        public ArrayList<BlockCoordItem> coordList = new ArrayList<>();
        public Bitmap srcBmp;
    }

    /**
     * The batch result collects gray values in an Integer list, so the values are boxed.
     */
    public static class BatchCalBlockGrayValueOutParam {
        public ArrayList<Integer> grayValueList = new ArrayList<>();
    }

    /**
     * A block is given by its upper-left and lower-right corners, each expressed as X and Y ratios
     * rather than pixels.
     */
    public static class BlockCoordItem {
        public float fBlockLowerRightXRatio;
        public float fBlockLowerRightYRatio;
        public float fBlockUpperLeftXRatio;
        public float fBlockUpperLeftYRatio;
    }

    /**
     * Single-block form of BlockCoordItem plus the source bitmap, used by nativeCalBlockGrayValue.
     */
    public static class CalBlockGrayValueInParam {
        public float fBlockLowerRightXRatio;
        public float fBlockLowerRightYRatio;
        public float fBlockUpperLeftXRatio;
        public float fBlockUpperLeftYRatio;
        public Bitmap srcBmp;
    }

    public static class CalBlockGrayValueOutParam {
        public int grayValue;
    }

    public static class PickColorForLockscreenInParam {
        public Bitmap srcBmp;
    }

    public static class PickColorForLockscreenOutParam {
        public int backColor1;
        public int backColor2;
        public int backColor2_1;
        public int backColor2_2;
        public int backColor2_3;
        public int backColor3;
        public int backColor4;
        public int backColor5;
        public int backColor6;
        public int circleColor;
        public int foreColor1;
        public int foreColor2;
        public int foreColor3;
        public int isImageBlackWhiteGray;
    }
    public static native long nativeBatchCalBlockGrayValue(BatchCalBlockGrayValueInParam inParam,BatchCalBlockGrayValueOutParam outParam);

    public static native long nativeCalBlockGrayValue(CalBlockGrayValueInParam calBlockGrayValueInParam,CalBlockGrayValueOutParam calBlockGrayValueOutParam);

    /**
     * backColor2Index is passed through to the native side; LockProcessUtils supplies 0 for it
     * when the caller gives none.
     */
    public static native long nativePickColorForLockscreen(PickColorForLockscreenInParam pickColorForLockscreenInParam,PickColorForLockscreenOutParam pickColorForLockscreenOutParam,int backColor2Index);

    /**
     * Takes the same output holder type that nativePickColorForLockscreen uses, together with an
     * index.
     */
    public static native long nativeSetColorForLockscreen(int backColor2Index,PickColorForLockscreenOutParam pickColorForLockscreenOutParam);

}
