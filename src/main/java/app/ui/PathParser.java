/*
 * Keeps one base path, built from text, and hands out transformed copies of it. parsePath chooses
 * by the first three letters. Arc, circle and rectangle are built from comma-separated numbers, a
 * fixed outline ignores its text, and any other text goes to the platform's SVG path-data parser.
 * getPath copies the base path and rotates and scales it about the stored bounds' centre, then
 * translates it. It passes the copy's bounds to the listener registered under the given name.
 */
package app.ui;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import app.util.EngineLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PathParser{

	/**
	 * Bounds listeners keyed by widget name; a second put under the same name replaces the first.
	 */
	public HashMap<String, BoundsListener> listeners=new HashMap<String, BoundsListener>();
	public Path path=new Path();
	/**
	 * Pivot for rotate and scale. Only the SVG branch of parsePath refreshes it, so shapes built
	 * from numbers pivot about whatever it already held, which is 0,0 on a new parser.
	 */
	public RectF bounds=new RectF();

	private Path buildPath(float scaleX, float scaleY,
			float translateX, float translateY,float rotate) {
		EngineLog.debug("PathUtil", "GetPath: scaleX:" + scaleX + " scaleY:"
				+ scaleY + " translateX:" + translateX + " translateY:"
				+ translateY+"rotate:"+rotate);
		try {
			Path tmp=new Path();
			Matrix matrix=new Matrix();
			// Working on a copy leaves the base path unchanged, so repeated calls never pile
			// transforms on top of each other.
			tmp.set(path);
			// Post-concatenation applies rotate, then scale, then translate. Scale 2 about centre
			// (50,50) maps (60,50) to (70,50), and a translate of 10,0 then gives (80,50).
			matrix.postRotate(rotate, bounds.centerX(), bounds.centerY());
			matrix.postScale(scaleX, scaleY, bounds.centerX(), bounds.centerY());
			matrix.postTranslate(translateX, translateY);
			tmp.transform(matrix);
			return tmp;
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "getPath error : " + e);
			return null;
		}
	}
	private boolean parseArc(String arc) {
		try {
			ArrayList<Float> points = splitFloats(arc);
			if (points!=null&&points.size() == 6) {
				path.reset();
				// Six numbers: the oval's left, top, right and bottom, then the start and sweep
				// angles in degrees.
				path.addArc(points.get(0), points.get(1), points.get(2),
						points.get(3), points.get(4), points.get(5));
				return true;
			}
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "parseArc error : " + e);
		}
		return false;
	}
	private boolean parseCircle(String circle) {
		try {
			ArrayList<Float> points = splitFloats(circle);
			if (points!=null&&points.size() == 4) {
				path.reset();
				// The fourth number picks the direction: 0 is clockwise and any other value is
				// counter-clockwise.
				if (points.get(3) == 0) {
					path.addCircle(points.get(0), points.get(1),
							points.get(2), Path.Direction.CW);
				} else {
					path.addCircle(points.get(0), points.get(1),
							points.get(2), Path.Direction.CCW);
				}
				return true;
			}
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "parseCircle error : " + e);
		}
		return false;
	}

	/**
	 * Ignores any text and draws a fixed outline of two cubic curves at fixed coordinates.
	 */
	private boolean parseHeart() {
		try {
			path.reset();
			path.moveTo(300, 300);
			path.cubicTo(105.34261f, 175.45715f, 
							260.41635f, 78.590485f, 
							300, 175.45715f);
			path.cubicTo(339.58032f, 78.590485f, 
					490.65738f, 175.45715f, 
					298, 300);

		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "parseLove error : " + e);
			return false;
		}
		return true;
	}

	private ArrayList<Float> splitFloats(String text) {
		ArrayList<Float> points = null;
		try {
			points = new ArrayList<Float>();
			// Any piece that is not a float, including the empty piece in text like "1,,2", makes
			// the whole result null.
			String[] pointchars = text.split(",");
			for (String point : pointchars) {
				points.add(Float.parseFloat(point));
			}
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "parsePoint error : " + e);
			return null;
		}
		return points;
	}

	private boolean parseRect(String rect) {
		try {
			ArrayList<Float> points = splitFloats(rect);
			// Seven numbers: left, top, right, bottom, the corner radii in x and y, and a
			// direction flag where 0 means clockwise.
			if (points!=null&&points.size() == 7) {
				path.reset();
				RectF rectf = new RectF(points.get(0), points.get(1),
						points.get(2), points.get(3));
				if (points.get(6) == 0) {
					path.addRoundRect(rectf, points.get(4), points.get(5),
							Path.Direction.CW);
				} else {
					path.addRoundRect(rectf, points.get(4), points.get(5),
							Path.Direction.CCW);
				}
				return true;
			}
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "parseRect error : " + e);
		}
		return false;
	}
	/**
	 * Only the listener registered under listenerName is told the new bounds. If building fails, the
	 * null path is returned.
	 */
	public Path getPath(float scaleX, float scaleY,
			float translateX, float translateY,float rotate,String listenerName) {
		Path tmp=buildPath( scaleX,  scaleY,
				 translateX,  translateY,rotate);
		try {
			RectF box=new RectF();
			tmp.computeBounds(box, true);
			if(listenerName!=null&&listeners.containsKey(listenerName)) {
				listeners.get(listenerName).onBoundsChanged(box);
			}
		
		} catch (Throwable e) {
			EngineLog.warning("PathUtil", "getPath error : " + e);
		}
		return tmp ;
	}
	public boolean parsePath(String paramtxt) {
		try {
			int index = -1;
			// Matching ignores case. Text shorter than three characters makes substring throw, and
			// the catch turns that into false.
			String param = paramtxt.toUpperCase(Locale.ENGLISH).substring(0, 3);
			switch (param) {
			case "ARC":
				index = 3;
				break;
			case "CIR":
				index = 1;
				break;
			case "LOV":
				index = 2;
				break;
			case "REC":
				index = 0;
				break;
			default:
				index = -1;
				break;
			}
			switch (index) {
			case 0:
				// The offsets drop four characters for REC, six for CIR and three for ARC;
				// "circle10,10,5,0" leaves "10,10,5,0".
				return parseRect(paramtxt.substring(4));
			case 1:
				return parseCircle(paramtxt.substring(6));
			case 2:
				return parseHeart();
			case 3:
				return parseArc(paramtxt.substring(3));
			default:
				// any other text is parsed as SVG path data by the framework parser
				path = android.util.PathParser.createPathFromPathData(paramtxt);
				if(path!=null)
				{
					// Refreshed here so that later getPath calls pivot about this shape's centre.
					path.computeBounds(bounds, true);
					return true;
				}
			   return false;
			}
		} catch (Exception e) {
			EngineLog.warning("PathUtil", "parsePath error : " + e);
			return false;
		}
	}
	public interface BoundsListener{
		void onBoundsChanged(RectF bounds);
	}
}
