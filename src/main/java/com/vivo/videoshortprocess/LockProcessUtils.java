/*
 * Static pass-throughs to LockProcessRenderEngine's native methods, each returning the native long
 * result unchanged so callers do not touch the native class directly. The only logic added here is
 * the default backColor2Index of 0 in the two-argument pickColorForLockscreen.
 */
package com.vivo.videoshortprocess;

public class LockProcessUtils {
    private static final String TAG = "LockProcessUtils";

    public static long batchCalBlockGrayValue(LockProcessRenderEngine.BatchCalBlockGrayValueInParam inParam,LockProcessRenderEngine.BatchCalBlockGrayValueOutParam outParam) {
        return LockProcessRenderEngine.nativeBatchCalBlockGrayValue(inParam,outParam);
    }

    public static long calBlockGrayValue(LockProcessRenderEngine.CalBlockGrayValueInParam inParam,LockProcessRenderEngine.CalBlockGrayValueOutParam outParam) {
        return LockProcessRenderEngine.nativeCalBlockGrayValue(inParam,outParam);
    }

    /**
     * Equivalent to calling the three-argument overload with backColor2Index 0.
     */
    public static long pickColorForLockscreen(LockProcessRenderEngine.PickColorForLockscreenInParam inParam,LockProcessRenderEngine.PickColorForLockscreenOutParam outParam) {
        return LockProcessRenderEngine.nativePickColorForLockscreen(inParam,outParam,0);
    }


    public static long pickColorForLockscreen(LockProcessRenderEngine.PickColorForLockscreenInParam inParam,LockProcessRenderEngine.PickColorForLockscreenOutParam outParam,int backColor2Index) {
        return LockProcessRenderEngine.nativePickColorForLockscreen(inParam,outParam,backColor2Index);
    }

    public static long setColorForLockscreen(int backColor2Index,LockProcessRenderEngine.PickColorForLockscreenOutParam pickColorForLockscreenOutParam) {
        return LockProcessRenderEngine.nativeSetColorForLockscreen(backColor2Index,pickColorForLockscreenOutParam);
    }


}
