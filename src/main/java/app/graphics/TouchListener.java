/*
 * Callbacks for touch-down and touch-move events at x, y.
 */
package app.graphics;

public interface TouchListener {
	public void onTouchDown (float x, float y);
	public void onTouchMove (float x, float y);
}
