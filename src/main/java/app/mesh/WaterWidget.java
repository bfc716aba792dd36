/*
 * Simulates ripples on a grid of heights and draws sourceBitmap warped through a matching vertex
 * mesh, optionally tinting raised cells. A main-looper handler runs two message loops. DROP_STONE
 * raises a random patch and reschedules itself within six seconds. Each drop restarts STEP_WATER,
 * which spreads the heights, moves the mesh and reposts itself every 30 ms while any cell stays
 * positive. When the water settles, a new drop chain is scheduled, and touches add drops at the
 * finger. initMesh sizes the arrays once at construction, while steps and draws re-evaluate the
 * count expressions.
 */
package app.mesh;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.WidgetException;
import app.widget.BaseWidget;
import app.util.EngineLog;

import java.util.Random;

import org.w3c.dom.Element;

public class WaterWidget extends BaseWidget {

    /**
     * Height per mesh vertex, indexed [x][y] with x in 0..mx and y in 0..my; it is swapped with
     * nextHeightField on every step.
     */
    private int[][] heightField;
    /**
     * On entry to a step this holds the generation before the current one; the step overwrites it
     * with the new heights.
     */
    private int[][] nextHeightField;
    /**
     * Depth used to turn a height into a scale: refraction/(refraction-height). With density 2 it
     * is 4800, and a height of 480 scales by about 1.11.
     */
    private float refraction;
    private float halfWidth;
    private float halfHeight;
    private float cellWidth;
    private float cellHeight;
    private float density;

    //from attr
    private Expression torsion;
    private Expression xMeshCount;
    private Expression yMeshCount;

    //mesh
    private float[] origVerts;
    /**
     * Interleaved x,y pairs, row by row, passed to drawBitmapMesh; origVerts keeps the undistorted
     * grid they are reset from.
     */
    private float[] verts;

    private Paint paint = new Paint();

    //for color
    private int colorR;
    private int colorG;

