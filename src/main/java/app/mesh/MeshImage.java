/*
 * Draws a bitmap warped through a grid of mesh vertices and moves those vertices by rotation,
 * scaling, translation, a running sine wave, touch drags and device shakes, plus an alpha fade of
 * the paint. The constructor reads the mesh size and its child animation tags. initMeshData builds
 * a row-major grid in basePoints and copies it into displayPoints; each motion rewrites
 * displayPoints from basePoints, and render passes displayPoints to drawBitmapMesh. Each parser
 * builds its ValueAnimator at once into a shared list, which shakes and touch releases start
 * together and touches, pauses and destroy end. Rotate, Scale and Translation share one set of
 * motion expressions, so each animator keeps the timing of its own tag, while the no-move limits
 * are read again at every update.
 */
package app.mesh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import java.util.function.Function;
import app.ui.WidgetException;
import app.widget.BaseWidget;
import app.util.EngineLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

	/**
	 * Center mesh point 
	 * 
	 * Can be set by center_point 
	 * 
	 * One dimension array of mesh point coordinates
	 * 
	 *        x = width / columns * column;
	 *        y = height / rows * row;
	 */
public class MeshImage extends BaseWidget implements SensorEventListener{	
	/**
	 * Displacement that the translation animator multiplies by its animated value to get offsetX
	 * and offsetY. A touch release sets it to the center vertex's current shift; a shake sets it
	 * to the absolute accelerometer readings.
	 */
	private float swipeDeltaX;
	private float swipeDeltaY;
	/**
	 * Grid cell counts along x and y; the grid has one more vertex than cells on each axis.
	 */
	private Expression meshColumns;
	private Expression meshRows;
	
	/**
	 * Parsed from center_point and evaluated only once, in parseMesh, into centerIndex.
	 */
	private Expression centerPoint;

	/**
	 * mesh total point number(meshRows+1)*(meshColumes+1)
	 */
	private int vertexCount;
	/**
	 * One-based number of the vertex that rotation, scale and translation measure from, so its x
	 * is basePoints[centerIndex*2-2] and its y is basePoints[centerIndex*2-1].
	 */
	private int centerIndex;

	//display mesh point coordinate, 
	//array length will be 2*vertexCount
	private float[] displayPoints;//values in render(...)
	//static mesh point coordinate
	//array length will be 2*vertexCount
	private float[] basePoints;

	/**
	 * Scratch buffer for applyScale, the same length as basePoints, holding each vertex's shift
	 * toward the center.
	 */
	private float[] scaleOffsets;

	//offset mesh point coordinate
	private float offsetX = 0;
	/**
	 * Current shift of the movable vertices; touch drags add to it and the translation animator
	 * overwrites it.
	 */
	private float offsetY = 0;
	/**
	 * Pointer position of the last handled event, not only of the down; each move reads it for its
	 * delta and then replaces it.
	 */
	private float touchDownX;
	private float touchDownY;
	
	/**
	 * image global pos x, y
	 */
	private float originX;
	/**
	 * The widget's left and top, taken in initMeshData. render translates the canvas by them
	 * because mesh points are local, and the touch hit tests compare raw event coordinates against
	 * them.
	 */
	private float originY;
	
	//rotate, scale and translate
	private Expression motionDuration;
	/**
	 * Shared by the Rotate, Scale and Translation tags. Each parser overwrites these and then
	 * creates its animator at once, so every animator reads the values of its own tag.
	 */
	private Expression motionRepeat;
	private Expression motionDelay;
	private Expression motionFactor;
	/**
	 * Keyframes from the last motion tag parsed; left as they were when that tag's values
	 * attribute is empty.
	 */
	private float[] motionValues;
	
	//alpha
	private Expression alphaDuration;
	private Expression alphaRepeat;
	private Expression alphaDelay;
	/**
	 * Keyframe opacities from 0 to 1, later scaled to a paint alpha from 0 to 255.
	 */
	private float[] alphaValues;
	
