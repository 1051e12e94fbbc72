/*
 * Fits cubic Bézier curves to sampled stroke points. fitGroup and fitSubpath gather points and end
 * tangents for fitCubic. fitCubic assigns chord-length parameters, solves least-squares distances
 * for the inner control points along fixed tangents, measures the worst squared error and refines
 * the parameters with Newton steps. When no fit is close enough it splits the points and recurses.
 * Accepted curves go to shapeHelper when useFitter is set, and otherwise become linked BezierCurve
 * segments on the path targets. Every evaluation reuses the scratch vectors, so calls on one
 * instance must not overlap.
 */
package curves;

import android.graphics.Color;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.layout.BlockVector;
import app.layout.ProfileTracer;
import app.layout.Segment;
import app.shape.RawLine;
import app.shape.SegmentPath;
import app.shape.Vec2;
import debug.DebugDraw;

public class PathFitter
{
	private static boolean verbose = false;
	private static boolean debugDraw = false;
	
	public HashMap cache = new HashMap();
	public SegmentPath secondaryTarget;
	/**
	 * Compared against squared errors in fitCubic; the constructor replaces this default with 1.2
	 * times the listener's scaled width, so width 10 gives 12.
	 */
	private float tolerance = 15f;

	private RawLine path;
	private SegmentPath primaryTarget;

	private boolean useFitter = false;
	/**
	 * These persist across calls, so every curve this instance appends joins one chain in append
	 * order, whichever target receives it.
	 */
	private BezierCurve firstSegment = null;
	private BezierCurve lastSegment = null;
	private Vec2 scratchA = new Vec2(0, 0, 0L);
	private Vec2 scratchB = new Vec2(0, 0, 0L);
	private Vec2 scratchC = new Vec2(0, 0, 0L);
	private Vec2[] scratchPoints = new Vec2[5];
	public BlockVector shapeHelper;

	public PathFitter(RawLine path, boolean useFitter, boolean useCurves)
	{
		this.path = path;
		ProfileTracer config = path.getListener();
		if (useFitter) {
			shapeHelper = new BlockVector(path);
		}
		this.tolerance = config.getScaledWidth() * 1.2f;
		this.useFitter = useFitter;
		primaryTarget = config.builder;
	}

	/**
	 * Evaluates by de Casteljau: each pass replaces point j with (1-t)·Pj + t·Pj+1, and after
	 * degree passes scratchPoints[0] holds the result, e.g. degree 1 on (0,0),(10,0) at t=0.25
	 * gives (2.5,0). The result is copied out because the next call overwrites the scratch points,
	 * which also caps input at five points.
	 */
	private Vec2 bezierPoint(int degree, Vec2[] inputPoints, float param) {
		int i, j;
		for (i = 0; i < inputPoints.length; i++) {
			if (scratchPoints[i] == null)
				scratchPoints[i] = new Vec2(0, 0, 0L);
			scratchPoints[i].copyFrom(inputPoints[i]);
		}
		for (i = 0; i < degree; i++) {
			for (j = 0; j < degree - i; j++) {
				scratchPoints[j].scaleInPlace(1 - param);
				scratchPoints[j].addInPlaceXY(scratchPoints[j + 1].x * param,
						scratchPoints[j + 1].y * param);
			}
		}
		return new Vec2(scratchPoints[0]);
	}

	/**
	 * Parameters are cumulative distances divided by the total, so (0,0),(3,0),(3,4) give 0, 3/7,
	 * 1; the first entry stays 0 from array initialisation.
	 */
	private float[] chordLengthParams(Vec2[] points, int start, int end) {
		int count = end - start;
		float[] out = new float[count];
		int i;
		for (i = 1; i < count; i++) {
			out[i] = out[i - 1] + points[start + i].minus(points[start + i - 1]).length();
		}
		for (i = 1; i < count; i++) {
			out[i] /= out[count - 1];
		}
		return out;
	}
	
	/**
	 * Only interior points are checked, since the curve passes through both ends. The split
	 * written to errorIndex[0] is offset by first and stays at the midpoint if no error is
	 * positive.
	 */
	private float findMaxError(Vec2[] points, int first, int last, Vec2[] controls, float[] params, int[] errorIndex) {
		int i = -1;
		int split = (last + first) / 2;
		float maxError = 0;
		float error;
		for (i = 1; i < last - first - 1; i++) {
			Vec2 result = bezierPoint(3, controls, params[i]);
			result.subtractInPlace(points[i + first]);
			error = result.dot(result);
			if (error > maxError) {
				split = i + first;
				maxError = error;
			}
		}
		errorIndex[0] = split;
		return maxError;
	}

