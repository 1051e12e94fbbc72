package app.shape;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import geometry.GeometryUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchDebugTest {
    @Test
    public void dump() {
        PolygonShape square = new PolygonShape(new Vec2[] { new Vec2(0, 0), new Vec2(10, 0),
                new Vec2(10, 10), new Vec2(0, 10) });
        java.util.List t = square.getPoints();
        System.out.println("TRI " + t);
        for (Object o : t) {
            PointList p = (PointList) o;
            System.out.println("TRI1 " + p + " " + GeometryUtil.isPointInTriangle(p.getPoint(2), p.getPoint(1), p.getPoint(0), new Vec2(5,5), 0));
        }
    }
}
