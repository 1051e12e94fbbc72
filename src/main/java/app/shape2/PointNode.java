/*
 * Models a vertex in a graph of lines and area shapes. Each node keeps its neighbours, with links
 * kept symmetric by connect and breakConnection. It also keeps the lines it lies on, each with its
 * own copy of the node's position, its parameter on each Bezier curve, and the area shapes whose
 * items lists contain it. merge, breakAway and the static helpers join, split, insert or remove
 * nodes by editing the lines' nodes lists and the area shapes' items lists in place, so that both
 * sides agree. findPath and searchPath walk the neighbour graph depth-first and order candidates
 * by angles read from cachedPosition.
 */
package app.shape2;

import android.util.Log;

import app.shape.GraphShape;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import curves.BezierCurve;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.TransformMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A node that connects lines (edges) and belongs to area shapes.
 */
public class PointNode {
    /**
     * Shared counter behind serial. Each new node takes the current value and increments it, and
     * resetSerial sets it back to zero, so serials are unique only since the last reset.
     */
    private static int nextSerial = 0;
    /**
     * Snapshot read by both comparators. Constructors, moveTo and explicit cachePosition calls
     * refresh it; refreshCurve and transformLine move position without touching it.
     */
    private Vec2 cachedPosition;
    /**
     * The actual position.
     */
    private Vec2 position;
    /**
     * Nodes connected to this node.
     */
    public HashSet connectedNodes = new HashSet();

    /**
     * Lines this node belongs to, mapped to the node's position on each line.
     */
    public HashMap belongedLines = new HashMap();
    /**
     * Area shapes this node belongs to.
     */
    public HashSet belongAreaShapes = new HashSet();
    /**
     * Parameter of this node on each Bezier curve it belongs to.
     */
    public HashMap curveParams = new HashMap();
    public int serial = nextSerial++;
    
    /**
     * The node stores its own copy of pos, and the belongedLines entry for the curve stores a
     * further clone, so the two positions can later change independently.
     */
    public PointNode(Vec2 pos, BezierCurve line, float p) {
        position = new Vec2(pos);
        if (line != null) {
            addCurve(line, p);
        }
        cachePosition();
    }
    
    /**
     * breakAway passes a null line here to create a node with no lines, then registers its lines
     * itself.
     */
    public PointNode(Vec2 pos, GraphShape line) {
        position = new Vec2(pos);
        if (line != null) {
            addLine(line);
        }
        cachePosition();
    }
    
    /**
     * Copy constructor for cloning a graph. correspondingLines maps each old line and old area
     * shape to its replacement, and the new node registers on the replacements with the same curve
     * parameters. The per-line positions are reset to this node's position rather than copied, and
     * connectedNodes starts empty, so neighbour links must be rebuilt by the caller.
     */
    public PointNode(PointNode that,HashMap correspondingLines) {
        position = that.position.clone();
        // point to the corresponding new shapes.
        for (GraphShape l : (Set<GraphShape>) that.belongedLines.keySet()) {
            if (l instanceof BezierCurve) {
                addCurve((BezierCurve) correspondingLines.get(l),((Float)that.curveParams.get(l)).floatValue());
            } else {
                addLine((GraphShape) correspondingLines.get(l));
            }
        }
        cachePosition();
        for (ShapeGroup area : (HashSet<ShapeGroup>) that.belongAreaShapes) {
            belongAreaShapes.add((ShapeGroup) correspondingLines.get(area));
        }
    }
    
    /**
     * Registers a Bezier curve and this node's parameter on it.
     */
    private boolean addCurve(BezierCurve line, float _param) {
        if (line == null) {
            CrashLog.logStack(getClass().getSimpleName(), "adding null line");
        }
        // The per-line position starts as a clone, so transformLine on one line later moves only
        // that line's copy.
        belongedLines.put(line, position.clone());
        curveParams.put(line, _param);
        return true;
    }
    