	/**
	 * The inner control points sit alpha1 along startTangent from the first point and alpha2 along
	 * endTangent from the last, so endTangent must point back into the curve; the alphas come from
	 * Cramer's rule.
	 */
	private Vec2[] fitControlPoints(Vec2[] points, int start, int end, float[] params, Vec2 startTangent, Vec2 endTangent) {
		float det0, det1, det2, alpha1, alpha2;
		float[] matrix = new float[] {0, 0, 0, 0};
		int i;
		float[] Y = {0, 0};
		
		for (i = 0; i < end - start; i++) {
			accumulateMatrix(matrix, Y, params[i], points[start + i], points[start], points[end-1], startTangent, endTangent);
		}
		
		det0 = (matrix[0] * matrix[3]) - (matrix[2] * matrix[1]);
		det1 = (matrix[0] * Y[1]) - (matrix[2] * Y[0]);
		det2 = (Y[0] * matrix[3]) - (Y[1] * matrix[1]);
		alpha1 = det0 == 0 ? 0 : det2 / det0;
		alpha2 = det0 == 0 ? 0 : det1 / det0;
		
		
		float dist = points[end - 1].minus(points[start]).length();
		
		// Near-zero or negative lengths fall back to a third of the chord, e.g. endpoints 30 apart
		// give alphas of 10.
		if (alpha1 / dist < 0.000001 || alpha2 / dist < 0.000001) {
			alpha1 = alpha2 = dist / 3;
		}

		return new Vec2[] {points[start], points[start].add(startTangent.scale(alpha1)),
				points[end-1].add(endTangent.scale(alpha2)), points[end-1]};
	}

	/**
	 * Adds one point's terms to the 2x2 normal equations; values holds the cubic Bernstein
	 * weights, and scratchA and scratchB are the tangents scaled by the two inner weights.
	 */
	private void accumulateMatrix(float[] matrix, float[] Y, float param, Vec2 point,
			Vec2 start, Vec2 end, Vec2 startTangent, Vec2 endTangent) {
		float oneMinusT = 1 - param;
		float oneMinusTTimesT = 3 * param * oneMinusT;

		float[] values = new float[] {
				oneMinusT * oneMinusT * oneMinusT,
				oneMinusTTimesT * oneMinusT,
				oneMinusTTimesT * param, param * param * param
		};

		scratchA.copyFrom(startTangent);
		scratchA.scaleInPlace(values[1]);
		scratchB.copyFrom(endTangent);
		scratchB.scaleInPlace(values[2]);

		matrix[0] += scratchA.dot(scratchA);
		matrix[2] = matrix[1] += scratchA.dot(scratchB);
		matrix[3] += scratchB.dot(scratchB);

		// scratchC is the point minus the curve's endpoint contribution, which the inner control
		// points must account for.
		scratchC.copyFrom(point);
		scratchC.subtractInPlaceXY(start.x * (values[0] + values[1]),
				start.y * (values[0] + values[1]));
		scratchC.subtractInPlaceXY(end.x * (values[2] + values[3]),
				end.y * (values[2] + values[3]));
		
		Y[0] += scratchA.dot(scratchC);
		Y[1] += scratchB.dot(scratchC);
	}
	
	/**
	 * One Newton step on (Q(t)-P)·Q'(t), which is zero at the curve point nearest P; the
	 * denominator is its derivative Q'·Q' + (Q-P)·Q''. A zero denominator keeps the parameter.
	 */
	private float reparameterizeStep(Vec2[] points, Vec2 point, float param) {
		int i;
		Vec2[] lowDerivative = new Vec2[3];
		Vec2[] highDerivative = new Vec2[2];
		
		Vec2 pointEstimate = bezierPoint(3, points, param);
		
		for(i = 0; i < 3; i++)
		{
			lowDerivative[i] = points[i + 1].minus(points[i]).scale(3);
		}
		for(i = 0; i < 2; i++)
		{
			// The second derivative's control points are the differences of the first derivative's.
			highDerivative[i] = lowDerivative[i + 1].minus(lowDerivative[i]).scale(2);
		}
		
		Vec2 lowEstimate = bezierPoint(2, lowDerivative, param);
		Vec2 highEstimate = bezierPoint(1, highDerivative, param);
		
		float numerator = pointEstimate.minus(point).dot(lowEstimate);
		float denominator = lowEstimate.dot(lowEstimate)
				+ pointEstimate.minus(point).dot(highEstimate);
		
		return denominator == 0 ? param
				: param - (numerator / denominator);
	}
	
