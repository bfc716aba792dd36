/*
 * Strokes a shared, named path with a sweep gradient that has one highlight band, and turns that
 * band a little on each frame so it runs around the outline. The constructor reads the path's
 * transform and looks up the PathParser registered under pathname. It then registers this widget
 * as that parser's bounds listener and builds the stroke paint and shader. updatePath asks the
 * parser for a transformed copy, and the parser reports the copy's bounds back through
 * onBoundsChanged, which moves the gradient centre to match. onDraw shifts the canvas, strokes the
 * path and advances the rotation.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;

import app.core.EngineWidgetRoot;
import app.widget.BaseWidget;
import app.expr.Expression;
import app.util.EngineLog;

import org.w3c.dom.Element;

public class MarqueeWidget extends BaseWidget implements PathParser.BoundsListener{
	protected app.expr.Expression rotate;

	private float centerY;

	private float centerX;

	protected app.expr.Expression scaleY;

	/**
	 * Shader local matrix, kept across frames so each onDraw adds its rotation to the ones before;
	 * null until setupShader has run.
	 */
	private Matrix matrix;

	protected app.expr.Expression scaleX;

	protected app.expr.Expression translateY;

	protected app.expr.Expression translateX;

	protected String pathName;

	protected String color;

	private app.expr.Expression weight;

	private String marqueeColor;

	private Expression marqueePos;

	private SweepGradient shader;

	private app.expr.Expression deltaAngle;

	private app.expr.Expression showTime;

	protected Path path;

	protected Paint paint;
	
	/**
	 * Bounds of the last path built, first measured at load and later replaced by onBoundsChanged;
	 * onDraw aligns the path by their left and top.
	 */
	private RectF bounds=new RectF();

	public MarqueeWidget(Element node, EngineWidgetRoot root)
			throws WidgetException {
		super(node, root);
		paint = new Paint();
		paint.setAntiAlias(true);
		loadMarquee(node);
	}

	private void loadMarquee(Element node) {
		try {
			loadPath(node);
			// With no parser registered under pathname, nothing below runs, so shader and matrix
			// stay null and onDraw does no rotation.
			if (pathName == null
					|| (!root.getPathUtilParser().pathUtils.containsKey(pathName)))
				return;
			// Registration comes after loadPath, so the updatePath call inside it notifies no
			// listener; the first bounds come from computeBounds below.
			if(name!=null)
			root.getPathUtilParser().pathUtils.get(pathName).listeners.put(name,
					this);
			EngineLog.debug("Marquee", "Pathname:" + pathName);
			showTime = Expression.parse(node.getAttribute("showTime"), root);
			deltaAngle = Expression
					.parse(node.getAttribute("deltaAngle"), root);
			color = node.getAttribute("color");
			marqueeColor = node.getAttribute("marqueeColor");
			marqueePos = Expression.parse(node.getAttribute("marqueePos"), root);
			path.computeBounds(bounds, true);
			centerX = (bounds.left + bounds.right) / 2;
			centerY = (bounds.top + bounds.bottom) / 2;
			weight =  Expression.parse(node.getAttribute("weight"), root);
			// setupShader reads centerX and centerY, so it must follow the centre computation. A
			// colour string Color.parseColor rejects makes it throw, and the catch leaves shader
			// unset.
			setupShader();
		} catch (Exception e) {
			EngineLog.warning("Marquee", "load error : " + e);
		}
	}

	@Override
	public void onBoundsChanged(RectF bound) {
		bounds=bound;
		float newX=(bound.left + bound.right) / 2,newY=(bound.top + bound.bottom) / 2;
		if(matrix!=null&&shader!=null)
		{
			// Only the change in centre is applied, because matrix already holds every rotation so
			// far; a centre moving from (100,100) to (130,90) post-translates by (30,-10).
			matrix.postTranslate(newX-centerX, newY-centerY);
			centerX=newX;
			centerY=newY;
		}
	    root.updateFrameLoop();	
	}

	public void loadPath(Element node) {
		if ((pathName = node.getAttribute("pathname")) == null
				|| !root.getPathUtilParser().pathUtils.containsKey(pathName)) {
			return;
		}
		path = new Path();
		translateX = Expression.parse(node.getAttribute("translateX"), root);
		translateY = Expression.parse(node.getAttribute("translateY"), root);
		scaleX = Expression.parse(node.getAttribute("scaleX"), root);
		scaleY = Expression.parse(node.getAttribute("scaleY"), root);
		rotate = Expression.parse(node.getAttribute("rotate"), root);
		updatePath();
	}

	public void setupShader() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth((float)evaluate(weight));
		// Stops 0, marqueePos and 1 put marqueeColor at that fraction of the sweep and color at
		// both ends, so the ends meet without a seam; marqueePos 0.5 puts the highlight half a
		// turn from the start.
		shader = new SweepGradient(centerX, centerY,
				new int[] { Color.parseColor(color),
						Color.parseColor(marqueeColor),
						Color.parseColor(color) }, new float[] { 0,
						(float) evaluate(marqueePos), 1 });
		paint.setShader(shader);
		matrix = new Matrix();
		shader.getLocalMatrix(matrix);
	}

	public void updatePath() {
		try {
			PathParser parser = root.getPathUtilParser().pathUtils.get(pathName);
			// All four scale and translate values are multiplied by the root's Y scale, while
			// rotate is passed unscaled. Passing name makes the parser call onBoundsChanged on
			// this widget before path.set runs.
			path.set(parser.getPath(
					root.getScaleY() * (float) evaluate(scaleX), root.getScaleY()
							* (float) evaluate(scaleY), root.getScaleY()
							* (float) evaluate(translateX), root.getScaleY()
							* (float) evaluate(translateY),
					(float) (evaluate(rotate)), name));

		} catch (Exception e) {
			EngineLog.errorWithThrowable("Marquee", "setPath", e);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		try {
			// Shifting by minus (left minus half the stroke) puts the stroke's outer edge at the
			// origin; left 40 with weight 6 shifts by -37. The translate after drawing undoes it.
			canvas.translate(-(float)(bounds.left-evaluate(weight) / 2), -(float)(bounds.top-evaluate(weight) / 2));
		canvas.drawPath(path, paint);
			canvas.translate((bounds.left-(float)(evaluate(weight) / 2)), (bounds.top-(float)(evaluate(weight) / 2)));
		// spin the gradient a little further on every frame
		if(matrix!=null&&shader!=null)
		{
			// preRotate builds on the stored matrix about the current centre, so deltaAngle 5
			// makes a full turn every 72 frames.
			matrix.preRotate((float)evaluate(deltaAngle),centerX, centerY);
		shader.setLocalMatrix(matrix);
		}
		} catch (Throwable e) {
		
		}

	}

}