    /**
     * Registers a non-Bezier line at this node.
     */
    private boolean addLine(GraphShape line) {
        if (line == null) {
            CrashLog.logStack(getClass().getSimpleName(), "adding null line");
        }
        if (line instanceof BezierCurve) {
            Log.e(getClass().getSimpleName(), "shouldn't use addLineToNode for Bezier!");
        }
        belongedLines.put(line, position.clone());
        
        return true;
    }
    
    /**
     * Break the connection between two nodes in both directions.
     */
    private boolean breakConnection(PointNode that) {
        // Both directions are removed and checked. The result is true whenever neither set still
        // holds the other, so breaking a link that never existed also returns true.
        connectedNodes.remove(that);
        boolean first = !connectedNodes.contains(that);
        if (!first) {
            CrashLog.logStack(getClass().getSimpleName(), "failed to break connection");
        }
        
        that.connectedNodes.remove(this);
        boolean second = !that.connectedNodes.contains(this);
        if (!second) {
            CrashLog.logStack(getClass().getSimpleName(), "failed to break connection");
        }
        return first & second;
    }
    
    /**
     * Moves the node and every per-line copy to the same point, then refreshes the cache.
     * breakAway uses this to resynchronise the node with the lines it keeps.
     */
    private void moveTo(Vec2 vec2) {
        position.setFrom(vec2);
        for (GraphShape c : (Set<GraphShape>) belongedLines.keySet()) {
            ((Vec2) belongedLines.get(c)).setFrom(vec2);
        }
        cachePosition();
    }
    
    /**
     * Inserts centroid into every area shape shared by the two nodes, next to them.
     */
    public static boolean insertAreaLoop(PointNode centroid, PointNode unbreakables1,
                                         PointNode unbreakables2) {
        // Only shapes containing both nodes get the centroid. The centroid's area set is replaced
        // by this intersection, not merged with what it had.
        HashSet shapesShared = new HashSet(unbreakables1.belongAreaShapes);
        shapesShared.retainAll(unbreakables2.belongAreaShapes);
        centroid.belongAreaShapes = shapesShared;
        for (ShapeGroup shape : (HashSet<ShapeGroup>) shapesShared) {
            ArrayList shapeNodes = shape.items;
            int index1 = -1, index2 = -1;
            for (int i = 0; i < shapeNodes.size(); i++) {
                if (shapeNodes.get(i) == unbreakables1) {
                    if (index1 == -1) {
                        index1 = i;
                    } else {
                        CrashLog.logStack("CompositeShape", "more than one node is found when inserting area shape loop");
                    }
                }
                if (shapeNodes.get(i) == unbreakables2) {
                    if (index2 == -1) {
                        index2 = i;
                    } else {
                        CrashLog.logStack("CompositeShape", "more than one node is found when inserting area shape loop");
                    }
                }
            }
            
            if (index1 == -1 || index2 == -1) {
                CrashLog.logStack("CompositeShape", "one node is not found when inserting area shape loop");
            }
            // The centroid goes in at the larger index, between the two nodes. For example, items
            // [a,b,c,d] with nodes at 1 and 2 give breakPoint 2 and [a,b,centroid,c,d]. With nodes
            // at 0 and 3 the polygon wraps between them, so breakPoint becomes 4 and the centroid
            // is appended after d.
            int breakPoint = Math.max(index1, index2);
            if (breakPoint == (shapeNodes.size() - 1) && Math.min(index1, index2) == 0) {
                breakPoint = shapeNodes.size();
            }
            shapeNodes.add(breakPoint, centroid);
        }
        return true;
    }
    
    /**
     * Break the connection between vertex1 and vertex2 and connect centroid with both.
     */
    public static boolean isTriangle(PointNode centroid, PointNode vertex1,
                                     PointNode vertex2) {
        // Each step runs into its own variable, so all three run even if an earlier one reports
        // failure.
        boolean first = vertex1.breakConnection(vertex2);
        boolean second = centroid.connect(vertex1);
        boolean third = centroid.connect(vertex2);
        return first && second && third;
    }
    
