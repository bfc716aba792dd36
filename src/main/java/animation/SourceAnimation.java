/*
 * Switches an image source and position per key frame without interpolation, taking both from the
 * frame that ends the current segment.
 */
package animation;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class SourceAnimation extends PositionAnimation {

	private String source;

	public SourceAnimation(Element ele, EngineWidgetRoot context) {
		super(ele, "Source", context);
	}

	@Override
	protected KeyFrame createKeyFrame() {
		return new SourceKeyFrame(new String[] { "x", "y" }, context);
	}

	@Override
	protected void applyFrame(KeyFrame f1, KeyFrame f2, float t) {
		if (f2 == null) {
			// Both frames are null only during the delay; the position goes to 0 while the last
			// source stays.
			currentX = currentY = 0;
			return;
		}
		
		// 变换图片，则不处理变速的问题
		currentX = f2.getValue(0);
		currentY = f2.getValue(1);
		
		source = ((SourceKeyFrame) f2).src;
	}

	public final String getSource() {
		return source;
	}

	public static class SourceKeyFrame extends KeyFrame {

		public String src;

		public SourceKeyFrame(String[] attrNames, EngineWidgetRoot context) {
			super(attrNames, context);
		}

		public KeyFrame parse(Element element) {
			// Read before the base parse; a missing src gives an empty string.
			src = element.getAttribute("src");

			return super.parse(element);
		}
	}
}
