/*
 * Moves touch-trail particles along random cubic Bézier curves, one step per call of
 * updateParticles. On a particle's first step it draws a lifetime (duration) from the view's
 * range. It then picks an end point on a ring of that radius around the start, and two control
 * points near the start and the end. Each later call advances progress by the view's speed, places
 * the particle at progress/duration along the curve, and shrinks its size and remaining. Particles
 * whose size or remaining reach zero are removed from the caller's list. One blurred Paint is
 * shared by every particle.
 */
package particles2;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Point;

import app.util.EngineUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.core.EngineWidgetRoot;
import widget.particle.ParticleView;

public class CurveParticleSystem {

    /**
     * The host is the root against which the view's speed, curveFactor and shrinkSpeed expressions
     * are evaluated on every step.
     */
    EngineWidgetRoot host;

    public CurveParticleSystem(EngineWidgetRoot host) {
        this.host = host;
        initPaint();
    }

    //求三次贝塞尔曲线上点
    private Point bezierPoint(float t, Point p0, Point p1, Point p2, Point p3) {
        float u;
        float tt;
        float uu;
        float uuu;
        float ttt;

        Point p = new Point(0,0);

        // u is the weight left for the start point. At t = 0 the result is p0 and at t = 1 it is
        // p3; t above 1 extrapolates past p3.
        u = 1.0f - t;
        tt = t*t;
        uu = u*u;
        uuu = uu * u;
        ttt = tt * t;

        // Each += narrows the sum back to int, so every term is truncated. At t = 0.5 the weights
        // are 0.125, 0.375, 0.375 and 0.125.
        p.x = (int) (uuu * p0.x); //第一项
        p.y = (int) (uuu * p0.y);

        p.x += 3f * uu * t * p1.x; //第二项(x/y轴)
        p.y += 3f * uu * t * p1.y;

        p.x += 3f * u * tt * p2.x; //第三项(x/y轴)
        p.y += 3f * u * tt * p2.y;

        p.x += ttt * p3.x; //第四项
        p.y += ttt * p3.y;

        return p;
    }

    //按照设置，随机生成
    private int randomOffset(int base, int roll) {
        // nextInt needs a positive bound, so base must be at least 4 when roll is nonzero, and at
        // least 1 otherwise.
        int bound = roll != 0 ? base / 4 : base;
        return random.nextInt(bound);
    }

    // 对半数给出负值序号的功能
    private int randomSign(int x) {
        // Flips the sign with even odds, so ring points land in all four quadrants around the
        // centre.
        return random.nextBoolean() ? x : 0 - x;
    }

    /**
     * A single generator serves every draw: lifetimes, ring offsets, signs and control-point
     * radii.
     */
    private Random random = new Random();

    //在一定范围内，按需求返回点
    private Point randomPointOnRing(int startX, int startY, int maxLength) {
        // nextInt needs a positive bound. With maxLength 1, subX is always 0 and subY is 1, so the
        // point sits one pixel above or below the centre.
        if (maxLength <= 0) maxLength = 1;

        //生成符合半径要求的随机坐标
        int subX = random.nextInt(maxLength);
        // This puts the offset on a circle of radius maxLength, after truncation: maxLength 5 with
        // subX 3 gives subY 4.
        int subY = (int) Math.sqrt(maxLength * maxLength - subX * subX);

        // Example: centre (100, 200), radius 5, subX 3, subY 4 gives one of (103, 204), (97, 204),
        // (103, 196) or (97, 196).
        int endX = startX + randomSign(subX);
        int endY = startY + randomSign(subY);
        return new Point(endX, endY);
    }

    // 粒子系统，逐点渲染
    private Paint paint;

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        // SOLID keeps the filled circle opaque and adds a 5-pixel blurred halo outside it.
        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID)); // 加一个模糊效果
    }

    /**
     * The caller must hold the list's lock, as ParticleView's onDraw does, because touches add
     * particles from another thread.
     */
    public void updateParticles(List<Particle> particles, ParticleView pv) {
        // Without a view there is no range, speed or shrink rate, so the list is left untouched.
        if (pv == null) return;
        Iterator<Particle> iter = particles.iterator();
        Particle particle;
        while (iter.hasNext()) {
            particle = iter.next();

            // With range 320, the base is 80. A nonzero roll (14 of 15 cases) bounds the draw at
            // 20, otherwise at 80, so lifetimes run 1 to 20 or 1 to 80.
            if (particle.duration == 0) { // 每个粒子生命期，只生成一次随机值
                // The +1 keeps duration above 0, so it is drawn once per lifetime and is a
                // non-zero divisor below.
                particle.duration = randomOffset(pv.range / 4,random.nextInt(15))+1;
            }

            // The curve is fixed once, on the first step. zoom is range divided by curveFactor
            // (default 16), so range 320 gives 20 and control points within 19 pixels of their
            // anchors.
            if (particle.progress == 0) { // 初始化 控制点，是往复2次的曲线
                //产生随机点范围，会进一步抑制曲线的曲折程度
                int zoom=(int)(pv.range / EngineUtils.getDoubleFromConfig(pv.curveFactor,host,16));

                particle.startPoint = new Point((int)particle.startX,(int)particle.startY);
                // The end point lies at a distance equal to the lifetime, so short-lived particles
                // also travel less far.
                particle.endPoint = randomPointOnRing(particle.startPoint.x,particle.startPoint.y,(int)particle.duration);

                particle.controlPoint1 = randomPointOnRing(particle.startPoint.x,particle.startPoint.y,random.nextInt(zoom));
                particle.controlPoint2 = randomPointOnRing(particle.endPoint.x,particle.endPoint.y,random.nextInt(zoom));

            }

            // Example: duration 10 and speed 2.5 give progress 2.5, 5, 7.5 and 10, which are t =
            // 0.25, 0.5, 0.75 and 1.
            particle.progress += EngineUtils.getDoubleFromConfig(pv.speed,host ,2.5); // 每调用一次进度前进
            //按进度比例求曲线上的点
            Point position = bezierPoint(particle.progress/particle.duration,particle.startPoint,particle.controlPoint1,particle.controlPoint2,particle.endPoint);

            // The default shrink of 3 takes a default 24-pixel particle to zero in 8 steps, even
            // if its lifetime is longer.
            if (particle.progress <= particle.duration) { // 生命期内，粒子渐消
                float shrink = (float) EngineUtils.getDoubleFromConfig(pv.shrinkSpeed,host,3);
                particle.size -= shrink;
                particle.remaining -= shrink;
            } else if (particle.progress >= particle.duration) { // 生命期尽，及早归零，回收
                particle.progress = 0;
                particle.duration = 0;
                particle.size = 0;
                particle.remaining = 0;
            }

            // The curve point is the top-left corner, so the circle ParticleView draws is centred
            // half a size further right and down.
            particle.bounds.left = position.x;
            particle.bounds.top = position.y;
            particle.bounds.right = position.x + (int) particle.size;
            particle.bounds.bottom = position.y + (int) particle.size;

            // 粒子大小或剩余值归零，回收该粒子
            if (particle.size <= 0 || particle.remaining <= 0) {
                // Removal goes through the iterator because the list is still being walked.
                iter.remove();
            }
        }
    }

    public Paint getPaint() {
        return paint;
    }
}
