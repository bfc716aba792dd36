/*
 * Parses a Trigger element into a list of commands, plus an optional property command and an
 * optional condition, and fires them on demand. The action attribute is kept both as raw text,
 * which GroupCommands and TriggerList match against, and as a ButtonEvent. Triggers with no
 * GroupCommands child are handed to the host through addExternalCommand as they are parsed. The
 * start, activate, deactivate, attach and detach methods pass the lifecycle call on to every
 * command in parse order.
 */
package command;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import app.core.EngineWidgetRoot;
import app.expr.Expression;
import app.ui.ButtonWidget.ButtonEvent;
import app.ui.WidgetException;
import app.util.EngineUtils;
import app.util.EngineLog;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandTrigger {
    /**
     * Set when any child element is GroupCommands; such triggers are not registered with the host
     * as external commands.
     */
    public String name;
    public boolean hasGroup;
    private String action;
    private ButtonEvent actionType = ButtonEvent.Other;
    private ArrayList<Command> commands = new ArrayList<>();
    private Expression condition;
    private EngineWidgetRoot host;
    /**
     * Built only when the target, property and value attributes are all non-empty; fire runs it
     * before the listed commands.
     */
    private PropertyCommand property;

    private CommandTrigger(Element element, EngineWidgetRoot host) throws WidgetException {
        parseAttributes(element, host);
    }

    /**
     * Returns null for a null element, or when construction throws a WidgetException, which is
     * logged.
     */
    public static CommandTrigger parse(Element element, EngineWidgetRoot master) {
        if (element != null) {
            try {
                CommandTrigger trigger = new CommandTrigger(element, master);
                if (trigger.hasGroup) {
                    return trigger;
                }
                master.addExternalCommand(trigger);
                return trigger;
            } catch (WidgetException e) {
                EngineLog.errorWithThrowable("CommandTrigger", "fromElement", e);
            }
        }
        return null;
    }

    public static CommandTrigger parseFirst(Element parent, EngineWidgetRoot master) {
        // Parses the Trigger child that EngineUtils.getChildByTag finds, registering it the same
        // way parse does.
        return parse(EngineUtils.getChildByTag(parent, "Trigger"), master);
    }

    private void parseAttributes(Element trigger, EngineWidgetRoot master) {
        if (trigger != null) {
            this.host = master;
            this.name = trigger.getNodeValue();
            String value = trigger.getAttribute("value");
            String target = trigger.getAttribute("target");
            String propertyVar = trigger.getAttribute("property");
            if (!(TextUtils.isEmpty(propertyVar) || TextUtils.isEmpty(target) || TextUtils.isEmpty(value))) {
                // Joins target and property with a dot: target "clock" and property "visibility"
                // give "clock.visibility", which PropertyCommand.create turns into a visibility
                // command.
                this.property = PropertyCommand.create(master, target + "." + propertyVar, value);
            }
            this.action = trigger.getAttribute("action");
            // Matching ignores case; a missing or unknown action maps to ButtonEvent.Other.
            this.actionType = "down".equalsIgnoreCase(this.action) ? ButtonEvent.Down : "up".equalsIgnoreCase(this.action) ? ButtonEvent.Up : "double".equalsIgnoreCase(this.action) ? ButtonEvent.Double : "long".equalsIgnoreCase(this.action) ? ButtonEvent.Long : "cancel".equalsIgnoreCase(this.action) ? ButtonEvent.Cancel : "move".equalsIgnoreCase(this.action) ? ButtonEvent.Move : ButtonEvent.Other;
            this.condition = Expression.parse(trigger.getAttribute("condition"), this.host);
            NodeList nodeList = trigger.getChildNodes();
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++) {
                // Only element nodes are read, so text and comments are skipped. Children with
                // an unknown tag are dropped.
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (TextUtils.equals(((Element) nodeList.item(i)).getTagName(), "GroupCommands")) {
                        this.hasGroup = true;
                    }
                    // GroupCommands children are built and kept in commands as well.
                    Command item = Command.fromElement((Element) nodeList.item(i), master);
                    if (item != null) {
                        this.commands.add(item);
                    }
                }
            }
        }
    }

    /**
     * Each command is cancelled before it is attached. cancel first drops pending delayed runs,
     * then attach re-enables commands that cancel blocks, such as ExternCommand.
     */
    public void startAll() {
        Iterator<Command> it = this.commands.iterator();
        while (it.hasNext()) {
            Command command = it.next();
            command.cancel();
            command.attach();
        }
    }

    public ButtonEvent getActionType() {
        return this.actionType;
    }

    public String getAction() {
        return this.action;
    }

    public void activateAll() {
        Iterator<Command> it = this.commands.iterator();
        while (it.hasNext()) {
            it.next().activate();
        }
    }

    public void deactivateAll() {
        Iterator<Command> it = this.commands.iterator();
        while (it.hasNext()) {
            it.next().deactivate();
        }
    }

    public void attachAll() {
        Iterator<Command> it = this.commands.iterator();
        while (it.hasNext()) {
            it.next().attach();
        }
    }

    /**
     * The trigger runs when there is no condition or the condition evaluates above 0. The property
     * command runs first, then every command whose isEnabled is false, in parse order.
     */
    public void fire() {
        if (this.condition == null || this.condition.evaluate(this.host.getVariables()) > 0.0d) {
            if (this.property != null) {
                this.property.execute();
            }
            Iterator<Command> it = this.commands.iterator();
            while (it.hasNext()) {
                Command cmd = it.next();
                if (!cmd.isEnabled()) {
                    cmd.execute();
                }
            }
        }
    }

    /**
     * The counterpart of fire: it makes the same condition check but runs only commands whose
     * isEnabled is true, and it skips the property command.
     */
    public void fireGroupCommands() {
        if (this.condition == null || this.condition.evaluate(this.host.getVariables()) > 0.0d) {
            Iterator<Command> it = this.commands.iterator();
            while (it.hasNext()) {
                Command cmd = it.next();
                if (cmd.isEnabled()) {
                    cmd.execute();
                }
            }
        }
    }

    public void detachAll() {
        Iterator<Command> it = this.commands.iterator();
        while (it.hasNext()) {
            it.next().detach();
        }
    }
}
