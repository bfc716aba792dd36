/*
 * Contract for producing a Bitmap from one XML element.
 */
package app.graphics;

import android.graphics.Bitmap;

import org.w3c.dom.Element;

public interface BitmapDecoder {
	public Bitmap decodeBitmap(Element specialSpriteNode);
}