    public static boolean isTriangleAfterBreak(PointNode centroid, PointNode unbreakables1,
                                               PointNode unbreakables2) {
        // Reverse of isTriangle: detaches the centroid from both nodes and restores the direct
        // link between them.
        boolean first = centroid.breakConnection(unbreakables1);
        boolean second = centroid.breakConnection(unbreakables2);
        boolean third = unbreakables1.connect(unbreakables2);
        return first && second && third;
    }
    
    /**
     * Removes the node from every line's nodes list and every area shape's items, rebuilding each
     * area shape afterwards. The result is false if any list lacked the node. The node's own maps
     * and neighbour links are left as they were.
     */
    public static boolean detach(PointNode node) {
        boolean success = true;
        for (GraphShape l : (Set<GraphShape>) node.belongedLines.keySet()) {
            success &= l.nodes.remove(node);
        }
        for (ShapeGroup a : (HashSet<ShapeGroup>) node.belongAreaShapes) {
            success &= a.items.remove(node);
            a.rebuild();
        }
        return success;
    }
    
    public static void resetSerial() {
        nextSerial = 0;
    }
    
    /**
     * Returns position copies in path order, so changing them does not move the nodes.
     */
    public static List clonePositions(List pathNodes) {
        List result = new ArrayList();
        for (PointNode node : (List<PointNode>) pathNodes) {
            result.add(node.position.clone());
        }
        return result;
    }
    
    /**
     * Folds that into this. Every line list and area list that referenced that ends up referencing
     * this exactly once. That's neighbours move to this, and that's line, area and curve-parameter
     * entries are merged in, while that keeps its own maps. A distant position only logs and does
     * not stop the merge.
     */
    public boolean merge(PointNode that) {
        if (this == that) {
            CrashLog.logStack(getClass().getSimpleName(), "it is one node, don't need to combine");
            return false;
        }
        if (!GeometryUtil.isClose(position, that.position))
            CrashLog.logStack(getClass().getSimpleName(), "combined with pos not close " + position + " " + that.position);
        // handle remaining line refs
        for (GraphShape shape : (Set<GraphShape>) that.belongedLines.keySet()) {
            ArrayList shapeNodes = shape.nodes;
            if (shapeNodes == null)
                Log.e("CompositeShape", "Did not find shape in current consisting shapes");
            else {
                // If this is already on the line, the duplicate is dropped. Otherwise that is
                // replaced in place, so the line keeps its node order.
                if (shapeNodes.contains(this)) {
                    shapeNodes.remove(that);
                } else {
                    shapeNodes.set(shapeNodes.indexOf(that), this);
                }
            }
        }
        for (ShapeGroup shape : (HashSet<ShapeGroup>) that.belongAreaShapes) {
            ArrayList shapeNodes = shape.items;
            if (shapeNodes.contains(this)) {
                shapeNodes.remove(that);
            } else {
                int index = shapeNodes.indexOf(that);
                if (index >= 0) {
                    shapeNodes.set(index, this);
                } else {
                    CrashLog.logStack(getClass().getSimpleName(), "node's belongAreaShapes areaShape nodeList doesn't contain the node");
                }
            }
        }
        
        // Copied to an array because breakConnection edits that.connectedNodes during the loop.
        // The this–that link is only broken and never re-added, which avoids a self-link.
        PointNode[] nodeArray = (PointNode[]) that.connectedNodes.toArray(new PointNode[0]);
        // move the other node's connections over to this node, skipping itself.
        for (PointNode node : nodeArray) {
            that.breakConnection(node);
            if (node != this) {
                connect(node);
            }
        }
        
        // For a line both nodes share, that's per-line position and curve parameter overwrite this
        // node's entries.
        belongedLines.putAll(that.belongedLines);
        belongAreaShapes.addAll(that.belongAreaShapes);
        curveParams.putAll(that.curveParams);
        return true;
    }
    
