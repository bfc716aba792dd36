/*
 * Turns one layout XML element into its widget. It matches the tag name, ignoring case, against a
 * fixed list and calls that widget's constructor with the element and the root. Several tags also
 * record a lock-screen type with ThemeHelper before the widget is built. An unrecognised tag gives
 * null rather than an exception, while a WidgetException from a constructor passes up to the
 * caller.
 */
package app.ui;

import android.text.TextUtils;

import app.core.EngineWidgetRoot;
import app.mesh.ImageNumberWidget;
import app.mesh.ImageWidget;
import app.mesh.MeshImage;
import app.mesh.TimePanel;
import app.mesh.WaterWidget;
import clock.ClockTextDrawable;
import clock.TextWidget;
import particles.GravityLayer;
import widget.particle.ParticleScatterWidget;

import com.zennevo.uiengine.resourceloader.ThemeHelper;

import org.w3c.dom.Element;

public class WidgetFactory {

    /**
     * Tags are checked in order and the first match wins; callers must handle a null result.
     */
    public Binding createWidget(Element element,
            EngineWidgetRoot root) throws WidgetException {
        String typeName = element.getTagName();

        Binding binding = null;
        if (typeName.equalsIgnoreCase("Unlocker")) {
            binding = new UnlockerWidget(element, root);

        } else if (typeName.equalsIgnoreCase("Wallpaper")) {
            // The Wallpaper tag picks its class by whether src is empty: ImageWidget for the
            // default file, otherwise TransparencyWidget.
            String image = element.getAttribute("src");
            if (TextUtils.isEmpty(image)) {
                // no wallpaper given: fall back to the bundled default image
                element.setAttribute("src", "default_lock_wallpaper.jpg");
                // The element itself was changed, so anything that reads src later sees the
                // default name.
                binding = new ImageWidget(element, root);
            } else {
                binding = new TransparencyWidget(element, root);
            }

        } else if (typeName.equalsIgnoreCase("Path")) {
                binding = new PathWidget(element, root);

        } else if (typeName.equalsIgnoreCase("Image")) {
            binding = new ImageWidget(element, root);
        } else if (typeName.equalsIgnoreCase("ImageNumber")) {
            binding = new ImageNumberWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Time")) {
            binding = new TimePanel(element, root);

        } else if (typeName.equalsIgnoreCase("Text")) {
            binding = new TextWidget(element, root);

        } else if (typeName.equalsIgnoreCase("DateTime")) {
            binding = new ClockTextDrawable(element, root);
            
        } else if (typeName.equalsIgnoreCase("Button")) {
            binding = new ButtonWidget(element, root);

        } else if (typeName.equalsIgnoreCase("WidgetGroup")
                || typeName.equalsIgnoreCase("Group")) {
            // Both spellings build the same group, and the third argument is true for either.
            binding = new WidgetGroup(element, root, true);

        } else if (typeName.equalsIgnoreCase("Var")) {
            binding = new VarWidget(element, root);

        } else if (typeName.equalsIgnoreCase("VarArray")) {
            binding = new VarArrayWidget(element, root);

        } else if (typeName.equalsIgnoreCase("Slider")) {
            binding = new SliderWidget(element, root);

        } else if (typeName.equalsIgnoreCase("FramerateController")) {
            binding = new FramerateController(element, root);
        } else if (typeName.equalsIgnoreCase("WaterWallpaper")) {
            // The type is recorded before construction, so it stays set even if the constructor
            // then throws.
            ThemeHelper.getInstance().updateLockScreenType("WaterWallpaper");
            binding = new WaterWidget(element, root);
        } else if (typeName.equalsIgnoreCase("MeshImage")) {
            ThemeHelper.getInstance().updateLockScreenType("MeshImage");
            binding = new MeshImage(element, root);
        } else if (typeName.equalsIgnoreCase("Paint")) {
            ThemeHelper.getInstance().updateLockScreenType("Paint");
            binding = new PaintWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Marquee")) {
            binding = new MarqueeWidget(element, root);
        } else if (typeName.equalsIgnoreCase("CountDownTime")) {
            binding = new CountDownWidget(element, root);
        } else if (typeName.equalsIgnoreCase("RotateView")) {
            binding = new RotateViewWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Arc")) {
            binding = new ArcWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Circle")) {
            binding = new CircleShape(element, root);
        } else if (typeName.equalsIgnoreCase("Ellipse")) {
            binding = new OvalShape(element, root);
        } else if (typeName.equalsIgnoreCase("Line")) {
            binding = new LineWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Rectangle")) {
            binding = new RectangleWidget(element, root);
        } else if (typeName.equalsIgnoreCase("Array")) {
            binding = new ArrayWidget(element, root);
        } else if (typeName.equalsIgnoreCase("ParticleScatter")) {
            ThemeHelper.getInstance().updateLockScreenType("ParticleScatter");
            binding = new ParticleScatterWidget(element, root);
        } else if (typeName.equalsIgnoreCase(GravityLayer.TAG)) {
            ThemeHelper.getInstance().updateLockScreenType(GravityLayer.TAG);
            binding = new GravityLayer(element, root);
        }

        // Null when no branch matched.
        return binding;
    }
}
