/*
 * Drives the on-canvas editing handles for the current selection. Activating it gathers the
 * selected edges, picks the drag targets nearest the page centre and shows their views in an
 * EditButtonGroup. Calling setEditing(true) ends the session and turns the changed targets into
 * one undoable EditLineAction. init() must run before the other methods, since it fetches the
 * editor, undo manager, menu, linker and button group they use. The states map keeps a drag
 * session per handle from when it was first shown, visibleItems tracks attached handle views, and
 * overlays tracks views added from outside. A filter set through setAllowed decides which control
 * points are allowed and keeps the resize controller from being shown or hidden.
 */
package com.alsatro.ui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alsatro.AppController;
import com.alsatro.MainAndroidActivity;
import com.alsatro.R;
import com.alsatro.Workspace;

import geom.Bounds;
import curves.BezierCurve;
import app.editor.ResizeHandle;
import app.events.EventManager;
import geometry.ShapeGroupUtil;
import geometry.TransformMatrix;
import app.shape2.AreaUpdater;
import app.shape2.ShapeLinker;
import app.shape2.ShapeLinker2;
import app.shape2.ShapeTracker;
import app.shape2.SimpleComposite;
import app.snap3.Connectable;
import app.snap3.ControlPoint;
import app.shape.ArcShape;
import app.shape.BaseShape;
import app.shape.GraphShape;
import app.shape.SegmentPath;
import app.shape.ShapeContainer;
import app.shape.ShapeManager;
import app.shape.StrokeStyle;
import app.shape.Vec2;
import app.snap.DragAction;
import app.snap.DragTarget;
import app.snap.EndpointHandle;
import app.snap.HandleFactory;
import app.snap.PointHandle;
import app.snap.UndoStack;
import app.undo.EditLineAction;
import app.undo.UndoManager;
import util.RectUtils;
import app.pelvara.PelvaRa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SelectionMenu
{
	private AppController app;
	private LayoutInflater inflater;
	private Collection              items;
	private Workspace        paper;
	private UndoManager dispatcher;
	private EditorMenu              actions;
	private EventManager         grid;
	private ShapeManager            scene;
	private ShapeLinker2            solver;
	/**
	 * Shared by all instances; setupPaint makes it black at alpha 80 and width 2.
	 */
	private static StrokeStyle paintStyle = new StrokeStyle();
	private UndoStack selector;
	private ResizeHandles      controller;
	private EditButtonGroup   buttonGroup;
	private MainAndroidActivity     activity;
	private HandleFactory itemLookup;
	private HashSet          visibleItems = new HashSet();
	/**
	 * Screen-space form of anchor, recomputed whenever anchor changes or the menu is deactivated.
	 */
	RectF selectionBounds;
	/**
	 * Union of the selected shapes' bounds before screen conversion; stays null when nothing is
	 * selected.
	 */
	Bounds              anchor;
	/**
	 * The base of 68 is scaled by display density in the constructor and then passed to the button
	 * group in init().
	 */
	public  float       buttonSize   = 68;
	private HashSet          allowed;
	private HashSet          overlays     = new HashSet();
	/**
	 * Maps each handle shown so far to the drag session recorded when it first appeared;
	 * setEditing compares these sessions to find which handles changed.
	 */
	private HashMap states       = new HashMap();
	private HashMap  pendingEdits = new HashMap();
	private HashSet              selectedEdges = new HashSet();
	private boolean  active       = false;
	private boolean  filtered     = false;
	
	public SelectionMenu(AppController app, MainAndroidActivity activity)
	{
		this.app = app;
		this.activity = activity;
		buttonSize = app.getDocument().getViewMetrics().getDensity() * 68;
	}
	
	/**
	 * Orders shapes nearest first, by the distance from origin to the centre of their bounds.
	 */
	class DistanceComparator implements Comparator
	{
		Vec2 origin;
		
		DistanceComparator(Vec2 origin)
		{
			this.origin = origin;
		}
		
		public int compareDistance(BaseShape lhs, BaseShape rhs)
		{
			if (lhs == rhs) return 0;
			Rect lBounds = lhs.getBounds();
			Rect rBounds = rhs.getBounds();
			double lDst  = lBounds != null ? origin.distanceToCenter(lBounds) : Double.MAX_VALUE;
			double rDst  = rBounds != null ? origin.distanceToCenter(rBounds) : Double.MAX_VALUE;
			
			// Shapes at equal distance compare as equal and keep their list order; shapes without
			// bounds sort after all others.
			return Double.compare(lDst, rDst);
		}
		
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareDistance((BaseShape) lhs, (BaseShape) rhs);
		}
	}
	
	/**
	 * Overlay placed on a PelvaRa shape that forwards every touch to the shape and always consumes
	 * the event.
	 */
	private class TouchHandleView extends View
	{
		PelvaRa                         handle;
		RelativeLayout.LayoutParams layoutParams;
		
		private TouchHandleView(Context context, PelvaRa shape)
		{
			super(context);
			handle = shape;
			
			// Margins come back as left, top, right and bottom. They are set after
			// setLayoutParams, which still works because the view holds the same params object.
			int[] margins = handle.updateLayout(0, 0);
			layoutParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) shape.layoutParams);
			setLayoutParams(layoutParams);
			layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			handle.dispatchTouch(event);
			return true;
		}
	}
	
	/**
	 * Called with false, it only hides the handle views and, unless filtered, the resize
	 * controller. Called with true, it ends an active session: it removes the handles, gathers the
	 * edges touched by changed handles, splits looping curves, re-links the shapes and records
	 * everything as one EditLineAction.
	 */
	public void setEditing(boolean showHandles)
	{
		if (!showHandles)
		{
			hideVisible();
			if (!filtered) controller.hide(showHandles);
			return;
		}
		
		// The filter is cleared even when the menu is not active.
		resetFilter();
		if (!active) return;
		hideVisible();
		removeExtraViews();
		
		buttonGroup.clearActive();
		buttonGroup.setVisibility(View.GONE);
		visibleItems.clear();
		active = false;
		
		// A non-null pending transform is enough to record an undo step even when no handle moved.
		TransformMatrix pendingChange = controller.getPendingChange();
		
		if (!filtered) controller.hide(showHandles);
		
		HashSet           edited       = new HashSet();
		DragTarget[] handles      = (DragTarget[]) states.keySet().toArray(new DragTarget[0]);
		
		// Only handles whose drag session reports a change contribute. Point handles add the
		// selected edges constrained to their point, and endpoint handles add their own segment.
		for (DragTarget item : handles) if (!((DragAction) states.get(item)).isUnchanged()) if (item instanceof PointHandle) collectGroupEdges((PointHandle) item, edited);
		else if (item instanceof EndpointHandle) collectEdge((EndpointHandle) item, edited);
		
		ShapeLinker linker      = new ShapeLinker();
		// Each split curve maps to its two halves, which are added to the edited set below so the
		// linker sees them.
		HashMap  splits      = splitLoopingSegments(edited, linker);
		
		for (BezierCurve[] split : (Collection<BezierCurve[]>) splits.values()) for (BezierCurve curve : split) edited.add(curve);
		
		linker.applyToCanvas(paper, grid);
		
		HashSet    movedNodes = new HashSet();
		
		// Read again from the keys because entries are removed inside the loop below.
		handles = (DragTarget[]) states.keySet().toArray(new DragTarget[0]);
		
		// Unchanged sessions are dropped, except a resize handle's while a transform is pending.
		// Changed point handles add their bodies, and changed endpoint handles their segment, to
		// the nodes the linker must re-solve.
		for (DragTarget item : handles) if (((DragAction) states.get(item)).isUnchanged()) if (item instanceof ResizeHandle && pendingChange != null); // resize handles stay recorded while a transform is pending
		else
			states.remove(item);
		else if (item instanceof PointHandle) movedNodes.addAll(((PointHandle) item).point.getBodies());
		else if (item instanceof EndpointHandle)
		{
			GraphShape segment = ((EndpointHandle) item).getPoint().getSegment();
			if (segment != null) movedNodes.add(segment);
		}
		
		// When nothing is left to record, it returns with selectedEdges left as they are.
		if (pendingChange == null && states.isEmpty() && pendingEdits.isEmpty()) return;
		
		ShapeLinker linker2 = new ShapeLinker();
		ShapeTracker            linkerMap = new ShapeTracker();
		// Links the moved nodes and edited edges into linker2 and records the mappings in
		// linkerMap. linker2's changes are then merged into the first linker, so the undo action
		// holds both.
		SimpleComposite        created   = solver.linkShapes(linker2, linkerMap, movedNodes, edited, true, false);
		linker2.applyToCanvas(paper, grid);
		linker.mergeFrom(linker2);
		
		// pendingEdits is replaced with a new map rather than cleared, so the map passed to the
		// action is not emptied here.
		dispatcher.addAction(new EditLineAction(items, states.values(), linkerMap, edited, pendingChange, linker, splits, pendingEdits, created));
		pendingEdits = new HashMap();
		
		selectedEdges.clear();
	}
	
	private void resetFilter()
	{
		filtered = false;
		allowed = null;
	}
	
	/**
	 * Detaches every visible handle and removes its view, but leaves visibleItems unchanged;
	 * setEditing clears that set afterwards.
	 */
	void hideVisible()
	{
		for (DragTarget item : (HashSet<DragTarget>) visibleItems)
		{
			View handle = item.getView(true);
			if (handle == null) continue;
			
			item.onDetach();
			if (handle.getVisibility() != View.GONE)
			{
				handle.setVisibility(View.GONE);
				buttonGroup.removeView(handle);
			}
		}
	}
	
	private void removeExtraViews()
	{
		for (Iterator i = overlays.iterator(); i.hasNext(); )
		{
			View handle = (View) i.next();
			buttonGroup.removeView(handle);
			handle.setVisibility(View.GONE);
			i.remove();
		}
	}
	
	/**
	 * Turning on does nothing when already active; otherwise it takes the overlay's selection,
	 * resets the recorded sessions and the undo stack, computes bounds and shows the handles.
	 * Turning off only refreshes screen bounds and handles and passes false to the controller, and
	 * active stays true because collectSelection sets it.
	 */
	public void setActive(boolean state)
	{
		if (state)
		{
			if (active) return;
			items = paper.getOverlay().getSelection();
			
			buttonGroup.setVisibility(View.VISIBLE);
			states.clear();
			pendingEdits.clear();
			selector.clear();
			updateBounds();
			collectSelection();
			if (!filtered)
			{
				// Checked only while no views are present yet; for example, with a scaled page
				// width of 1000, a selection 850 wide passes the width test and one 700 wide does
				// not.
				if (!buttonGroup.hasViews()) addLineIfLargeEnough(anchor);
				controller.show(state);
				
			}
			active = true;
		}
		else
		{
			selectionBounds = RectUtils.toRectF(paper.toScreenRect(anchor));
			collectSelection();
			if (!filtered) controller.show(state);
		}
	}
	
	// Only passes the area on when it covers most of the view in both directions.
	private void addLineIfLargeEnough(Bounds area)
	{
		if (area == null) return;
		
		if (area.getWidth() < paper.scaleToPage(paper.getPageWidth()) * 0.8) return;
		if (area.getHeight() < paper.scaleToPage(paper.getPageHeight()) * 0.8) return;
		
		paper.getViewport().show(area);
		updateVisibility();
	}
	
	private void collectSelection()
	{
		// Set before updateVisibility, which returns early while inactive. selectedEdges is added
		// to without being cleared first.
		active = true;
		for (BaseShape item : (Collection<BaseShape>) items) if (item instanceof ShapeContainer) AreaUpdater.collectFromShape((ShapeContainer) item, selectedEdges, null, false);
		else if (item instanceof GraphShape) selectedEdges.add((GraphShape) item);
		
		updateVisibility();
	}
	
	public static StrokeStyle getPaintStyle()
	{
		return paintStyle;
	}
	
	public void setAllowed(HashSet set)
	{
		filtered = true;
		allowed = set;
	}
	
	
	/**
	 * When outStates is given, it is refilled with a fresh drag session per action before any
	 * action starts. Then every action starts, and non-endpoint actions finish before endpoint
	 * ones.
	 */
	public static void refreshAll(Collection dispatchers, Collection outStates)
	{
		if (outStates != null)
		{
			outStates.clear();
			for (DragAction dispatcher : (Collection<DragAction>) dispatchers) outStates.add(dispatcher.getTarget().createDragSession());
		}
		
		for (DragAction dispatcher : (Collection<DragAction>) dispatchers) dispatcher.start();
		// endpoint handles are finished after all others
		ArrayList deferred = new ArrayList();
		for (DragAction dispatcher : (Collection<DragAction>) dispatchers) if (dispatcher.getTarget() instanceof EndpointHandle) deferred.add(dispatcher);
		else
		{
			dispatcher.finish();
		}
		for (DragAction finisher : (ArrayList<DragAction>) deferred)
		{
			finisher.finish();
		}
		
	}
	
	/**
	 * Does nothing while inactive. It hides visible handles that fell out of the nearest set and
	 * reattaches still-listed handles whose view had been hidden, without recording a new session.
	 * It then shows newly found handles.
	 */
	public void updateVisibility()
	{
		if (!active) return;
		Collection itemList = getItems();
		// Looks for up to about 35 targets inside the page rect obtained with the negated scaled
		// base size as its argument.
		HashSet    contained      = findVisibleItems(35, itemList, paper.getPageRect(-paper.getScaledBaseSize()));
		HashSet    hidingItems  = new HashSet(visibleItems);
		hidingItems.removeAll(contained);
		for (DragTarget item : (HashSet<DragTarget>) hidingItems) hideItem(item);
		
		for (DragTarget handle : (HashSet<DragTarget>) visibleItems)
		{
			View view = handle.getView(false);
			if (view == null) continue;
			
			handle.commit();
			if (view.getVisibility() == View.VISIBLE) continue;
			
			buttonGroup.addView(view);
			
			handle.onAttach();
			view.setVisibility(View.VISIBLE);
		}
		
		HashSet dispatchers = new HashSet(contained);
		dispatchers.removeAll(visibleItems);
		for (DragTarget item : (HashSet<DragTarget>) dispatchers) showItem(item);
		
	}
	
	private void collectEdge(EndpointHandle endsPoint, HashSet edges)
	{
		GraphShape edge = endsPoint.getPoint().getSegment();
		if (edge != null) edges.add(edge);
	}
	
	/**
	 * For a segment path, each of its sub-segments is checked against selectedEdges on its own,
	 * not the path as a whole.
	 */
	private void collectGroupEdges(PointHandle handle, HashSet edges)
	{
		
		for (Connectable item : (HashSet<Connectable>) handle.point.copyConstraints())
		{
			BaseShape link = item.getShape();
			
			if (link == null || !(link instanceof GraphShape)) continue;
			
			GraphShape segment = (GraphShape) link;
			
			if (segment instanceof SegmentPath) for (GraphShape seg : ((SegmentPath) segment).segments)
			{
				if (selectedEdges.contains(seg)) edges.add(seg);
				
			}
			else
			{
				if (selectedEdges.contains(segment)) edges.add(segment);
			}
		}
	}
	
	/**
	 * Skips handles that have no view, whose view is already hidden, or that are not tracked as
	 * visible.
	 */
	private void hideItem(DragTarget handle)
	{
		View view = handle.getView(true);
		if (view == null) return;
		
		if (view.getVisibility() != View.VISIBLE) return;
		
		if (!visibleItems.contains(handle)) return;
		
		buttonGroup.removeView(view);
		view.setVisibility(View.GONE);
		visibleItems.remove(handle);
	}
	
	private void setupPaint()
	{
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		paintStyle.setStrokeColor(0xff000000);
		paintStyle.setStrokeAlpha(80);
		paintStyle.setStrokeWidth(2);
	}
	
	/**
	 * Gathers the nodes of shapes whose bounds meet the rectangle and drops nodes whose parent is
	 * an arc. It sorts the rest nearest first to the rectangle's centre, then takes their drag
	 * targets that lie inside the rectangle.
	 */
	private HashSet findVisibleItems(int max, Collection items, Rect bounds)
	{
		HashSet result = new HashSet();
		LinkedList        nodes  = new LinkedList();
		
		for (BaseShape basePath : (Collection<BaseShape>) items)
		{
			if (basePath.getBounds() == null || !Rect.intersects(basePath.getBounds(), bounds)) continue;
			
			ShapeGroupUtil.collectNodes(nodes, true, basePath);
		}
		
		for (Iterator nodeIter = nodes.iterator(); nodeIter.hasNext(); )
		{
			BaseShape parent = ((BaseShape) nodeIter.next()).getParent();
			
			if (parent != null && parent instanceof ArcShape) nodeIter.remove();
			
		}
		
		Vec2            dispRatio   = new Vec2(bounds.centerX(), bounds.centerY());
		DistanceComparator testComp = new DistanceComparator(dispRatio);
		Collections.sort(nodes, testComp);
		
		// The loop stops only once more than max targets are gathered, and one shape can add
		// several, so the result may exceed max. For example, with max 35 and 35 targets already
		// taken, another shape is still polled.
		while (!nodes.isEmpty() && result.size() <= max)
		{
			
			BaseShape item = (BaseShape) nodes.poll();
			
			// PelvaRa shapes get a touch overlay added straight to the button group instead of
			// contributing targets.
			if (item instanceof PelvaRa)
			{
				PelvaRa web = (PelvaRa) item;
				TouchHandleView tHandle = new TouchHandleView(activity, web);
				buttonGroup.addView(tHandle);
			}
			else
			{
				for (DragTarget target : (List<DragTarget>) itemLookup.handlesFor(item))
				{
					Vec2 pos = target.getPosition();
					if (!bounds.contains(Math.round(pos.x), Math.round(pos.y))) continue;
					
					result.add(target);
				}
			}
		}
		
		return result;
	}
	
	public void removeButton(View view)
	{
		buttonGroup.updateView(view);
	}
	
	void init()
	{
		paper = app.getEditor();
		dispatcher = app.getUndoManager();
		actions = app.getMenu();
		scene = app.getSettings();
		grid = app.getTaskQueue();
		solver = scene.getLinker();
		buttonGroup = (EditButtonGroup) activity.findViewById(R.id.editButtonGroup);
		selector = new UndoStack(paper, grid, this);
		itemLookup = new HandleFactory(app, activity);
		setupPaint();
		buttonGroup.setup(buttonSize);
		controller = actions.getViewController();
	}
	
	public void addOverlay(View button)
	{
		overlays.add(button);
		buttonGroup.addView(button);
		button.setVisibility(View.VISIBLE);
	}
	
	public void removeOverlay(View button)
	{
		if (!overlays.contains(button)) return;
		buttonGroup.removeView(button);
		button.setVisibility(View.GONE);
		overlays.remove(button);
	}
	
	public void requestRedraw()
	{
		actions.clearPendingAction(2);
	}
	
	public void redrawItems()
	{
		for (BaseShape item : (Collection<BaseShape>) items) paper.updateShapeNotify(item, false, true);
	}
	
	public boolean overlapsSelection(BaseShape item)
	{
		Iterator i = items.iterator();
		while (i.hasNext()) if (item.isDescendantOf((BaseShape) i.next())) return true;
		
		return false;
	}
	
	/**
	 * Starts from null and unions each selected shape's bounds, so anchor stays null when there
	 * are no items.
	 */
	void updateBounds()
	{
		anchor = null;
		for (BaseShape item : (Collection<BaseShape>) getItems()) anchor = ShapeGroupUtil.unionBounds(anchor, item.toBoundsInfo());
		
		selectionBounds = RectUtils.toRectF(paper.toScreenRect(anchor));
	}
	
	public void hideInactivePointHandles()
	{
		// Iterates over an array copy because hideItem removes entries from visibleItems.
		for (DragTarget item : (DragTarget[]) visibleItems.toArray(new DragTarget[0]))
		{
			if (item instanceof PointHandle && !((PointHandle) item).hasPoints()) hideItem(item);
		}
	}
	
	public boolean isAllowed(ControlPoint point)
	{
		// Without a filter no control point counts as allowed.
		if (!filtered) return false;
		if (allowed == null) return false;
		
		return allowed.contains(point);
	}
	
	public void refresh()
	{
		// Only while active does it refresh handle visibility, bounds, the resize controller
		// layout and the menu's pending action.
		if (!active) return;
		
		updateVisibility();
		updateBounds();
		controller.layoutHandles();
		actions.clearPendingAction(2);
	}
	
	public void select(DragAction dispatcher, boolean fromUser, DragTarget touchPoint)
	{
		selector.pushDrag(dispatcher, fromUser, touchPoint);
	}
	
	/**
	 * Commits and attaches the handle's view. On first display it also records the handle's drag
	 * session, so later edits can be compared with it.
	 */
	private void showItem(DragTarget handle)
	{
		View view = handle.getView(false);
		if (view == null) return;
		
		if (view.getVisibility() == View.VISIBLE) return;
		
		if (visibleItems.contains(handle)) return;
		
		handle.commit();
		
		buttonGroup.addView(view);
		
		handle.onAttach();
		view.setVisibility(View.VISIBLE);
		visibleItems.add(handle);
		recordState(handle);
	}
	
	private void recordState(DragTarget handle)
	{
		// Keeps the first session, so a handle shown again still compares against its state when
		// first shown.
		if (states.containsKey(handle)) return;
		
		states.put(handle, handle.createDragSession());
	}
	
	public void showIfVisible(DragTarget item)
	{
		// Shows the handle only when its rounded position lies inside the page rect obtained with
		// three times the scaled base size as its argument.
		Rect   pageRect = paper.getPageRect(paper.getScaledBaseSize() * 3);
		Vec2 position = item.getPosition();
		if (pageRect.contains(Math.round(position.x), Math.round(position.y))) showItem(item);
		
	}
	
	/**
	 * Splits each looping curve that belongs to a segment path (other than an
	 * arc) in half and swaps the halves in for it in the linker. The halves are
	 * collected in the returned map.
	 * */
	
	private HashMap splitLoopingSegments(Collection<? extends GraphShape> paths, ShapeLinker linker)
	{
		HashMap lookUp  = new HashMap();
		
		for (GraphShape base : paths)
		{
			if (!(base instanceof BezierCurve)) continue;
			
			BezierCurve b = (BezierCurve) base;
			
			// isFlat is the looping test used here. Curves whose parent group is an arc, or that
			// have no parent group, are left whole.
			if (b.parentGroup != null && !(b.parentGroup instanceof ArcShape) && b.isFlat())
			{
				Log.d(getClass().getSimpleName(), "split segment because it loops");
				// The original is removed before its halves are added, so the linker holds only
				// the halves.
				linker.removeShape(base);
				BezierCurve splits[] = b.splitAndLink(0.5f, lookUp);
				for (BezierCurve split : splits) linker.addShape(split);
			}
		}
		
		return lookUp;
	}
	
	Collection getItems()
	{
		return items;
	}
	
	public RectF getSelectionBounds()
	{
		return selectionBounds;
	}
	
	public UndoStack getSelector()
	{
		return selector;
	}
}
