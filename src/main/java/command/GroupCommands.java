/*
 * Fires every external trigger on the host whose action text equals this command's params
 * attribute. target, method and paramTypes are read too, but perform uses only params.
 */
package command;

import android.text.TextUtils;

import java.util.Iterator;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;

public class GroupCommands extends Command {
    protected String methodName;
    protected String params;
    protected String paramTypes;
    protected String target;

    public GroupCommands(EngineWidgetRoot host, Element element) {
        super(host);
        parseAttributes(element);
    }

    private void parseAttributes(Element element) {
        this.target = element.getAttribute("target");
        this.methodName = element.getAttribute("method");
        this.paramTypes = element.getAttribute("paramTypes");
        this.params = element.getAttribute("params");
    }

    @Override
    protected void perform() {
        Iterator<CommandTrigger> it = this.host.getExternalCommandList().iterator();
        while (it.hasNext()) {
            CommandTrigger trigger = it.next();
            // TextUtils.equals treats two nulls as equal and otherwise compares the text; each
            // trigger fired here still makes its own condition check.
            if (TextUtils.equals(trigger.getAction(), this.params)) {
                trigger.fire();
            }
        }
    }
}
