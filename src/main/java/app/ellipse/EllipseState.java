/*
 * Records an ellipse's radii and center inside a fixed-point group. update copies the ellipse's
 * current values into the record, and isValid checks that the ellipse still matches it. clearCache
 * pushes the recorded values back into the ellipse through setPoints. A Snapshot saves and
 * restores only the record, and the ellipse changes on the next clearCache.
 */
package app.ellipse;

import app.shape.Vec2;
import app.snap3.Connectable;
import app.snap3.FixedPointGroup;

public class EllipseState extends FixedPointGroup {

	private Ellipse ellipse;
	private Vec2 radiusA;
	private Vec2 radiusB;
	private Vec2 center;

	public EllipseState(Ellipse shape) {
		super(shape);
		radiusA = shape.getRadiusA();
		radiusB = shape.getRadiusB();
		center = shape.getCenter().clone();
		ellipse = shape;
	}

	@Override
	public void clearCache() {
		super.clearCache();
		ellipse.setPoints(radiusA,radiusB,center);
	}

	@Override
	public Connectable.Snapshot createSnapshot() {
		return new Snapshot();
	}

	@Override
	public boolean isValid() {
		// Each of the three vectors must match within tolerance 1, as judged by Vec2.isWithin.
		return ellipse.getRadiusA().isWithin(radiusA, 1) &&
				ellipse.getRadiusB().isWithin(radiusB, 1) &&
				ellipse.getCenter().isWithin(center, 1);
	}

	@Override
	public void update() {
		super.update();
		radiusA.setFrom(ellipse.getRadiusA());
		radiusB.setFrom(ellipse.getRadiusB());
		center.setFrom(ellipse.getCenter());

	}

	/**
	 * The values are captured when the snapshot is created. restore rewrites the recorded vectors
	 * in place, so the ellipse itself is untouched until clearCache.
	 */
	class Snapshot implements Connectable.Snapshot {
		Vec2 savedRadiusA = radiusA.clone();
		Vec2 savedRadiusB = radiusB.clone();
		Vec2 savedCenter = center.clone();

		@Override
		public void restore() {
			radiusA.setFrom(savedRadiusA);
			radiusB.setFrom(savedRadiusB);
			center.setFrom(savedCenter);
		}

		@Override
		public EllipseState getState() {
			return EllipseState.this;
		}
	}
}