	private float[] reparameterize(Vec2[] points, int start, int end, float[] params, Vec2[] control) {
		float[] newParams = new float[end - start];
		int i;
		
		for(i = start; i < end; i++) {
			newParams[i - start] = reparameterizeStep(control, points[i], params[i - start]);
		}
		return newParams;
	}

	/**
	 * Curves reporting isFlat are halved recursively until no piece does; each kept curve takes
	 * the target's style and is linked both ways to the previously appended curve.
	 */
	private void addSegment(BezierCurve curve, SegmentPath target)
	{
		if(curve.isFlat())
		{
			if(verbose)
			{
				Log.d(getClass().getSimpleName(), "split segment because it loops");
			}
			for(BezierCurve c : curve.splitAt(0.5f))
			{
				addSegment(c, target);
			}
		}
		else
		{
			curve.setStyle(target.getStyle());
			target.appendSegment(curve);
			if(firstSegment == null)
			{
				firstSegment = curve;
			}
			if(lastSegment != null)
			{
				lastSegment.leftCurve = curve;
				curve.rightCurve = lastSegment;
			}
			lastSegment = curve;
		}
	}
	
	/**
	 * Without useFitter, separate BezierCurve objects are built for the secondary target, when
	 * set, and then the primary one.
	 */
	private void emitCurve(Vec2[] points)
	{
		if(useFitter)
		{
			this.shapeHelper.addPoints(points);
		}
		else
		{
			if(secondaryTarget != null)
			{
				addSegment(new BezierCurve(points, secondaryTarget), secondaryTarget);
			}
			addSegment(new BezierCurve(points, primaryTarget), primaryTarget);
		}
	}
	
	/**
	 * Up to three points get a default curve with inner points a third of the chord along each
	 * tangent. Larger sets run up to five passes, reparameterizing against the previous control
	 * points after the first. With tolerance 12, a pass is accepted below 12 and abandoned above
	 * 1440. After the loop, without useFitter, the last or best fit is accepted below 36. Returns
	 * false only when the best fit is emitted unsplit.
	 */
	private boolean fitCubic(Vec2[] points, List indices, Vec2 startTangent, Vec2 endTangent, double length, int depth)
	{
		int iterationCount = 0;
		float maxError = -1000f;
		float bestError = Float.MAX_VALUE;
		int splitIndex = 0;
		Vec2[] control = null;
		float[] params = null;
		Vec2[] bestControl = null;
		boolean errorTooLarge = false;
		float scale;
		if(points.length < 1)
		{
			Log.e("PathFitter", "tried to generate segment with less than 2 points");
			return true;
		}
		else if(points.length <= 3)
		{
			// use default control points
			scale = points[points.length - 1].minus(points[0]).length() / 3f;
			control = new Vec2[] {points[0], points[0].add(startTangent.scale(scale)), 
					points[points.length - 1].add(endTangent.scale(scale)), points[points.length - 1]};
			// generate the segment for these points
			this.emitCurve(control);
			return true;
		}
		else
		{
			while(true)
			{
				if(iterationCount >= 5)
				{
					break;
				}
				if(params == null)
				{
					params = chordLengthParams(points, 0, points.length);
				}
				else
				{
					params = reparameterize(points, 0, points.length, params, control);
				}
				control = fitControlPoints(points, 0, points.length, params, startTangent, endTangent);					
				int[] tmpSplit = new int[] { 0 };
				maxError = findMaxError(points, 0, points.length, control, params, tmpSplit);
				splitIndex = tmpSplit[0];
				if(maxError < bestError)
				{
					bestError = maxError;
					bestControl = control;
				}
				if(maxError < this.tolerance)
				{
					this.emitCurve(control);
					return true;
				}
				else if(maxError > this.tolerance * this.tolerance * 10)
				{
					errorTooLarge = true;
					break;
				}
				else
				{
					if(verbose)
					{
						Log.v(getClass().getSimpleName(), "at loop " + iterationCount + " error " + maxError);
					}
				}
				iterationCount++;
			}
			if(maxError < this.tolerance * 3 && !useFitter)
			{
				this.emitCurve(control);
				return true;
			}
			else if(bestError < this.tolerance * 3 && !useFitter)
			{
				this.emitCurve(bestControl);
				return true;
			}
			// Splitting continues while depth remains, or regardless after a far-too-large error;
			// recursion still ends because each half holds fewer points and sets of up to three
			// are emitted directly.
			if(depth > 0 || errorTooLarge)
			{
				Vec2[] leftPoints;
				int prevIndex;
				int nextIndex;
				Vec2[] rightPoints;
				// Recurse!
				Vec2 tangent;
				// We want to split here, and different things are needed to ensure good vectors on either side.
				int splitAt;
				if(!useFitter)
				{
					splitAt = points.length / 2;
				}
				else
				{
					splitAt = splitIndex;
				}
				// With at least four points, either split choice lies between 1 and length-2, so
				// both neighbours exist.
				prevIndex = splitAt - 1;
				nextIndex = splitAt + 1;
				// The tangent points backward through the neighbours, so it ends the left half,
				// and its negation starts the right; copyOfRange's exclusive bound makes the split
				// point shared.
				tangent = points[prevIndex].minus(points[nextIndex]).scale(0.5f).normalized();
				if(verbose)
				{
					Log.v(getClass().getSimpleName(), "after " + iterationCount + " loop, error " + maxError + " . Split two " + tangent);
				}
				leftPoints = Arrays.copyOfRange(points, 0, nextIndex);
		
				fitCubic(leftPoints, null, startTangent, tangent, length, depth - 1);
				
				rightPoints = Arrays.copyOfRange(points, splitAt, points.length);
				fitCubic(rightPoints, null, tangent.scale(-1), endTangent, length, depth - 1);
				return true;
			}
			else
			{
				emitCurve(bestControl);
				return false;
			}
		}
	}
	
