/*
 * Margin layout parameters plus a gravity, which each constructor sets: a start and vertically
 * centred default for sized params, the layout_gravity attribute when inflated, none for plain
 * params, and a copy from another instance.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import app.res.StyleableAttrs;

public class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
	
	public int gravity;

	public GravityLayoutParams(int width, int height) {
		super(width, height);
		this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
	}

	public GravityLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
		TypedArray a = c.obtainStyledAttributes(attrs, StyleableAttrs.ActionBarLayout);
		this.gravity = a.getInt(StyleableAttrs.ActionBarLayout_android_layout_gravity, Gravity.NO_GRAVITY);
		// Returns the TypedArray for reuse, so it must come after the read.
		a.recycle();
	}

	public GravityLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
		this.gravity = Gravity.NO_GRAVITY;
	}

	public GravityLayoutParams(GravityLayoutParams source) {
		// This argument type selects the margin-copying parent constructor, so margins are kept as
		// well.
		super(source);
		this.gravity = source.gravity;
	}
}
