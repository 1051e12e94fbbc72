/*
 * Static 2D helpers for points, segments, angles and polygons built on Vec2, plus a polygon
 * triangulator. triangulate is the triangulator's entry point: triangulateNormalized puts the
 * vertices in the order whose shoelace area is positive. triangulateRecursive then asks
 * findSplitIndices for a diagonal and splits the vertex array in two along it, recursing and
 * collecting each three-point array as a PointList. The orientation and containment tests all rest
 * on the sign of crossProduct, so isClockwise, isInsideQuad and polygonArea agree on one winding.
 * The angle helpers keep values in fixed ranges by adding or subtracting whole or half turns.
 */
package geometry;

import android.util.Log;

import app.shape.LineShape;
import app.shape.PointList;
import app.shape.Vec2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class GeometryUtil
{
	/**
	 * Log tag passed to Log.e and CrashLog.logStack.
	 */
	private final static String TAG = "MathUtil";

	/**
	 * Returns the component of point − A perpendicular to the line A–B: the offset from A minus
	 * its projection onto the axis. The result is a vector, not a position; findIntersection
	 * subtracts it from the point to land on the line.
	 */
	public static Vec2 reflectPoint( Vec2 axlePointA , Vec2 axlePointB , Vec2 point )
	{
		Vec2 axis = axlePointB.minus( axlePointA );
		Vec2 fromStart = point.minus( axlePointA );
		Vec2 vectorAP = fromStart.project( axis );
		return fromStart.minus( vectorAP );
	}
	
	/**
	 * The tolerance is a 1.5-unit box, not a circle: each axis is checked separately and strictly,
	 * so (0,0) and (1.4,1.4) match while (0,0) and (1.5,0) do not. A null argument never matches.
	 */
	public static boolean isClose( Vec2 point1 , Vec2 point2 )
	{
		if ( point1 == null || point2 == null )
		{
			return false;
		}
		float delta = 1.5f;
		return ( Math.abs( point1.x - point2.x ) < delta && Math.abs( point1.y - point2.y ) < delta );
	}

	/**
	 * Finds the foot of the perpendicular from point3 to the line through point1 and point2. With
	 * limitToSegment the foot is clamped to the nearer endpoint when it falls outside the segment.
	 * Any null argument gives null.
	 */
	public static Vec2 findIntersection( Vec2 point1 , Vec2 point2 , Vec2 point3 , boolean limitToSegment )
	{
		if ( point1 == null || point2 == null || point3 == null )
		{
			return null;
		}
		Vec2 line = point2.minus( point1 );
		Vec2 reflect = reflectPoint( point1 , point2 , point3 );
		Vec2 nearestPoint = point3.minus( reflect );
		if ( !limitToSegment )
		{
			return nearestPoint;
		}
		else
		{
			// d is the foot's offset from point1 dotted with the line, so d < 0 means before
			// point1 and d > |line|² means past point2. Example: line (0,0)–(4,0), point3 (6,3):
			// foot (6,0), d = 24 > 16, so point2 is returned.
			double d = point3.minus( reflect ).minus( point1 ).dot( line );
			if ( d < 0 )
			{
				nearestPoint = point1;
			}
			else if ( d > line.dot( line ) )
			{
				nearestPoint = point2;
			}
			return nearestPoint;
		}
	}

	public static Vec2 findIntersectionOnSegment( LineShape axle , Vec2 point , boolean limitToSegment )
	{
		return findIntersection( axle.getStart() , axle.getStop() , point , limitToSegment );
	}

	/**
	 * Squared distance from (x3,y3) to the segment (x1,y1)–(x2,y2); the two dot products decide
	 * between the near end, the far end and the perpendicular. Example: segment (0,0)–(4,0), point
	 * (2,3): u = 8 and the far-end dot is 8, so the perpendicular branch gives 12² / 16 = 9, i.e.
	 * distance 3.
	 */
	private static double squaredDistanceToSegment( float x1 , float y1 , float x2 , float y2 , float x3 , float y3 )
	{
		double result;
		float px = x2 - x1; // The vector of the segment
		float py = y2 - y1;

		float u = ( x3 - x1 ) * px + ( y3 - y1 ) * py;
		if ( u <= 0 )
		{
			// the point is outside segment.
			// The nearest point on segment is (x1, y1)
			result = ( x3 - x1 ) * ( x3 - x1 ) + ( y3 - y1 ) * ( y3 - y1 );
			
		}
		else
		{
			float dx = x2 - x3;
			float dy = y2 - y3;
			
			if ( dx * px + dy * py <= 0 )
			{
				// the point is outside segment.
				// The nearest point on segment is (x2, y2)
				result = dx * dx + dy * dy;
			}
			else
			{
				double numerator = ( dx * py - dy * px );
				double denominator = px * px + py * py;
				// the distance from the nearest point on segment to (x3, y3) is
				// perpendicular to the segment.
				result = ( numerator * numerator ) / denominator;
			}
		}
		return ( result < 0) ? 0 : result;  
	}

	/**
	 * Splits a polygon along diagonals from findSplitIndices and appends each three-point piece to
	 * results as a PointList; fewer than three points add nothing. Both halves keep the diagonal's
	 * endpoints, so their sizes sum to n + 2. Deep recursion surfaces as StackOverflowError, which
	 * triangulate catches.
	 */
	private static void triangulateRecursive( Vec2 [] withList , List results )
	{
		if ( withList.length < 3 )
		{
			return;
		}
		else if ( withList.length == 3 )
		{
			PointList triangle = new PointList();
			for ( int i = 0 ; i < withList.length ; i++ )
			{
				triangle.addPoint( withList[ i ] );
			}
			results.add( triangle );
		}
		else
		{
			int [] indices = findSplitIndices( withList );
			// The copies below run upward from i1 to i2, so the indices must be ascending; the ear
			// case can return prev > next, e.g. leftmost 0 in 6 points gives (5, 1).
			if ( indices[ _INDEX1 ] > indices[ _INDEX2 ] )
			{
				int temp = indices[ _INDEX1 ];
				indices[ _INDEX1 ] = indices[ _INDEX2 ];
				indices[ _INDEX2 ] = temp;
			}
			int i1 = indices[ _INDEX1 ];
			int i2 = indices[ _INDEX2 ];
			// Example with 6 points, i1 = 1, i2 = 4: pointList1 holds indices 1..4 and pointList2
			// holds 4, 5, 0, 1, both of length 4. In the ear case (1, 5), pointList2 is 5, 0, 1,
			// the cut-off triangle.
			Vec2 [] pointList1 = new Vec2[ i2 - i1 + 1 ];
			Vec2 [] pointList2 = new Vec2[ withList.length - ( i2 - i1 ) + 1 ];
			int pointIndex1 = 0;
			int pointIndex2 = 0;
			for ( int i = i1 ; i <= i2 ; i++ )
			{
				pointList1[ pointIndex1++ ] = withList[ i ];
			}

			for ( int i = i2 ; i < withList.length ; i++ )
			{
				pointList2[ pointIndex2++ ] = withList[ i ];
			}
			for ( int i = 0 ; i <= i1 ; i++ )
			{
				pointList2[ pointIndex2++ ] = withList[ i ];
			}
			triangulateRecursive( pointList1 , results );
			triangulateRecursive( pointList2 , results );
		}
	}

	/**
	 * Returns the list indices 0..n−1 sorted with AngleComparator around the mean of all vectors;
	 * the vectors list itself is not reordered.
	 */
	public static List sortIndicesByAngle( List vectors )
	{
		Vec2 center = new Vec2();
		for ( int i = 0 ; i < vectors.size() ; i++ )
		{
			Vec2 nextVector = ( Vec2 ) vectors.get( i );
			center.addInPlace( nextVector );
		}
		center.scaleInPlace( 1f / vectors.size() );
		List results = new LinkedList();
		for ( int i = 0 ; i < vectors.size() ; i++ )
		{
			results.add( i );
		}
		Collections.sort( results , new AngleComparator( vectors , center ) );
		return results;
	}

	/**
	 * Compares Integer indices into vectors by each vector's distance from center.
	 */
	static class AngleComparator implements Comparator
	{
		List vectors;
		Vec2 center;

		public AngleComparator( List vectors , Vec2 center )
		{
			this.vectors = vectors;
			this.center = center;
		}

		/**
		 * Out-of-range indices sort last. Otherwise indices are ordered by distance from the
		 * centroid, farthest first. Equal distances compare equal, so ties keep their list
		 * order.
		 */
		public int compareIndices( Integer index1 , Integer index2 )
		{
			if ( index1.equals( index2 ) )
			{
				return 0;
			}
			else
			{
				if ( index1 >= vectors.size() || index1 < 0 )
				{
					return 1;
				}
				else if ( index2 >= vectors.size() || index2 < 0 )
				{
					return -1;
				}
				Vec2 vector1 = ( Vec2 ) vectors.get( index1 );
				Vec2 vector2 = ( Vec2 ) vectors.get( index2 );
				double d1 = vector1.distanceTo( center );
				double d2 = vector2.distanceTo( center );
				return Double.compare( d2 , d1 );
			}
		}

		@Override
		public int compare( Object arg0 , Object arg1 )
		{
			// Elements must be Integer indices; anything else fails the cast.
			return compareIndices( ( Integer ) arg0 , ( Integer ) arg1 );
		}
	}
	
	/**
	 * Orders two points by x, breaking ties by y, in a new two-element array; null if either is
	 * null. projectOntoLine uses it so the slope is taken from left to right.
	 */
	private static Vec2 [] sortByX( Vec2 point1 , Vec2 point2 )
	{
		if ( point1 == null || point2 == null )
		{
			return null;
		}
		if ( point1.x > point2.x || ( point1.x == point2.x && point1.y > point2.y ) )
		{
			Vec2 placeholder = point2;
			point2 = point1;
			point1 = placeholder;
		}
		return new Vec2[] { point1 , point2 };
	}

	/**
	 * Returns a list of PointList triangles, or null for null input, fewer than three points, or
	 * when the recursion overflows the stack.
	 */
	public static List triangulate( Vec2 [] points )
	{
		if ( points == null || points.length < 3 )
		{
			return null;
		}
		try
		{
			return triangulateNormalized( points );
		}
		catch ( StackOverflowError e )
		{
			Log.e( TAG , "stack over flow!!!!!!!!! return null" );
			return null;
		}
	}

	/**
	 * True when the wrapped difference is under a quarter turn. Example: 0.1 and 6.2 differ by
	 * −6.1, which wraps to about 0.18, so they count as the same direction.
	 */
	public static boolean isSameDirection( double angle1 , double angle2 )
	{
		final double delta = Math.PI / 2;
		return Math.abs( wrapAngle( angle1 - angle2 ) ) < delta;
	}

	/**
	 * Zero has no sign here, so a zero argument gives false.
	 */
	public static boolean haveSameSign( double value1 , double value2 )
	{
		return value1 > 0 && value2 > 0 || value1 < 0 && value2 < 0;
	}

	private static boolean isLeftTurn( Vec2 point1 , Vec2 point2 , Vec2 point3 )
	{
		return crossProduct( point1 , point2 , point3 ) > 0;
	}

	/**
	 * Tests whether point lies strictly inside the triangle point1, point2, point3 taken in the
	 * order that makes crossProduct positive; a point on an edge gives a zero cross product and
	 * fails.
	 */
	private static boolean isInsideQuad( Vec2 point , Vec2 point1 , Vec2 point2 , Vec2 point3 )
	{
		return isLeftTurn( point , point1 , point2 ) && isLeftTurn( point , point2 , point3 ) && isLeftTurn( point , point3 , point1 );
	}

	/**
	 * Finds the vertex with the smallest x, breaking ties by smaller y, and returns the midpoint
	 * of its two neighbours, wrapping around the array ends. An empty array gives null; a single
	 * element is its own neighbour.
	 */
	public static Vec2 leftmostNeighborMidpoint( Vec2 [] list )
	{
		if ( list.length < 1 )
		{
			return null;
		}
		int leftmostIndex = 0;
		for ( int i = 0 ; i < list.length ; i++ )
		{
			if ( list[ i ].x < list[ leftmostIndex ].x || ( list[ i ].x == list[ leftmostIndex ].x && list[ i ].y < list[ leftmostIndex ].y ) )
			{
				leftmostIndex = i;
			}
		}
		int prevIndex = ( leftmostIndex == 0 ) ? list.length - 1 : ( leftmostIndex - 1 ) % list.length;
		int nextIndex = ( leftmostIndex + 1 ) % list.length;
		return list[ prevIndex ].midpoint( list[ nextIndex ] );
	}

	/**
	 * Signed difference between the bearings from vertex to point1 and to point2, wrapped into
	 * [−π, π]. A difference under 0.001 is logged with a stack trace but still returned.
	 */
	public static double angleDifference( Vec2 vertex , Vec2 point1 , Vec2 point2 )
	{
		double angle1 = vertex.angleTo( point1 );
		double angle2 = vertex.angleTo( point2 );
		double difference = wrapAngle( angle1 - angle2 );
		if ( Math.abs( difference ) < 0.001 )
		{
			CrashLog.logStack( TAG , "wrong calculation" );
		}
		return difference;
	}

	public static boolean isPointInTriangle( Vec2 vertex1 , Vec2 vertex2 , Vec2 vertex3 , Vec2 point , float allowance )
	{
		// The point is tested against the three edges, walked in one direction. Allowance widens
		// the accepted band on either winding.
		float side1 = crossProduct( vertex1 , vertex3 , point );
		float side2 = crossProduct( vertex2 , vertex1 , point );
		float side3 = crossProduct( vertex3 , vertex2 , point );
		// Each side value is twice a signed triangle area, so allowance is in area units and
		// covers less distance as the edge grows. With allowance 0 a point on an edge has a zero
		// side and is rejected.
		if ( ( side1 > -allowance && side2 > -allowance && side3 > -allowance ) || ( side1 < allowance && side2 < allowance && side3 < allowance ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Cross product of (ref − start) and (point − start): positive when point is counterclockwise
	 * from ref around start in y-up axes, zero when the three are collinear, and equal to twice
	 * the signed triangle area.
	 */
	public static float crossProduct( Vec2 start , Vec2 ref , Vec2 point )
	{
		float dx1 = ref.x - start.x;
		float dy1 = point.y - start.y;
		float dx2 = point.x - start.x;
		float dy2 = ref.y - start.y;
		return dx1 * dy1 - dx2 * dy2;
	}

	/**
	 * Signed shoelace area, positive for the vertex order isClockwise reports as true:
	 * (0,0),(1,0),(1,1),(0,1) gives +1. An empty list gives 0.
	 */
	public static float polygonArea( List vertices )
	{
		float total = 0;
		for ( int i = 0 ; i < vertices.size() ; i++ )
		{
			int nextIndex = i < vertices.size() - 1 ? i + 1 : 0;
			Vec2 currentVertex = ( Vec2 ) vertices.get( i );
			Vec2 nextVertex = ( Vec2 ) vertices.get( nextIndex );
			total += ( currentVertex.x * nextVertex.y - currentVertex.y * nextVertex.x ) / 2;
		}
		return total;
	}

	/**
	 * Moves from fromAngle toward toAngle the shorter way by factor / (denominator + factor) of
	 * the wrapped gap. Example: from 0 to π/2 with factor 1 and denominator 1 gives π/4. The
	 * result is not wrapped again, and a zero sum yields infinity or NaN.
	 */
	public static double interpolateAngle( double toAngle , int factor , double fromAngle , int denominator )
	{
		double delta = wrapAngle( toAngle - fromAngle );
		return delta / ( double ) ( denominator + factor ) * factor + fromAngle;
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isInRange( double testValue , double lowerBound , double upperBound )
	{
		return testValue >= lowerBound && testValue <= upperBound;
	}
	
	/**
	 * Returns the input array itself when isClockwise is true, otherwise a reversed copy, so the
	 * result's signed area is never negative and matches the positive cross-product tests in
	 * findSplitIndices.
	 */
	private static Vec2 [] ensureCounterClockwise( Vec2 [] vertices )
	{
		if ( isClockwise( vertices ) )
		{
			return vertices;
		}
		else
		{
			Vec2 [] flippedList = new Vec2[ vertices.length ];
			for ( int i = 0 ; i < vertices.length ; i++ )
			{
				flippedList[ flippedList.length - 1 - i ] = vertices[ i ];
			}
			return flippedList;
		}
	}

	/**
	 * The sum of (x2 − x1)(y2 + y1) equals minus twice the signed area, so true means positive
	 * area: (0,0),(1,0),(1,1),(0,1) sums to −2, an order that is clockwise on a y-down screen.
	 * Doubles limit float rounding in the sum.
	 */
	public static boolean isClockwise( Vec2 ... points )
	{
		double sum = 0.0;
		for ( int i = 0 ; i < points.length ; i++ )
		{
			Vec2 v1 = points[ i ];
			Vec2 v2 = points[ ( i + 1 ) % points.length ];
			sum += ( ( double ) v2.x - v1.x ) * ( ( double ) v2.y + v1.y );
		}
		return sum < 0.0;
	}

	/**
	 * The tolerance is relative to the larger value, with minDifference as a floor. Example: 100
	 * and 101 with 0.02 and 0.5 give tolerance 2.02, so true. With negative values the relative
	 * term goes negative and the floor decides.
	 */
	public static boolean isApproxEqual( double value1 , double value2 , double maxDifference , double minDifference )
	{
		double difference = Math.abs( value1 - value2 );
		double maxValue = Math.max( value1 , value2 );
		return difference < Math.max( maxValue * maxDifference , minDifference );
	}

	/**
	 * Reduces an angle modulo π into [−π/2, π/2), so opposite directions map together. Example:
	 * 3π/4 becomes 3.25π % π = π/4, then −π/4. Adding 2π keeps the dividend positive above −2.5π;
	 * below that Java's % keeps the sign and the result falls under −π/2.
	 */
	public static double normalizeAngle( double angle )
	{
		return ( angle + PI_DOUBLE + PI_DOUBLE / 4 ) % ( PI_DOUBLE / 2 ) - PI_DOUBLE / 4;
	}

	/**
	 * Same scheme modulo π/2, into [−π/4, π/4). Example: π/3 becomes 31π/12 % π/2 = π/12, then
	 * −π/6.
	 */
	public static double normalizeQuarterTurn( double angle )
	{
		return ( angle + PI_DOUBLE + PI_DOUBLE / 8 ) % ( PI_DOUBLE / 4 ) - PI_DOUBLE / 8;
	}

	/**
	 * Each within-flag is true when verticalSegment and horizontalSegmentB lie on opposite sides
	 * of horizontalSegmentA along that axis, ties aside; a gap under 0.1 on that axis also passes.
	 * Both axes must pass.
	 */
	public static boolean isCrossingBounds( Vec2 horizontalSegmentA , Vec2 horizontalSegmentB , Vec2 verticalSegment )
	{
		boolean xBoundsAreWithinSegment = horizontalSegmentA.x > verticalSegment.x == ( horizontalSegmentA.x < horizontalSegmentB.x );
		boolean yBoundsAreWithinSegment = horizontalSegmentA.y > verticalSegment.y == ( horizontalSegmentA.y < horizontalSegmentB.y );
		boolean xBoundsAreClose = Math.abs( horizontalSegmentA.x - verticalSegment.x ) < 0.1 || Math.abs( horizontalSegmentA.x - horizontalSegmentB.x ) < 0.1;
		boolean yBoundsAreClose = Math.abs( horizontalSegmentA.y - verticalSegment.y ) < 0.1 || Math.abs( horizontalSegmentA.y - horizontalSegmentB.y ) < 0.1;
		return ( xBoundsAreWithinSegment || xBoundsAreClose ) && ( yBoundsAreWithinSegment || yBoundsAreClose );
	}

	/**
	 * Bearing from pointA to pointB via atan2, in [−π, π], measured from +x toward +y.
	 */
	public static double angleTo( Vec2 pointA , Vec2 pointB )
	{
		return Math.atan2( pointB.y - pointA.y , pointB.x - pointA.x );
	}

	/**
	 * Picks a diagonal as two indices. It takes the leftmost vertex (the first one on x ties) and
	 * its neighbours prev and next. Candidates are vertices strictly inside triangle prev,
	 * leftmost, next, or lying on segment prev–next without sharing an x or y with either end. The
	 * one with the largest crossProduct against next and prev, i.e. farthest from line prev–next,
	 * is paired with leftmost. With no candidate, prev and next are returned, cutting off the ear
	 * at leftmost.
	 */
	private static int [] findSplitIndices( Vec2 [] pointList )
	{
		if ( pointList == null || pointList.length < 3 )
		{
			return null;
		}
		int leftmostIndex = 0;
		for ( int i = 0 ; i < pointList.length ; i++ )
		{
			if ( pointList[ i ].x < pointList[ leftmostIndex ].x )
			{
				leftmostIndex = i;
			}
		}
		int prevIndex = ( leftmostIndex == 0 ) ? pointList.length - 1 : ( leftmostIndex - 1 ) % pointList.length;
		int nextIndex = ( leftmostIndex + 1 ) % pointList.length;
		int splitIndex = prevIndex;
		// Stays true only while no vertex qualifies; any candidate sets it false.
		boolean foundInnerPoint = true;
		float greatestCross = -1f;
		for ( int i = 0 ; i < pointList.length ; i++ )
		{
			if ( i == prevIndex || i == leftmostIndex || i == nextIndex )
			{
				continue;
			}
			else
			{
				if ( isInsideQuad( pointList[ i ] , pointList[ prevIndex ] , pointList[ leftmostIndex ] , pointList[ nextIndex ] ) )
				{
					if ( crossProduct( pointList[ i ] , pointList[ nextIndex ] , pointList[ prevIndex ] ) > greatestCross )
					{
						greatestCross = crossProduct( pointList[ i ] , pointList[ nextIndex ] , pointList[ prevIndex ] );
						splitIndex = i;
					}
				}
				else
				{
					final double distance = squaredDistanceToSegment(pointList[ prevIndex ].x,  pointList[ prevIndex ].y, pointList[ nextIndex ].x, pointList[ nextIndex ].y, pointList[ i ].x, pointList[ i ].y);
					if ( distance <= 0.0001 && pointList[ prevIndex ].x != pointList[ i ].x && pointList[ prevIndex ].y != pointList[ i ].y && pointList[ nextIndex ].x != pointList[ i ].x&& pointList[ nextIndex ].y != pointList[ i ].y )
					{
						// In the on-segment case the running best is recomputed from the current
						// splitIndex, or −1 while splitIndex is still prev.
						greatestCross = splitIndex == prevIndex ? -1f : crossProduct( pointList[ splitIndex ] , pointList[ nextIndex ] , pointList[ prevIndex ] );
						if ( crossProduct( pointList[ i ] , pointList[ nextIndex ] , pointList[ prevIndex ] ) > greatestCross )
						{
							splitIndex = i;
						}
					}
					else
					{
						continue;
					}
				}
				foundInnerPoint = false;
			}
		}
		int [] splitIndices = new int[ 2 ];
		if ( foundInnerPoint )
		{
			splitIndices[ _INDEX1 ] = prevIndex;
			splitIndices[ _INDEX2 ] = nextIndex;
		}
		else
		{
			splitIndices[ _INDEX1 ] = leftmostIndex;
			splitIndices[ _INDEX2 ] = splitIndex;
		}
		return splitIndices;
	}

	/**
	 * Brute-force search over all pairs; returns the first pair with the greatest distance, or {0,
	 * 0} when there are fewer than two points or all coincide.
	 */
	public static int [] findFarthestPair( List points )
	{
		int [] result = new int[ 2 ];
		double greatestDistance = 0;
		for ( int index1 = 0 ; index1 < points.size() ; index1++ )
		{
			int index2 = index1 + 1;
			while( index2 < points.size() )
			{
				double distance = ( ( Vec2 ) points.get( index1 ) ).distanceTo( ( Vec2 ) points.get( index2 ) );
				if ( distance > greatestDistance )
				{
					result[ 0 ] = index1;
					result[ 1 ] = index2;
					greatestDistance = distance;
				}
				index2++;
			}
		}
		return result;
	}

	/**
	 * a is twice the signed triangle area and b the base length, so |a / b| is the perpendicular
	 * distance to the infinite line through the endpoints. Example: (0,0),(10,0), point (5,0.5): 5
	 * / 10 = 0.5, near. Coincident endpoints give b = 0, and the test returns false.
	 */
	public static boolean isNearLine( Vec2 endpoint1 , Vec2 endpoint2 , Vec2 point )
	{
		double a = ( endpoint1.x * ( endpoint2.y - point.y ) + endpoint2.x * ( point.y - endpoint1.y ) + point.x * ( endpoint1.y - endpoint2.y ) );
		double b = endpoint1.distanceTo( endpoint2 );
		return Math.abs( a / b ) < 1; // less than 1 means near the line.
	}

	/**
	 * Null yields Double.MAX_VALUE, so a missing point loses any nearest-point comparison.
	 */
	public static double distance( Vec2 point , Vec2 endPoint )
	{
		if ( point == null || endPoint == null )
		{
			return Double.MAX_VALUE;
		}
		return Math.hypot( endPoint.x - point.x , endPoint.y - point.y );
	}

	/**
	 * Same twice-area sum as isNearLine but not divided by length, so the tolerance tightens as
	 * the segment grows: (0,0),(10,0),(5,0.5) gives 5 and is not collinear, though isNearLine
	 * accepts it.
	 */
	public static boolean isCollinear( Vec2 endpoint1 , Vec2 endpoint2 , Vec2 point3 )
	{
		float sum = endpoint1.x * ( endpoint2.y - point3.y ) + endpoint2.x * ( point3.y - endpoint1.y ) + point3.x * ( endpoint1.y - endpoint2.y );
		return Math.abs( sum ) < 1;
	}

	/**
	 * Foot of the perpendicular from point to the infinite line through the endpoints, or null if
	 * any argument is null. For y = m·x + c the foot's y is (m²·py + m·px + c) / (m² + 1), and x
	 * comes back from the line equation. Example: (0,0),(2,2), point (2,0): m = 1, c = 0, y = 1, x
	 * = 1.
	 */
	public static Vec2 projectOntoLine( Vec2 endpoint1 , Vec2 endpoint2 , Vec2 point )
	{
		Vec2 [] sorted = sortByX( endpoint1 , endpoint2 );
		Vec2 vertical1 = ( sorted == null ) ? null : sorted[ 0 ];
		Vec2 vertical2 = ( sorted == null ) ? null : sorted[ 1 ];
		if ( vertical1 == null || vertical2 == null || point == null )
		{
			return null;
		}
		// A vertical line is given slope 0 and handled by the x = vertical1.x branch. A genuinely
		// horizontal line also takes slope 0, so it keeps point.x and takes the line's y.
		boolean isVertical = ( vertical2.x == vertical1.x );
		float slope = isVertical ? 0 : ( vertical2.y - vertical1.y ) / ( vertical2.x - vertical1.x );
		float intercept = vertical2.y - slope * vertical2.x;
		float y = isVertical ? point.y : ( slope * slope * point.y + slope * point.x + intercept ) / ( slope * slope + 1 );
		float x = isVertical ? vertical1.x : ( slope != 0 ) ? ( y - intercept ) / slope : point.x;
		Vec2 result = new Vec2( x , y );
		return result;
	}

	/**
	 * Orients the vertices, possibly as a reversed copy, so findSplitIndices sees the winding its
	 * positive cross-product tests expect.
	 */
	private static List triangulateNormalized( Vec2 [] points )
	{
		if ( points == null || points.length < 3 )
		{
			return null;
		}
		points = ensureCounterClockwise( points );
		List triangulationResults = new ArrayList();
		triangulateRecursive( points , triangulationResults );
		return triangulationResults;
	}

	//=================================
	// pi related
	//=================================
	public static double wrapAngle( double angle )
	{
		// Shifts by whole turns into [−π, π], one turn per pass, e.g. 7 becomes about 0.717. NaN
		// passes through unchanged.
		while( angle > Math.PI )
		{
			angle -= 2 * Math.PI;
		}
		while( angle < -Math.PI )
		{
			angle += 2 * Math.PI;
		}
		return angle;
	}

	public static double wrapAngleTwoPi( double angle )
	{
		// Whole-turn shifts into [0, 2π]; both 0 and 2π are kept as given.
		while( angle > 2 * Math.PI )
		{
			angle -= 2 * Math.PI;
		}
		while( angle < 0 )
		{
			angle += 2 * Math.PI;
		}
		return angle;
	}

	public static double wrapAngleHalfTurn( double angle )
	{
		// Shifts by half turns into [0, π], so opposite directions land together: −π/4 becomes
		// 3π/4.
		while( angle > Math.PI )
		{
			angle -= Math.PI;
		}
		while( angle < 0 )
		{
			angle += Math.PI;
		}
		return angle;
	}

	/**
	 * One full turn, used by the normalize methods.
	 */
	public final static double PI_DOUBLE = Math.PI * 2;
	/**
	 * Positions of the two diagonal endpoints in arrays from findSplitIndices.
	 */
	private final static int _INDEX1 = 0;
	private final static int _INDEX2 = 1;

}