	/**
	 * group.points must already be filled by computeSamples and its tangents set, since both are
	 * read here.
	 */
	public void fitGroup(PointGroup group)
	{
		DebugDraw.getInstance().drawLine(2, Color.BLACK, path.getPointAt(group.getStartIndex()), path.getPointAt(group.getEndIndex()));
		Vec2[] tmpPoints = (Vec2[])group.points.toArray(new Vec2[0]);
		if(debugDraw)
		{
			DebugDraw.getInstance().drawLine(1, Color.BLACK, tmpPoints);
		}
		// recursion depth is limited by length or time span, whichever is smaller
		int newDepth;
		if(!useFitter)
		{
			// The natural log is rounded before dividing by ln 2 and the quotient truncated; a
			// time span of 480 gives ln 4 = 1.39, rounded to 1, divided by 0.69 to 1.44, so depth
			// 1.
			newDepth = Math.min((int)(Math.round(Math.log(group.getLength() / 1.0471975511965976)) / Math.log(2)),
					(int)(Math.round(Math.log(group.getTimeSpan() / 120f)) / Math.log(2)) ); 
		}
		else
		{
			newDepth = 100;
		}
		fitCubic(tmpPoints, group.indices, group.getStartTangent(), group.getEndTangent(),
				tolerance, newDepth);
	}

	/**
	 * The fit's start tangent comes from seg.endTangent and its end tangent from seg.startTangent;
	 * depth 100 leaves splitting bounded by point count.
	 */
	public void fitSubpath(Segment seg)
	{
		int startIndex = seg.startIndex;
		int endIndex = seg.endIndex;
		Vec2 startTangent = seg.endTangent;
		Vec2 endTangent = seg.startTangent;
		float baseTolerance = path.getListener().getScaledWidth() / 6;
		PointSampler sampler = new PointSampler(baseTolerance, path);
		
		if(useFitter)
		{
			sampler.maxDeviation = path.getListener().getScaledWidth() * 1.5f;
		}
		List tmpList = sampler.sampleRange(startIndex, endIndex);
		Vec2[] tmpPoints = (Vec2[])tmpList.toArray(new Vec2[0]);
		LinkedList indices = sampler.indices;
		fitCubic(tmpPoints, indices, startTangent, endTangent, tolerance, 100);
	}
}
