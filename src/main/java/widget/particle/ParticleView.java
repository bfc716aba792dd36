package widget.particle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.graphics.TouchListener;
import app.util.EngineUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import particles2.Particle;
import particles2.CurveParticleSystem;

/**
 * The finger trail of a ParticleView element: every touch down and move drops a dot at the
 * finger, which wanders off on a random curve and shrinks away (see CurveParticleSystem).
 * Attributes: range, curveFactor, speed, shrinkSpeed, size and color. Touches arrive on the
 * render thread, frames on the main thread.
 */
public class ParticleView extends View implements TouchListener {
    /**
     * Bounds the lifetime and wander of a dot. CurveParticleSystem draws from range / 16 and from
     * range / curveFactor, so it is kept at 16 or more and not below curveFactor.
     */
    public int range;
    public Expression curveFactor;
    public Expression speed;
    public Expression shrinkSpeed;
    private final Expression size;
    private final EngineWidgetRoot root;
    private final CurveParticleSystem system;
    private final List<Particle> particles = new ArrayList<>();

    public ParticleView(Element element, EngineWidgetRoot root) {
        super(root.getEngineContext());
        this.root = root;
        curveFactor = Expression.parse(element.getAttribute("curveFactor"), root);
        speed = Expression.parse(element.getAttribute("speed"), root);
        shrinkSpeed = Expression.parse(element.getAttribute("shrinkSpeed"), root);
        size = Expression.parse(element.getAttribute("size"), root);
        range = (int) EngineUtils.getDoubleFromConfig(Expression.parse(element.getAttribute("range"), root), root, 320);
        range = (int) Math.max(Math.max(range, 16), EngineUtils.getDoubleFromConfig(curveFactor, root, 16));
        system = new CurveParticleSystem(root);
        String color = element.getAttribute("color");
        system.getPaint().setColor(TextUtils.isEmpty(color) ? Color.WHITE : Color.parseColor(color));
    }

    private void addParticle(float x, float y) {
        Particle particle = new Particle();
        particle.startX = x;
        particle.startY = y;
        particle.size = (float) EngineUtils.getDoubleFromConfig(size, root, 24);
        particle.remaining = particle.size;
        particle.bounds = new Rect();
        particle.paint = system.getPaint();
        synchronized (particles) {
            particles.add(particle);
        }
        postInvalidate();
    }

    @Override
    public void onTouchDown(float x, float y) {
        addParticle(x, y);
    }

    @Override
    public void onTouchMove(float x, float y) {
        addParticle(x, y);
    }

    /**
     * Each frame moves and shrinks the dots, drops the spent ones, and asks for another frame
     * while any are left.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (particles) {
            system.updateParticles(particles, this);
            for (Particle particle : particles) {
                Rect bounds = particle.bounds;
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), particle.size / 2f, particle.paint);
            }
            if (!particles.isEmpty()) {
                invalidate();
            }
        }
    }

    public int getParticleCount() {
        synchronized (particles) {
            return particles.size();
        }
    }
}