	/**
	 * translate flag
	 */
	private boolean translateEnabled = false;

	/**
	 * translate max distance x and y
	 */
	private Expression maxMoveX;
	/**
	 * Limits on the size of offsetX and offsetY; past a limit, applyTranslation stops moving that
	 * axis. A value of 0 means no limit.
	 */
	private Expression maxMoveY;
	
	/**
	 * Vertices farther than these from the center on either axis keep their base position during
	 * rotation and translation. Both Rotate and Translation set them, and they are read at each
	 * update, so the tag parsed last sets them for both motions.
	 */
	private Expression noMoveX;
	private Expression noMoveY;
	
	/**
	 * Set by a SinMotion tag. It makes render advance the wave and request another frame on every
	 * draw.
	 */
	private boolean sinEnabled = false;
	private Expression sinAmplitude;
	private Expression sinFactor;
	/**
	 * Running phase in radians, increased by the sinFactor value on each applySinMotion call.
	 */
	private float sinPhase;
	
	/**
	 * Animators in tag order. An entry is null when its tag has fewer than 2 or more than 5
	 * keyframes. All entries are played together in one AnimatorSet.
	 */
	private List<Animator> animators = new ArrayList<Animator>();

	private boolean sensorEnabled;
	private SensorManager sensorManager;
	/**
	 * Maps child tag names to their parsers; it must be filled before parseAnimations looks tags
	 * up.
	 */
	private HashMap<String, Function<Element, Void>> tagHandlers;

	/**
	 * The order matters: registerTagHandlers must run before parseMesh, because parseMesh ends in
	 * parseAnimations, which reads tagHandlers.
	 */
	public MeshImage(Element node, EngineWidgetRoot root) throws WidgetException {
		super(node, root);
		//init paint
		this.initPaint();
		//register callback
		this.registerTagHandlers();
		//parse mesh and animations
		this.parseMesh(node);
	}
	
