package particles2;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public class Particle {

    public Paint paint;
    // 起点，固定项
    public float startX;
    public float startY;
    // 粒子大小
    public float size;
    public float remaining;
    // 生命期时长
    float duration;
    // 时间进度
    float progress;
    public Rect bounds;

    /**
     * Picked by CurveParticleSystem when progress is zero, then kept until the lifetime ends.
     */
    Point startPoint;
    Point endPoint;
    Point controlPoint1;
    Point controlPoint2;

}