    /**
     * Break the given lines off this node; they and the given area shapes
     * then point to the returned new node.
     *
     * @param lineT            lines to move to the new node
     * @param adjacent         nodes to disconnect from this node and connect to the new node
     * @param belongAreaShapes area shapes to move to the new node
     */
    public PointNode breakAway(Collection lineT, Set adjacent,
                               Set belongAreaShapes) {
        // An empty lineT returns null and changes nothing.
        if (lineT.isEmpty()) {
            return null;
        }
        // Calculate position of node given detaching lines.
        Vec2 pos = null;
        // The first detaching line's per-line position becomes the new node's position. The others
        // are expected within 1 unit of it and only log otherwise.
        for (GraphShape l : (Collection<GraphShape>) lineT) {
            Vec2 w = (Vec2) belongedLines.get(l);
            if (pos == null) {
                pos = w;
                continue;
            } else {
                if (!pos.isWithin(w, 1))
                    CrashLog.logStack("PointNode", "breakaway lines has different position among themselves");
            }
        }
        
        // Reached only when no line in lineT has an entry in belongedLines.
        if (pos == null) {
            CrashLog.logStack("PointNode", "still null");
            return null;
        }
        // handle remaining node references
        HashSet potentials = new HashSet();
        // Collects neighbours not in adjacent that sit next to this node on a detaching line. They
        // are linked to the new node as well but keep their link to this node.
        for (PointNode otherNeighbor : (HashSet<PointNode>) connectedNodes) {
            if (otherNeighbor == null) {
                CrashLog.logStack(getClass().getSimpleName(), "connectedNodes contain null!");
                continue;
            }
            if (adjacent.contains(otherNeighbor)) {
                continue;
            }
            for (GraphShape l : (Collection<GraphShape>) lineT) {
                if (otherNeighbor.belongedLines.containsKey(l) && l.isAdjacent(this, otherNeighbor)) {
                    potentials.add(otherNeighbor);
                    break;
                }
            }
        }
        // Create a new node for the lines being broken away.
        PointNode node2 = new PointNode(pos, (GraphShape) null);
        for (GraphShape l : (Collection<GraphShape>) lineT) {
            ArrayList lineNodes = l.nodes;
            // The new node takes this node's slot in each line's nodes list. Its per-line position
            // is a clone of this node's current position, not of pos.
            lineNodes.set(lineNodes.indexOf(this), node2);
            belongedLines.remove(l);
            node2.belongedLines.put(l, position.clone());
            if (curveParams.containsKey(l)) {
                node2.curveParams.put((BezierCurve) l, (Float) curveParams.get(l));
                curveParams.remove(l);
            }
        }
        // The parameter belongAreaShapes shadows the field, so the field must be written as
        // this.belongAreaShapes here.
        for (ShapeGroup shape : (Set<ShapeGroup>) belongAreaShapes) {
            this.belongAreaShapes.remove(shape);
            node2.belongAreaShapes.add(shape);
            int index = shape.items.indexOf(this);
            shape.items.set(index, node2);
            // Only checked while AreaUpdater.trace is on.
            if (AreaUpdater.trace && shape.items.indexOf(node2) != index) {
                CrashLog.logStack(getClass().getSimpleName(), "node index replacement failed");
            }
        }
        // refresh nodes.
        for (PointNode n : (Set<PointNode>) adjacent) {
            n.breakConnection(this);
            node2.connect(n);
        }
        for (PointNode n : (HashSet<PointNode>) potentials) {
            node2.connect(n);
        }
        
        // Refresh this node's position from the lines left.
        pos = null;
        // The position is rebuilt from the first remaining line's per-line copy. If no lines
        // remain, pos stays null and the node keeps its old position.
        for (GraphShape l : (Set<GraphShape>) belongedLines.keySet()) {
            Vec2 w = (Vec2) belongedLines.get(l);
            if (pos == null) {
                pos = w;
                continue;
            } else {
                if (!pos.isWithin(w, 1))
                    CrashLog.logStack("PointNode", "lines left has different position among themselves");
            }
        }
        if (pos != null) {
            moveTo(pos);
        }
        return node2;
    }
    
