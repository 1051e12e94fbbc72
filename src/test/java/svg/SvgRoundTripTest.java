/*
 * Round-trips shapes through SvgWriter and SvgReader, and pins down how the reader treats
 * malformed, nested and style-only input. readBack writes a single shape with wrapInSvg set and
 * with the options' width and height set to OFFSET's x and y. It parses the text back and requires
 * exactly one shape. The round-trip test then expects every position to come back moved by OFFSET,
 * so in these cases the width and height act as a translation, and moved applies the same shift to
 * the originals for comparison. The other tests pass hand-written SVG straight to parseShapes and
 * pass a number string to SvgUtil.parseNumbers.
 */
package svg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ellipse.Ellipse;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.LineShape;
import app.shape.SegmentPath;
import app.shape.Vec2;
import curves.BezierCurve;

@RunWith(RobolectricTestRunner.class)
public class SvgRoundTripTest {

    private static final Vec2 OFFSET = new Vec2(5, -7);

    /** Writes the shape with the page offset and reads the file back. */
    private static BaseShape readBack(BaseShape shape) throws Exception {
        SvgWriter.RenderOptions options = new SvgWriter.RenderOptions();
        options.width = OFFSET.x;
        options.height = OFFSET.y;
        options.wrapInSvg = true;
        List shapes = new SvgReader(null).parseShapes(new SvgWriter().shapeToSvg(null, shape, options));
        // Requiring exactly one shape makes get(0) the shape that was written.
        assertEquals(1, shapes.size());
        return (BaseShape) shapes.get(0);
    }

    private static Vec2 moved(Vec2 v) {
        return v.add(OFFSET);
    }

    @Test
    public void shapesComeBackAtTheirPlaceShiftedByThePageOffset() throws Exception {
        LineShape line = new LineShape(new Vec2(10, 20), new Vec2(110, 70), null, null);
        line.getStyle().setStrokeColor(Color.RED);
        line.getStyle().setStrokeWidth(3);
        LineShape line2 = (LineShape) readBack(line);
        assertEquals(moved(line.getStart()), line2.getStart());
        assertEquals(moved(line.getStop()), line2.getStop());
        // equalsStyle covers the red stroke and the width of 3 through the round trip.
        assertTrue(line.getStyle().equalsStyle(line2.getStyle()));

        Ellipse ellipse = new Ellipse(new Vec2(50, 60), new Vec2(0, 30), new Vec2(20, 0));
        Ellipse ellipse2 = (Ellipse) readBack(ellipse);
        assertEquals(moved(ellipse.getCenter()), ellipse2.getCenter());
        // The radii come back unshifted; only the centre moves.
        assertEquals(ellipse.getRadiusA(), ellipse2.getRadiusA());
        assertEquals(ellipse.getRadiusB(), ellipse2.getRadiusB());

        SegmentPath path = new SegmentPath(null);
        path.appendSegment(new BezierCurve(new Vec2[] { new Vec2(0, 0), new Vec2(10, 30),
                new Vec2(20, 30), new Vec2(30, 0) }, path));
        path.appendSegment(new BezierCurve(new Vec2[] { new Vec2(30, 0), new Vec2(40, -30),
                new Vec2(50, -30), new Vec2(60, 0) }, path));
        // Two cubic segments join at (30, 0), and every control point must come back shifted, so
        // (10, 30) becomes (15, 23).
        Vec2[] points = path.getControlPoints();
        for (int i = 0; i < points.length; i++) points[i] = moved(points[i]);
        assertArrayEquals(points, readBack(path).getControlPoints());

        ArcShape arc = new ArcShape(new Vec2(0, 0), new Vec2(20, 0), new Vec2(10, 10), new Vec2(10, 0));
        ArcShape arc2 = (ArcShape) readBack(arc);
        assertEquals(moved(arc.getStartCopy()), arc2.getStartCopy());
        assertEquals(moved(arc.getMiddlePoint()), arc2.getMiddlePoint());
        assertEquals(moved(arc.getEndCopy()), arc2.getEndCopy());
        assertEquals(moved(arc.getCenterCopy()), arc2.getCenterCopy());
    }

    @Test
    public void unreadableFileGivesNullAndABrokenElementIsSkipped() {
        // Cut-off text gives null rather than an empty list.
        assertNull(new SvgReader(null).parseShapes("<svg><line x1="));

        // The path whose d holds no curve is dropped, but the line after it still loads, so one
        // shape comes back.
        List shapes = new SvgReader(null).parseShapes("<svg><path d=\"no curve here\"/>"
                + "<line x1=\"1\" y1=\"2\" x2=\"3\" y2=\"4\"/></svg>");
        assertEquals(1, shapes.size());
        assertEquals(new Vec2(3, 4), ((LineShape) shapes.get(0)).getStop());
    }

    @Test
    public void anIndentedFileLoadsWholeAndAStrokeOfNoneKeepsItsOtherStyle() {
        List shapes = new SvgReader(null).parseShapes("<svg>\n  <g>\n    <line x1=\"1\" y1=\"2\" x2=\"3\" y2=\"4\"/>\n  </g>\n"
                + "  <line x1=\"0\" y1=\"0\" x2=\"5\" y2=\"5\" stroke=\"none\" stroke-width=\"3\"/>\n</svg>");
        // A group and two lines give three entries, and the top-level line is the one at index 2.
        assertEquals(3, shapes.size());
        assertEquals(new Vec2(5, 5), ((LineShape) shapes.get(2)).getStop());
        // stroke="none" still keeps the stroke-width of 3.
        assertEquals(3f, ((BaseShape) shapes.get(2)).getStyle().getStrokeWidth(), 0f);
    }

    @Test
    public void aNumberListMayRunASignOnFromADigitAndWriteItsExponentInLowerCase() throws Exception {
        // In "1-2" the minus starts a new number, giving 1 and -2, and 3e1 reads as 30.
        assertArrayEquals(new Float[] { 1f, -2f, 30f }, SvgUtil.parseNumbers("1-2,3e1"));
    }
}
