/*
 * VideoView that takes exactly the size its parent offers; getDefaultSize with a zero minimum
 * returns the spec size, or zero when the spec is unspecified.
 */
package app.ui;

import android.content.Context;
import android.widget.VideoView;

public class VideoPlayerView extends VideoView {

    public VideoPlayerView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //重写onMeasure方法
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        //最后通过使用setMeasuredDimension()方法来存储View测量后的宽高
        //宽高直接取父布局给出的尺寸，不按视频比例调整
        setMeasuredDimension(width, height);
    }
}
