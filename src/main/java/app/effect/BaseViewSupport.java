/*
 * Gives effect supports empty lifecycle callbacks to override and a lookup of XML child elements
 * by tag. findChildElement reports each match through onElementLoaded, so a subclass can react to
 * the elements it finds while its loadViews runs.
 */
package app.effect;

import android.content.Context;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BaseViewSupport implements ViewSupport {
    protected Context context;
    protected EngineWidgetRoot engine;

    public BaseViewSupport(Context context, EngineWidgetRoot engine) {
        this.context = context;
        this.engine = engine;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRest(boolean resting) {
    }

    @Override
    public void onSleep() {
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Scans only the direct children of parent, skipping text and other non-element nodes, and
     * returns the first whose tag equals tagName exactly. A null parent or no match yields null
     * without calling the hook.
     */
    protected Element findChildElement(Element parent, String tagName) {
        if (parent == null) {
            return null;
        }

        NodeList list = parent.getChildNodes();
        int listSize = list.getLength();
        for (int i = 0; i < listSize; i++) {
            Node node = list.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                if (elem.getTagName().equals(tagName)) {
                    onElementLoaded(tagName);
                    return elem;
                }
            }
        }
        return null;
    }

    protected void onElementLoaded(String element) {
    }

    @Override
    public void loadViews(Element xmlTable) {
    }
}
