/*
 * Abstract base for shapes that carry an ordered list of PointNode graph nodes along their path,
 * with subclasses supplying the path, endpoints, label and node lookup. Each node's belongedLines
 * maps the shapes it lies on (cast to GraphShape) to a position (cast to Vec2), and its
 * belongAreaShapes holds the ShapeGroup areas it belongs to. Queries such as attach points,
 * intersections, neighbours, linked groups and clearance are all answered by walking these node
 * maps. applyTransform moves the nodes along with the shape and invalidates a CompositeShape
 * container. reposition maps the current start and stop onto new points through that same
 * transform.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import app.snap3.Connectable;
import app.shape2.AreaUpdater;
import app.shape2.CompositeShape;
import app.shape2.LineIntersection;
import app.shape2.PointNode;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A shape with a path and a list of graph nodes along it.
 */
public abstract class GraphShape extends BaseShape {

	/**
	 * Raw list of PointNode; list order is what isAdjacent and hasGapLongerThan treat as
	 * neighbouring order along the shape.
	 */
	public ArrayList nodes;
	protected float scale = 1; // multiplies coordinates when drawing
	
	public GraphShape() {
		nodes = new ArrayList();
	}
	/**
	 * Collects this shape's own stored position for every node that lies on more than one line
	 * with distinct lines, i.e. junctions with other shapes.
	 */
	public List getAttachPoints() {
		List r = new ArrayList();
		if(nodes == null) return r; 
		for(Iterator<PointNode> iterator = nodes.iterator();
		iterator.hasNext();) {
			PointNode node = iterator.next();
			if(node.belongedLines.size() > 1 && node.hasDistinctLines()) {
				Vec2 p2 = (Vec2) node.belongedLines.get(GraphShape.this);
				if(p2 != null) {
					r.add(p2);
				}
			}
		}
		return r;
	}
	
	/**
	 * filter out groups that do not contain self shape
	 */
	public Set getLinkedItems() {
		Set startSet = new HashSet();
		for (PointNode pair : (ArrayList<PointNode>) nodes) {
			startSet.addAll(pair.belongAreaShapes);
		}
		// remove items that don't contain self
		for(Iterator<ShapeGroup> iterator = startSet.iterator();
		iterator.hasNext();) {
			ShapeGroup group = iterator.next();
			if(!group.getElements(true, false).contains(this)) iterator.remove();
		}
		return startSet;
	}
	
	/**
	 * The base transform runs first, then each node updates its position for this shape, so node
	 * positions follow the moved geometry.
	 */
	@Override
	public void applyTransform(TransformMatrix matrix) {
		super.applyTransform(matrix);
		for (Iterator<PointNode> iterator = nodes.iterator(); iterator.hasNext();) {
			PointNode node = iterator.next();
			node.transformLine(matrix, this);
		}
		// The instanceof test already excludes null, so only a CompositeShape container is
		// invalidated.
		if(container != null && container instanceof CompositeShape) {
			((CompositeShape) container).invalidate();
		}
	}
	
	public boolean isAdjacent(PointNode node1, PointNode node2) {
		if (nodes == null || nodes.isEmpty()) return false;
		int k = nodes.indexOf(node1);
		if (k == -1) return false;
		// The first and last nodes have only one neighbour to check; a node two or more places
		// away is never adjacent.
		if (k > 0 && nodes.get(k - 1) == node2) return true;
		if (k < nodes.size() - 1 && nodes.get(k + 1) == node2) return true;
		return false;
	}

	public List getIntersections() {
		List r = new ArrayList();
		for(Iterator<PointNode> iterator = nodes.iterator();
		iterator.hasNext();) {
			PointNode node = iterator.next();
			for (Iterator g = node.belongedLines.keySet().iterator(); g.hasNext();) {

				// Keys are shapes sharing this node; self and null are skipped, so each result
				// pairs this shape with another one at that node.
				GraphShape item2 = (GraphShape) g.next();
				if (item2 == this) continue;// disregard
				if (item2 == null) continue;
				LineIntersection intersecting = new LineIntersection(node.getPosition(), this, item2, node, node);
				intersecting.cacheA = node;
				r.add(intersecting);
			}
		}
		return r;
	}

	/**
	 * The start node is appended before the stop node, so index 0 is the start and the last index
	 * the stop.
	 */
	protected void createEndNodes() {
		PointNode n1 = new PointNode(getStart(), this);
		PointNode n2 = new PointNode(getStop(), this);
		n1.connect(n2);
		nodes.add(n1);
		nodes.add(n2);
	}

	/**
	 * Fails if any linked group is not medium, or if any uncovered stretch of the node chain is
	 * longer than clearance.
	 */
	public boolean isClearOf(float clearance) {
		for ( ShapeGroup group : (Set<ShapeGroup>) getLinkedItems() ) {
			if (!group.isMedium()) {
				return false;
			}
		}
		return !hasGapLongerThan(clearance);
	}
	
	protected void drawStroked(Canvas canvas, Paint paint) {
		Path path2 = getPath();
		paint.setStrokeWidth(style.getStrokeWidth() * scale);
		applyHighlight(paint);
		canvas.drawPath(path2, paint);
		// The mask filter is cleared after drawing so later draws with the same paint carry none.
		paint.setMaskFilter(null);
	}
	
	public Set getNeighbors() {
		Set m = new HashSet();
		for (PointNode node : (ArrayList<PointNode>) nodes) {
			m.addAll(node.belongedLines.keySet());
		}
		return m;
	}
	
	/**
	 * A consecutive pair sharing no area shape is uncovered; sp keeps the start of the current
	 * uncovered run so distance is measured from there. Example: A-B and B-C both uncovered checks
	 * |AB|, then |AC|; a covered pair resets sp.
	 */
	private boolean hasGapLongerThan(double len) {
		PointNode sp = null;
		PointNode lastNode = null;
		for(Iterator<PointNode> iterator = nodes.iterator();
		iterator.hasNext();) {
			PointNode curNode = iterator.next();
			if(lastNode != null) {
				HashSet c = new HashSet(curNode.belongAreaShapes);
				c.retainAll(lastNode.belongAreaShapes);
				if(c.isEmpty()) {
					if(sp != null) lastNode = sp;
					if(lastNode.getPosition().distanceTo(curNode.getPosition()) > len)
						return true;
					sp = lastNode;
				} else sp = null;
			}
			lastNode = curNode;
		}
		return false;
	}
	
	/**
	 * Maps start to ls1 and stop to ls2 with a two-point mapping, under the write lock;
	 * applyTransform dispatches to the subclass override.
	 */
	public void reposition(Vec2 ls1, Vec2 ls2) {
		lockWrite();
		Vec2 clockVec = getStart();
		Vec2 endVec = getStop();
		TransformMatrix matrix = new TransformMatrix();
		matrix.setPointMapping(new float[] { clockVec.x, clockVec.y, endVec.x, endVec.y}, 
						 new float[] { ls1.x, ls1.y, ls2.x, ls2.y });
		applyTransform(matrix);
		unlockWrite();
	}
	
	/**
	 * refreshes the cached positions of this shape's nodes
	 */
	public void syncGraphLoc(){ 
		if (AreaUpdater.debug)
			Log.d(getClass().getSimpleName(), "syncGraphLoc " + this);
		for (PointNode node : (ArrayList<PointNode>) nodes) {
			node.cachePosition();
		}
		
	}
	
	public abstract Path getPath();
	
	@Override
	public abstract Connectable getLabel();
	
	public abstract PointNode findNode(Vec2 p);
	
	public abstract Vec2 getStart();
	
	public abstract Vec2 getStop();
	
}
