package app.ui;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;

/**
 * A node that takes its value from outside: a VariableCommand marks it linked, and commands and
 * AniFrame animations push values to it as text.
 */
public class LinkedBinding extends Binding {
    protected boolean linked;

    public LinkedBinding(Element ele, EngineWidgetRoot root) {
        super(ele, root);
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isLinked() {
        return linked;
    }

    /** Receives a pushed value; subclasses store it. */
    public void setValue(String value) {
    }

    @Override
    public void setValue(Object value) {
        setValue(value == null ? null : String.valueOf(value));
    }
}