    /**
     * Depth-first search from this node to endNode. It returns the node sequence including both
     * ends, or null when endNode is unreachable. The AngleComparator is created on this node, so
     * every candidate list is ordered by direction as seen from the start node, not from the node
     * being expanded.
     */
    public LinkedList findPath(PointNode endNode, boolean log) {
        LinkedList result = new LinkedList();
        HashMap nodeToNodeMap = new HashMap();
        HashSet moved = new HashSet();
        if (this == endNode) {
            result.addLast(this);
            return result;
        }
        // Nodes are marked when queued, so each is queued and expanded at most once.
        moved.add(this);
        PointNode nodeToSearch = this;
        while (true) {
            result.addLast(nodeToSearch);
            LinkedList nodesToCheck = new LinkedList();
            for (PointNode nodeToCheck : (HashSet<PointNode>) nodeToSearch.connectedNodes) {
                if (nodeToCheck == endNode) {
                    result.addLast(nodeToCheck);
                    return result;
                }
                if (!moved.contains(nodeToCheck)) {
                    moved.add(nodeToCheck);
                    nodesToCheck.add(nodeToCheck);
                }
            }
            Collections.sort(nodesToCheck, new AngleComparator(endNode));
            // Keeps the remaining candidates for each node on the path. The loop below backtracks
            // by popping path nodes whose list is empty.
            nodeToNodeMap.put(nodeToSearch, nodesToCheck);
            // pop nodes that have no more unvisited nodes until one can extend the path
            PointNode nextSearchNode;
            while (true) {
                nextSearchNode = (PointNode) result.peekLast();
                if (!nodeToNodeMap.containsKey(nextSearchNode) || ((LinkedList) nodeToNodeMap.get(nextSearchNode)).isEmpty()) {
                    result.pollLast();
                } else {
                    break;
                }
                if (result.isEmpty()) {
                    break;
                }
            }
            // Takes the first, least-deviating candidate. When the path has emptied, the last
            // popped node's list is empty, so this yields null and the search ends.
            nodeToSearch = (PointNode) ((LinkedList) nodeToNodeMap.get(nextSearchNode)).pollFirst();
            if (nodeToSearch == null) {
                break;
            }
        }
        if (log) {
            CrashLog.logStack(getClass().getSimpleName(), "failed assert");
        }
        return null;
    }
    
    /**
     * Depth-first search ordered by turning angle.
     * Returns the path up to the first node that ends the search, or null if none is found.
     */
    public LinkedList searchPath(PointNode ignore, boolean fromCounterClock, PointNode initBackPoint,
                                 HashSet moved, boolean exitWhenBackReferenced) {
        LinkedList result = new LinkedList();
        HashMap nodeToNodeMap = new HashMap();
        // Each path node's incoming direction comes from the previous path node, or from
        // initBackPoint for the first one.
        PointNode nodeToSearch = this;
        
        while (true) {
            PointNode nodeToSearchOrigin;
            if (result.isEmpty()) {
                nodeToSearchOrigin = initBackPoint;
            } else {
                nodeToSearchOrigin = (PointNode) result.getLast();
            }
            
            result.addLast(nodeToSearch);
            // The stop test runs before marking. With exitWhenBackReferenced, any node already in
            // moved ends the walk, including the start node and nodes the caller pre-filled. The
            // caller's moved set is updated in place.
            boolean _routeFound = exitWhenBackReferenced ? moved.contains(nodeToSearch) : nodeToSearch == ignore;
            if (_routeFound) {
                return result;
            }
            if (!moved.contains(nodeToSearch)) {
                moved.add(nodeToSearch);
                if (!nodeToSearch.connectedNodes.isEmpty()) {
                    LinkedList nodesToCheck = new LinkedList();
                    for (PointNode nodeToCheck : (HashSet<PointNode>) nodeToSearch.connectedNodes) {
                        // In back-reference mode only the node just come from is excluded, so
                        // visited nodes stay candidates and the walk can close a loop. Otherwise
                        // all visited nodes are excluded.
                        if (exitWhenBackReferenced ? (nodeToCheck != nodeToSearchOrigin) : !moved.contains(nodeToCheck)) {
                            nodesToCheck.add(nodeToCheck);
                        }
                    }
                    // Ascending wrapped turning angle relative to the incoming direction. The list
                    // is reversed when fromCounterClock is false.
                    Collections.sort(nodesToCheck, new DistanceComparator(nodeToSearch, nodeToSearchOrigin));
                    if (!fromCounterClock) {
                        Collections.reverse(nodesToCheck);
                    }
                    if (nodeToNodeMap.containsKey(nodeToSearch)) {
                        CrashLog.logStack(getClass().getSimpleName(), "nodeToSearch already contains nodeToCheck");
                    }
                    nodeToNodeMap.put(nodeToSearch, nodesToCheck);
                }
            }
            PointNode nextSearchNode;
            while (true) {
                nextSearchNode = (PointNode) result.peekLast();
                if (!nodeToNodeMap.containsKey(nextSearchNode) || ((LinkedList) nodeToNodeMap.get(nextSearchNode)).isEmpty()) {
                    result.pollLast();
                } else {
                    break;
                }
                if (result.isEmpty()) {
                    break;
                }
            }
            LinkedList remaining = (LinkedList) nodeToNodeMap.get(nextSearchNode);
            // remaining is null when the last popped node was never expanded, for example a node
            // with no neighbours. That ends the search the same way as an exhausted list.
            nodeToSearch = remaining == null ? null : (PointNode) remaining.pollFirst();
            if (nodeToSearch == null) {
                // nothing found
                break;
            }
        }
        return null;
    }
    
