/*
 * Sets each PointGroup's start and end tangents from its samples, then blends tangents where
 * neighbouring groups meet. End tangents point from the group's end back into it. estimateTangent
 * extrapolates to an end: it measures segment headings near that end and their average change per
 * path length. It then sums unit vectors whose headings are turned back by that curvature times
 * the accumulated distance. Groups must have computed samples first.
 */
package curves;

import java.util.Arrays;
import java.util.List;

import app.layout.ProfileTracer;
import app.shape.RawLine;
import app.shape.Vec2;
import geometry.CrashLog;
import geometry.GeometryUtil;

public class TangentEstimator
{
	long span = 80;
	
	private RawLine path;
	private ProfileTracer config;
	private List<PointGroup> groups;
	private float tolerance;
	
	public TangentEstimator(List groups, RawLine path)
	{
		this.path = path;
		this.config = path.getListener();
		this.groups = groups;
		this.tolerance = config.getScaledWidth();
	}

	private void setEndTangents(PointGroup group) {
		int sampleCount = group.indices.size();
		// With fewer than two samples the error is logged and both tangents fall back to (1,0).
		if (sampleCount < 2) {
			CrashLog.logStack(getClass().getSimpleName(),
					"group only contains points: " + group.indices.size());
			group.startTangent = group.endTangent = new Vec2(1, 0);
		} else if (sampleCount < 4) {
			// With 2 to 3 samples, adjacent points are used directly.
			group.startTangent = group.points.get(1)
					.minus(group.points.get(0)).normalizeInPlace();
			group.endTangent = group.points.get(sampleCount - 2)
					.minus(group.points.get(sampleCount - 1))
					.normalizeInPlace();
		} else {
			// how many points to capture for tangent estimation
			int estimationSize = Math.min(8, Math.max(group.indices.size() / 3, 4));
			group.startTangent = estimateTangent(group, estimationSize, true)
					.normalizeInPlace();
			group.endTangent = estimateTangent(group, estimationSize, false)
					.normalizeInPlace();
		}
	}

	private Vec2 estimateTangent(PointGroup group, int sampleCount,
			boolean atStart) {
		int i, j, samplesAvailable = 0;
		int offset = atStart ? 0 : group.indices.size() - 1;

		// create a list of [sampleCount] indices closest to an end of this
		// point group
		int[] selectedIndices = new int[sampleCount];

		for (i = 0; i < sampleCount; i++) {
			// At the end, indices run backward from the last sample, so headings, and the
			// resulting tangent, point into the group.
			selectedIndices[i] = offset + (atStart ? i : -i);
		}

		// if the last point is really close to the second to last,
		// go one point further back
		if (!atStart && path.lengthBetween(group.indices.get(offset),
				group.indices.get(offset - 1)) < tolerance * 2 / 3) {
			for (i = 0; i < sampleCount; i++) {
				selectedIndices[i]--;
			}
			if (selectedIndices[sampleCount - 1] < 0) {
				selectedIndices =
						Arrays.copyOf(selectedIndices, --sampleCount);
			}
		}

		Vec2[] points = new Vec2[sampleCount];

		for (i = 0; i < sampleCount; i++) {
			points[i] = group.points.get(selectedIndices[i]);
		}

		double[] angles = new double[sampleCount];

		for (i = 1; i < sampleCount; i++) {
			angles[i] = points[i].minus(points[i - 1]).angle();
		}
		
		// Each span is the path length attributed to a heading change: half of each neighbouring
		// gap, with spans[1] taking half of the first gap only.
		double spans[] = new double[sampleCount];
		spans[1] = Math.abs(path.lengthBetween(group.indices.get(selectedIndices[1]),
				group.indices.get(selectedIndices[0])) / 2);

		for (i = 2; i < sampleCount; i++) {
			spans[i] =
					Math.abs(path.lengthBetween(group.indices.get(selectedIndices[i]),
							group.indices.get(selectedIndices[i - 1])) / 2)
							+ Math.abs(path.lengthBetween(
									group.indices.get(selectedIndices[i - 1]),
									group.indices.get(selectedIndices[i - 2])) / 2);
		}

		double avgCurve = 0;
		for (i = 2; i < sampleCount; i++) {
			// Short spans are skipped. If every span is skipped, samplesAvailable stays 0 and
			// no curvature correction is applied.
			if (spans[i] < tolerance / 2)
				continue;
			avgCurve += GeometryUtil
					.wrapAngle(angles[i] - angles[i - 1]) / spans[i];
			samplesAvailable++;
		}
		if (samplesAvailable > 0)
			avgCurve /= samplesAvailable;
		double distance = 0;
		Vec2 tangent = new Vec2();
		for (j = 1; j < sampleCount; j++) {
			distance += spans[j];
			// Turning each heading back by curvature times distance aligns it with the end before
			// summing.
			tangent.addInPlace(Vec2.fromAngle(angles[j] - avgCurve * distance));
		}
		return tangent;
	}

	public void smoothTangents()
	{
		int i;
		for (PointGroup group : (List<PointGroup>)groups) {
			setEndTangents(group);
		}
		// Junctions whose tangents differ by more than 60 degrees keep their corner; otherwise
		// both sides share the normalized average, with the previous end tangent negated to point
		// into its own group.
		for (i = 1; i < groups.size(); i++) {
			Vec2 blended = groups.get(i - 1).endTangent.clone()
					.negateInPlace();
			if (blended.angleBetween(
					groups.get(i).startTangent) > Math.PI / 3)
				continue;
			blended = groups.get(i).startTangent
					.add(blended).normalizeInPlace();
			groups.get(i).startTangent = blended;
			groups.get(i - 1).endTangent = blended.clone()
					.negateInPlace();
		}
	}
}