    private int colorB;
    private static final int DROP_STONE = 6000;
    private static final int STEP_WATER = 6001;
    private Random random;
    private boolean useColor;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DROP_STONE:
                    // A random point on the widget with a size from 0 up to 160*density.
                    dropStone(random.nextFloat() * getDisplayWidth(),
                            random.nextFloat() * getDisplayHeight(),
                            (int) (density * 160 * random.nextFloat()));
                    // Rescheduling here keeps one drop chain alive, with a delay between 0 and 6
                    // seconds.
                    sendEmptyMessageDelayed(DROP_STONE, (long) (6000 * random.nextFloat()));
                    break;
                case STEP_WATER:
                    stepWater();
                    break;
            }

        }

    };


    public WaterWidget(Element elem, EngineWidgetRoot api) throws WidgetException {
        super(elem, api);
        density = root.getEngineContext().getResources().getDisplayMetrics().density;
        refraction = 2400 * density;
        random = new Random(System.currentTimeMillis());
        readAttributes(elem);
    }

    /**
     * Drops a "stone" at the given location
     */
    private void dropStone(float x, float y, int size) {
        // Position to cell, e.g. x = 250 with cellWidth 100 gives cx 2.
        int cx = (int) (x / cellWidth);
        int cy = (int) (y / cellHeight);
        if (cx < 0 || cy < 0)
            return;
        // Raises the 3x3 cells around (cx, cy); at the edges only part of them is set
        try {
            int[] column = heightField[cx];
            column[cy] = size;
            int[] nextColumn = heightField[cx + 1];
            nextColumn[cy] = size;
            column[cy + 1] = size;
            nextColumn[cy + 1] = size;
            int[] prevColumn = heightField[cx - 1];
            prevColumn[cy - 1] = size;
            column[cy - 1] = size;
            nextColumn[cy - 1] = size;
            prevColumn[cy] = size;
            prevColumn[cy + 1] = size;
        } catch (Exception e) {
            EngineLog.errorWithThrowable("WaterWallpaper", "dropStone", e);
        }
        // Removing first leaves a single STEP_WATER pending, restarted at once.
        handler.removeMessages(STEP_WATER);
        handler.sendEmptyMessage(STEP_WATER);
    }

    private void touchMove(MotionEvent event) {
        // Pressure enlarges the drop; torsion 1, density 2 and pressure 1 give 20*1*2*1.5 = 60.
        float size = event.getPressure();
        // Divided by the root's X scale, as ButtonWidget does, to reach the drawing coordinates.
        dropStone(event.getX() / root.getScaleX(), event.getY() / root.getScaleX(),
                (int) (20 * evaluateNumber(torsion) * density * ((size / 2) + 1)));
    }

    private void touchUp(MotionEvent event) {
        float size = event.getPressure();
        dropStone(event.getX() / root.getScaleX(), event.getY() / root.getScaleX(),
                (int) (20 * evaluateNumber(torsion) * density * ((size / 2) + 1)));

    }

    /**
     * Allocates (mx+1)*(my+1) vertices and heights; mx = my = 10 gives 121 vertices and 242
     * floats. Cells split the screen size evenly.
     */
    private void initMesh() {
        int mx = (int) evaluateNumber(xMeshCount);
        int my = (int) evaluateNumber(yMeshCount);
        verts = new float[(mx + 1) * (my + 1) * 2];
        origVerts = new float[(mx + 1) * (my + 1) * 2];
        heightField = new int[mx + 1][my + 1];
        nextHeightField = new int[mx + 1][my + 1];
        float screenH = root.getScreenHeight();
        float screenW = root.getScreenWidth();
        halfWidth = screenW / 2;
        halfHeight = screenH / 2;
        cellWidth = screenW / mx;
        cellHeight = screenH / my;
        int index = 0;
        // Rows are filled outer, matching the row-major order drawBitmapMesh reads.
        for (int i = 0; i <= my; i++) {
            float y = i * cellHeight;
            for (int j = 0; j <= mx; j++) {
                origVerts[index] = verts[index] = cellWidth * j;
                origVerts[index + 1] = verts[index + 1] = y;
                index += 2;
            }
        }
    }

    /**
     * Repositions the vertices so that they are refracted.
     */
    private void updateVertices() {
        // Moves interior vertices only; border vertices always stay at origVerts.
        int mx = (int) evaluateNumber(xMeshCount);
        int my = (int) evaluateNumber(yMeshCount);
        int index;
        for (int y = 1; y < my; ++y) {
            // Float index of vertex (1, y); with mx = 10 and y = 1 it is 24.
            index = ((mx + 1) * y + 1) * 2;
            for (int x = 1; x < mx; ++x) {
                int height = heightField[x][y];
                if (height != 0) {
                    // Scale the texture coordinate by an amount that's
                    // related to the slope
                    float reflect = refraction / (refraction - height);
                    verts[index] = (origVerts[index] - halfWidth) * reflect
                            + halfWidth;
                    index++;
                    verts[index] = (origVerts[index] - halfHeight) * reflect
                            + halfHeight;
                    index++;
                } else {
                    verts[index] = origVerts[index];
                    index++;
                    verts[index] = origVerts[index];
                    index++;
                }
            }
        }
    }

    private void readAttributes(Element ele) throws WidgetException {
        if (ele == null) {
            throw new WidgetException("null element or null root");
        }

        xMeshCount = Expression.parse(ele.getAttribute("xmesh"), root);
        yMeshCount = Expression.parse(ele.getAttribute("ymesh"), root);
        torsion = Expression.parse(ele.getAttribute("torsion"), root);
        String colorStr = ele.getAttribute("color");
        try {
            // An empty color attribute leaves tinting off.
            if (!TextUtils.isEmpty(colorStr)) {
                useColor = true;
                int color = Color.parseColor(colorStr);
                colorR = Color.red(color);
                colorG = Color.green(color);
                colorB = Color.blue(color);
            }
        } catch (Exception e) {
            EngineLog.warning("WaterWallpaper", "parser color error : " + e);
        }
        // Built only after xmesh and ymesh are parsed, since the counts size every array.
        initMesh();
    }

    /**
     * The actual simulation bits.
     */
    private void stepWater() {
        // The mesh follows the current heights before the new generation is computed.
        updateVertices();
        boolean active = false;
        int mx = (int) evaluateNumber(xMeshCount);
        int my = (int) evaluateNumber(yMeshCount);
        for (int y = 0; y <= my; y++) {
            for (int x = 0; x <= mx; x++) {
                // Neighbours are clamped at the border, so edge cells reuse themselves.
                int x1 = (x - 1) < 0 ? 0 : (x - 1);
                int x2 = (x + 1) > mx ? mx : (x + 1);
                int y1 = (y - 1) < 0 ? 0 : (y - 1);
                int y2 = (y + 1) > my ? my : (y + 1);
                // Half the sum of four neighbours minus the older height, then damped by 1/64.
                // Neighbours 100,100,0,0 with an older height of 20 give 80, then 79.
                int next = ((heightField[x1][y] + heightField[x2][y]
                        + heightField[x][y1] + heightField[x][y2]) >> 1)
                        - nextHeightField[x][y];
                nextHeightField[x][y] = next - (next >> 6);
                // Zero or negative results are clamped to 0 and count as still; any positive cell
                // keeps the loop running.
                if (nextHeightField[x][y] <= 0) {
                    nextHeightField[x][y] = 0;
                } else {
                    active = true;
                }
            }
        }
        // New heights become current and the old current becomes the older generation for the next
        // step.
        int[][] temp = heightField;
        heightField = nextHeightField;
        nextHeightField = temp;
        if (active) {
            handler.sendEmptyMessageDelayed(STEP_WATER, 30);
        } else {
            // Replaces the drop that is still pending, so one chain of drops runs.
            handler.removeMessages(DROP_STONE);
            handler.sendEmptyMessageDelayed(DROP_STONE, (long) (random.nextFloat() * 2000));
        }
    }

    @Override
    public void onAttach() {
        // Starts the drop chain within 0 to 2 seconds.
        handler.sendEmptyMessageDelayed(DROP_STONE, (long) (random.nextFloat() * 2000));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move and up events add drops; returning false leaves the event unconsumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                touchUp(event);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void draw(Canvas c) {
        // The counts must match those initMesh used, since verts was sized from them.
        int mx = (int) evaluateNumber(xMeshCount);
        int my = (int) evaluateNumber(yMeshCount);
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            c.drawBitmapMesh(sourceBitmap, mx, my, verts, 0, null, 0, null);
            if (useColor) {
                for (int y = 1; y < my; ++y) {
                    for (int x = 1; x < mx; ++x) {
                        int height = heightField[x][y];
                        if (height > 0) {
                            // Alpha is the height divided by 64, so a height of 640 tints at alpha
                            // 10.
                            paint.setColor(Color.argb(height >> 6, colorR, colorG, colorB));
                            float xx = cellWidth * x;
                            float yy = cellHeight * y;
                            c.drawRect(xx, yy, xx + cellWidth, yy + cellHeight, paint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drops every pending stone and step message, then starts one new chain of drops.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(DROP_STONE, (long) (random.nextFloat() * 2000));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears both loops, so nothing steps or drops while stopped until onStart.
        handler.removeCallbacksAndMessages(null);
    }
}
