/*
 * Collects the Trigger elements under each element node of a list and runs them as one group.
 * Lifecycle calls fan out to each trigger, which passes them on to its commands, and fireAction
 * fires triggers by their action text.
 */
package command;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.core.EngineWidgetRoot;

public class TriggerList {
    private ArrayList<CommandTrigger> triggers = new ArrayList<>();

    public TriggerList(NodeList nodeList, EngineWidgetRoot host) {
        if (nodeList != null) {
            int n = nodeList.getLength();
            for (int i = 0; i < n; i++) {
                if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    addTriggers((Element) nodeList.item(i), host);
                }
            }
        }
    }

    private void addTriggers(Element element, EngineWidgetRoot host) {
        // getElementsByTagName searches all descendants in document order, so Trigger elements
        // nested at any depth are collected, not only direct children.
        NodeList nodeList = element.getElementsByTagName("Trigger");
        int n = nodeList.getLength();
        for (int i = 0; i < n; i++) {
            if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) nodeList.item(i);
                if (child.getNodeName().equals("Trigger")) {
                    CommandTrigger trigger = CommandTrigger.parse(child, host);
                    // A trigger that failed to parse is null and is left out.
                    if (trigger != null) {
                        this.triggers.add(trigger);
                    }
                }
            }
        }
    }

    /**
     * Compares the trigger's action with equals, so a null argument matches no trigger. Each
     * matching trigger still makes its own condition check in fire.
     */
    public void fireAction(String action) {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            CommandTrigger trigger = it.next();
            if (trigger.getAction().equals(action)) {
                trigger.fire();
            }
        }
    }

    /**
     * Starting cancels and then attaches every command of every trigger, in list order.
     */
    public void startAll() {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            it.next().startAll();
        }
    }

    public void activateAll() {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            it.next().activateAll();
        }
    }

    public void deactivateAll() {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            it.next().deactivateAll();
        }
    }

    public void attachAll() {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            it.next().attachAll();
        }
    }

    public void detachAll() {
        Iterator<CommandTrigger> it = this.triggers.iterator();
        while (it.hasNext()) {
            it.next().detachAll();
        }
    }
}
