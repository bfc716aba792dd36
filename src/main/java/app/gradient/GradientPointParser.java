/*
 * Collects the colour and optional position of each GradientPoint under a gradient element into
 * two parallel lists, which getColors and getPositions turn into the arrays the Android gradient
 * constructors take. Parsing runs once, in the constructor.
 */
package app.gradient;

import android.graphics.Color;
import android.text.TextUtils;

import app.util.EngineLog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析渐变中的点数据。点数据主要是包含颜色和位置
 */
public class GradientPointParser {
    private List<Integer> colors = new ArrayList<>();
    private List<Float> positions = new ArrayList<>();


    public GradientPointParser(Element e) {
        parsePoints(e);
    }

    /**
     * 通过解析Gradient标签中的GradientPoint的属性的来组合出渐变的颜色和位置
     *
     * @param gradient Gradient标签的元素
     */
    private void parsePoints(Element gradient) {
        try {
            // Finds GradientPoint elements at any depth in document order, which becomes the order
            // of colours in the gradient.
            NodeList nodes = gradient.getElementsByTagName("GradientPoint");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                if (e != null) {
                    String color = e.getAttribute("color");
                    // A point without a colour is skipped whole, so colours and positions stay
                    // the same length.
                    if (TextUtils.isEmpty(color)) {
                        continue;
                    }
                    // parseColor throws on text it cannot read; the catch below then ends the
                    // whole loop, keeping only the points added before it.
                    colors.add(Color.parseColor(color));

                    String position = e.getAttribute("position");
                    if (TextUtils.isEmpty(position)) {
                        // A null entry marks a missing position so getPositions can return null.
                        positions.add(null);
                    } else {
                        positions.add(Float.parseFloat(position));
                    }
                }
            }
        } catch (Throwable e) {
            EngineLog.warning("GradientPoint", "parseGradientPoint error : " + e);
        }
    }

    /**
     * Unboxes into a new array on each call; with no points it returns an empty array.
     */
    public int[] getColors() {
        int[] result = new int[colors.size()];
        for (int i = 0; i < colors.size(); i ++) {
            result[i] = colors.get(i);
        }
        return result;
    }

    /**
     * Null when any point has no position: the shader then spaces the colours evenly.
     */
    public float[] getPositions() {
        if (positions.contains(null)) {
            return null;
        }
        // Positions are copied as given, without sorting or range checks; points at 0, 0.5 and 1
        // give {0f, 0.5f, 1f}.
        float[] result = new float[positions.size()];
        for (int i = 0; i < positions.size(); i ++) {
            result[i] = positions.get(i);
        }
        return result;
    }
}
