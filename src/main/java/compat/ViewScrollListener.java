/*
 * Callbacks for a nested scroll between a child and its target view, each carrying a type
 * argument; onNestedPreScroll also takes a consumed array alongside dx and dy.
 */
package compat;

import android.view.View;

public interface ViewScrollListener {
    boolean onStartNestedScroll(View child, View target, int axes, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);

    void onStopNestedScroll(View target, int type);

    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

 }
