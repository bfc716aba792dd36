package app.ui;

import android.text.TextUtils;
import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.util.EngineLog;
import app.util.EngineUtils;
import app.widget.BaseWidget;
import clock.TextWidget;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArrayWidget extends WidgetGroup {
    private int frequency;
    private String indexFlag;
    
    /**
     * Default constructor.
     * 
     * @param in the XML element of the WidgetGroup
     * @param engineRoot the base <code>EngineWidgetRoot</code>
     * @throws ParseException if the element is null
     */
    public ArrayWidget(Element in, EngineWidgetRoot engineRoot) throws WidgetException {
        // Triggers are not parsed for arrays. super() already built children through the factory
        // before frequency and indexVar were set, so that list is cleared and rebuilt below by
        // this class's private addChildren, which does not override WidgetGroup's.
        super(in, engineRoot, false);
        // A missing frequency defaults to 0, which creates no copies.
        frequency = EngineUtils.getIntAttribute(in, "frequency", 0);
        indexFlag = in.getAttribute("indexFlag");
        if(!TextUtils.isEmpty(indexFlag)){
            indexVar = new DataVariable(indexFlag, this.engineRoot.getVariables());
        }
        children.clear();
        addChildren(in, engineRoot);
        EngineLog.debug("LockScreen_Array", "arrayWidget ");
    }
    

    /**
     * Add <code>frequency</code> copies of every Text and Image child node,
     * setting the index variable for each copy. Other child nodes are skipped.
     * 
     * @param in the curent <code>WidgetGroup</code> node
     * @param engineRoot the base <code>EngineWidgetRoot</code>
     * @throws ParseException if the node is null
     */
    private void addChildren(Element in, EngineWidgetRoot engineRoot) throws WidgetException {
        if (in == null) {
            EngineLog.error("LockScreen_Array", "null element");
            throw new ParseException("null element");
        }
        NodeList nlist = in.getChildNodes();
        int ccount = nlist.getLength();

        for (int i = 0; i < ccount; ++i) {
            Node node = nlist.item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            
            Element elem = (Element) node;
            
            // Tag names match case-sensitively here; only Text and Image produce copies.
            if("Text".equals(elem.getTagName())){
                for(int j = 0; j <frequency; j++){
                    // indexVar holds j while the copy is constructed, so each copy is built
                    // against its own index.
                    if (indexVar != null) {
                        indexVar.setValue(j);
                    }
                    TextWidget w= new TextWidget(elem, engineRoot);
                    w.setParent(this);
                    children.add(w);
                }
            }else if("Image".equals(elem.getTagName())){
                for(int j = 0; j <frequency; j++){
                    if (indexVar != null) {
                        indexVar.setValue(j);
                    }
                    Binding w = new BaseWidget(elem, engineRoot);
                    w.setParent(this);
                    // Copies get their offsets raised by 1 through frequency; with frequency 3 the
                    // increments are 1, 2 and 3.
                    w.offset += (j+1);
                    children.add(w);
                }

            }
        }
    }
    
}
