/*
 * Builds the list of drag targets shown for a selected shape, chosen by the shape's type. Line
 * shapes get their label's two end points, and arc shapes get those plus the slice origin. Bezier
 * curves get their two end points plus two EndpointHandles on the split link, and text shapes get
 * a bottom and a right resize handle. Point handles are cached per ControlPoint and edge handles
 * per shape, so asking again for the same shape returns the same handle objects and the views they
 * already created.
 */
package app.snap;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;

import app.ellipse.Ellipse;
import app.editor.ResizeHandle;
import app.editor.TextShape;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.SegmentPath;
import app.slice.SliceState;
import app.snap3.BaseLine;
import app.snap3.ControlLine2;
import app.snap3.ControlPoint;
import curves.BezierCurve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HandleFactory {
    private AppController editor;
    /**
     * Maps each ControlPoint to its PointHandle, so a point shared by several shapes gets one
     * handle.
     */
    private HashMap pointHandles;
    private MainAndroidActivity activity;
    /**
     * Maps a curve or text shape to an array of its two edge handles.
     */
    private HashMap edgeHandles;

    public HandleFactory(AppController editor, MainAndroidActivity activity) {
        this.editor = editor;
        this.pointHandles = new HashMap();
        this.edgeHandles = new HashMap();
        this.activity = activity;
    }

    private List pointHandlesFor(BezierCurve curve) {
        List result = new ArrayList();
        SegmentPath parent = curve.parentGroup;
        // Curves inside an arc or ellipse group get no handles at all.
        if (parent != null && (parent instanceof ArcShape || parent instanceof Ellipse))
            return Collections.emptyList();

        // The link is reset before the type check, so it is reset even when the method then
        // returns an empty list.
        curve.splitLink.resetToDefault();
        BaseLine h = curve.splitLink;
        // Without a ControlLine2 link, even the end point handles are left out.
        if (!(h instanceof ControlLine2)) return Collections.emptyList();
        ControlLine2 line = (ControlLine2) h;
        result.addAll(pointHandle(curve.getLabel().start));
        result.addAll(pointHandle(curve.getLabel().end));
        if (!edgeHandles.containsKey(curve)) {
            DragTarget[] handles = {
                    new EndpointHandle(editor, line, true, activity),
                    new EndpointHandle(editor, line, false, activity)
            };
            edgeHandles.put(curve, handles);
        }

        // Result order is start point, end point, start-end handle, end-end handle.
        result.addAll(Arrays.asList((DragTarget[]) edgeHandles.get(curve)));
        return result;
    }

    private List shapeHandlesFor(ArcShape shape) {
        List result = new ArrayList();
        shape.getLabel().resetToDefault();
        result.addAll(pointHandle(shape.getLabel().start));
        result.addAll(pointHandle(shape.getLabel().end));
        // The label is cast to SliceState to reach its origin, which gives the third handle.
        result.addAll(pointHandle(((SliceState) shape.getLabel()).origin));
        return result;
    }

    private List pathHandlesFor(LineShape shape) {
        List result = new ArrayList();
        shape.getLabel().resetToDefault();
        result.addAll(pointHandle(shape.getLabel().start));
        result.addAll(pointHandle(shape.getLabel().end));
        return result;
    }

    private List borderHandlesFor(TextShape shape) {
        if (!edgeHandles.containsKey(shape)) {
            DragTarget handles[] = {
                    new ResizeHandle(editor, shape, ResizeHandle.BorderSide.BottomBorder, activity),
                    new ResizeHandle(editor, shape, ResizeHandle.BorderSide.RightBorder, activity)
            };
            edgeHandles.put(shape, handles);
        }
        // Returns a fixed-size list backed by the cached array.
        return Arrays.asList((DragTarget[]) edgeHandles.get(shape));
    }

    public List handlesFor(BaseShape shape) {
        // The first matching type wins; any other shape, including null, gets an immutable empty
        // list.
        if (shape instanceof LineShape) {
            return pathHandlesFor((LineShape) shape);
        } else if (shape instanceof ArcShape) {
            return shapeHandlesFor((ArcShape)shape);
        } else if(shape instanceof BezierCurve) {
            return pointHandlesFor((BezierCurve)shape);
        } else if(shape instanceof TextShape) {
            return borderHandlesFor((TextShape)shape);
        } else {
            return  Collections.emptyList();
        }
    }

    private List pointHandle(ControlPoint point)  {
        if (!pointHandles.containsKey(point)) {
            PointHandle handle = new PointHandle(editor, point, activity);
            pointHandles.put(point, handle);
        }

        // Wrapped in a one-element list so callers can add it with addAll.
        return Collections.singletonList((DragTarget) pointHandles.get(point));
    }
}
