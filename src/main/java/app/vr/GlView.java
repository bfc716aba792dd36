package app.vr;

import android.content.Context;

import com.vivo.videoshortprocess.GLTextureView;

/**
 * The GL texture view of the VR panorama.
 */
public class GlView extends GLTextureView {

	public GlView(Context context) {
		super(context);
	}

	/**
	 * Draws one more frame (the view renders only when asked).
	 */
	public void requestRedraw() {
		requestRender();
	}
}