    /**
     * The position saved by the last cachePosition() call.
     */
    Vec2 getCachedPosition() {
        return cachedPosition;
    }
    
    public Vec2 getPosition() {
        // Returns a copy, so callers cannot move the node without also updating the per-line
        // copies.
        return position.clone();
    }
    
    /**
     * Links both ways. Because these are sets, repeating a link is harmless. A self-link is logged
     * but still added.
     */
    public boolean connect(PointNode node) {
        if (node == this) {
            CrashLog.logStack(getClass().getSimpleName(), "making connection with itself");
        }
        connectedNodes.add(node);
        boolean first = connectedNodes.contains(node);
        if (!first) {
            CrashLog.logStack(getClass().getSimpleName(), "failed to make connection");
        }
        
        node.connectedNodes.add(this);
        boolean second = node.connectedNodes.contains(this);
        if (!second) {
            CrashLog.logStack(getClass().getSimpleName(), "failed to make connection");
        }
        return first & second;
    }
    
    public void refreshCurve(BezierCurve curve) {
        // Evaluates the curve at the stored parameter and writes the point into that curve's
        // per-line copy and the node position. The cache is not refreshed.
        Vec2 result = curve.pointAt((Float) curveParams.get(curve));
        ((Vec2) belongedLines.get(curve)).setFrom(result);
        position.setFrom(result);
    }
    
    /**
     * Keeps only shared area shapes in which the two nodes are neighbours, as judged by
     * isNeighbour.
     */
    public Collection sharedAreaShapes(PointNode node2) {
        HashSet shared = new HashSet(belongAreaShapes);
        shared.retainAll(node2.belongAreaShapes);
        Iterator it = shared.iterator();
        while (it.hasNext()) {
            ShapeGroup shape = (ShapeGroup) it.next();
            if (!shape.isNeighbour(this, node2)) {
                it.remove();
            }
        }
        return shared;
    }
    
    public GraphShape sharedEdge(PointNode node2) {
        HashSet shared = new HashSet(belongedLines.keySet());
        shared.retainAll(node2.belongedLines.keySet());
        if (shared.isEmpty()) {
            return null;
        }
        // A single common line is returned without an adjacency check. With several, only those
        // where the nodes are adjacent survive, and an arbitrary survivor is returned because of
        // set iteration order.
        if (shared.size() != 1) {
            Iterator it = shared.iterator();
            while (it.hasNext()) {
                GraphShape s = (GraphShape) it.next();
                if (!s.isAdjacent(this, node2)) {
                    it.remove();
                }
            }
            if (shared.size() < 1) {
                CrashLog.logStack(getClass().getSimpleName(), "error in identifying edges");
                return null;
            }
        }
        return (GraphShape) shared.iterator().next();
    }
    
