package app.ui;

import app.core.EngineWidgetRoot;
import app.data.Table;
import app.expr.Expression;
import app.util.EngineUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * &lt;VarArray name&gt; with &lt;Item value&gt; children: writes each item's expression into entry i of
 * the array name (read as #name[i]) once per frame, until a VariableCommand links it.
 */
public class VarArrayWidget extends LinkedBinding {
    private final ArrayList<Expression> items = new ArrayList<>();
    private Table table;
    private long lastTime = -1;

    public VarArrayWidget(Element ele, EngineWidgetRoot root) {
        super(ele, root);
        for (Element item : EngineUtils.getChildElementsByTag(ele, "Item")) {
            items.add(Expression.parse(item.getAttribute("value"), root));
        }
        table = new Table(name, root.getVariables());
    }

    @Override
    public void onUpdate(long time) {
        if (time == lastTime || linked) {
            return;
        }
        lastTime = time;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null) {
                table.set(i, items.get(i).evaluate(root.getVariables()));
            }
        }
    }
}
