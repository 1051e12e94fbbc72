/*
 * Draws a freehand stroke stored as a list of cubic Bézier curves and exports it as an SVG path.
 * Points arrive four at a time through addPoints. They are copied into a CubicCurve and appended
 * at once to an Android Path whose coordinates are the curve coordinates multiplied by scale.
 * setSize and applyTransform change the cached path by matrix rather than rebuilding it, and
 * applyTransform also moves the stored curves, so both stay in step. A copy gets deep-copied
 * curves but an empty path, which ensurePath fills from the curves on the next draw.
 */
package app.layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.shape.BaseShape;
import app.shape.RawLine;
import app.shape.Vec2;
import geometry.CrashLog;
import geometry.TransformMatrix;
import svg.PathAttr;
import svg.SvgWriter;

public class BlockVector extends BaseShape
{
    /**
     * Set only by the public constructor; copies made through copyShape leave it null.
     */
    private RawLine owner;
    /**
     * Cached drawing geometry in scaled coordinates; it stays empty after the copy constructor
     * until ensurePath runs.
     */
    private Path path;
    private ArrayList curves;
    /**
     * Factor between curve coordinates and path coordinates; setSize and applyTransform divide by
     * it, so it must stay non-zero.
     */
    private float scale = 1;

    /**
     * Styles the new shape like the given line when one is passed; a null origin sets no style
     * here.
     */
    public BlockVector(RawLine origin)
    {
        this.curves = new ArrayList();
        this.path = new Path();
        this.owner = origin;
        if (origin != null)
        {
            this.setStyle(origin.getStyle());
        }
    }

    /**
     * Keeps curves and path in step: the curve is stored for export, copying and transforms, and
     * its scaled form is appended to the path at once.
     */
    private BlockVector.CubicCurve addCurve(Vec2 p0, Vec2 p1, Vec2 p2, Vec2 p3)
    {
        BlockVector.CubicCurve curve = new BlockVector.CubicCurve(p0, p1, p2, p3);
        this.curves.add(curve);
        this.appendToPath(curve);
        return curve;
    }

    private void ensurePath()
    {
        // Rebuilds the path from the stored curves when it is empty.
        if (this.path.isEmpty())
        {
            // The path is empty after copying, since the copy constructor copies only the curves,
            // so the first draw of a copy rebuilds it here at the copy's scale.
            Iterator curveIterator = this.curves.iterator();
            while (curveIterator.hasNext())
            {
                BlockVector.CubicCurve curve = (BlockVector.CubicCurve) curveIterator.next();
                this.appendToPath(curve);
            }
        }
    }

    private void appendToPath(BlockVector.CubicCurve curve)
    {
        // Each curve starts its own subpath with moveTo, so adjacent curves are not joined even
        // when one curve's end equals the next one's start.
        this.path.moveTo(curve.start.x * scale, curve.start.y * scale);
        this.path.cubicTo(curve.control1.x * scale, curve.control1.y * scale,
                curve.control2.x * scale, curve.control2.y * scale, curve.end.x * scale, curve.end.y * scale);
    }

    @Override
    public void setSize(float newSize)
    {
        // Scales the existing path by the ratio of new to old size instead of rebuilding it; e.g.
        // from scale 1, setSize(2) doubles the path, and a later setSize(3) scales it by 1.5 for a
        // total of 3. An equal size does nothing.
        if(newSize != scale)
        {
            TransformMatrix matrix = new TransformMatrix();
            matrix.setScaling(newSize / this.scale, newSize / this.scale);
            path = matrix.copyPathTransformed(path);
            this.scale = newSize;
        }
    }

    @Override
    public void applyTransform(TransformMatrix transform)
    {
        // Curves are mapped in place, so every Vec2 they hold changes; the points passed to
        // addPoints were cloned and are not affected.
        for (BlockVector.CubicCurve curve : (ArrayList<BlockVector.CubicCurve>) curves)
        {
            curve.transform(transform);
        }
        // The path holds coordinates already multiplied by scale, so the transform is combined
        // with a 1/scale and a scale scaling to make the path follow the same change as the
        // unscaled curves.
        TransformMatrix pathScale = new TransformMatrix(transform);
        pathScale.preScale(1f / scale, 1f / scale);
        pathScale.postScale(this.scale, this.scale);
        path = pathScale.copyPathTransformed(path);
        touch();
    }

    @Override
    public List getPoints()
    {
        return null;
    }

    public void addPoints(Vec2[] controlPoints)
    {
        // Fewer than four points are logged with the stack and ignored; from a longer array only
        // the first four are used.
        if (controlPoints.length < 4)
        {
            CrashLog.logStack(this.getClass().getSimpleName(), "needs to input 4 points");
        } else
        {
            this.addCurve(controlPoints[0], controlPoints[1], controlPoints[2], controlPoints[3]);
        }
    }

    protected void drawPath(Canvas canvas, Paint paint)
    {
        // Stroke width follows scale as in the main pass, and the mask filter set by
        // applyHighlight is cleared afterwards so it does not carry into the main pass.
        paint.setStrokeWidth(style.getStrokeWidth() * scale);
        applyHighlight(paint);
        canvas.drawPath(this.path, paint);
        paint.setMaskFilter(null);
    }

    @Override
    public Object clone()
    {
        return copyShape();
    }

