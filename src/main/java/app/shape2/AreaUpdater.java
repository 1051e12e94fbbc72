package app.shape2;

import android.util.Log;

import app.shape.BaseShape;
import app.shape.DotShape;
import app.shape.GraphShape;
import app.shape.PolygonShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import com.alsatro.Workspace;
import geometry.CrashLog;
import geometry.GeometryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class AreaUpdater {
    public static boolean debug = false;
    public static boolean verbose = false;
    public static boolean trace = false;
    private boolean checkOverlap = false;
    private Workspace shapeStore;

    public AreaUpdater(Workspace shapeStore) {
        this.shapeStore = shapeStore;
    }

    public static boolean isLoopEdge(BaseShape shape) {
        return (shape instanceof CompositeShape);
    }

    /**
     * Removes a node that only sits in the middle of one polyline, so two straight links replace
     * it. It is left alone if it lies on several lines, has other than two neighbours, sits on a
     * line of two nodes or fewer, or belongs to areas or lines its neighbours do not share.
     */
    private void cleanNode(PointNode node) {
        if(node.belongedLines.size() != 1) return;
        if(node.connectedNodes.size() != 2) return;
        for(GraphShape edge : (Set<GraphShape>) node.belongedLines.keySet())
            if(edge.nodes.size() <= 2) return;
        if(debug) Log.d(getClass().getSimpleName(), "clean "+node);
        // We have two links, break down the middle link so that the connection are kept linear
        Iterator<PointNode> itr = node.connectedNodes.iterator();
        PointNode head = itr.next();
        PointNode tail = itr.next();
        // Both neighbours must belong to every line and area this node does, or detaching would
        // change which shapes they connect.
        if(!head.belongedLines.keySet().containsAll(node.belongedLines.keySet())) return;
        if(!tail.belongedLines.keySet().containsAll(node.belongedLines.keySet())) return;
        if(!head.belongAreaShapes.containsAll(node.belongAreaShapes)) return;
        if(!tail.belongAreaShapes.containsAll(node.belongAreaShapes)) return;
        // A failed check or detach is only logged; the method still goes on.
        if(!PointNode.isTriangleAfterBreak(node, head, tail)) {
            CrashLog.logStack("AreaUpdater", "failed to remove node between 2 nodes");
        }
        if(!PointNode.detach(node)) {
            CrashLog.logStack("AreaUpdater", "failed to remove node from shape List");
        }
    }

    /**
     * Sorts shapes into nodes, edges and areas; a null output set skips that kind. With
     * recursiveGroup false, containers are opened before the GraphShape test, so a container that
     * is also a GraphShape gives its children and not itself. With true, it is kept as an edge.
     */
    public static void collectShapes(HashSet<GraphShape> outputEdges, HashSet<ShapeGroup> outputArea, HashSet<DotShape> outputNode, boolean recursiveGroup, BaseShape... items) {
        for(BaseShape s : items) {
            if(s instanceof DotShape) {
                if(outputNode != null) outputNode.add((DotShape) s);
                continue;
            }
            if(recursiveGroup == false && s instanceof ShapeContainer) {
                collectShapes(outputEdges, outputArea, outputNode, recursiveGroup,
                        (BaseShape[]) ((ShapeContainer)s).getChildren2().toArray(new BaseShape[]{}));
                continue;
            }
            if(s instanceof GraphShape) {
                if(outputEdges != null) outputEdges.add((GraphShape) s);
                continue;
            }
            if(recursiveGroup == true && s instanceof ShapeContainer) {
                collectShapes(outputEdges, outputArea, outputNode, recursiveGroup,
                        (BaseShape[]) ((ShapeContainer)s).getChildren2().toArray(new BaseShape[]{}));
            } else if(s instanceof ShapeGroup) {
                if(outputArea == null) continue;
                outputArea.add((ShapeGroup) s);
            }
        }
    }

    public static void collectShapesNoNodes(HashSet<GraphShape> outputEdges, HashSet<ShapeGroup> outputArea, boolean recursiveGroup, BaseShape... items) {
        collectShapes(outputEdges, outputArea, null, recursiveGroup, items);
    }

    /**
     * Order matters: edges and areas must fill the old-to-new node table before linkNeighbours
     * reads it, and areas resolve their copies only after all nodes are linked.
     */
    public static void rebuildAreas(Set<GraphShape> affectedLines, Set<ShapeGroup> affectedAreas, HashMap<BaseShape, BaseShape> oldNewMapping) {
        HashMap<PointNode, PointNode> remap = new HashMap<PointNode, PointNode>();
        relinkEdges(affectedLines, remap, oldNewMapping);
        relinkAreas(affectedAreas, remap, oldNewMapping);
        linkNeighbours(remap);

        for(ShapeGroup a : affectedAreas) {
            a.resolveCopy(oldNewMapping);
        }
    }

    /**
     * Every area in the set must have a copy in oldNewMapping, since the result is cast and
     * written without a null check.
     */
    private static void relinkAreas(Set<ShapeGroup> affectedAreas, HashMap<PointNode, PointNode> nodeRemap, HashMap<BaseShape, BaseShape> oldNewMapping) {
        for(ShapeGroup a : affectedAreas) {
            ArrayList<PointNode> newNodes = new ArrayList<PointNode>();
            // Nodes already cloned for an edge are reused, so an edge and an area sharing a node
            // still share one clone.
            for(PointNode p : (ArrayList<PointNode>) a.items) {
                if(nodeRemap.containsKey(p)) {
                    newNodes.add(nodeRemap.get(p));
                } else {
                    PointNode clone = new PointNode(p, oldNewMapping);
                    nodeRemap.put(p, clone);
                    newNodes.add(clone);
                }
            }
            ((ShapeGroup) oldNewMapping.get(a)).items = newNodes;
        }
    }

    /**
     * remap all edges to using the new point nodes, create the remap table of
     * new nodes as well
     */
    private static void relinkEdges(Set<GraphShape>affectedEdges, HashMap<PointNode, PointNode> nodeRemap, HashMap<BaseShape, BaseShape> oldNewMapping) {
        for(GraphShape e : affectedEdges) {
            BaseShape clone = oldNewMapping.get(e);
            // Edges with no copy, or whose copy is not a GraphShape, keep their old nodes and add
            // nothing to the table.
            if(clone == null || clone instanceof GraphShape == false) continue;

            ArrayList<PointNode> newNodes = new ArrayList<PointNode>();
            for(PointNode p : (ArrayList<PointNode>) e.nodes) {
                if(nodeRemap.containsKey(p)) {
                    newNodes.add(nodeRemap.get(p));
                } else {
                    PointNode clone2 = new PointNode(p, oldNewMapping);
                    nodeRemap.put(p, clone2);
                    newNodes.add(clone2);
                }
            }
            ((GraphShape) clone).nodes = newNodes;
        }
    }

    /**
     * Fewer than 4 nodes, or every node within 1 unit of the one before it, makes a degenerate
     * shape. That case is logged and null is returned, with nothing added to slink.
     */
    private PolygonShape createPolygon(ArrayList<PointNode> list, boolean closed, ShapeLinker slink) {
        if(list.size() < 4) {
            CrashLog.logStack(getClass().getSimpleName(), "Polygon with less than 4 nodes found, rejected");
            return null;
        }
        if(allNodesNear(list)) {
            CrashLog.logStack(getClass().getSimpleName(), "Polygon with all nodes same loc, rejected");
            return null;
        }
        PolygonShape poly = new PolygonShape(list, closed);
        slink.addShape(poly);
        return poly;
    }

    /**
     * when linking A-B, we know B is already filled by a loop
     * from B to A, aka A-...-B, we also know A-B is not an edge
     * so, we start from A, searching for edge starts with A, and add 1 to head of queue
     * v1 v2 v3 .. A .. B .. v3 v2 v1
     */
    private PolygonShape combineToLoop(PointNode join, PointNode joinTo, ShapeLinker slink) {
        // Keeps only the part of the path after the first match of its last node, so the closed
        // part from that node back to itself is left. For example, with A B C D B, the result is C
        // D B.
        LinkedList<PointNode> oldNodes = join.searchPath(join, true, joinTo, new HashSet<PointNode>(), true);
        if(oldNodes == null || oldNodes.isEmpty()) {
            return null;
        }
        PointNode end = oldNodes.peekLast();
        while(oldNodes.isEmpty() == false && oldNodes.poll() != end) {}
        if(oldNodes.isEmpty()) {
            return null;
        }

        if (debug) {
            Log.d(getClass().getSimpleName(), "combine to loop " + oldNodes + " self " + join + " other " + joinTo);
        }
        return createPolygon(new ArrayList<PointNode>(oldNodes), true, slink);
    }

    /**
     * our oldNodes is a long LinkedList, we walk from tail to head,
     * while we got a loop with both start and end have no edge,
     * we drain them as found
     */
    private LinkedList<PointNode> drainTail(LinkedList<PointNode> oldNodes) {
        // Takes trailing nodes that belong to no area, in their original order, and stops at the
        // first node that has an area.
        LinkedList<PointNode> loop = new LinkedList<PointNode>();
        while(true) {
            PointNode last = oldNodes.peekLast();
            if(last == null || last.belongAreaShapes.isEmpty() == false) return loop;
            loop.addFirst(last);
            oldNodes.pollLast();
        }
    }

    /**
     * our oldNodes is a long LinkedList, we walk from head to tail,
     * while we got a loop with both start and end have no edge,
     * we drain them as found
     */
    private LinkedList<PointNode> drainHead(LinkedList<PointNode> oldNodes) {
        LinkedList<PointNode> loop = new LinkedList<PointNode>();
        while(true) {
            PointNode first = oldNodes.peekFirst();
            if(first == null || first.belongAreaShapes.isEmpty() == false) return loop;
            loop.add(first);
            oldNodes.pollFirst();
        }
    }

    /**
     * Unlinks the area from its nodes, marks it closed and removes it from the linker and overlay;
     * being closed already is only logged.
     */
    private void destroyArea(ShapeGroup outerLoop, ShapeLinker slink) {
        if(outerLoop == null) {
            return;
        }
        if(outerLoop.closed) {
            CrashLog.logStack(getClass().getSimpleName(), "loop destroyed already");
        }
        if(debug) {
            Log.d(getClass().getSimpleName(), "destroy "+outerLoop);
        }
        for(PointNode p: (ArrayList<PointNode>) outerLoop.items) {
            p.belongAreaShapes.remove(outerLoop);
        }
        outerLoop.closed = true;
        slink.removeShape(outerLoop);
        shapeStore.getOverlay().replaceShape(outerLoop, null);
    }

    /**
     * starts from loopEnd, we seach diff path to loopStart
     * searching will stop just outside the loopNodes
     */
    private PointNode findExitNode(List<PointNode> startNodes, LinkedList<PointNode> loopNodes, List<PointNode> endNodes) {
        // When loopStart lies on the straight line between its only two neighbours, nodes on that
        // line also count as inside.
        PointNode loopStart = loopNodes.get(0);
        Vec2 standIn = null, standIn2 = null;
        if(loopStart.connectedNodes.size() == 2) {
            Iterator<PointNode> it = loopStart.connectedNodes.iterator();
            standIn = it.next().getCachedPosition();
            standIn2 = it.next().getCachedPosition();
            if(GeometryUtil.isNearLine(standIn, standIn2, loopStart.getCachedPosition())) {
                // we are standing ON the line
            } else {
                // nah, we are not
                standIn = null;
                standIn2 = null;
            }
        }
        PointNode endNode = null;
        LinkedList<PointNode> exitPaths = new LinkedList<PointNode>();
        exitPaths.addAll(loopNodes);
        exitPaths.addAll(endNodes);
        // The last of endNodes is dropped; the search then runs backwards from startNodes, through
        // the rest of endNodes and into loopNodes.
        exitPaths.pollLast();
        exitPaths.addAll(startNodes);
        endNode = loopNodes.peekLast();
        while(exitPaths.isEmpty() == false) {
            endNode = exitPaths.pollLast();
            // A node counts as outside once it is more than 1 unit from loopStart.
            boolean outside = (endNode.getCachedPosition().isWithin(loopStart.getCachedPosition(), 1) == false);
            if(standIn != null && GeometryUtil.isNearLine(standIn, standIn2, endNode.getCachedPosition())) outside = false;
            if(outside) {
                return endNode;
            }
        }
        // If nothing is outside, the last node examined is returned anyway.
        CrashLog.logStack(getClass().getSimpleName(), "weird, no path outside loop at all");
        return endNode;
    }

    /**
     * Compares each node with the first one only. An empty or single-node collection counts as all
     * near.
     */
    private boolean allNodesNear(Collection<PointNode> nodes) {
        PointNode lastNode = null;
        for(PointNode n : nodes) {
            if(lastNode == null) {
                lastNode = n;
                continue;
            }
            if(n.getCachedPosition().distanceTo(lastNode.getCachedPosition()) > 1)
                return false;
        }
        return true;
    }

    private ShapeLinker cutLoop(LinkedList<PointNode> oldNodesBeg, LinkedList<PointNode> oldNodesEnd, LinkedList<PointNode> lastStack, PointNode currentNode) {
        ShapeLinker slink = new ShapeLinker();

        PointNode loopEnd = lastStack.peekLast();
        PointNode loopStart = lastStack.peekFirst();
        LinkedList<PointNode> path_cwTail;
        LinkedList<PointNode> path_acwTail;

        /**
         * we start from loopEnd, seeking for outside nodes from its connected edges
         * and stop the search as soon as it go outside path
         * * We are connected from the LAST outer node, to the FIRST outer node
         */
        PointNode outsideNode = findExitNode(oldNodesBeg, lastStack, oldNodesEnd);

        // The set is rebuilt before the second search because the search may change it.
        HashSet<PointNode> walkThrough = new HashSet<PointNode>();
        walkThrough.addAll(oldNodesBeg);
        walkThrough.addAll(oldNodesEnd);
        path_cwTail = loopStart.searchPath(loopEnd, true, outsideNode, walkThrough, false);
        walkThrough.clear();
        walkThrough.addAll(oldNodesBeg);
        walkThrough.addAll(oldNodesEnd);
        path_acwTail = loopStart.searchPath(loopEnd, false, outsideNode, walkThrough, false);
        if(debug) {
            Log.d(getClass().getSimpleName(), "loopStart "+loopStart+" loopEnd "+loopEnd);
        }
        if(path_cwTail == null || path_acwTail == null) {
            // there is no way out from loopStart to outsideNode
            CrashLog.logStack(getClass().getSimpleName(), "can't find route during external cut determination");
            return slink;
        }
        ArrayList<PointNode> polyWIncr = new ArrayList<PointNode>(oldNodesBeg);
        polyWIncr.addAll(path_cwTail);
        polyWIncr.addAll(oldNodesEnd);
        ArrayList<PointNode> polyWDecr = new ArrayList<PointNode>(oldNodesBeg);
        polyWDecr.addAll(path_acwTail);
        polyWDecr.addAll(oldNodesEnd);
        /**
         * since there could be multiple loops,
         * we start from loopStart, we do a recursive search for all shapes that can go outside
         */
        HashSet<ShapeGroup> affectedLoops = new HashSet<ShapeGroup>();
        affectedLoops.addAll(loopStart.belongAreaShapes);
        affectedLoops.addAll(loopEnd.belongAreaShapes);
        HashSet<ShapeGroup> resultLoops = new HashSet<ShapeGroup>();
        // Old areas made entirely from nodes of the two new polygons go into the choice of the
        // outer polygon.
        for(ShapeGroup a : affectedLoops) {
            HashSet<PointNode> ls = new HashSet<PointNode>(a.items);

            ls.removeAll(polyWIncr);
            ls.removeAll(polyWDecr);
            if(ls.isEmpty()) {
                resultLoops.add(a);
            }
        }

        PolygonShape incrPoly = createPolygon(polyWIncr, true, slink);
        if(debug) Log.d(getClass().getSimpleName(), "new Poly incr "+incrPoly);
        if(incrPoly == null) {
            CrashLog.logStack(getClass().getSimpleName(), "polyWIncr creation fails");
            return slink;
        }
        PolygonShape decrPoly = createPolygon(polyWDecr, true, slink);
        if(debug) Log.d(getClass().getSimpleName(), "new Poly decr "+decrPoly);
        if(decrPoly == null) {
            CrashLog.logStack(getClass().getSimpleName(), "polyWDecr creation fails");
            destroyArea(incrPoly, slink);
            return slink;
        }

        resultLoops.add(incrPoly);
        resultLoops.add(decrPoly);

        // we pick the largest area out from the linked nodes as the outerPoly, pun intended
        ShapeGroup outerPoly = null;
        double outerPolyArea = 0;
        for(ShapeGroup a : resultLoops) {
            ArrayList<Vec2> positions = (ArrayList<Vec2>) PointNode.clonePositions(a.items);
            double area = Math.abs(GeometryUtil.polygonArea(positions));
            // Uses >= so that, among equal areas, the last one seen wins; with every area zero,
            // one is still picked.
            if(area >= outerPolyArea) {
                outerPolyArea = area;
                outerPoly = a;
            }
        }
        // The largest loop is the outer hull of the others and is destroyed, unless it is the only
        // one.
        if(resultLoops.size() > 1) {
            destroyArea(outerPoly, slink);
            resultLoops.remove(outerPoly);
        }
        if(checkOverlap) {
            for(ShapeGroup a1 : resultLoops) {
                for(ShapeGroup a2 : resultLoops) {
                    if(a1 == a2) continue;
                    if(a1.containsPoint(a2.getEnd(), 0)) {
                        CrashLog.logStack("AreaUpdater", "the area is overlapping !");
                    }
                }
            }
        }

        return slink;
    }

    /**
     * set neighbours for newNodes, we walk through the oldNode domain and its neighbours,
     * and find and then set its corresponding new Nodes
     */
    private static void linkNeighbours(HashMap<PointNode, PointNode> newNodes) {
        // Every neighbour of a key must also be a key, or a null gets added to the new node's
        // neighbours.
        for(PointNode n : newNodes.keySet()) {
            PointNode on = newNodes.get(n);
            for(PointNode nn : (Set<PointNode>) n.connectedNodes) {
                PointNode ono = newNodes.get(nn);
                on.connectedNodes.add(ono);
            }
        }
    }

    /**
     * the manual version of collectShapes: collects the edges and areas
     * among the children of the given container, without nodes
     */
    public static void collectFromShape(ShapeContainer cs, HashSet<GraphShape> affectedLines, HashSet<ShapeGroup> affectedAreas, boolean includeNodeHolder) {
        collectShapes(affectedLines, affectedAreas, null, includeNodeHolder,
                (BaseShape[]) cs.getChildren2().toArray(new BaseShape[] {}));
    }

    public ShapeLinker breakAwayNodes(PointNode origin, Collection<GraphShape> involvedLines) {
        ShapeLinker ret = new ShapeLinker();
        if(involvedLines == null || involvedLines.isEmpty() || origin == null) {
            return ret;
        }

        // Keeps as stand locations the neighbours that no remaining line still links to origin as
        // an adjacent pair.
        HashSet<PointNode> finalStandLocations = new HashSet<PointNode>();
        HashSet<GraphShape> traverseThroughLines = new HashSet<GraphShape>(origin.belongedLines.keySet());
        traverseThroughLines.removeAll(involvedLines);

        nextStand:
        for(PointNode p : (Set<PointNode>) origin.connectedNodes) {
            if(p == null) continue;
            for(GraphShape g : traverseThroughLines) {
                if(g == null) continue;
                if(p.belongedLines.containsKey(g) && g.isAdjacent(origin, p)) {
                    // p is still linked to origin by a line that is not broken away
                    continue nextStand;
                }
            }
            finalStandLocations.add(p);
        }
        if(finalStandLocations.isEmpty()) {
            CrashLog.logStack(getClass().getSimpleName(), "no neighbours when break away");
        }

        // here we try to find our involved area from breaking away the nodes
        // and cache them away
        // we create a "shared areas" list, which are areas shared between neighbours
        // we need to get ride of them as well as the links
        HashSet<ShapeGroup> nextConcaveArea = new HashSet<ShapeGroup>();
        HashMap<ShapeGroup, PointNode> concaveAreas = new HashMap<ShapeGroup, PointNode>();
        PointNode n = null;
        if(origin.belongAreaShapes.isEmpty()) {
            n = origin.breakAway(involvedLines, finalStandLocations, nextConcaveArea);
            ret.changed = true;
        } else {
            for(PointNode stand : finalStandLocations) {
                for(ShapeGroup s : (Collection<ShapeGroup>) origin.sharedAreaShapes(stand)) {
                    // An area shared through two or more stand locations is marked concave and
                    // left alone; only areas reached through one stand location are destroyed.
                    if(concaveAreas.containsKey(s)) {
                        nextConcaveArea.add(s);
                    } else {
                        concaveAreas.put(s, stand);
                    }
                }
            }
            for(ShapeGroup remove : nextConcaveArea) {
                concaveAreas.remove(remove);
            }
            for(ShapeGroup e : concaveAreas.keySet()) {
                destroyArea(e, ret);
            }

            n = origin.breakAway(involvedLines, finalStandLocations, nextConcaveArea);
            ret.changed = true;

            // Groups the destroyed areas by stand location; where a location had more than one, a
            // single loop is rebuilt from origin to it.
            while(concaveAreas.isEmpty() == false) {
                ShapeGroup f = concaveAreas.keySet().iterator().next();
                PointNode standLocation = concaveAreas.get(f);
                List<ShapeGroup> batchJoined = new LinkedList<ShapeGroup>();
                for(ShapeGroup e : concaveAreas.keySet()) {
                    if(e == f) continue;
                    if(concaveAreas.get(e) == standLocation) {
                        batchJoined.add(e);
                    }
                }

                // we are adding links between 2 modified areas so it got closed again
                if(batchJoined.size() > 0) {
                    combineToLoop(origin, standLocation, ret);
                }

                concaveAreas.remove(f);
                for(ShapeGroup e : batchJoined) {
                    concaveAreas.remove(e);
                }
            }
        }

        // Both the original node and the broken-away node may now be plain midpoints, so they are
        // cleaned.
        cleanNode(origin);
        cleanNode(n);
        return ret;
    }

    /**
     * we change the linking topology of the break away so
     * the destroy and rebuilt work finely
     */
    public ShapeLinker breakAwayNode(PointNode origin, GraphShape line) {
        LinkedList<GraphShape> ls = new LinkedList<GraphShape>();
        ls.add(line);
        return breakAwayNodes(origin, ls);
    }

    /**
     * this one is a bit weird, if we are inserting an edge at the center of
     * a shape, current topology cause it to destroy and break up loops,
     * instead of keeping them.
     */
    ShapeLinker insertNode(PointNode nodeInNewShape, PointNode nodeInInnerShape, boolean continueOneSide) {
        ShapeLinker ret = new ShapeLinker();
        if(debug) {
            Log.d(getClass().getSimpleName(), "nodeinNewShape "+nodeInNewShape+" nodeInInsideShape "+nodeInInnerShape);
        }
        LinkedList<PointNode> oldNodes = nodeInInnerShape.findPath(nodeInNewShape, continueOneSide);
        if(oldNodes == null) {
            return ret;
        }
        // we found stuffs inside oldNodes, join old shape with loop!
        LinkedList<PointNode> oldNodesBeg = drainHead(oldNodes);
        LinkedList<PointNode> oldNodesEnd = drainTail(oldNodes);
        /**
         * oldNodesBeg + oldNodes !! oldNodesEnd make up a loop,
         * but 2 ends need to be merged into one
         */
        if(oldNodes.size() > 1) {
            ret.mergeFrom(cutLoop(oldNodesBeg, oldNodesEnd, oldNodes, nodeInInnerShape));
        } else {
            // else, we found loop from oldNodesBeg + oldNodes + oldNodesEnd!
            ArrayList<PointNode> lastLoop = new ArrayList<PointNode>();
            lastLoop.addAll(oldNodesBeg);
            lastLoop.addAll(oldNodes);
            lastLoop.addAll(oldNodesEnd);
            createPolygon(lastLoop, true, ret);
        }
        return ret;
    }

}
