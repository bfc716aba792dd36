/*
 * Texture view for the fluid effect; initWithCallback passes the given callback to the base init
 * with the fixed value 40.
 */
package app.fluids;

import android.content.Context;

import com.vivo.videoshortprocess.LockScreenGLTextureView;

public class FluidsGLView extends LockScreenGLTextureView {
    public FluidsGLView(Context context) {
        super(context);
    }

    public void initWithCallback(Context context, GLTextureViewCallback callback) {
        super.init(context, callback, 40);
    }

}
