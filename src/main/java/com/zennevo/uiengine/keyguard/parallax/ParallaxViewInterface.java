/*
 * Lets a parallax view configure itself from an XML element.
 */
package com.zennevo.uiengine.keyguard.parallax;

import org.w3c.dom.Element;

public interface ParallaxViewInterface {

    boolean parseElement(Element element);
}
