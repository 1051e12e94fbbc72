/*
 * Regroups line shapes after an edit and then carries polygon styles over to the polygons the edit
 * produces. Crossing points come from the path finder and neighbor queries, and the area updater
 * inserts or breaks nodes. The lines that remain linked are regrouped into SimpleComposite
 * containers by linkLines or linkGroup. Every step returns a ShapeLinker change set that callers
 * merge, and MapMatcher pairs each new polygon with an earlier shape by centroid, end point, line
 * score and container index, so the style can be copied or the shape swapped in. init must run
 * after construction, because every collaborator except the area updater is null until then.
 */
package app.shape2;

import android.util.Log;

import app.events.EventManager;
import app.events.GroupEvent;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.GroupShape;
import app.shape.PolygonShape;
import app.shape.ShapeContainer;
import app.shape.ShapeGroup;
import app.shape.Vec2;
import app.snap3.Connectable;
import app.snap3.SnapManager;

import com.alsatro.AppController;
import com.alsatro.Workspace;

import geometry.CrashLog;
import geometry.Geometry;
import geometry.GeometryUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ShapeLinker2 {

	/**
	 * Set in init from the app's editor; used for neighbor queries, the scaled base size and shape
	 * update notices.
	 */
	private Workspace canvas;
	/**
	 * Receives the GroupEvent posts built by the grouping methods.
	 */
	private EventManager history;

	/**
	 * Computes the crossing points of two lines in collectPairs; set in init.
	 */
	private geometry.LineIntersection pathFinder;
	/**
	 * The only field set by the constructor; it inserts and breaks away nodes.
	 */
	private AreaUpdater engine;
	/**
	 * Applies a group event directly in linkShapes when shapes are to be removed from the input.
	 */
	private ShapeContactSync store;
	
	/**
	 * Collects snaps and contact lines in linkToContainer.
	 */
	private SnapManager searcher;

	/**
	 * Stores only the area updater, so the remaining fields stay null until init is called.
	 */
	public ShapeLinker2(AreaUpdater app)
	{
		engine = app;
	}
	
	/**
	 * Consumes changedShapes. Each pass takes one contact, collects everything reachable through
	 * getLinks, and removes every visited contact. The loop ends because the chosen contact is
	 * always among the visited. A component of one shape is moved to the outer container, or only
	 * removed when there is none. Larger components are split off into the returned change set.
	 */
	private ShapeLinker linkGroup(SimpleComposite parent, Collection changedShapes,
							ShapeTracker restoreRecord)
	{
		ShapeLinker toAddTo = new ShapeLinker();
		ShapeContainer containerParent = parent.container;
		// like linkLines, but follows the links between the contacts
		while (!changedShapes.isEmpty())
		{
			Connectable aContact = (Connectable) changedShapes.iterator().next();

			BaseShape shape = aContact.getShape();
			// A contact without a shape, or whose shape lies outside parent, is dropped without a
			// search.
			if (shape == null || !shape.isDescendantOf(parent))
			{
				changedShapes.remove(aContact);
				continue;
			}
			HashSet visited = new HashSet();
			HashSet linkedTogether = new HashSet();
			collectLinkedNodes(aContact, linkedTogether, parent, visited);

			if (linkedTogether.size() == 1)
			{
				// a lone shape goes back to the outer container
				if (restoreRecord != null)
				{
					// The parent is saved before it loses a child, so the tracker holds its old
					// contents.
					restoreRecord.save(parent);
				}
				BaseShape remShape = (BaseShape) linkedTogether.iterator().next();
				parent.removeShape(remShape);
				if (containerParent != null)
				{
					containerParent.addShape(remShape);
				}
			}
			else if (linkedTogether.size() > 1)
			{
				parent.splitOff(linkedTogether, toAddTo, restoreRecord);
			}
			// visited holds contacts while linkedTogether holds shapes, and changedShapes contains
			// contacts, so visited is the set that must be removed.
			changedShapes.removeAll(visited);
		}
		return toAddTo;
	}

	// applies the matched shapes to the polygons; returns the polygons without a match
	private HashSet applyMapping(Collection blockShapes, HashMap lkToShape,
			ShapeLinker additions, boolean groups)
	{
		HashSet remove = new HashSet();
		for (Iterator it = blockShapes.iterator(); it.hasNext();)
		{
			PolygonShape disput = (PolygonShape) it.next();

			ShapeGroup replace = (ShapeGroup) lkToShape.get(disput);
			if (replace == null)
			{
				remove.add(disput);
			}
			else if (groups && ((PolygonShape) replace).replaceWith(disput))
			{
				additions.removeShape(disput);
				additions.addShape(replace);
			}
			else
			{
				disput.setStyle(replace.getStyle());
			}
		}
		return remove;
	}
	
	/**
	 * Runs only when AreaUpdater.debug is set. It logs a stack when the added polygons in ssrr no
	 * longer number st, the count taken before mapping.
	 */
	private void verifyCount(int st, ShapeLinker ssrr)
	{
		if (!AreaUpdater.debug)
		{
			return;
		}
		HashSet rpolys = polysOf(ssrr);
		if (rpolys.size() != st)
		{
			CrashLog.logStack(getClass().getSimpleName(), "some polys got lost");
		}
	}
	
	/**
	 * The interior set here only stops a line from being processed twice. Non-line shapes are
	 * skipped, and a null point array adds nothing for that line.
	 */
	private Set collectPairs(GraphShape line, BaseShape[] pulledToCenter)
	{
		Set couldBeEndpoint = new HashSet();
		HashSet interior = new HashSet();

		// one LineIntersection per crossing point of line with each distinct other line
		for (int i = 0; i < pulledToCenter.length; i++)
		{
			BaseShape addShape = pulledToCenter[i];
			if (!(addShape instanceof GraphShape)) continue;

			GraphShape other = (GraphShape) addShape;
			if (!interior.add(other)) // don't add a line twice
				continue;

			Vec2[] points = pathFinder.intersect(line, other);

			if (points != null)
			{
				for (int k = 0; k < points.length; k++)
				{
					couldBeEndpoint.add(new LineIntersection(points[k], line, other));
				}
			}
		}
		return couldBeEndpoint;
	}

	/**
	 * Neighbors of skewer pass only if they are other lines contained in interior. With a null
	 * interior nothing passes, so the returned set is empty.
	 */
	private Collection pairsFor(GraphShape skewer, Set interior)
	{
		Collection contains = canvas.getSelector().queryNeighbors(skewer);
		// keep only the other lines that are in interior
		HashSet insh = new HashSet();
		for (Iterator it = contains.iterator(); it.hasNext();)
		{
			BaseShape aShape = (BaseShape) it.next();
			if (aShape == skewer || !(aShape instanceof GraphShape))
			{
				continue;
			}
			else if (interior != null && interior.contains(aShape))
			{
				insh.add(aShape);
			}
		}
		BaseShape[] pulledToCenter = new BaseShape[insh.size()];
		insh.toArray(pulledToCenter);
		return collectPairs(skewer, pulledToCenter);
	}
	
	/**
	 * Depth-first walk over getNeighbors; collectedNodes marks lines already entered, so cycles
	 * stop. A line nested deeper than parent contributes the child of parent that contains it. Any
	 * other line is added as is, so for lines inside parent, interior holds parent's direct
	 * children.
	 */
	private void collectLinked(GraphShape touched, Set interior, SimpleComposite parent, Set collectedNodes)
	{
		if (collectedNodes.contains(touched))
		{
			return;
		}
		collectedNodes.add(touched);
		BaseShape root = touched.getParent();
		if (root != null && root != parent && root.isDescendantOf(parent))
		{
			// nested deeper: collect the child of parent that holds it
			BaseShape touchedParent = touched.findChildOf(parent);
			if (touchedParent != null && !interior.contains(touchedParent))
			{
				interior.add(touchedParent);
			}
		}
		else
		{
			interior.add(touched);
		}
		Set lnk = touched.getNeighbors();
		for (Iterator it = lnk.iterator(); it.hasNext();)
		{
			collectLinked((GraphShape) it.next(), interior, parent, collectedNodes);
		}
	}
	/**
	 * Same walk as collectLinked, but over Connectable links starting from each contact's shape. A
	 * contact without a shape is still marked visited, but it adds nothing and its links are not
	 * followed. A null findChildOf result adds nothing.
	 */
	private void collectLinkedNodes(Connectable touched, Set interior, SimpleComposite parent, Set collectedNodes)
	{
		if (collectedNodes.contains(touched)) return;
		collectedNodes.add(touched);
		BaseShape touchedShape = touched.getShape();
		if (touchedShape == null) {
			return;
		}
		BaseShape root = touchedShape.getParent();
		if (root != null && root != parent && root.isDescendantOf(parent))
		{
			// nested deeper: collect the child of parent that holds it
			touchedShape = touchedShape.findChildOf(parent);
			if (touchedShape != null && !interior.contains(touchedShape))
				interior.add(touchedShape);
		} else {
			interior.add(touchedShape);
		}
		Set<Connectable> lnk = touched.getLinks();
		for (Connectable connectable: lnk) {
			collectLinkedNodes(connectable, interior, parent, collectedNodes);
		}
	}
	/**
	 * Takes the polygons from the added shapes of a change set and ignores its removed shapes.
	 */
	private HashSet polysOf(ShapeLinker ssrr)
	{
		HashSet polys = new HashSet();
		for (Iterator p2 = ssrr.addedShapes.iterator(); p2.hasNext();)
		{
			BaseShape added = (BaseShape) p2.next();
			if (!(added instanceof PolygonShape))
				continue;
			polys.add((PolygonShape) added);
		}
		return polys;
	}

	// orders the pairs by their node on the line, walking outwards from the start node
	private List sortedPairs(GraphShape stilltouched, Collection coPair,
			LineIntersection nodeSortFrom, boolean up)
	{
		ArrayList sorted = new ArrayList();
		HashMap lkP = new HashMap();
		for (Iterator it = coPair.iterator(); it.hasNext();)
		{
			LineIntersection pairT = (LineIntersection) it.next();
			// Pairs are keyed by their node on stilltouched, so of two pairs sharing a node only
			// the last one put is kept.
			lkP.put(pairT.getPointOn(stilltouched), pairT);
		}
		// Without a start pair, up picks the first or the last node. start+k is tried before
		// start-k at each step, so from the first node the walk goes up the node list.
		int start = up ? 0 : stilltouched.nodes.size() - 1;

		if (nodeSortFrom != null)
		{
			PointNode startAt = nodeSortFrom.getPointOn(stilltouched);
			start = stilltouched.nodes.indexOf(startAt);
			// A start pair whose node is not on the line is logged, and the walk begins at index
			// 0.
			if (start == -1)
			{
				CrashLog.logStack("ShapeLinker", "NodeSortFrom not found");
				start = 0;
			}
		}
		PointNode actualNode;
		for (int k = 0; k < stilltouched.nodes.size(); k++)
		{
			if (GeometryUtil.isInRange(start + k, 0.0, stilltouched.nodes.size() - 1))
			{
				actualNode = (PointNode) stilltouched.nodes.get(start + k);
			}
			else if (GeometryUtil.isInRange(start - k, 0.0, stilltouched.nodes.size() - 1))
			{
				actualNode = (PointNode) stilltouched.nodes.get(start - k);
			}
			else
			{
				continue;
			}
			// Nodes without a pair are passed over, so the result holds at most one pair per node,
			// in walk order.
			if (lkP.containsKey(actualNode))
			{
				sorted.add(lkP.get(actualNode));
			}
		}
		return sorted;
	}

	/**
	 * Locks both lines for the call. When the pair's two nodes are distinct objects, the area
	 * updater inserts a node for them, its changes go into toAddTo, and the merged node is marked
	 * changed. merge runs after insertNode, so insertNode still sees two separate nodes. A pair
	 * already sharing one node changes nothing. Read locks are released on both paths.
	 */
	private void unlinkPair(LineIntersection pairT, ShapeLinker toAddTo, boolean trusted)
	{
		BaseShape.lockAll(false, pairT.lineA, pairT.lineB);
		PointNode cpiA = pairT.getPointOnA();
		PointNode cpiB = pairT.getPointOnB();
		if (cpiA != cpiB)
		{
			ShapeLinker chBrk = engine.insertNode(cpiA, cpiB, trusted);
			toAddTo.mergeFrom(chBrk);
			toAddTo.markChanged(cpiA.merge(cpiB));
		}
		pairT.lineA.unlockRead();
		pairT.lineB.unlockRead();
	}

	/**
	 * Syncs the graph location of every line under parent's root, not just under parent.
	 * linkAround calls it before any intersections are read.
	 */
	private void resetLines(BaseShape parent)
	{
		BaseShape stilltouched = parent.getRoot();
		HashSet gset = new HashSet();
		AreaUpdater.collectShapesNoNodes(gset, null, false, stilltouched);
		for (Iterator it = gset.iterator(); it.hasNext();)
		{
			GraphShape gone = (GraphShape) it.next();
			gone.syncGraphLoc();
		}
	}

	/**
	 * Acts only when both lines share one node whose belongedLines lists both; otherwise it logs
	 * in debug mode and returns an empty change set. With interior, every line at that node that
	 * is in interior breaks away together. The log fires when lineA and lineB are both inside or
	 * both outside interior, which is exactly when !(inA ^ inB) holds. Without interior, only
	 * lineA breaks away.
	 */
	private ShapeLinker unlinkOne(LineIntersection intr, Set interior, boolean link)
	{
		GraphShape lineA = intr.lineA;
		BaseShape lineB = intr.lineB;
		BaseShape.lockAll(false, lineA, lineB);
		PointNode cpiA = intr.getPointOnA();
		PointNode cpiB = intr.getPointOnB();
		BaseShape chshape = lineA.getRoot();
		lineB.getRoot();
		if (cpiA == cpiB && cpiA.belongedLines.containsKey(lineA)
				&& cpiA.belongedLines.containsKey(lineB))
		{
			ShapeLinker cmBrk;
			if (interior != null)
			{
				List toBreak = new ArrayList();
				for (Iterator it = cpiA.belongedLines.keySet().iterator(); it.hasNext();)
				{
					GraphShape lineC = (GraphShape) it.next();
					if (interior.contains(lineC))
					{
						toBreak.add(lineC);
					}
				}
				boolean inA = interior.contains(lineA);
				boolean inB = interior.contains(lineB);
				if (!(inA ^ inB))
				{
					CrashLog.logStack("ShapeLinker", "unlinking two lines both in linesTogether");
				}
				cmBrk = engine.breakAwayNodes(cpiA, toBreak);
			}
			else
			{
				cmBrk = engine.breakAwayNode(cpiA, lineA);
			}
			// Regrouping uses lineA's root, read before the break, and runs linkLines over only
			// the two lines. unlinkAll passes false here so it can regroup once for all its pairs.
			if (link && chshape instanceof SimpleComposite)
			{ // regroup what is still linked to the two lines
				SimpleComposite scomp = (SimpleComposite) chshape;
				HashSet lcg = new HashSet();
				lcg.add(lineA);
				lcg.add(lineB);
				ShapeLinker regrp = linkLines(scomp, lcg, null);
				cmBrk.mergeFrom(regrp);
			}
			lineA.unlockRead();
			lineB.unlockRead();
			return cmBrk;
		}
		if (AreaUpdater.debug)
			CrashLog.logStack(getClass().getSimpleName(), "already unlinked already! "+lineA+" "+lineB);
		lineA.unlockRead();
		lineB.unlockRead();
		return new ShapeLinker();
	}

	/**
	 * The root is read from the first pair's lineB, and regrouping happens only when link is set
	 * and that root is a SimpleComposite. Each pair is unlinked without regrouping, and the lines
	 * are gathered for one linkLines call at the end. For example, pairs L1–L2, L1–L3 and L2–L3
	 * give one regroup of {L1, L2, L3}.
	 */
	private ShapeLinker unlinkAll(List cpL, Set interior, boolean link)
	{
		ShapeLinker globalChangeSet = new ShapeLinker();
		if (cpL == null || cpL.isEmpty()) return globalChangeSet;

		LineIntersection firstCP = (LineIntersection) cpL.get(0);
		BaseShape root = firstCP.lineB.getRoot();
		boolean doLinking = false;
		if (link && root instanceof SimpleComposite)
			doLinking = true;
		HashSet lcg = new HashSet();
		for (Iterator it = cpL.iterator(); it.hasNext();)
		{
			LineIntersection pairT = (LineIntersection) it.next();
			if (doLinking)
			{
				lcg.add(pairT.lineB);
				lcg.add(pairT.lineA);
			}
			ShapeLinker chMpit = unlinkOne(pairT, interior, false);
			globalChangeSet.mergeFrom(chMpit);
		}
		if (doLinking && root instanceof SimpleComposite)
		{ // regroup the lines of all unlinked pairs
			SimpleComposite scomp = (SimpleComposite) root;
			ShapeLinker linked = linkLines(scomp, lcg, null);
			globalChangeSet.mergeFrom(linked);
		}
		return globalChangeSet;
	}

	/**
	 * Passes no interior, so at each shared node only lineA breaks away.
	 */
	private ShapeLinker unlinkList(List cpL, boolean trusted)
	{
		return unlinkAll(cpL, null, trusted);
	}
	
	/**
	 * Removes every child of collapse, iterating over an array copy so removeShape does not change
	 * the collection being walked. The event is built and the group saved to the tracker before
	 * removal, and the event is posted after; the group itself is returned.
	 */
	public BaseShape collapseInto(GroupShape collapse, ShapeTracker stillThrough)
	{
		GroupEvent sde = new GroupEvent(collapse, stillThrough);
		if (stillThrough != null) {
			stillThrough.save(collapse);
		}
		BaseShape[] insh = (BaseShape[]) collapse.getChildren2().toArray(new BaseShape[0]);
		for (BaseShape bs: insh) {
			collapse.removeShape(bs);
		}
		history.post(sde);
		return collapse;
	}

	// regroups the shapes linked to each changed line; a lone shape goes back to the outer container
	ShapeLinker linkLines(SimpleComposite parent, Collection changedShapes, ShapeTracker restoreRecord)
	{
		ShapeLinker toAddTo = new ShapeLinker();
		ShapeContainer containerParent = parent.container;
		// changedShapes is consumed. Each pass removes all lines visited from the chosen line, and
		// that line is always visited first, so the loop ends with the caller's collection empty.
		while (!changedShapes.isEmpty())
		{
			GraphShape line = (GraphShape) changedShapes.iterator().next();

			if (!line.isDescendantOf(parent))
			{
				changedShapes.remove(line);
				continue;
			}
			HashSet visited = new HashSet();
			HashSet linkedTogether = new HashSet();
			collectLinked(line, linkedTogether, parent, visited);

			// The linked items of every collected line join the set. For example, one line with
			// one linked item gives size 2, so it is split off rather than moved out as a lone
			// shape.
			AbstractCollection linkedNodes = new HashSet();
			for (BaseShape aShape: (HashSet<BaseShape>) linkedTogether)
			{
				if (!(aShape instanceof GraphShape))
					continue;
				GraphShape gs = (GraphShape) aShape;
				
				linkedNodes.addAll(gs.getLinkedItems());
			}
			linkedTogether.addAll(linkedNodes);
			
			if (linkedTogether.size() == 1)
			{
				if (restoreRecord != null)
				{
					restoreRecord.save(parent);
				}
				BaseShape remShape = (BaseShape) linkedTogether.iterator().next();
				parent.removeShape(remShape);
				if (containerParent != null)
				{
					containerParent.addShape(remShape);
				}
			}
			else if (linkedTogether.size() > 1)
			{
				parent.splitOff(linkedTogether, toAddTo, restoreRecord);
			}
			changedShapes.removeAll(visited);
		}
		return toAddTo;
	}

	/**
	 * Returns null for a null or empty input. Shapes that are not indexed are skipped, so the
	 * group can end with no children. The group is saved to the tracker before any shape is added,
	 * and the event is posted afterwards.
	 */
	public GroupShape makeGroup(Collection groupShapes, ShapeTracker recorded)
	{
		if (groupShapes == null || groupShapes.isEmpty()) return null;
		GroupShape group = new GroupShape();
		if (recorded != null) {
			recorded.save(group);
		}
		GroupEvent sde = new GroupEvent(group, recorded);
		for (BaseShape bs : (Collection<BaseShape>) groupShapes) {
			if (!bs.isIndexed())
				continue;
			group.addShape(bs);
		}
		history.post(sde);
		return group;
	}

	/**
	 * Must run before any method that uses canvas, history, store, searcher or pathFinder; all of
	 * them are read from the app controller.
	 */
	public void init(AppController app)
	{
		canvas = app.getEditor();
		history = app.getTaskQueue();
		store = app.getSettings().getConnectorLayout();
		searcher = canvas.getCache();
		pathFinder = app.getSettings().getRenderer();
	}

	/*
	 * unlinks the lines of parent (a container's lines or a single line) from
	 * their intersections, then remaps the styles of the resulting polygons
	 */
	public void linkAround(BaseShape parent, Collection toAddTo, ShapeLinker 
			changes, ShapeTracker stillThrough)
	{
		// Locations are synced across the whole tree before intersections are read.
		resetLines(parent);
		if (parent instanceof ShapeContainer)
		{
			HashSet eds = new HashSet();
			ShapeContainer pped = (ShapeContainer) parent;
			AreaUpdater.collectFromShape(pped, eds, null, false);
			HashSet visited = new HashSet();
			// visited grows by one line per pass and is handed to linkNode as interior. The first
			// line therefore handles only its stored intersections, and each later line is also
			// paired with the lines processed before it. eds is a HashSet, so the processing order
			// is not fixed.
			for (Iterator it = eds.iterator(); it.hasNext();) {
				GraphShape mind = (GraphShape) it.next();
				ShapeLinker scgroup = linkNode(mind, visited, toAddTo, false);
				changes.mergeFrom(scgroup);
				visited.add(mind);
			}
		}
		else if (parent instanceof GraphShape)
		{
			GraphShape ed = (GraphShape) parent;
			// A single line gets no interior, so only its stored intersections are handled.
			ShapeLinker scgroup = linkNode(ed, null, toAddTo, false);
			changes.mergeFrom(scgroup);
		}
		// Styles are remapped before the change set removes shapes from containers and places
		// added polygons; the tracker, when given, then collects the resulting polygons.
		cleanup(changes);
		changes.removeShapesFromContainers();
		changes.placeAddedPolygons();
		if (stillThrough != null) {
			changes.collectPolygons(stillThrough.shapes);
		}
	}

	/**
	 * Keys are lines and values are their current lists of LineIntersection, the layout unlinkMap
	 * reads.
	 */
	HashMap mapEndpoints(Collection npoly) 
	{
		HashMap lkLine = new HashMap();
		for (Iterator it = npoly.iterator(); it.hasNext();)
		{
			GraphShape t = (GraphShape) it.next();
			List intr = t.getIntersections();

			lkLine.put(t, intr);
		}
		return lkLine;	
	}

	/**
	 * For each line, takes its crossing pairs with lines in interior in ascending node order,
	 * holding the line's read lock. Each pair's cache is cleared and its lineB removed from
	 * remPolys before a node is inserted for it.
	 */
	ShapeLinker unlinkEach(Collection skewerLines, Set interior, HashSet remPolys)
	{
		ShapeLinker changes = new ShapeLinker();
		for (Iterator it = skewerLines.iterator(); it.hasNext();)
		{
			GraphShape skewer = (GraphShape) it.next();
			skewer.lockRead(true);
			Collection coPair = pairsFor(skewer, interior);

			List nodeSortA = sortedPairs(skewer, coPair, null, true);
			for (Iterator it2 = nodeSortA.iterator(); it2.hasNext();)
			{
				LineIntersection pairT = (LineIntersection) it2.next();
				pairT.clearCache();
				remPolys.remove(pairT.lineB); 
				ShapeLinker toAddTo = new ShapeLinker();
				unlinkPair(pairT, toAddTo, false);
				changes.mergeFrom(toAddTo);
			}
			skewer.unlockRead();
		}
		return changes;
	}
	
	/*
	 * gathers the roots of changedShapes into one SimpleComposite: the largest
	 * existing one, or a new one. Returns null when all roots are already the
	 * same loop edge.
	 */
	public SimpleComposite linkShapes(ShapeLinker globalChangeSet, ShapeTracker restoreRecord,
			Collection changedShapes, HashSet shapesToLink, boolean doSync, boolean removeShapesFromInput)
	{
		HashSet groups = new HashSet();
		HashSet shapesAll = new HashSet();

		SimpleComposite crParent = null;
		BaseShape ctParent = null;
		boolean allTheSame = true;
		// Each shape contributes its root. allTheSame stays true only while every root is the same
		// object, and groups keeps the roots that are SimpleComposites.
		for (Iterator it = changedShapes.iterator(); it.hasNext();)
		{
			BaseShape shape = (BaseShape) it.next();
			BaseShape tparent = shape.getRoot();
			if (tparent instanceof SimpleComposite)
			{
				groups.add(tparent);
			}
			if (ctParent == null)
			{
				ctParent = tparent;
			}
			else if (ctParent != tparent)
			{
				allTheSame = false;
			}
			shapesAll.add(tparent);
		}
		// When all roots are one loop edge, nothing is regrouped. An event carrying shapesToLink
		// is posted if that set exists, and null is returned either way.
		if (allTheSame && ctParent != null && AreaUpdater.isLoopEdge(ctParent))
		{
			if (shapesToLink == null)
				return null;
			GroupEvent sde = new GroupEvent((ShapeContainer) ctParent, restoreRecord);
			sde.sharedSetJ = shapesToLink;
			history.post(sde);
			return null;
		}
		// Example: roots A with 3 children, B with 5, and a plain line L give B as the parent. A's
		// contents are copied into B and A is removed from the change set, then L is added to B.
		// On a tie the group met first keeps the role, and HashSet order decides which that is.
		if (!groups.isEmpty())
		{
			// the group with the most children becomes the parent
			for (Iterator it = groups.iterator(); it.hasNext();)
			{
				SimpleComposite shapeGroup = (SimpleComposite) it.next();
				if (crParent == null || crParent.getChildren3().size() < shapeGroup.getChildren3().size())
					crParent = shapeGroup;
			}
		}
		else
		{
			// With no existing group, a new SimpleComposite is created and recorded as added.
			crParent = new SimpleComposite();
			globalChangeSet.addShape(crParent);
		}
		GroupEvent sde = new GroupEvent(crParent, restoreRecord);
		sde.sharedSetJ = shapesToLink;
		if (restoreRecord != null) {
			restoreRecord.save(crParent);
		}
		for (Iterator it = shapesAll.iterator(); it.hasNext();)
		{
			BaseShape shape = (BaseShape) it.next();
			if (shape == crParent)
				continue;
			if (shape instanceof SimpleComposite)
			{
				SimpleComposite oG = (SimpleComposite) shape;
				if (restoreRecord != null) {
					restoreRecord.save(oG);
				}
				crParent.copyFrom(oG);
				globalChangeSet.removeShape(shape);
			}
			else
			{
				crParent.addShape(shape);
			}
		}
		// Without doSync the event is built but neither applied nor posted. With
		// removeShapesFromInput the contact store applies it instead of it being posted to
		// history.
		if (doSync)
		{
			if (removeShapesFromInput) {
				store.applyChange(sde, true);
			}
			else {
				history.post(sde);
			}
		}
		return crParent;
	}
	
	/**
	 * Passes no shapesToLink, so a root that is one loop edge returns null without posting
	 * anything.
	 */
	public SimpleComposite linkShapesSimple(ShapeLinker globalChangeSet, ShapeTracker restoreRecord,
			Collection changedShapes, boolean doSync, boolean removeShapesFromInput)
	{
		return linkShapes(globalChangeSet, restoreRecord, changedShapes, null, doSync, removeShapesFromInput);
	}

	/*
	 * upded : the updated polygons that map to anything
	 */
	void mapUnmatched(ShapeLinker changes, HashSet upded)
	{
		// Only the added polygons of changes are matched, by location, against the updated
		// polygons. Because groups is false, a match copies its style and is never swapped in.
		HashSet controlSet = polysOf(changes);

		MapMatcher colindex = new MapMatcher(controlSet, upded);
		HashMap lkToShape = colindex.matchByLocs();

		HashSet remove = applyMapping(controlSet, lkToShape, changes, false);

		for (Iterator it = remove.iterator(); it.hasNext();)
		{
			PolygonShape disput = (PolygonShape) it.next();
			// Polygons with no match are left unfilled.
			disput.getStyle().setFillAlpha(0);
		}
	}

	/**
	 * Matches the added polygons in up to three rounds. First lines and locations against upded,
	 * then the leftovers against polygons collected from changes, then the rest by lines against
	 * fresh polygons from changes plus upded. Anything still unmatched gets zero fill alpha.
	 */
	void mapAll(ShapeLinker changes, HashSet upded)
	{
		HashSet controlSet = polysOf(changes);
		HashSet snaps = new HashSet();
		changes.collectPolygons(snaps);
		// The lines of the polygons collected before mapping are gathered now and marked dirty at
		// the end.
		AbstractCollection dr = new HashSet(); 
		for (Iterator it = snaps.iterator(); it.hasNext();)
		{
			ShapeGroup pg = (ShapeGroup) it.next();
			dr.addAll(pg.getElements(false, false));
		}
		// st is the polygon count before any swap; in debug mode verifyCount compares the count
		// after mapping against it.
		int st = controlSet.size();
		MapMatcher colindex = new MapMatcher(controlSet, upded);

		HashMap lkToShape = colindex.matchBoth();

		HashSet remove = new HashSet(controlSet);
		remove.removeAll(lkToShape.keySet());
		// When every polygon matched in the first round, only that mapping is applied.
		if (remove.isEmpty()) {
			applyMapping(lkToShape.keySet(), lkToShape, changes, true);
		}
		else {
			MapMatcher locindex = new MapMatcher(remove, snaps);
			HashMap linkusing = locindex.matchBoth();
			remove = new HashSet(remove);
			remove.removeAll(linkusing.keySet());
			
			// First-round matches are applied before second-round ones, and both can swap polygons
			// in changes, so snaps is rebuilt from changes before the third round.
			applyMapping(lkToShape.keySet(), lkToShape, changes, true);
			applyMapping(linkusing.keySet(), linkusing, changes, true);
			if (!remove.isEmpty()) {
				snaps.clear();
				changes.collectPolygons(snaps);
				snaps.addAll(upded);
				MapMatcher nindex = new MapMatcher(remove, snaps);
				HashMap nlkToShSh = nindex.matchByLines();
				remove = applyMapping(remove, nlkToShSh, changes, false);
				if (!remove.isEmpty())
				{
					for (Iterator it = remove.iterator(); it.hasNext();)
					{
						PolygonShape disput = (PolygonShape) it.next();
						disput.getStyle().setFillAlpha(0);
					}
				}
			}
		}
		markDirty(dr);
		verifyCount(st, changes);
	}
 
	
	// matches each source polygon to one of the target shapes
	class MapMatcher 
	{
		/**
		 * targets are the candidate shapes and sources the polygons to match; the constructor
		 * keeps the caller's sets, not copies.
		 */
		HashSet targets;
		HashSet sources;
		
		public MapMatcher(HashSet disput, HashSet upded)
		{
			targets = upded; sources = disput;
		}
		
		
		/**
		 * Built on first use. Targets that are not polygons or have no centroid are left out, and
		 * the filters skip targets missing from the cache.
		 */
		HashMap centers;
		void buildCenters() {
			centers = new HashMap();
			// centroids of the target polygons
			for (Iterator it = targets.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				if (!(shapeGroup instanceof PolygonShape)) continue;
				Vec2 cen = ((PolygonShape)shapeGroup).computeCentroid();
				if (cen != null) centers.put(shapeGroup, cen); 
			}
		}
		
		/**
		 * Built on first use from each target's end point; read by filterByStart and
		 * filterByStartLoc.
		 */
		HashMap lineCenters;
		void buildLocBounds() {
			lineCenters = new HashMap();
			for (Iterator it = targets.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Vec2 start = shapeGroup.getEnd();
				if (start != null) lineCenters.put(shapeGroup, start);
				
			}
		}
		
		/**
		 * Built on first use. Targets with no lines are left out, so they never pass
		 * filterByLines.
		 */
		HashMap lineSets;
		void buildLineSets() {
			lineSets = new HashMap();
			// the lines of each target shape
			for (Iterator it = targets.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Set cen = shapeGroup.getElements(false, true);
				if (cen != null && !cen.isEmpty()) lineSets.put(shapeGroup, cen);
			}
		}
		

		/**
		 * Accumulates matches across calls; each matcher in this class is used for a single match
		 * call.
		 */
		HashMap result = new HashMap();

		/**
		 * Keeps the candidates that contain the source's end point within a 0.1 tolerance. With no
		 * end point, or no candidate containing it, the input comes back unchanged, so this filter
		 * never empties the list.
		 */
		Collection filterByEnds(PolygonShape yellow, Collection green)
		{
			Vec2 pcen = yellow.getEnd();
			if (pcen == null) return green;
			Collection ngreen = new ArrayList();
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				if (shapeGroup.containsPoint(pcen, 0.1f)) {
					ngreen.add(shapeGroup);
				}
			}
			if (!ngreen.isEmpty()) return ngreen;
			return green;
		}

		/**
		 * The reverse of filterByEnds: keeps candidates whose cached end point lies inside the
		 * source. Candidates without a cached point are dropped, unless nothing passes, in which
		 * case the input is returned.
		 */
		Collection filterByStart(PolygonShape yellow, Collection green)
		{
			if (lineCenters == null) buildLocBounds();
			
			Collection ngreen = new ArrayList();
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Vec2 cen = (Vec2) lineCenters.get(shapeGroup);
				if (cen == null)
					continue;
				if (yellow.containsPoint(cen, 0.1f)) {
					ngreen.add(shapeGroup);
				}
			}
			if (!ngreen.isEmpty()) return ngreen;
			return green;
		}
		
		
		// picks the shape whose cached centroid is nearest to the polygon's
		Collection nearestByCenter(PolygonShape yellow, Collection green)
		{
			if (centers == null) buildCenters();
			
			Vec2 pcen = yellow.computeCentroid();
			if (pcen == null) return green;
			 
			// Candidates missing from the centroid cache are skipped. If none remains, or the
			// source has no centroid, the input comes back unchanged; otherwise a one-element
			// collection is returned.
			double gcd = Double.MAX_VALUE;
			ShapeGroup minGreen = null;
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Vec2 cen = (Vec2) centers.get(shapeGroup);
				if (cen == null)
					continue;
				double nmod = pcen.distanceTo(cen);
				if (nmod < gcd) {
					minGreen = shapeGroup;
					gcd = nmod;
				}
			}
			if (minGreen == null) return green;
			return Collections.singleton(minGreen);
		}
		
		// picks the polygon whose centroid is nearest to the given one
		Collection nearestShape(PolygonShape yellow, Collection green)
		{
			Vec2 pcen = yellow.computeCentroid();
			if (pcen == null) return green;
			 
			double gcd = Double.MAX_VALUE;
			PolygonShape minGreen = null;
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				PolygonShape shapeGroup = (PolygonShape) it.next();
				Vec2 cen = shapeGroup.computeCentroid();
				if (cen == null)
					continue;
				double nmod = pcen.distanceTo(cen);
				if (nmod < gcd) {
					minGreen = shapeGroup;
					gcd = nmod;
				}
			}
			if (minGreen == null) return green;
			return Collections.singleton(minGreen);
		}
		
		// keeps the shapes whose container has the highest non-negative index
		Collection filterByGroup(Collection green)
		{
			Collection ngreen = new ArrayList();
			// Example: container indices 3, 5, 5, 2 in that order set lastIdx to 3, then to 5
			// (clearing the list), add the second 5, and skip 2, leaving the two shapes in index-5
			// containers. Shapes with no container or a negative index are dropped, and an empty
			// result returns the input.
			int lastIdx = -1; 
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				ShapeContainer gcp = shapeGroup.container;
				if (gcp == null) continue;
				
				if (((BaseShape)gcp).getIndex() < 0) continue;
				if (((BaseShape)gcp).getIndex() < lastIdx) continue;
				if (((BaseShape)gcp).getIndex() != lastIdx) {
					lastIdx = ((BaseShape)gcp).getIndex(); 
					ngreen.clear();
				}
				ngreen.add(shapeGroup);
			}
			if (!ngreen.isEmpty()) return ngreen;
			return green;
		}
		
		
		/**
		 * Narrows the targets for each source by line score, then end point, then container index.
		 * filterByLines runs with isFilter true, so a source with no scoring target keeps all
		 * targets. If more than one still remains, the nearest cached centroid among all targets
		 * decides. Unmatched sources are only logged in debug mode.
		 */
		HashMap matchByLines() {

			for (Iterator it = sources.iterator(); it.hasNext();)
			{
				PolygonShape disput = (PolygonShape) it.next();
				Collection ngreen = filterByLines(disput,
						targets, 0.2f, 0.25f, true);
				if (ngreen.size() > 1)
				{
					ngreen = filterByEnds(disput, ngreen);
				}
				if (ngreen.size() > 1)
				{
					ngreen = filterByGroup(ngreen);
				}
				if (ngreen.size() > 1)
				{
					ngreen = nearestByCenter(disput, targets);
				}
				if (ngreen.size() == 1)
				{
					ShapeGroup shapeGroup = (ShapeGroup) ngreen.iterator().next();
					result.put(disput, shapeGroup);
				}
				else
				{
					if (AreaUpdater.debug) Log.d(getClass().getSimpleName(), "can't find map by Lines");
				}
			}
			return result;
		}

		
		/**
		 * Location-only chain: centroid within half the base size, end points within half the base
		 * size, target end inside the source, source end inside the target, then container index.
		 * Each filter returns its input when nothing passes, so a match needs a single survivor,
		 * and several survivors leave the source unmatched.
		 */
		HashMap matchByLocs() {
			for (Iterator it = sources.iterator(); it.hasNext();)
			{
				PolygonShape disput = (PolygonShape) it.next();
				Collection ngreen = filterByCenter(disput, targets);
				if (ngreen.size() > 1) {
					ngreen = filterByStartLoc(disput, ngreen);
				}
				if (ngreen.size() > 1) {
					ngreen = filterByStart(disput, ngreen);
				}
				if (ngreen.size() > 1) {
					ngreen = filterByEnds(disput, ngreen);
				}
 	
				if (ngreen.size() > 1)
				{
					ngreen = filterByGroup(ngreen);
				}
				if (ngreen.size() == 1)
				{
					ShapeGroup shapeGroup = (ShapeGroup) ngreen.iterator().next();
					result.put(disput, shapeGroup);
				}
			}
			return result;
		}
		
		/**
		 * Starts from line scores with isFilter false, so a source with no target scoring at least
		 * the tolerance gets an empty list and stays unmatched; the location filters then narrow
		 * ties. Unlike the other two chains, a target goes to at most one source.
		 */
		HashMap matchBoth() {
			HashMap targetMListIndex = new HashMap();
			for (Iterator it = sources.iterator(); it.hasNext();)
			{
				PolygonShape disput = (PolygonShape) it.next();
				Collection ngreen = filterByLines(disput, targets, 0.2f, 0.1f, false);
				if (ngreen.size() > 1) ngreen = filterByCenter(disput, ngreen);
				if (ngreen.size() > 1) ngreen = filterByStartLoc(disput, ngreen);
				if (ngreen.size() > 1) ngreen = filterByStart(disput, ngreen);
				if (ngreen.size() > 1) ngreen = filterByEnds(disput, ngreen);
 	
				if (ngreen.size() == 1)
				{
					ShapeGroup shapeGroup = (ShapeGroup) ngreen.iterator().next();
					// Example: P1 took T first, then P2 also narrows to T. nearestShape compares
					// P2 and P1 by centroid distance to T. If P2 is nearer, P1's entry is removed
					// and P2 takes T; otherwise P2 is skipped. When T has no centroid both are
					// returned, so P1 keeps T.
					if (targetMListIndex.containsKey(shapeGroup)) {
						// the target is taken already: the nearer polygon keeps it
						PolygonShape disput2 = (PolygonShape)targetMListIndex.get(shapeGroup);
						ArrayList controlSet2 = new ArrayList();
						controlSet2.add(disput);
						controlSet2.add(disput2);
						Collection nearestMatch = nearestShape((PolygonShape) shapeGroup, controlSet2);
						if (!nearestMatch.contains(disput2)) {
							result.remove(disput2);
						}
						else continue; 
					}

					targetMListIndex.put(shapeGroup, disput);
					result.put(disput, shapeGroup);
				}
				else
				{
					if (AreaUpdater.debug) Log.d(getClass().getSimpleName(), "can't find map by Locs and Lines");
				}
			}
			return result;
		}
		
		/**
		 * Keeps candidates whose cached centroid lies within half of Workspace.getBaseSize() of
		 * the source centroid. With no source centroid, or no candidate within range, the input is
		 * returned.
		 */
		Collection filterByCenter(PolygonShape yellow, Collection green)
		{
			if (centers == null) buildCenters();
			
			Vec2 pcen = yellow.computeCentroid();
			if (pcen == null) return green;
			 
			Collection ngreen = new ArrayList();
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Vec2 cen = (Vec2) centers.get(shapeGroup);
				if (cen == null)
					continue;
				if (pcen.isWithin(cen, Workspace.getBaseSize() / 2.0F)) {
					ngreen.add(shapeGroup);
				}
			}
			if (!ngreen.isEmpty()) return ngreen;
			return green;
		}
		
		/*
		 * keeps the shapes whose lines score highest against the polygon's lines;
		 * scores below tolerance are dropped, scores within near of the best are kept together
		 */
		Collection filterByLines(PolygonShape yellow, Collection green, float tolerance, float near, boolean isFilter)
		{
			Set lkLike = yellow.getElements(false, true);
			// A source with no lines, or targets with no lines at all, return the input untouched
			// whatever isFilter is.
			if (lkLike.isEmpty()) return green;
			if (lineSets == null) buildLineSets();
			
			if (lineSets.isEmpty()) return green;
			
			// The running best starts at tolerance. Example with tolerance 0.2 and near 0.25,
			// scores 0.5, 0.6, 0.9: 0.5 is 0.3 above 0.2, so it replaces the list and becomes the
			// best. 0.6 is within 0.25 of 0.5, so it is added without raising the best. 0.9 is 0.4
			// above, so it replaces the list, leaving only the 0.9 target.
			float gcd = tolerance;
			Collection ngreen = new ArrayList();
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Collection lkL = (Collection) lineSets.get(shapeGroup);
				if (lkL == null) continue;
				float nmod = Geometry.score(lkLike, lkL);

				if (nmod < gcd)
				{
					continue;
				} 
				else if (Math.abs(nmod - gcd) < near) 
				{
					ngreen.add(shapeGroup);
				}
				else
				{
					ngreen.clear();
					ngreen.add(shapeGroup);
					gcd = nmod;
				}
			}
			// With isFilter false an empty result is returned as is, which leaves the source
			// unmatched in matchBoth.
			if (isFilter && ngreen.isEmpty()) return green;
			
			return ngreen;
		}
		
		
		
		/**
		 * Keeps candidates whose cached end lies within half of Workspace.getBaseSize() of the
		 * source's end. If the source has no end, or no candidate is within range, the input is
		 * returned.
		 */
		Collection filterByStartLoc(PolygonShape yellow, Collection green)
		{
			if (lineCenters == null) buildLocBounds();
			
			Collection ngreen = new ArrayList();
			
			Vec2 lcm = yellow.getEnd();
			if (lcm == null) return green;
			for (Iterator it = green.iterator(); it.hasNext();)
			{
				ShapeGroup shapeGroup = (ShapeGroup) it.next();
				Vec2 et = (Vec2) lineCenters.get(shapeGroup);
				if (et == null) continue;
				if (lcm.isWithin(et, Workspace.getBaseSize() / 2.0F)) {
					ngreen.add(shapeGroup );
				}
			}
			if (!ngreen.isEmpty()) return ngreen;
			return green;
		}
	}

	// unlinks every listed intersection, last to first for each line
	ShapeLinker unlinkMap(HashMap mCheck, HashSet npolyaLight)
	{
		ShapeLinker cmBrkAll = new ShapeLinker();
		Set skewerSet2 = mCheck.keySet();
		for (Iterator it2 = skewerSet2.iterator(); it2.hasNext();)
		{
			GraphShape skewer2 = (GraphShape) it2.next();
			List cpL = (List) mCheck.get(skewer2);
			// Each value must be a List of LineIntersection as built by mapEndpoints. Each pair's
			// lineB is recorded in npolyaLight, then the pair is unlinked with no interior and no
			// regrouping.
			for (int k2 = cpL.size() - 1; k2 >= 0; k2--)
			{
				LineIntersection intr = (LineIntersection) cpL.get(k2);
				npolyaLight.add(intr.lineB);
				ShapeLinker cmBrk = unlinkOne(intr, null, false);
				cmBrkAll.mergeFrom(cmBrk);
			}
		}
		return cmBrkAll;
	}
	
	/**
	 * First adds the line's stored intersections to additions and unlinks them. When interior is
	 * non-empty, it then pairs the line with the interior lines it crosses and inserts nodes for
	 * those pairs in ascending node order under the line's read lock.
	 */
	ShapeLinker linkNode(GraphShape skewer, Set interior, Collection additions, boolean trusted)
	{
		List cpL = skewer.getIntersections();
		if (additions != null)
		{
			additions.addAll(cpL);
		}
		ShapeLinker ret = unlinkList(cpL, false);
		
		if (interior == null || interior.isEmpty()) return ret;
		skewer.lockRead(true);
		Collection coPair = pairsFor(skewer, interior);
		
		List nodeSortA = sortedPairs(skewer, coPair, null , true);
		
		for (Iterator it2 = nodeSortA.iterator(); it2.hasNext();)
		{
			LineIntersection pairT = (LineIntersection) it2.next();
			ShapeLinker toAddTo = new ShapeLinker();
			unlinkPair(pairT, toAddTo, false);
			ret.mergeFrom(toAddTo);
		}
		skewer.unlockRead();
		return ret;
	}
	
	/**
	 * Returns early when the change set adds and removes nothing, or when it yields no added
	 * polygons and no collected polygons. Otherwise added polygons are matched by lines against
	 * the collected ones, matches copy style, leftovers get zero fill alpha, and the collected
	 * polygons' lines are marked dirty.
	 */
	void cleanup(ShapeLinker changes)
	{
		if (changes.addedShapes.isEmpty() && changes.removedShapes.isEmpty())
			return;

		HashSet remPolys = polysOf(changes);
		
		HashSet snaps = new HashSet();
		changes.collectPolygons(snaps);
		if (remPolys.isEmpty() && snaps.isEmpty()) return;
		
		AbstractCollection dr = new HashSet(); 
		for (Iterator it = snaps.iterator(); it.hasNext();)
		{
			ShapeGroup pg = (ShapeGroup) it.next();
			dr.addAll(pg.getElements(false, false));
		}
		MapMatcher locindex = new MapMatcher(remPolys, snaps);
	
		HashMap lkToShape = locindex.matchByLines();
		HashSet remove = applyMapping(remPolys, lkToShape, changes, false);
		if (!remove.isEmpty())
		{
			for (Iterator it = remove.iterator(); it.hasNext();)
			{
				PolygonShape disput = (PolygonShape) it.next();
				disput.getStyle().setFillAlpha(0);
			}
		}
		markDirty(dr);
	}

	/**
	 * Elements must be lines or null. Already marked lines are skipped, so a line shared by
	 * several polygons is notified once. A line is marked and the canvas notified only when
	 * isClearOf fails for the scaled base size.
	 */
	void markDirty(Collection redUnset)
	{
		for (Iterator it = redUnset.iterator(); it.hasNext();)
		{
			GraphShape shapeGroup = (GraphShape) it.next();
			if (shapeGroup == null) continue;
			if (shapeGroup.getStyle().isMarked()) continue;
			if (!shapeGroup.isClearOf(canvas.getScaledBaseSize()))
			{
				shapeGroup.getStyle().setMarked(true);
				canvas.updateShapeNotify(shapeGroup, false, false);
			}
		}
	}

	/*
	 * links the moved shapes (polygons excluded) into the container;
	 * returns the collected snaps, or null when nothing is linked
	 */
	public List linkToContainer(BaseShape[] shapes, ShapeContainer container, ShapeTracker restoreRecord, ShapeLinker toAddTo)
	{
		BaseShape ee = (BaseShape) container;
		// Only loop-edge containers are handled.
		if (!AreaUpdater.isLoopEdge(ee)) return null;
		HashSet endsA = new HashSet();
		for (int i = 0; i < shapes.length; i++)
		{
			BaseShape iTEd = shapes[i];
			// Each moved non-polygon shape is mapped to the container's direct child that holds
			// it; shapes outside the container are ignored.
			if (iTEd instanceof PolygonShape) continue;

			BaseShape addShape = iTEd.findChildOf(ee);
			if (addShape == null) continue;
			endsA.add(addShape);
		}
		if (endsA.isEmpty()) return null;
		
		// the container's children without polygons
		HashSet added = new HashSet(container.getChildren2()); 
		for (Iterator itk = added.iterator(); itk.hasNext();)
		{
			BaseShape as2 = (BaseShape) itk.next();
			if (as2 instanceof PolygonShape) {
				itk.remove();
			}
		}
		// If every non-polygon child moved, null is returned and nothing is relinked. Example:
		// children L1, L2, L3 plus a polygon, with L1 and L2 moved, give added size 3 against
		// endsA size 2, so processing continues.
		if (added.size() == endsA.size()) return null;

		ArrayList linkable = new ArrayList();
		
		GroupEvent sde = new GroupEvent(container, restoreRecord);
		linkable.add(sde);
		// The container is saved to the tracker before any child is removed.
		restoreRecord.save(container);
		boolean allTable = (container instanceof GroupShape);
		boolean endsAdd = (container instanceof SimpleComposite);

		HashSet lines = new HashSet();
		
		List typedContacts = null;
		
		BaseShape addShape;
		if (endsA.size() == 1)
		{
			addShape = (BaseShape) endsA.iterator().next();
			typedContacts = searcher.collectSnapsFor(addShape, lines);
			// A GroupShape container always detaches the shape. A SimpleComposite detaches it only
			// when the snap search found no lines; otherwise linkGroup below works on it.
			if (allTable || lines.isEmpty() && endsAdd)
			{
				container.removeShape(addShape);
			}
		}
		else if (added.size() - endsA.size() == 1) 
		{
			// all but one child moved: work from the one that stayed
			added.removeAll(endsA);
			// In this case the child that stayed is the one searched and possibly detached, not
			// the moved ones.
			addShape = (BaseShape) added.iterator().next();
			typedContacts = searcher.collectSnapsFor(addShape, lines); 
			if (allTable || lines.isEmpty() && endsAdd)
			{
				container.removeShape(addShape);
			}
		} 
		else
		{ 
			// Several moved children are searched together. When detached, they go into one new
			// group that is recorded as added in toAddTo.
			typedContacts = searcher.collectSnaps(endsA, lines);
			
			if (allTable) {
				CompositeShape grp = new GroupShape();
				toAddTo.addShape(grp);
				for (Iterator it6 = endsA.iterator(); it6.hasNext();)
				{
					addShape = (BaseShape) it6.next();
					container.removeShape(addShape);
					grp.addShape(addShape);
				}
			} else if (lines.isEmpty() && endsAdd) {
				CompositeShape grp = new SimpleComposite();
				toAddTo.addShape(grp);
				for (Iterator it6 = endsA.iterator(); it6.hasNext();)
				{
					addShape = (BaseShape) it6.next();
					container.removeShape(addShape);
					grp.addShape(addShape);
				}
			}
		}
		if (endsAdd)
		{
			SimpleComposite sc = (SimpleComposite) container;
			// The contacts filled in by the snap search seed linkGroup, which consumes the lines
			// set.
			ShapeLinker toAd2 = linkGroup(sc, lines, restoreRecord);
			toAddTo.mergeFrom(toAd2);
		}
	
		// each added container gets its own event
		for (Iterator it = toAddTo.addedShapes.iterator(); it.hasNext();)
		{ 
			BaseShape added2 = (BaseShape) it.next();
			if (!(added2 instanceof ShapeContainer)) continue;

			GroupEvent sd2 = new GroupEvent((ShapeContainer)added2, true, restoreRecord);
			linkable.add(sd2);
		}
		// The container event and one event per new container are linked before any is posted,
		// then posted in list order with the container event first.
		GroupEvent.linkGroup(linkable);
		for (Iterator it3 = linkable.iterator(); it3.hasNext();)
		{
			GroupEvent sL = (GroupEvent) it3.next();
			history.post(sL);
		}
		return typedContacts;
	}

	
}
