/*
 * Concrete composite that copies itself child by child, takes over another composite's children,
 * and splits selected children off into a new composite placed in the same container. Each split
 * step saves the affected containers into a ShapeTracker before changing them and registers the
 * new composite with a ShapeLinker. Its SVG form is a group node carrying only an id and a type
 * marker.
 */
package app.shape2;

import app.shape.BaseShape;
import app.shape.ShapeContainer;
import geometry.CrashLog;
import svg.GroupAttr;
import svg.SvgWriter;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A plain composite of shapes.
 */
public class SimpleComposite extends CompositeShape implements ShapeContainer {

    @Override
    protected CompositeShape createEmptyCopy(HashMap map) {
        CompositeShape shape = new SimpleComposite();
        for (BaseShape thisShape:(HashSet<BaseShape>)children) {
            // Each child is copied through the shared map. A child whose copy is null is logged
            // and left out.
            BaseShape shape1 = thisShape.copy(map);
            if (shape1 == null) CrashLog.logStack(getClass().getSimpleName(), "clone shape failed");
            else
                shape.addShape(shape1);
        }
        return shape;
    }

    public void copyFrom(SimpleComposite composite) {

        // The array is taken before clearChildren empties the source, because addShape below needs
        // the shapes after they have been removed there.
        BaseShape[] shapes = (BaseShape [])composite.children.toArray(new BaseShape[0]);
        composite.clearChildren();
        for (BaseShape child:shapes) {
            addShape(child);
        }
    }

    /**
     * Moves the selected shapes into a new composite that is added to
     * this shape's container.
     * If no other shape remains, nothing happens; if exactly one other shape
     * remains, that shape is moved to the container instead.
     */
    public SimpleComposite splitOff(HashSet selectedShapes, ShapeLinker result, ShapeTracker before) {
        HashSet otherShapes = new HashSet(children);
        otherShapes.removeAll(selectedShapes);
        // With children {a,b,c}: selecting {a,b} leaves only c, which moves to the container, and
        // the method returns null. Selecting {a} leaves {b,c}, so a new composite receives a while
        // this one keeps b and c.
        if (otherShapes.size() == 0) return null;

        if (otherShapes.size() == 1) {
            if (before != null) before.save(this); // capture
            BaseShape singleton = (BaseShape)otherShapes.iterator().next();
            removeShape(singleton); // severed
            ShapeContainer parent = container;
            if (parent != null) parent.addShape(singleton);
            return null;
        }

        SimpleComposite composite = new SimpleComposite();
        // The empty new composite, this composite and the parent are each saved before they
        // change, so the tracker can restore all three.
        if (before != null) before.save(composite); // capture
        result.addShape(composite); // track

        if (before != null) before.save(this); // capture
        for (BaseShape srcShape:(HashSet<BaseShape>)selectedShapes) {
            removeShape(srcShape); // severed
        }

        for (BaseShape srcShape:(HashSet<BaseShape>)selectedShapes) {
            if (srcShape != null)
                composite.addShape(srcShape);
        }

        // Without a container, the new composite is registered in result but not attached
        // anywhere.
        ShapeContainer parent2 = container;
        if (parent2 != null) {
            if (before != null) before.save(parent2); // capture
            parent2.addShape(composite);
        }

        return composite;
    }

    @Override
    public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions opt) {
        SvgWriter.SvgNode result = new SvgWriter.SvgNode();
        result.setTag(GroupAttr.TAG);
        result.putAttribute("id", describe());
        result.putAttribute(GroupAttr.TYPE, "COMPO");
        return result;
    }
}
