/*
 * Groups child widgets built by the engine's widget factory from the element's child nodes.
 * Lifecycle, update, draw and touch calls run on the group itself through super first, then on
 * each child in list order. Most of these loops write the child's position into indexVar before
 * calling it, so a child's expressions can read their own index. The direct Trigger children are
 * parsed only when the constructor is asked to, and are attached, activated and deactivated
 * alongside the children. In a layered group, source-less Image children go into imageChildren
 * instead, where none of the forwarding loops reach them.
 */
package app.ui;

import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.MotionEvent;
import app.core.EngineWidgetRoot;
import app.data.DataVariable;
import app.util.EngineLog;
import app.widget.BaseWidget;
import app.mesh.TimePanel;
import command.CommandTrigger;
import java.util.ArrayList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A concrete type of {@link Binding} who is holding a collection of child {@link Binding} instances.
 * 
 */
public class WidgetGroup extends BaseWidget {

    /**
     * Every widget the factory returns lands here unless layered routing sends it to
     * imageChildren. List order is the order used for drawing, events and index values.
     */
    protected ArrayList<Binding> children = new ArrayList<Binding>();
    /**
     * Filled only when layered is true. Widgets here get no lifecycle, update or draw calls from
     * this class; they are only handed out by getImageChildren.
     */
    protected ArrayList<Binding> imageChildren = new ArrayList<Binding>();
    /**
     * Null unless set after construction. When set, it holds the current child's position,
     * starting at 0, during most loops.
     */
    public DataVariable indexVar;
    public boolean layered;

    /**
     * Takes effect in draw only when both width and height are positive.
     */
    private boolean clip;
    
    /**
     * Stays empty when the constructor's parseTriggers argument is false.
     */
    private ArrayList<CommandTrigger> triggers = new ArrayList<CommandTrigger>();
    
    /**
     * clip and layered must be parsed before addChildren, because addChildren reads layered to
     * route Image children.
     */
    public WidgetGroup(Element in, EngineWidgetRoot engineRoot, boolean parseTriggers) throws WidgetException {
        super(in, engineRoot);
        clip = Boolean.parseBoolean(in.getAttribute("clip"));
        layered = Boolean.parseBoolean(in.getAttribute("layered"));
        if (parseTriggers)
            parseTriggers(in, engineRoot);
        addChildren(in, engineRoot);
    }

    private void parseTriggers(Element in, EngineWidgetRoot engineRoot) {
        // Only direct children count: Triggers nested in Buttons, Paints and child groups belong to
        // those widgets.
        NodeList triggerList = in.getElementsByTagName("Trigger");
        if (triggerList != null) {
            int tcount = triggerList.getLength();
            Node trigNode;
            for (int i = 0; i < tcount; ++i) {
                if (triggerList.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                trigNode = triggerList.item(i);
                Element trig = (Element) trigNode;

                if (!trig.getNodeName().equals("Trigger") || trig.getParentNode() != in)
                    continue;

                // Triggers are kept in document order, which is also their attach and activate
                // order.
                CommandTrigger trigger = CommandTrigger.parse(trig, engineRoot);
                triggers.add(trigger);
            }
        }
    }

    /**
     * Add children {@link Binding} instances created by the engine's widget factory.
     * Child nodes the factory does not turn into a widget are skipped.
     * 
     * @param in the curent <code>WidgetGroup</code> node
     * @param engineRoot the base <code>EngineWidgetRoot</code>
     * @throws ParseException if the node is null
     */
    private void addChildren(Element in, EngineWidgetRoot engineRoot) throws WidgetException {
        if (in == null) {
            EngineLog.error("LockScreen_WidgetGroup", "null element");
            throw new ParseException("null element");
        }
        // The factory is taken from the root stored by the superclass constructor, not from the
        // parameter.
        WidgetFactory wFactory = this.engineRoot.getWidgetFactory();
        NodeList nlist = in.getChildNodes();
        int ccount = nlist.getLength();

        for (int i = 0; i < ccount; ++i) {
            Node node = nlist.item(i);

            // Text, comment and whitespace nodes are skipped, so only elements can become
            // children.
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            
            Element elem = (Element) node;
            
            // A null result means the factory makes no widget for this tag, and the node is
            // ignored.
            Binding w = wFactory.createWidget(elem, engineRoot);

            if(w != null) {
                w.setParent(this);

                ArrayList<Binding> desList = null;
                // The tag match ignores case, and TextUtils.isEmpty treats null and "" alike. An
                // Image whose getSource() is non-empty still goes to children. The cast relies on
                // the factory returning a BaseWidget for Image tags.
                if (layered && "Image".equalsIgnoreCase(elem.getTagName()) && TextUtils.isEmpty(((BaseWidget)w).getSource())) {
                    desList = imageChildren;
                } else {
                    desList = children;
                }
                desList.add(w);
            }
        }
    }
    
    @Override
    public void onAttach() {
        super.onAttach();
        // The index is written before i is incremented, so the first child sees 0, the second 1,
        // and so on.
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.onAttach();
        }
        // Triggers are attached only after every child has been attached.
        for (CommandTrigger t : triggers) {
            t.attachAll();
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.onInit();
        }
        for (CommandTrigger t : triggers) {
            t.activateAll();
        }
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // Unlike onInit, no index is written here, so children see whatever value indexVar last
        // held.
        for (Binding w : children) {
            w.onDeactivate();
        }
        for (CommandTrigger t : triggers) {
            t.deactivateAll();
        }
    }