	/**
	 * Fades through two to five alphaValues keyframes and returns null for any other count.
	 * Duration, repeat and delay are evaluated here, once, and are not read again.
	 */
	private ValueAnimator createAlphaAnimator(){
		ValueAnimator alphaAnimator = null;
		if (alphaValues.length == 2) {//two values
			alphaAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1]);
		} else if (alphaValues.length == 3) {//three values
			alphaAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2]);
		} else if (alphaValues.length == 4) {//four values
			alphaAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2], alphaValues[3]);
		} else if (alphaValues.length == 5) {//five values
			alphaAnimator = ValueAnimator.ofFloat(alphaValues[0], alphaValues[1], alphaValues[2], alphaValues[3], alphaValues[4]);
		} else {
			return null;
		}
        alphaAnimator.setDuration((long)evaluate(alphaDuration));
        alphaAnimator.setRepeatCount((int)evaluate(alphaRepeat));
        alphaAnimator.setStartDelay((long)evaluate(alphaDelay));
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = Float.parseFloat(animation.getAnimatedValue().toString());
                // Maps opacity 0..1 to a paint alpha; for example, 0.5 gives (int)127.5 = 127.
                int alpha = (int)(ratio * 255);
                paint.setAlpha(alpha);
                root.updateFrameLoop();
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
        	@Override
        	public void onAnimationStart(Animator animation) {
        		 super.onAnimationStart(animation);
        	}
        	@Override
        	public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Pins the paint to the last keyframe so the final opacity stays after the fade,
				// including when endAnimators ends it early.
				paint.setAlpha((int)(alphaValues[alphaValues.length -1]*255));
				root.updateFrameLoop();
			}
        });
		return alphaAnimator;		
	}
	
	/**
	 * Animates an angle in degrees through the motion keyframes. Each update recomputes
	 * displayPoints from basePoints, so earlier frames leave nothing behind.
	 */
	private ValueAnimator createRotateAnimator(){
		ValueAnimator rotateAnimator =null;
        if (motionValues.length == 2) {//two values
        	rotateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {//three values
        	rotateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {//four values
            rotateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {//five values
            rotateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        rotateAnimator.setDuration((long)evaluate(motionDuration));
        rotateAnimator.setRepeatCount((int)evaluate(motionRepeat));
        rotateAnimator.setStartDelay((long)evaluate(motionDelay));
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        	@Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                applyRotation(value);
            }
        });
		return rotateAnimator;		
	}
	
	/**
	 * Keyframes are scale factors: 1 leaves vertices at their base positions and 0 pulls every
	 * vertex onto the center vertex. The motion eases in and out.
	 */
	private ValueAnimator createScaleAnimator(){
		ValueAnimator scaleAnimator = null;
        if (motionValues.length == 2) {//two values
        	scaleAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {//three values
        	scaleAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {//four values
            scaleAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {//five values
            scaleAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        scaleAnimator.setDuration((long)evaluate(motionDuration));
        scaleAnimator.setRepeatCount((int)evaluate(motionRepeat));
        scaleAnimator.setStartDelay((long)evaluate(motionDelay));
        scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                applyScale(value);
            }
        });
		return scaleAnimator;		
	}
	
	/**
	 * The keyframes multiply swipeDeltaX and swipeDeltaY, so values "1,0" run from the current
	 * displacement back to rest. motionFactor sets the overshoot tension, which carries the value
	 * past the last keyframe before it settles.
	 */
	private ValueAnimator createTranslateAnimator(){
		ValueAnimator translateAnimator =null;
        if (motionValues.length == 2) {//two values
        	translateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1]);
        } else if (motionValues.length == 3) {//three values
        	translateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2]);
        } else if (motionValues.length == 4) {//four values
        	translateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3]);
        } else if (motionValues.length == 5) {//five values
        	translateAnimator = ValueAnimator.ofFloat(motionValues[0], motionValues[1], motionValues[2], motionValues[3], motionValues[4]);
        } else {
            return null;
        }
        translateAnimator.setDuration((int)evaluate(motionDuration));
        OvershootInterpolator interpolator = new OvershootInterpolator((float)evaluate(motionFactor));
        translateAnimator.setRepeatCount((int)evaluate(motionRepeat));
        translateAnimator.setStartDelay((int)evaluate(motionDelay));
        translateAnimator.setInterpolator(interpolator);
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = Float.parseFloat(animation.getAnimatedValue().toString());
                // For example, swipeDeltaX 30 at animated value 0.5 gives offsetX 15.
                offsetX = swipeDeltaX * value;
                offsetY = swipeDeltaY * value;
                applyTranslation();
            }
        });
		return translateAnimator;		
	}
	
	/**
	 * Ends only the animators that are running and skips null entries. Ending a ValueAnimator
	 * jumps it to its final value and fires its end listeners.
	 */
	private void endAnimators(){
        if (animators.size() > 0) {
            for (Animator a : animators) {
                if (a != null && a.isRunning()) {
                    a.end();
                }
            }
        }
	}
	
	/**
	 * A result of 0 becomes Double.MAX_VALUE, so every vertex passes the limit test; any other
	 * value, negative included, is used as it is.
	 */
	private double getDistanceLimit(Expression expression) {
        double r = evaluate(expression);
        return r == 0.0 ? Double.MAX_VALUE : r;
	}
	
	private void initPaint(){
		//init widget 
		paint = new Paint();
		paint.setAntiAlias(true); 
		paint.setDither(true);
		// Touches reach this widget through root rather than through a view of its own, so
		// TouchListener does its own hit test against originX and originY.
		root.addTouchListener(new TouchListener());
	}
	
	/**
	 * register tag callbacks
	 */
	private void registerTagHandlers() {
		// Unknown tag names have no entry here, so parseAnimations skips them.
		tagHandlers = new HashMap<String, Function<Element, Void>>();
        tagHandlers.put("Translation", new Function<Element, Void>() {
			@Override
			public Void apply(Element node) {
				parseTranslation(node);
				return null;
			}
        	
        });
        tagHandlers.put("Scale", new Function<Element, Void>() {
			@Override
			public Void apply(Element node) {
				parseScale(node);
				return null;
			}
        	
        });
        tagHandlers.put("Rotate", new Function<Element, Void>() {
			@Override
			public Void apply(Element node) {
				parseRotate(node);
				return null;
			}
        	
        });
        tagHandlers.put("Alpha", new Function<Element, Void>() {
			@Override
			public Void apply(Element node) {
				parseAlpha(node);
				return null;
			}
        	
        });
        tagHandlers.put("SinMotion", new Function<Element, Void>() {
			@Override
			public Void apply(Element node) {
				parseSinMotion(node);
				return null;
			}
        	
        });
	}
	
    /**
     * Keeps the manager so that onPause, onResume and destroy can unregister and register the same
     * listener again.
     */
    private void registerSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager)root.getEngineContext().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The null check stops reset, which calls initMeshData again, from registering the
            // listener a second time.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }
	
	/**
	 * Appends its animator at once. If values is empty, alphaValues keeps its earlier array.
	 */
	private void parseAlpha(Element alphaNode) {
		alphaDuration = Expression.parse(alphaNode.getAttribute("duration"), root);
		alphaRepeat = Expression.parse(alphaNode.getAttribute("repeat"), root);
		alphaDelay = Expression.parse(alphaNode.getAttribute("delay"), root);
		
		String alphaValuesAttr = alphaNode.getAttribute("values");
		if(!TextUtils.isEmpty(alphaValuesAttr)){
			// Comma-separated floats; for example, "0,1,0" gives three keyframes.
			String[] alphaValueStrs = alphaValuesAttr.split(",");
			alphaValues = new float[alphaValueStrs.length];
			for (int i = 0; i < alphaValueStrs.length; i++) {
				alphaValues[i] = Float.parseFloat(alphaValueStrs[i]);
			}
		}
				
        animators.add(createAlphaAnimator());
		
	}

	/**
	 * parse animation child nodes
	 */
	private void parseAnimations(Element animationsNode) {
		// Cleared first, so parsing again does not keep earlier animators.
		animators.clear();

		// Reads only the direct element children of the node it is given; text and comment nodes
		// are skipped.
		NodeList nl = animationsNode.getChildNodes();
		int childCount = nl.getLength();
		for (int j = 0; j < childCount; j++) {
			Node node = nl.item(j);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				Element childNode = (Element) node;
				Function<Element, Void> callback = tagHandlers
						.get(childNode.getTagName());
				if (callback != null) {
					callback.apply(childNode);
				}
			}
		}
	}
	
	private void parseRotate(Element rotateNode) {
		motionDuration = Expression.parse(rotateNode.getAttribute("duration"), root);
		motionRepeat = Expression.parse(rotateNode.getAttribute("repeat"), root);
		motionDelay = Expression.parse(rotateNode.getAttribute("delay"), root);
		
		String motionValuesAttr = rotateNode.getAttribute("values");
		if(!TextUtils.isEmpty(motionValuesAttr)){
			String[] motionValueStrs = motionValuesAttr.split(",");
			motionValues = new float[motionValueStrs.length];
			for (int i = 0; i < motionValueStrs.length; i++) {
				motionValues[i] = Float.parseFloat(motionValueStrs[i]);
			}
		}

		// These overwrite any limits set by an earlier Translation tag.
		noMoveX = Expression.parse(rotateNode.getAttribute("no_move_distance_x"), root);
		noMoveY = Expression.parse(rotateNode.getAttribute("no_move_distance_y"), root);
		
        animators.add(createRotateAnimator());
	}
	
	private void parseScale(Element scaleNode) {
		motionDuration = Expression.parse(scaleNode.getAttribute("duration"), root);
		motionRepeat = Expression.parse(scaleNode.getAttribute("repeat"), root);
		motionDelay = Expression.parse(scaleNode.getAttribute("delay"), root);
		
		String motionValuesAttr = scaleNode.getAttribute("values");
		if(!TextUtils.isEmpty(motionValuesAttr)){
			String[] motionValueStrs = motionValuesAttr.split(",");
			motionValues = new float[motionValueStrs.length];
			for (int i = 0; i < motionValueStrs.length; i++) {
				motionValues[i] = Float.parseFloat(motionValueStrs[i]);
			}
		}
		animators.add(createScaleAnimator());
	}
	
	/**
	 * Creates no animator; render drives the wave on each frame.
	 */
	private void parseSinMotion(Element sinNode) {
		sinEnabled = true;
		sinAmplitude = Expression.parse(sinNode.getAttribute("a"), root);
		sinFactor = Expression.parse(sinNode.getAttribute("factor_k"), root);
	}
	
	private void parseTranslation(Element translateNode) {
		// This flag also lets shakes set the swipe deltas and lets touch drags move vertices.
		translateEnabled = true;
		motionDuration = Expression.parse(translateNode.getAttribute("duration"), root);
		motionRepeat = Expression.parse(translateNode.getAttribute("repeat"), root);
		motionDelay = Expression.parse(translateNode.getAttribute("delay"), root);
		motionFactor = Expression.parse(translateNode.getAttribute("factor"), root);
		
		String motionValuesAttr = translateNode.getAttribute("values");
		if(!TextUtils.isEmpty(motionValuesAttr)){
			String[] motionValueStrs = motionValuesAttr.split(",");
			motionValues = new float[motionValueStrs.length];
			for (int i = 0; i < motionValueStrs.length; i++) {
				motionValues[i] = Float.parseFloat(motionValueStrs[i]);
			}
		}

		maxMoveX = Expression.parse(translateNode.getAttribute("max_distance_x"), root);
		maxMoveY = Expression.parse(translateNode.getAttribute("max_distance_y"), root);
		noMoveX = Expression.parse(translateNode.getAttribute("no_move_distance_x"), root);
		noMoveY = Expression.parse(translateNode.getAttribute("no_move_distance_y"), root);
		
        animators.add(createTranslateAnimator());
	}
	
	/**
	 * parse mesh="columns,rows", center_point and sensor attributes
	 */
	private void parseMesh(Element meshNode) {

		//parse mesh points
		String meshAttr = meshNode.getAttribute("mesh");

		// The attribute must hold at least two comma-separated expressions: columns first, then
		// rows.
		String[] meshArray = meshAttr.split(",");
		meshColumns = Expression.parse(meshArray[0] , root);
		meshRows = Expression.parse(meshArray[1] , root);

		//parse center point
		String centerPointAttr = meshNode.getAttribute("center_point");
        if (!TextUtils.isEmpty(centerPointAttr)){
			centerPoint = Expression.parse(centerPointAttr , root);
			// The value is a one-based vertex number, as applyRotation, applyScale and
			// applyTranslation expect.
			centerIndex =(int) evaluate(centerPoint);

        }else{//middle position
			// The default picks the middle vertex. For a 4 by 4 mesh, 25 / 2 + 0.5 = 13, which is
			// array vertex 12, the middle of 0..24.
			centerIndex =(int) ((evaluate(meshColumns)+1) * (evaluate(meshRows)+1) / 2 + 0.5);
        }
		
        //sensor enabled
		sensorEnabled = "true".equals(meshNode.getAttribute("sensor"));

		//parse mesh
        initMeshData();
		
		//parse animations
		this.parseAnimations(meshNode);
	}
	
	/**
	 * Offsets of each vertex from the center vertex are rotated and then placed around the middle
	 * of the widget. For example, at 90 degrees a vertex 10 px right of center (x=10, y=0) gets x'
	 * = 0 and y' = -10, so it is drawn at (w/2, h/2+10): the rotation turns clockwise on screen.
	 */
	private void applyRotation(float value){
		try {
			for (int i = 0; i < vertexCount * 2; i+=2) {
				// Right of center gives positive x, and above center gives positive y, because y
				// is measured as center minus point.
				float x = basePoints[i] - basePoints[centerIndex*2-2];
				float y = basePoints[centerIndex*2-1] - basePoints[i+1];
				double angle = Math.toRadians(value);
				// Vertices beyond the no-move limits are reset to their base positions rather than
				// left where an earlier frame put them.
				if (Math.abs(x) > this.getDistanceLimit(noMoveX)) {
					displayPoints[i] = basePoints[i];
					displayPoints[i+1] = basePoints[i+1];
					continue;
				}
				if (Math.abs(y) > this.getDistanceLimit(noMoveY)) {
					displayPoints[i] = basePoints[i];
					displayPoints[i+1] = basePoints[i+1];
					continue;
				}
				
				// Offsets from the center, with y pointing up, are rotated by value degrees and
				// then placed around the middle of the widget.
				displayPoints[i] = getWidth() / 2.0F + ((float) Math.cos(angle) * x + (float) Math.sin(angle) * y);
				displayPoints[i+1] = getHeight() / 2.0F - ((float) Math.cos(angle) * y - (float) Math.sin(angle) * x);
			}
			// Asks root for another frame so the new positions are drawn.
			root.updateFrameLoop();
		} catch (Exception e) {
			EngineLog.errorWithThrowable("MeshImage", "rotateMotion", e);
		}
	}
	
	/**
	 * Each vertex moves toward the center by (1 - value) of its distance. For example, with center
	 * x 200, vertex x 100 and value 0.5, the shift is 100 * 0.5 = 50, so the vertex is drawn at
	 * 150.
	 */
	private void applyScale(float value) {
		try{
			for (int i = 0; i < vertexCount * 2; i+=2) {
				float x = basePoints[centerIndex*2-2] - basePoints[i] ;
				float y = basePoints[centerIndex*2-1] - basePoints[i+1] ;
				scaleOffsets[i]= x * (1-value);
				scaleOffsets[i+1] = y * (1-value);
			}
			// The shifts are all worked out first and then applied in this second pass.
			for (int i = 0; i < vertexCount * 2; i+=2) {
				displayPoints[i] = basePoints[i] + scaleOffsets[i];
				displayPoints[i+1] = basePoints[i+1] + scaleOffsets[i+1];
			}
			root.updateFrameLoop();
		} catch (Exception e) {
			EngineLog.errorWithThrowable("MeshImage", "scaleMotion", e);
		}
	}
	
	/**
	 * Replaces only y; x keeps whatever the last motion or initMeshData put there.
	 */
	private void applySinMotion() {
		try {
			float ym = 0;
			for (int i = 0; i < vertexCount * 2; i+=2) {
				displayPoints[i] += 0;
				// The angle grows by 2π every meshColumns vertices in array order. For example,
				// with 4 columns, vertex 2 is at π plus the phase.
				ym = (float) (evaluate(sinAmplitude) * (float)Math.sin( ((i/2)/evaluate(meshColumns)) * 2 * Math.PI + sinPhase));
				displayPoints[i+1] = basePoints[i+1] + ym;
			}
			// Advancing the phase on each call makes the wave travel from frame to frame.
			sinPhase = (float)(sinPhase + evaluate(sinFactor));
		} catch (Exception e) {
			EngineLog.errorWithThrowable("MeshImage", "sinMotion", e);
		}
	}
	
	/**
	 * Translation Motion
	 */
	private void applyTranslation() {
		// Only vertices within the no-move limits of the center move, each by the shared offset.
		try {
            for (int i = 0; i < vertexCount * 2; i+=2) {
                float x = basePoints[centerIndex*2-2] - basePoints[i];
                float y = basePoints[centerIndex*2-1] - basePoints[i+1];
                float distanceHorizontal = Math.abs(x);
                float distanceVertical = Math.abs(y);

                if (distanceHorizontal > getDistanceLimit(noMoveX)) {
                    displayPoints[i] = basePoints[i];
                    displayPoints[i+1] = basePoints[i+1];
                    continue;
                }
                if (distanceVertical > getDistanceLimit(noMoveY)) {
                    displayPoints[i] = basePoints[i];
                    displayPoints[i+1] = basePoints[i+1];
                    continue;
                }
                
                // Once an offset exceeds its limit, that axis is not rewritten, so the vertex
                // stays where it was last drawn.
                if (Math.abs(offsetX) <= this.getDistanceLimit(maxMoveX)) {
                	displayPoints[i] = basePoints[i] + offsetX ;
				}
                if (Math.abs(offsetY) <= this.getDistanceLimit(maxMoveY)) {
                	displayPoints[i+1] = basePoints[i+1] + offsetY ;
				}
            }
            root.updateFrameLoop();
		} catch (Exception e) {
			EngineLog.errorWithThrowable("MeshImage", "translateMotion", e);
		}
	}	
	
	@Override
	public void render(Canvas canvas) {
		//advance sine wave
		if(sinEnabled){
			// Runs before drawing so this frame shows the advanced wave.
			applySinMotion();
		}
		imageSource.update(runtimeFlags.getImageSource());
		Bitmap bitmap = this.image;
		if(bitmap == null || bitmap.isRecycled()){
			// If the widget's image is missing or recycled, a bitmap is made on the spot; drawing
			// is skipped only if that fails too.
			bitmap = this.createBitmap();
		}
		canvas.save();
		// Mesh points are in widget-local coordinates, so the canvas is moved to the widget's
		// position first.
		canvas.translate(originX, originY);
		if(bitmap!=null && !bitmap.isRecycled()){
			// drawBitmapMesh reads (columns+1)*(rows+1) points from displayPoints, so columns and
			// rows must evaluate to the same numbers as when initMeshData sized the arrays.
			canvas.drawBitmapMesh(bitmap, (int)evaluate(meshColumns), (int)evaluate(meshRows), displayPoints, 0, null, 0, paint);
		}
		canvas.restore();
		if(sinEnabled){
			// Requests the next frame so the wave keeps moving without any animator.
			root.updateFrameLoop();
		}
	}
	
	//reset mesh points for offset mesh 
	public void initMeshData() {
		// Rebuilds both vertex arrays from the current size, which puts every vertex back in the
		// plain grid, and registers the sensor when the sensor attribute asked for it.
		if (sensorEnabled) {
            registerSensor();
        }
		originX = this.getLeft();
		originY = this.getTop();
		int columns = (int)evaluate(meshColumns);
		int rows = (int)evaluate(meshRows);
		// For example, 4 columns and 4 rows give 25 vertices, which is 50 floats per array.
		vertexCount = (columns + 1) * (rows + 1);
		displayPoints = new float[vertexCount * 2];
		basePoints = new float[vertexCount * 2];
		scaleOffsets = new float[vertexCount*2];
		int index = 0;
		// Fills in row-major order, so vertex index = row * (columns + 1) + column. For example, 2
		// by 1 cells on 200 by 100 give (0,0),(100,0),(200,0),(0,100),(100,100),(200,100).
		for (int row = 0; row < rows + 1; row++) {
			float y = getHeight() / rows * row;
			for (int column = 0; column < columns + 1; column++) {
				float x = getWidth() / columns * column ;
				basePoints[index * 2] = displayPoints[index * 2] = x;
                basePoints[index * 2 + 1] = displayPoints[index * 2 + 1] = y;
                index = index + 1;

			}
		}
	}
	
	@Override
	public void reset() {
		super.reset();
		// Re-reads the position and size after the base reset, and drops any displacement.
		this.initMeshData();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = Math.abs(event.values[0]);
            float y = Math.abs(event.values[1]);
            float z = Math.abs(event.values[2]);
            // Any axis above 17 m/s² counts as a shake; gravity alone, about 9.8, stays below it.
            if (x > 17.0f || y > 17.0f || z > 17.0f) {
                if (translateEnabled) {
                    swipeDeltaX = x;
                    // With translation on, the shake size becomes the swing of the translation
                    // animator.
                    swipeDeltaY = y;
                }
                startAnimators();
            }
        }
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// The screen going off lands here, and the animators run again once it is back on.
		endAnimators();
		if(sensorManager!=null){
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onPause() {
		// Unlike destroy, this does not call super.
		endAnimators();
		if(sensorManager!=null){
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		if(sensorManager!=null){
			// Registers again only if registerSensor already created the manager, so sensor-less
			// meshes stay unregistered.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	//Inner class
	private class TouchListener implements View.OnTouchListener{

		@Override
		@SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
				// Returns false only for a move outside the widget; every other action, including
				// ones not listed, returns true.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					onTouchDown(event);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!onTouchMove(event)){
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					onTouchUp(event);
					break;
				}
				return true;
		}
		

		private void onTouchDown(MotionEvent event) {
			touchDownX = event.getX();
	        touchDownY = event.getY();
	        // The bounds test is strict, so a touch exactly on the edge does not count. The end is
	        // posted to root's handler rather than called here.
	        if(touchDownX>originX && touchDownX<originX+getWidth() && touchDownY>originY && touchDownY<originY+getHeight()){
	        	root.getHandler().post(new Runnable(){
					@Override
					public void run() {
						endAnimators();
					}
	        	});
	        }
		}
		
		private boolean onTouchMove(MotionEvent event) {
			// The delta is measured from the previous event, not from the down, so the offsets add
			// up step by step.
			float x = event.getX() - touchDownX;
            float y = event.getY() - touchDownY;
            // The offsets grow even when the pointer is outside the widget; they are applied only
            // on the next move inside it.
            offsetX = offsetX+x;
            offsetY = offsetY+y;
            float curX = event.getX();
            float curY = event.getY();
            if(curX>originX && curX<originX+getWidth() && curY>originY && curY<originY+getHeight()){
            	if(translateEnabled){
        			applyTranslation();
        		}
            	touchDownX = event.getX();
                touchDownY = event.getY();
	        	return true;
            }
            // The last position is updated outside the widget too, so returning inside does not
            // add a jump.
            touchDownX = curX;
            touchDownY = curY;
            return false;
		}


		private void onTouchUp(MotionEvent event) {
			float upX = event.getX();
            float upY = event.getY();
            try {
            	// The release captures how far the center vertex has moved. The translation
            	// animator then scales that distance; for example, 30 px with values "1,0" springs
            	// back from 30 to 0.
            	swipeDeltaX = displayPoints[centerIndex*2-2] - basePoints[centerIndex*2-2];
				swipeDeltaY = displayPoints[centerIndex*2-1] - basePoints[centerIndex*2-1];
			} catch (Exception e) {
				EngineLog.errorWithThrowable("MeshImage", "onTouchUp", e);
			}
            // With translation on, animators start on release wherever the pointer is; otherwise
            // they start only for a release inside the widget.
            if ((upX > originX && upX < originX + getWidth()
                    && upY > originY && upY < originY + getHeight())
                    || translateEnabled) {
            	postStartAnimators();
            }
		}
		
	}

    /**
     * Builds a new set on each call and plays every listed animator at the same time, each with
     * its own delay.
     */
    private void startAnimators(){
        if (animators.size() > 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            for (Animator a : animators) {
                animatorSet.play(a);
            }
            animatorSet.start();
        }
    }
	
    private void postStartAnimators(){
        // Defers the start to root's handler instead of starting inside the touch callback.
        root.getHandler().post(new Runnable(){
            @Override
            public void run() {
            	startAnimators();
            }
        });
    }
}