    @Override
    public BaseShape copyShape()
    {
        return new BlockVector(this);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int layer)
    {
        if (!this.style.isVisible())
        {
            return;
        }

        // On layer 2 the highlight is drawn first and the normal stroke over it; other layers get
        // only the normal stroke.
        if (layer == 2)
        {
            drawPath(canvas, paint);
        }
        // Style is applied after the highlight pass so the highlight's paint settings are replaced
        // before the main stroke.
        style.applyTo(paint);
        paint.setStrokeWidth(paint.getStrokeWidth() * scale);
        ensurePath();
        canvas.drawPath(this.path, paint);
    }

    @Override
    public Vec2 nearestPoint(Vec2 point, float maxDist)
    {
        return null;
    }

    @Override
    public Vec2[] getControlPoints()
    {
        ArrayList result = new ArrayList();
        BlockVector.CubicCurve last = null;
        // Gives each curve's start and its point at t = 0.5, then the last curve's end; two curves
        // give five points, and no curves give an empty array.
        for (int index = 0; index < curves.size(); index++)
        {
            last = (BlockVector.CubicCurve) curves.get(index);
            result.add(last.start);
            result.add(last.pointAt(0.5F));
        }
        if (last != null)
        {
            result.add(last.end);

        }
        return (Vec2[]) result.toArray(new Vec2[0]);
    }

    @Override
    public String toString()
    {
        return "BlockVector_" + this.instanceNumber;
    }

    @Override
    public SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options)
    {
        if (this.curves.isEmpty())
        {
            return null;
        } else
        {
            // Every point is shifted by the render width and height; each curve contributes its
            // four points in order, so three curves give twelve points to toPathString.
            Vec2 offset = new Vec2(options.width, options.height);
            SvgWriter.SvgNode attrs = new SvgWriter.SvgNode(PathAttr.TAG);
            attrs.putAttribute("id", this.describe());
            attrs.putAttribute(PathAttr.PATH_TYPE, "raw-vector");
            ArrayList pairs = new ArrayList();
            Iterator path = this.curves.iterator();

            while (path.hasNext())
            {
                BlockVector.CubicCurve styleAttrs = (BlockVector.CubicCurve) path.next();
                pairs.add(styleAttrs.start.add(offset));
                pairs.add(styleAttrs.control1.add(offset));
                pairs.add(styleAttrs.control2.add(offset));
                pairs.add(styleAttrs.end.add(offset));
            }

            String pathData = SvgWriter.toPathString((Vec2[]) pairs.toArray(new Vec2[0]));
            attrs.putAttribute(PathAttr.STROKECAP, "round");
            attrs.putAttribute(PathAttr.STROKEJOIN, "round");
            attrs.putAttribute(PathAttr.PATH_DATA, pathData);
            SvgWriter.applyStyle(attrs, this.getStyle());
            return attrs;
        }
    }

    /**
     * Copies the scale, the style and deep copies of the curves, but not owner and not the path,
     * which draw rebuilds through ensurePath.
     */
    private BlockVector(BlockVector template)
    {
        this.curves = new ArrayList();
        this.path = new Path();
        this.scale = template.scale;
        Iterator curveIterator = template.curves.iterator();

        while (curveIterator.hasNext())
        {
            BlockVector.CubicCurve curve = (BlockVector.CubicCurve) curveIterator.next();
            this.curves.add(curve.clone());
        }
        this.setStyle(template.getStyle());
    }

    public class CubicCurve
    {
        public Vec2 start;
        public Vec2 control1;
        public Vec2 control2;
        public Vec2 end;

        /**
         * Clones all four points, so later changes to the caller's Vec2 objects do not move the
         * curve.
         */
        public CubicCurve(Vec2 p0, Vec2 p1, Vec2 p2, Vec2 p3)
        {
            this.start = p0.clone();
            this.control1 = p1.clone();
            this.control2 = p2.clone();
            this.end = p3.clone();
        }

        @Override
        public BlockVector.CubicCurve clone()
        {
            return BlockVector.this.new CubicCurve(this.start.clone(), this.control1.clone(),
                    this.control2.clone(), this.end.clone());
        }

        /**
         * Evaluates (1−t)³p0 + 3(1−t)²t·p1 + 3(1−t)t²·p2 + t³p3 at t = offset; at t = 0.5 the
         * weights are 0.125, 0.375, 0.375 and 0.125, so start (0,0), controls (0,8) and (8,8) and
         * end (8,0) give (4,6).
         */
        public Vec2 pointAt(float offset)
        {
            Vec2 p0 = this.start;
            Vec2 p1 = this.control1;
            Vec2 p2 = this.control2;
            Vec2 p3 = this.end;
            float t2 = offset * offset;
            float t3 = t2 * offset;
            float inv = 1.0F - offset;
            float inv2 = inv * inv;
            float inv3 = inv2 * inv;
            float ax = inv3 * p0.x;
            float bx = 3.0F * inv2 * offset * p1.x;
            float cx = 3.0F * inv * t2 * p2.x;
            float dx = t3 * p3.x;
            float ay = inv3 * p0.y;
            float by = 3.0F * inv2 * offset * p1.y;
            float cy = 3.0F * inv * t2 * p2.y;
            float dy = t3 * p3.y;
            float resultX = ax + bx + cx + dx;
            float resultY = ay + by + cy + dy;
            return new Vec2(resultX, resultY, 1L);
        }

        public void transform(TransformMatrix transformer)
        {
            // Maps the four points in place, changing the Vec2 objects this curve holds.
            transformer.mapPointsInPlace(this.start, this.control1, this.control2, this.end);
        }
    }
}