    @Override
    public void onGroupStateChanged(String group, boolean isOpen) {
        super.onGroupStateChanged(group, isOpen);
        for (Binding w : children) {
            w.onGroupStateChanged(group, isOpen);
        }
    }

    @Override
    public void onTimeTick(long millis) {
        super.onTimeTick(millis);
        for (Binding w : children) {
            w.onTimeTick(millis);
        }
    }

    @Override
    public void restartAnimation() {
        super.restartAnimation();
        for (Binding w : children) {
            w.restartAnimation();
        }
    }

    @Override
    public boolean isAnimating() {
        // Returns as soon as any widget is animating; the children after it are not asked.
        if (super.isAnimating()) {
            return true;
        }
        for (Binding w : children) {
            if (w.isAnimating()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onStateChange(String state, boolean isEntering) {
        super.onStateChange(state, isEntering);
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.onStateChange(state, isEntering);
        }
    }
    
    /**
     * Searches children, not imageChildren, and returns the first BaseWidget whose isActive() is
     * true. Returns null if there is none.
     */
    public Binding findLayeredImage() {
        int i, size;
        Binding c, ret = null;
        for(i=0, size=children.size(); i<size; i++) {
            c = children.get(i);
            if(c != null && c instanceof BaseWidget && ((BaseWidget)c).isActive()) {
                ret = c;
                break;
            }
        }
        return ret;
    }

    public ArrayList<Binding> getImageChildren() {
        return imageChildren;
    }

    @Override
    public void update(long realtime) {
        super.update(realtime);
        // super.update still runs while the group is hidden; only the child updates are skipped.
        if(isVisible()){
            int i = 0;
            for (Binding w : children) {
                if(indexVar!=null){
                    indexVar.setValue(i);
                }
                i++;
                w.update(realtime);
            }
        }
    }
    
    protected float getAbsoluteX() {
        float ret = getLeft();
        // Sums getLeft up the parent chain. For example, left 10 inside a parent at absolute 30
        // gives 40.
        ret += parent == null ?  0.0f : parent.getAbsoluteX();
        return ret;
    }
    
    protected float getAbsoluteY() {
        float ret = getTop();
        ret += parent == null ? 0.0f : parent.getAbsoluteY();
        return ret;
    }
    
    @Override
    public void draw(Canvas canvas) {
        if(isVisible()){
            float y = getY();
            float x = getX();
            // Restoring to this count at the end undoes both the translate and the clip, so later
            // siblings draw unaffected.
            int count = canvas.save();
            canvas.translate(x, y);
            
            float w = this.getWidth();
            float h = this.getHeight();
            
            // The clip starts at 0,0 because the canvas is already translated to the group's
            // origin.
            if (w>0 && h>0 && clip) {
                //just clipping here, no rotations are supported
                canvas.clipRect(0, 0, w, h);
                EngineLog.debug("LockScreen_WidgetGroup", "doRender,  w "+w+", h "+h+", x "+x+", y "+y);
            }
            int i = 0;
            for (Binding child : children) {
                if(indexVar!=null){
                    indexVar.setValue(i);
                    EngineLog.info("IndexTrace", "mIndexVar "+indexVar.getValue());
                }
                i++;
                    // Children render in list order, so later children paint over earlier ones.
                    child.render(canvas);
                
                
            }

            canvas.restoreToCount(count);
        }else{
            EngineLog.debug("LockScreen_WidgetGroup", "doRender visible = false");
        }
    }

    public ArrayList<Binding> getChildren() {
        return children;
    }

    @Override
    public void prepare() {
        super.prepare();
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.prepare();
        }
    }
    
    /**
     * Only TimePanel children get updateTime. An exception is logged and ends the loop, so the
     * children after the failing one are skipped.
     */
    public void updateWhenReset() {
        try {
            int i = 0;
            for (Binding w : children) {
                if(indexVar!=null){
                    indexVar.setValue(i);
                }
                i++;
                    if (w instanceof TimePanel) {
                        ((TimePanel)w).updateTime();
                    }
                
            }
        } catch(Exception e) {
            EngineLog.error("LockScreen_WidgetGroup", "updateWhenReset error:  "+e);
        }
    }

    @Override
    public Binding findWidget(String name) {
        // The group's own match wins. After that the search is depth-first in child order, and the
        // first hit is returned.
        Binding ret = super.findWidget(name);
        if (ret != null)
            return ret;

        int i, size;
        Binding c;
        for(i=0,size=children.size(); i<size; i++) {
            c = children.get(i);
            ret = c.findWidget(name);
            if (ret != null)
                break;
        }
        return ret;
    }

    @Override
    public boolean isDirty() {
        if(super.isDirty()){
            return true;
        }
        
        // Stops at the first dirty child, leaving indexVar at that child's position.
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            if(w.isDirty()){
                return true;
            }
        }

        return false;
    }
        
