/*
 * Declares an engine-style interface for a particle component keyed by a long engine value.
 * Callers prepare it with a surface, then set a bitmap, a location and file input, paint, forward
 * touch down, move and up events, and shut it down. As written every method ignores its arguments
 * and returns 0. ParticlePoint pairs a touch state code with integer coordinates.
 */
package com.vivo.videoshortprocess.particle;

import android.graphics.Bitmap;
import android.view.Surface;

public class NdkJniUtils {
    public long prepare(long engine, int mode, Surface surface, int surfaceWidth, int surfaceHeight, String saveFileDirPath) {
        return 0;
    }

    public int setBitmap(long engine, Bitmap bitmap) {
        return 0;
    }
    public int setShowLocationParams(long engine, int x, int y, int w, int h, int rotation) {
        return 0;
    }
    public int onUpdataIPFFromFile(long engine, String filePath) {
        return 0;
    }
    public int shutDown(long engine) {
        return 0;
    }
    public int onPaint(long engine, int flip) {
        return 0;
    }
    public int onLBtnDown(long engine, int iX, int iY) {
        return 0;
    }
    public int onLBtnUp(long engine, int iX, int iY) {
        return 0;
    }
    public int onMouseMove(long engine, int iX, int iY) {
        return 0;
    }

    /**
     * 粒子组件中的交互属性中的位置点
     */
    public static class ParticlePoint {

        public static final int TOUCH_STATE_DOWN = 1;
        public static final int TOUCH_STATE_MOVE = 2;
        public static final int TOUCH_STATE_UP = 3;

        public int mTouchState;
        public int mX;
        public int mY;

        /**
         * Stores the values as given; touchState is not checked against the three constants.
         */
        public ParticlePoint(int touchState, int x, int y) {
            this.mTouchState = touchState;
            this.mX = x;
            this.mY = y;

        }
    }

}
