/*
 * Repeats a set of child commands, writing each run's position into an index variable before
 * executing that entry. Each child element becomes one command through Command.fromElement, and
 * that same instance is added frequency times in a row.
 */
package command;

import android.text.TextUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.core.EngineWidgetRoot;
import app.util.EngineUtils;
import app.util.EngineLog;
import app.data.DataVariable;

public class CycleCommand extends Command {

    private ArrayList<Command> commands = new ArrayList<>();
    private String indexFlagName;
    /**
     * A missing attribute gives 0, which adds no commands at all.
     */
    private int frequency;
    public DataVariable indexVar;

    public CycleCommand(EngineWidgetRoot host, Element element) {
        super(host);
        this.frequency = EngineUtils.getIntAttribute(element, "frequency", 0);
        this.indexFlagName = element.getAttribute("indexFlag");
        if (!TextUtils.isEmpty(this.indexFlagName)) {
            this.indexVar = new DataVariable(this.indexFlagName, host.getVariables());
        }
        parseCommands(element, host);
        EngineLog.info("LockScreen_CycleCommand", "CycleCommand(EngineWidgetRo");
    }

    @Override
    protected void perform() {
        EngineLog.info("LockScreen_CycleCommand", "doPerform()");
        // Without an indexFlag attribute the index variable is never created and nothing runs.
        if (this.indexVar == null) {
            EngineLog.info("LockScreen_CycleCommand", "mIndexVar == null");
            return;
        }
        // Example: frequency 2 with children A and B gives the list A, A, B, B, and the index
        // variable takes 0, 1, 2 and 3 as each entry runs.
        for (int i = 0; i < this.commands.size(); i++) {
            this.indexVar.setValue(i);
            // execute, so property commands look up their widget first.
            this.commands.get(i).execute();
            EngineLog.info("LockScreen_CycleCommand", "doPerform() " + i);
        }
    }

    public void parseCommands(Element elem, EngineWidgetRoot host) {
        if (elem == null) {
            EngineLog.error("LockScreen_CycleCommand", "null element");
        }
        NodeList nodeset = elem.getChildNodes();
        int n = nodeset.getLength();
        for (int i = 0; i < n; i++) {
            Node child = nodeset.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // A child whose tag fromElement does not know gives null and adds nothing.
                Command command = Command.fromElement((Element) child, host);
                for (int j = 0; j < this.frequency; j++) {
                    if (command != null) {
                        this.commands.add(command);
                        EngineLog.info("LockScreen_CycleCommand", "CycleCommand add");
                    }
                }
            }
        }
    }
}
