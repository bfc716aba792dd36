/*
 * Base for expressions that read a named variable. It parses the name into table and property
 * parts and, on the first prepare(), looks up a binding node in the widget root. Each later
 * prepare() updates that binding to the root's frame time unless the root is rendering. The lookup
 * runs once, and a miss is remembered as no binding.
 */
package app.expr;

import android.text.TextUtils;
import app.core.EngineWidgetRoot;
import app.data.VariableName;
import app.ui.Binding;
import app.ui.LinkedBinding;

public abstract class VariableExpression extends Expression {
    private Binding binding;
    private EngineWidgetRoot context;
    private boolean resolved;
    private boolean usesName;
    protected VariableName reference;

    public VariableExpression(String varName, EngineWidgetRoot context) {
        this.context = context;
        reference = new VariableName(varName);
    }

    private void resolve() {
        if (!resolved) {
            String targetName;

            // With no table part the property name is looked up instead and usesName is set, which
            // limits the match below.
            if (reference.tableName() == null) {
                targetName = reference.propertyName();
                usesName = true;
            } else {
                targetName = reference.tableName();
            }

            // An empty name or no widget root leaves binding null, so prepare() does nothing.
            if (!TextUtils.isEmpty(targetName) && context != null) {
                binding = context.findNode(targetName);
                // a bare name only binds to a linked binding
                if (usesName && !(binding instanceof LinkedBinding)) {
                    binding = null;
                }
            }

            resolved = true;
        }
    }

    public void prepare() {
        resolve();
        if (binding != null && context != null) {
            // While the root reports rendering no update is made, so reads see whatever the
            // binding already holds.
            if (!context.isRendering()) {
                binding.update(context.getFrameTime());
            }
        }
    }
}
