package app.res;

/**
 * Styleable attribute sets read by the engine's own layout params.
 */
public class StyleableAttrs {
    public static final int[] ActionBarLayout = {android.R.attr.layout_gravity};
    public static final int ActionBarLayout_android_layout_gravity = 0;
}
