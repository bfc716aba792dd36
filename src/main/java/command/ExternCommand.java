/*
 * Passes a named command, with an optional numeric and an optional string parameter, to the host's
 * runUnlockCommand. Both parameters are expressions evaluated at perform time; one that parsed to
 * null is passed as null. cancel blocks perform until the next attach or detach.
 */
package command;

import org.w3c.dom.Element;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.data.EvalContext;

public class ExternCommand extends Command {
    private boolean blocked = false;
    private String command;
    private Expression numParam;
    private Expression strParam;

    public ExternCommand(EngineWidgetRoot host, Element element) {
        super(host);
        this.command = element.getAttribute("command");
        this.numParam = Expression.parse(element.getAttribute("numPara"), this.host);
        this.strParam = Expression.parse(element.getAttribute("strPara"), this.host);
    }

    @Override
    protected void perform() {
        if (!this.blocked) {
            EvalContext context = this.host.getVariables();
            // The number is boxed as a Double so an absent parameter can be passed as null.
            this.host.runUnlockCommand(this.command, this.numParam == null ? null : Double.valueOf(this.numParam.evaluate(context)), this.strParam == null ? null : this.strParam.evaluateString(context));
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        this.blocked = true;
    }

    @Override
    public void attach() {
        super.attach();
        this.blocked = false;
    }

    @Override
    public void detach() {
        super.detach();
        this.blocked = false;
    }
}