    @Override
    public void onDetach() {
        super.onDetach();
        for (Binding w : children) {
            w.onDetach();
        }
        for (CommandTrigger t : triggers) {
            // Pending delayed commands are dropped only after every child has been detached.
            t.startAll();
        }
    }

    @Override
    public void setLevel(int level) {
        // When the group is hidden, the level change is ignored entirely, including by the group
        // itself.
        if(isVisible()){
            super.setLevel(level);
            for (Binding w : children) {
                w.setLevel(level);
            }
        
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            // Each child's onStop is caught separately, so one failure does not stop the rest;
            // triggers are detached afterwards.
            try{
                w.onStop();
            }catch(Exception e){
                EngineLog.error("LockScreen_WidgetGroup", e.toString());
            }
        }
        for (CommandTrigger t : triggers) {
            t.detachAll();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if(isVisible()){
            ret = super.onTouchEvent(event);
            int i = 0;
            // Every child gets the event even after one returns true. The result is true if the
            // group or any child consumed it.
            for (Binding w : children) {
                if(indexVar!=null){
                    indexVar.setValue(i);
                }
                i++;
                if(w.onTouchEvent(event)){
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        int i = 0;
        // Visibility changes reach the children whatever the group's own state, unlike update,
        // draw and setLevel.
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.onVisibilityChanged(isVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        int i = 0;
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.onStart();
        }
        // Triggers are attached here as in onAttach, after all children have started.
        for (CommandTrigger t : triggers) {
            t.attachAll();
        }
    }

    @Override
    public void advance(long realtimeMillis) {
        super.advance(realtimeMillis);
        int i = 0;
        // Children advance in list order, each after the group's own advance, with indexVar set to
        // its position.
        for (Binding w : children) {
            if(indexVar!=null){
                indexVar.setValue(i);
            }
            i++;
            w.advance(realtimeMillis);
        }
    }
}
