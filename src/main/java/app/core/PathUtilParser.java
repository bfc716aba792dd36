/*
 * Reads PathUtil elements from the XML element it is given and parses each one's path attribute
 * with a PathParser. It stores each parser that succeeds in the public pathUtils map, keyed by the
 * element's name attribute.
 */
package app.core;

import android.util.ArrayMap;

import app.ui.PathParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathUtilParser {
    private EngineWidgetRoot owner;
    public ArrayMap<String, PathParser> pathUtils = new ArrayMap<String, PathParser>();

    public PathUtilParser(EngineWidgetRoot owner) {
        super();
        this.owner = owner;
    }

    /**
     * Scans direct children only, and tag matching ignores case.
     */
    public void parsePathUtils(Element element) {
        NodeList childNodes = element.getChildNodes();
        int length = childNodes.getLength();
        for(int i = 0; i < length; ++i) {
            Node node = childNodes.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element)node;
                if("PathUtil".equalsIgnoreCase(child.getTagName())) {
                    PathParser parser = new PathParser();
                    String attribute = child.getAttribute("name");
                    if(attribute != null) {
                        attribute = child.getAttribute("path");
                        // An entry is stored only when parsePath returns true. A later PathUtil
                        // with the same name replaces the earlier parser, because put overwrites
                        // the key.
                        if(attribute != null && parser.parsePath(attribute)) {
                            this.pathUtils.put(child.getAttribute("name"), parser);
                        }
                    }
                }
            }
        }
    }
}
