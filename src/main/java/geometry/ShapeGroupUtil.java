/*
 * Helpers over the shape tree. They flatten containers into their nodes, filter indexed shapes and
 * find the deepest shared ancestor. They also remove a shape while dissolving each container left
 * with no leaf child. dissolveEmptyGroup climbs the container chain, saving each container to the
 * ShapeTracker before changing it and unlinking dissolved shapes from the ShapeLinker;
 * ungroupWithUndo wraps that climb in a GroupEvent posted afterwards. The rest grow Rect or Bounds
 * values to cover points or other boxes, writing into the first argument when one is given.
 */
package geometry;

import android.graphics.Rect;

import geom.Bounds;
import app.events.EventManager;
import app.events.GroupEvent;
import app.shape.BaseShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import app.shape2.ShapeLinker;
import app.shape2.ShapeTracker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class ShapeGroupUtil
{
	/**
	 * True if any child is not a ShapeGroup, so a container holding only groups counts as empty
	 * for dissolving.
	 */
	private static boolean hasLeafChild( ShapeContainer group )
	{
		for ( BaseShape child : ( Collection<BaseShape> ) group.getChildren2() )
		{
			if ( !( child instanceof ShapeGroup ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new set of the shapes whose isIndexed is true; duplicates collapse.
	 */
	public static HashSet filterSelectable( Collection shapes )
	{
		HashSet filtered = new HashSet();
		for ( Iterator iterator = shapes.iterator() ; iterator.hasNext() ; )
		{
			BaseShape shape = ( BaseShape ) iterator.next();
			if ( shape.isIndexed() )
			{
				filtered.add( shape );
			}
		}
		return filtered;
	}

	/**
	 * Depth-first walk that appends to outList without clearing it. Containers are always
	 * descended into and are added before their children only when acceptGroups is set; other
	 * shapes are always added.
	 */
	public static void collectNodes( Collection outList , boolean acceptGroups , BaseShape ... shapes )
	{
		for ( BaseShape shape : shapes )
		{
			if ( shape instanceof ShapeContainer )
			{
				if ( acceptGroups )
				{
					outList.add( shape );
				}
				ShapeContainer container = ( ShapeContainer ) shape;
				Collection children = container.getChildren2();
				for ( Iterator childIterator = children.iterator() ; childIterator.hasNext() ; )
				{
					BaseShape baseShape = ( BaseShape ) childIterator.next();
					collectNodes( outList , acceptGroups , baseShape );
				}
				continue;
			}
			outList.add( shape );
		}
	}

	/**
	 * Returns the deepest ancestor of the first shape that every shape descends from. Gives null
	 * for an empty collection, a parentless first shape, or when even the topmost ancestor fails.
	 */
	public static BaseShape findCommonAncestor( Collection shapes )
	{
		if ( shapes == null || shapes.isEmpty() )
		{
			return null;
		}
		BaseShape firstShape = ( BaseShape ) shapes.iterator().next();
		BaseShape commonAncestor = null;
		if ( firstShape.getParent() == null )
		{
			return null;
		}

		// collect all ancestors
		LinkedList allParents = new LinkedList();
		BaseShape parent = firstShape;
		while( parent.getParent() != null )
		{
			allParents.add( parent.getParent() );
			parent = parent.getParent();
		}

		// The chain was gathered nearest-first, so the descending iterator walks from the root
		// down. The first ancestor that some shape is not under ends the walk, since a shape
		// outside it is outside its descendants too.
		for ( Iterator iterator = allParents.descendingIterator() ; iterator.hasNext() ; )
		{
			BaseShape nextAncestor = ( BaseShape ) iterator.next();
			boolean contains = true;
			for ( Iterator iteratort = shapes.iterator() ; iteratort.hasNext() ; )
			{
				BaseShape baseShape = ( BaseShape ) iteratort.next();
				if ( !baseShape.isDescendantOf( nextAncestor ) )
				{
					contains = false;
					break;
				}
			}
			if ( contains )
			{
				commonAncestor = nextAncestor;
			}
			else
			{
				break;
			}
		}
		return commonAncestor;
	}

	/**
	 * Removes node from its container. If that container is left with no leaf child, its remaining
	 * children and itself are unlinked from shapeLinker, and the method recurses to remove it from
	 * its own container. Returns the nearest container that survives, or null once the climb
	 * reaches a shape with no container. Tracker and linker may be null.
	 */
	public static ShapeContainer dissolveEmptyGroup( BaseShape node , ShapeTracker changeTracker , ShapeLinker shapeLinker )
	{
		ShapeContainer group = node.container;
		if ( group == null )
		{
			return null;
		}
		if ( changeTracker != null )
		{
			// Saved before removeShape so the tracker holds the container as it was before the
			// change.
			changeTracker.save( group );
		}
		group.removeShape( node );
		if ( !hasLeafChild( group ) )
		{
			if ( shapeLinker != null )
			{
				for ( Iterator iterator = group.getChildren2().iterator() ; iterator.hasNext() ; )
				{
					BaseShape baseShape = ( BaseShape ) iterator.next();
					shapeLinker.removeShape( baseShape );
				}
				shapeLinker.removeShape( ( BaseShape ) group );
			}
			return dissolveEmptyGroup( ( BaseShape ) group , changeTracker , shapeLinker );
		}
		return group;
	}

	public static void ungroupWithUndo( BaseShape shape , ShapeTracker changeTracker , ShapeLinker shapeLinker , EventManager eventMgr )
	{
		BaseShape currentTop = shape.getRoot();
		if ( !( currentTop instanceof ShapeContainer ) )
		{
			return;
		}
		// The event is built before the tree changes and posted after; a root that is not a
		// container makes the call a no-op.
		GroupEvent ungroupEvent = new GroupEvent( ( ShapeContainer ) currentTop , changeTracker );
		dissolveEmptyGroup( shape , changeTracker , shapeLinker );
		eventMgr.post( ungroupEvent );
	}

	/**
	 * Grows rect in place to cover each point, rounding coordinates with Math.round, and returns
	 * it; a null rect is started at the first point. Example: null, then (1.4,2.6) and (5.5,0)
	 * gives left 1, top 0, right 6, bottom 3. No points and a null rect give null.
	 */
	public static Rect expandRectToPoints( Rect rect , Vec2 ... points )
	{
		Rect outRect = rect;
		for ( Vec2 point : points )
		{
			if ( outRect == null )
			{
				outRect  = new Rect( ( int ) Math.round( point.x ) , ( int ) Math.round( point.y ) , ( int ) Math.round( point.x ) , ( int ) Math.round( point.y ) );
			}
			else
			{
				if ( point.x < outRect.left )
				{
					outRect.left = Math.round( point.x );
				}
				if ( point.x > outRect.right )
				{
					outRect.right = Math.round( point.x );
				}
				if ( point.y > outRect.bottom )
				{
					outRect.bottom = Math.round( point.y );
				}
				if ( point.y < outRect.top )
				{
					outRect.top = Math.round( point.y );
				}
			
			}
		}
		return outRect;
	}

	/**
	 * Widens firstRect in place to cover each non-null rect and returns it. If firstRect is null,
	 * the first non-null rect is copied, so no argument is changed. All nulls give null.
	 */
	public static Rect unionRects( Rect firstRect , Rect ... rest )
	{
		Rect outRect = firstRect;
		for ( Rect rect : rest )
		{
			if ( rect == null )
			{
				continue;
			}
			if ( outRect == null )
			{
				outRect = new Rect( rect );
			}
			else
			{
				if ( rect.left < outRect.left )
				{
					outRect.left = rect.left;
				}
				if ( rect.right > outRect.right )
				{
					outRect.right = rect.right;
				}
				if ( rect.bottom > outRect.bottom )
				{
					outRect.bottom = rect.bottom;
				}
				if ( rect.top < outRect.top )
				{
					outRect.top = rect.top;
				}
			}
		}
		return outRect;
	}

	/**
	 * Same scheme as unionRects for Bounds, starting from a clone when firstBounds is null.
	 */
	public static Bounds unionBounds( Bounds firstBounds , Bounds ... rest )
	{
		Bounds outBounds = firstBounds;
		for ( Bounds bounds : rest )
		{
			if ( bounds == null )
			{
				continue;
			}
			if ( outBounds == null )
			{
				outBounds = bounds.clone();
			}
			else
			{
				if ( bounds.left < outBounds.left )
				{
					outBounds.left = bounds.left;
				}
				if ( bounds.right > outBounds.right )
				{
					outBounds.right = bounds.right;
				}
				if ( bounds.bottom > outBounds.bottom )
				{
					outBounds.bottom = bounds.bottom;
				}
				if ( bounds.top < outBounds.top )
				{
					outBounds.top = bounds.top;
				}
			}
		}
		return outBounds;
	}
}
