package app.shape;

import app.ellipse.Ellipse;
import app.shape2.PointNode;
import curves.BezierCurve;
import geometry.CrashLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A shape made up of a group of elements.
 */
public abstract class ShapeGroup extends BaseShape { 

	/** Points making up this shape, in order */ 
	public ArrayList items = new ArrayList();
	/** Elements belonging to this group */
	Set elements = new HashSet();
	public boolean closed =  false;
	
	public abstract void rebuild();
	public abstract Vec2 getEnd();
	public abstract double getLength();
	public abstract void resolveCopy(HashMap copies);
	@Override
	public boolean isIndexed() {
		// Indexed is decided by the stored index field, not by getIndex(), which answers from the
		// root shape.
		return index != Integer.MIN_VALUE;
	}

	/**
	 * Returns the elements of this group. Unless flat, each curve is replaced by its
	 * parent group, and the curve itself is kept only when includeCurves is set.
	 */
	public Set getElements(boolean flat, boolean includeCurves) {
		// The flat result is the live set itself, so changes by the caller change this group; the
		// other path returns a new set.
		if(flat) return elements;
		
		HashSet elems = new HashSet();
		for(GraphShape e : (Set<GraphShape>) elements) {
			if(e instanceof BezierCurve) {
				BezierCurve curve = (BezierCurve) e;
				if(curve.parentGroup != null) {
					elems.add(curve.parentGroup);
				}
				// A curve without a parent group is dropped here too when includeCurves is false.
				if(!includeCurves) continue;
			}
			elems.add(e);
		}
		
		return elems;
	}
	
	/**
	 * Whether the two points are next to each other in items, treating the list as a loop.
	 */
	public boolean isNeighbour(PointNode one, PointNode other) {
		if(items == null || items.isEmpty()) return false;
		int i = items.indexOf(one);
		if(i == -1) return false;
		// With a single item, both neighbours of index 0 are the item itself, so a point counts as
		// its own neighbour.
		if(i > 0 && items.get(i - 1) == other) return true;
		if(i == 0 && items.get(items.size() - 1) == other) return true;
		if(i < items.size() - 1 && items.get(i + 1) == other) return true;
		if(i == items.size() - 1 && items.get(0) == other) return true;
		return false;
	}
	public boolean isLarge() {
		return style.getFillAlpha() > 200;
	}
	public boolean isMedium() {
		return style.getFillAlpha() > 10;
	}

	/**
	 * @return the index of the root shape, or Integer.MIN_VALUE when not in a container
	 */
	@Override
	public int getIndex() {
		// A group without a container reports Integer.MIN_VALUE even when its own index field is
		// set.
		if(container == null) return Integer.MIN_VALUE;
		BaseShape root = getRoot();
		return root.getIndex();
	}
	public HashSet getShapes() {
		  HashSet shapes = new HashSet();
		  
		  for(GraphShape e : (Set<GraphShape>) elements) {
			  if(!(e instanceof BezierCurve)) continue;
			  BezierCurve c = (BezierCurve) e;
			  if(!(c.parentGroup instanceof Ellipse)) continue;
			  // Ellipses that are not indexed are logged and left out instead of being returned.
			  if(!c.parentGroup.isIndexed()) {
					CrashLog.logStack(getClass().getSimpleName(),
							"made up line not in workspace");
			  } else {
				  shapes.add((Ellipse)c.parentGroup);
			  }
		  }
		  return shapes;
			
	  }

}
