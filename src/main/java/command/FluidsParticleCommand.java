/*
 * Drives the host's fluids effect in one of three ways chosen by the type attribute: 0 removes
 * water with a radius, 1 adds water at a point taken from the first CircleShape child, and 2
 * changes the color. All values are read when the command is built; perform only fetches the
 * effect support from the host and calls the matching method, and it does nothing if the host
 * returns none.
 */
package command;

import java.util.List;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.fluids.FluidsEffectSupport;
import app.util.ClickStyle;
import app.util.EngineUtils;
import app.util.EngineLog;

public class FluidsParticleCommand extends Command {
    private EngineWidgetRoot context;
    private int color;
    private float radius;
    private int type;
    private float xPosition;
    private float yPosition;

    public FluidsParticleCommand(EngineWidgetRoot host, Element element) {
        super(host);
        this.context = host;
        // A missing type gives -1, so no field is read and perform does nothing.
        this.type = EngineUtils.getIntAttribute(element, "type", -1);
        if (this.type == 0) {
            this.radius = EngineUtils.getFloatAttribute(element, "radius", -1.0f);
        } else if (2 == this.type) {
            // The color is evaluated once, here, with the variables as they are at build time, not
            // at perform.
            this.color = ClickStyle.parse(element).evaluate(this.context.getVariables());
        } else if (1 == this.type) {
            List<Element> list = EngineUtils.getChildElementsByTag(element, "CircleShape");
            // Without a CircleShape child, the position and radius stay 0.
            if (list != null && list.size() > 0) {
                Element circleShape = list.get(0);
                this.xPosition = EngineUtils.getFloatAttribute(circleShape, "xPosition", -1.0f);
                this.yPosition = EngineUtils.getFloatAttribute(circleShape, "yPosition", -1.0f);
                this.radius = EngineUtils.getFloatAttribute(circleShape, "radius", -1.0f);
            }
        }
        EngineLog.info("FluidsParticleCommand", "mType " + this.type + ", mXPosition " + this.xPosition + ", mYPosition " + this.yPosition + ", mRadius " + this.radius + ", mColor " + this.color);
    }

    @Override
    protected void perform() {
        FluidsEffectSupport clock = this.context.getImageSupport();
        if (clock != null) {
            if (this.type == 0) {
                clock.deleteWater(this.radius);
            } else if (1 == this.type) {
                clock.addWater(this.xPosition, this.yPosition, this.radius);
            } else if (2 == this.type) {
                clock.changeColor(this.color);
            }
        }
    }
}