    @Override
    public String toString() {
        return "PointNode_" + serial + ":" + position.x + "," + position.y;
    }
    
    public void cachePosition() {
        cachedPosition = position.clone();
    }
    
    public void transformLine(TransformMatrix transform, GraphShape line) {
        Vec2 p = (Vec2) belongedLines.get(line);
        if (p == null) {
            CrashLog.logStack(getClass().getSimpleName(), "node belongedLines doesn't contain line");
            return;
        }
        // Only this line's copy is transformed. The node follows it, and the other lines' copies
        // stay put, which is the divergence hasDistinctLines measures.
        p.transformBy(transform);
        position.setFrom(p);
    }
    
    /**
     * Counts lines whose copy is within 1 unit of the node. For example, three lines with one
     * moved away gives 2, so true; two lines with one moved away gives 1, so false.
     */
    public boolean hasDistinctLines() {
        int number = belongedLines.size();
        Iterator it = belongedLines.values().iterator();
        while (it.hasNext()) {
            Vec2 p = (Vec2) it.next();
            if (!p.isWithin(position, 1)) {
                number--;
            }
        }
        return number > 1;
    }
    
    /**
     * Despite its name, it orders origin's neighbours by the wrapped angle of origin→neighbour
     * minus the incoming direction previous→origin.
     */
    class DistanceComparator implements Comparator {
        PointNode previous;
        PointNode origin;
        double referenceAngle = 0;
        
        DistanceComparator(PointNode nodeToSearch, PointNode from) {
            previous = from;
            origin = nodeToSearch;
            referenceAngle = from.cachedPosition.angleTo(nodeToSearch.cachedPosition);
        }
        
        public int compareNodes(PointNode node1, PointNode node2) {
            double angle1 = GeometryUtil.wrapAngle(origin.cachedPosition.angleTo(node1.cachedPosition) - referenceAngle);
            double angle2 = GeometryUtil.wrapAngle(origin.cachedPosition.angleTo(node2.cachedPosition) - referenceAngle);
            // Equal angles compare as 0.
            return Double.compare(angle1, angle2);
        }
        
        @Override
        public int compare(Object p1, Object p2) {
            return compareNodes((PointNode) p1, (PointNode) p2);
        }
    }
    
    /**
     * Angles are measured from the node that created the comparator, PointNode.this, relative to
     * its direction toward the pivot.
     */
    class AngleComparator implements Comparator {
        PointNode pivot;
        double pivotAngle = 0;
        
        AngleComparator(PointNode n) {
            pivot = n;
            pivotAngle = PointNode.this.cachedPosition.angleTo(n.cachedPosition);
        }
        
        /**
         * Orders nodes by how far their direction deviates from the direction to the pivot.
         */
        public int compareNodes(PointNode node1, PointNode node2) {
            double angle1 = Math.abs(GeometryUtil.wrapAngle(PointNode.this.cachedPosition.angleTo(node1.cachedPosition) - pivotAngle));
            double angle2 = Math.abs(GeometryUtil.wrapAngle(PointNode.this.cachedPosition.angleTo(node2.cachedPosition) - pivotAngle));
            // Identity is checked first so a node always compares equal to itself.
            if (node1 == node2) {
                return 0;
            } else if (Math.abs(angle1 - angle2) < 0.17453292519943295) {
                // Within 10 degrees: put the node closer to the pivot first.
                return Double.compare(pivot.cachedPosition.distanceTo(node1.cachedPosition), pivot.cachedPosition.distanceTo(node2.cachedPosition));
            } else if (angle1 > angle2) {
                return 1;
            } else {
                return -1;
            }
        }
        
        @Override
        public int compare(Object p1, Object p2) {
            return compareNodes((PointNode) p1, (PointNode) p2);
        }
    }
}
