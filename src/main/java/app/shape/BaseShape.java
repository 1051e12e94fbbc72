/*
 * Provides the shared base for shapes: bounds cached lazily from the control points, a style, a
 * parent link through container, per-class instance numbering and a ReentrantReadWriteLock.
 * getBounds recomputes the bounds under the read lock only when clearBounds has emptied the cache.
 * The parent chain, followed through getParent, drives getRoot, getAncestors, isDescendantOf,
 * findChildOf and findContainerSegment. Callers pair lockRead with unlockRead and lockWrite with
 * unlockWrite, and lockAll takes several shapes' locks together without holding a partial set
 * while it waits.
 */
package app.shape;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import app.shape2.SimpleComposite;
import app.snap3.Connectable;
import geometry.CrashLog;
import geometry.GeometryUtil;
import geometry.ShapeGroupUtil;
import geometry.TransformMatrix;
import geom.Bounds;
import svg.SvgWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of all shapes: cached bounds, style, link to the container, per-class
 * instance numbering and a read/write lock.
 */
public abstract class BaseShape {
	private static final String TAG = "BaseShape";
	
	// per-class instance counters, used to number the shapes of each class
	private static HashMap instanceCounts = new HashMap();
	public static void clearCounts() {
		// After a reset, numbering for every class starts again from 0, so describe names can
		// repeat.
		instanceCounts.clear();
	}

	public ShapeContainer container;
	/**
	 * A null value means stale; getBounds rebuilds it on demand.
	 */
	private Rect bounds = null;
	protected StrokeStyle style = new StrokeStyle();
	/**
	 * Integer.MIN_VALUE marks a shape that is not indexed, as isIndexed checks.
	 */
	int index = Integer.MIN_VALUE;
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Milliseconds from SystemClock.elapsedRealtime, set by touch.
	 */
	private long lastUpdate = 0;
	protected int instanceNumber = 0;
	private static boolean debug = false;
	
	
	protected BaseShape() {
		Class clazz = this.getClass();
		// The first instance of a class keeps number 0 and stores 1; the second gets 1 and stores
		// 2, giving 0, 1, 2 and so on.
		Integer nextID = (Integer) instanceCounts.get(clazz);
		if(nextID == null)
			instanceCounts.put(clazz, 1);
		else {
			instanceCounts.put(clazz, nextID + 1);
			instanceNumber = nextID;
		}
		touch();
	}
	
	public static Collection flatten(BaseShape shape) {
		// Pre-order list: the shape, then each child's flattened list in getChildren2 order; a
		// non-container yields only itself.
		ArrayList shapes = new ArrayList();
		shapes.add(shape);
		if(!(shape instanceof ShapeContainer)) return shapes;
		for(BaseShape child : (Collection<BaseShape>) ((ShapeContainer)shape).getChildren2()) {
			shapes.addAll(flatten(child));
		}
		return shapes;
	}
	
	private void unionBounds(Vec2 ... allPoints) {
		if(allPoints == null) return;
		bounds = ShapeGroupUtil.expandRectToPoints(bounds, allPoints);
	}
	
	public abstract void setSize(float width);
	 
	
	public BaseShape getRoot() {
		BaseShape item = this;
		while(item.getParent() != null) {
			item = item.getParent();
		}
		return item;
	}
	
	/**
	 * @param wait whether to block until the read lock is available
	 * @return whether lock was obtained
	 */
	public boolean lockRead(boolean wait) {
		if(wait) {
			// With wait set, this blocks and always returns true; otherwise it returns false at
			// once when the lock is busy, and the caller must call unlockRead only after a true
			// result.
			lock.readLock().lock();
			if(debug) Log.d(TAG + "Lock", "lock read" + this);
			return true;
		} else {
			boolean locked = lock.readLock().tryLock();
			if(locked && debug) Log.d(TAG + "Lock", "lock read " + this);
			return locked;
		}
	}
	
	/**
	 * Blocks until the write lock is obtained, retrying every 100 ms.
	 */
	public void lockWrite() {
		// A ReentrantReadWriteLock cannot upgrade a read hold to a write hold, so callers must not
		// hold this shape's read lock here; the check only logs.
		if(lock.getReadHoldCount() > 0) {
			CrashLog.logStack(TAG + "Lock", "fails to upgrade from read lock");
		}
		if(debug && lock.writeLock().isHeldByCurrentThread()) {
			CrashLog.logStack(TAG + "Lock", "already lock write");
		}
	
		boolean obtained = false;
		do { 
			try {
				// An interrupt is printed and the attempt repeats, so this method returns only
				// once the write lock is held.
				obtained = lock.writeLock().tryLock(100, TimeUnit.MILLISECONDS);
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
			if(!obtained && debug) {
        	CrashLog.logStack(TAG + "Lock", "taking a while to obtain lock");
			}
        } while(!obtained );
		if(debug) Log.d(TAG + "Lock", "lock write " + this);

	}

	public void unlockRead() {
		lock.readLock().unlock();
		if(debug) Log.d(TAG + "Lock", "unlock read " + this);
	}

	/** Releases the write lock if the current thread holds it. */
	public void unlockWrite() {
		// The ownership check makes a call without a held write lock a no-op instead of an
		// IllegalMonitorStateException; unlockRead has no such guard.
		if(lock.writeLock().isHeldByCurrentThread()) {
			lock.writeLock().unlock();
			if(debug) Log.d(TAG + "Lock", "unlock write " + this);
		}
	}

	/**
	 * Locks all given shapes; when one lock can't be taken, releases the ones
	 * already taken, sleeps briefly and starts over.
	 */
	public static void lockAll(boolean write, BaseShape... shapes) {
		HashSet<BaseShape> locked = new HashSet<BaseShape>();
		boolean success = false;
		while(!success) {
			locked.clear();
			success = true;
			for(BaseShape s : shapes) {
				if(s == null) continue;
				
				ReentrantReadWriteLock lock = s.lock;
				// Only tryLock is used, so no thread waits while holding part of the set; null
				// shapes are skipped.
				boolean success2 = write? lock.writeLock().tryLock() : lock.readLock().tryLock();
				if(!success2) {
					success = false;
					break;
				}
				else {
					locked.add(s);
				}
			}
			
			if(!success) {
				for(BaseShape s : locked) {
					if(s == null) continue;
					ReentrantReadWriteLock lock = s.lock;
					if(write) {
						lock.writeLock().unlock();
					} else {
						lock.readLock().unlock();
					}			
				}
				try {
					// A random pause of 0 to 9 ms before retrying lowers the chance that two
					// threads keep colliding on the same order.
					Thread.sleep((long)(Math.random() * 10));
				} catch(InterruptedException ex) {
				}
			}
		}
		
		if(debug) {
			for (BaseShape item : locked) {
				Log.d(TAG + "Lock", "multilock " + (write? "write " : "read ") + item);
			}
		}
	}
	
	public abstract void draw(Canvas destination, Paint brush, int mediumIndex);
	
	public Collection getChildren() {return Collections.emptyList();}
	public boolean isIndexed() {
		return getIndex() != Integer.MIN_VALUE;
	}
	

	public void applyTransform(TransformMatrix tr) {
		// Subclasses that override this call super so the change time is still updated.
		touch();
	}
	public void translate(float x, float y) {
		TransformMatrix t = new TransformMatrix();
		t.setTranslation(x, y);
		// translate and both rotate methods go through applyTransform, so subclass overrides see
		// every change.
		applyTransform(t);
	}
	public void rotate(float degrees) {
		TransformMatrix t = new TransformMatrix();
		t.setRotation(degrees);
		applyTransform(t);
	}
	public void rotate(float degrees, float px, float py) {
		TransformMatrix t = new TransformMatrix();
		t.setRotationAround(degrees, px, py);
		applyTransform(t);
	}
	/**
	 * Sets the bounds to the given rectangle mapped through the matrix and rounded.
	 */
	public void fitBounds(RectF tmpRect, TransformMatrix mapping) {
		if(tmpRect == null) return;
		RectF mappedRect = new RectF();
		mapping.mapRectTo(mappedRect, tmpRect);
		bounds = new Rect();
		
		// RectF.round rounds each edge to the nearest integer: a mapped rect (0.4, 1.6, 9.5, 20.2)
		// becomes Rect(0, 2, 10, 20).
		mappedRect.round(bounds);
	}
	protected void unionRects(Rect... allBounds) {
		if(allBounds == null) return;
		bounds = ShapeGroupUtil.unionRects(bounds, allBounds);
	}
	
	public Rect getBounds() {
		if(bounds == null) recomputeBounds();
		return bounds;
	}
	 
	public void recomputeBounds() {
		lockRead(true);
		// Clearing first makes the new bounds cover only the current control points rather than
		// growing the old rectangle.
		clearBounds();
		unionBounds(getControlPoints());
		unlockRead();
	}
	public abstract Vec2[] getControlPoints();
	public abstract List getPoints();
	
	public StrokeStyle getStyle() {
		return style;
	}

	public void setStyle(StrokeStyle style) {
		// Stores a new StrokeStyle built from the argument, while getStyle hands out the stored
		// one.
		this.style = new StrokeStyle(style);
	}
	
	public Connectable getLabel() {return null;}
	
	/**
	 * @return whether the point lies in any of the triangles of this shape, within the margin
	 */
	public boolean containsPoint(Vec2 point, float margin) {
		List triangles = getPoints();
		// A null list is logged and treated as not containing the point; an empty list also gives
		// false.
		if(triangles == null) {
			CrashLog.logStack(TAG, "empty polygon");
		} else {
			for(PointList triangle : (List<PointList>) triangles) {
				// Each triangle's points are passed in reverse index order, 2, 1, 0.
				if(GeometryUtil.isPointInTriangle(triangle.getPoint(2), triangle.getPoint(1), triangle.getPoint(0), point, margin)) {
					return true;
				}
			}
		}
		return false;
	}
	public abstract Vec2 nearestPoint(Vec2 innerCoordinates, float margin);
	
	/** Records the time of the latest change. */
	public void touch() {
		lastUpdate = SystemClock.elapsedRealtime();
	}
	
	protected void clearBounds() {
		bounds = null;
	}
	public long getLastUpdate() {
		return lastUpdate ;
	}
	
	/**
	 * @return the nearest SimpleComposite among this shape and its ancestors, or null
	 */
	public SimpleComposite findContainerSegment() {
		BaseShape container = this;
		while(container != null) {
			if(container instanceof SimpleComposite) return (SimpleComposite) container;
			container = container.getParent();
		}
		return null;
	}
	/**
	 * @return this shape followed by its ancestors up to the root
	 */
	public Collection getAncestors() {
		ArrayList all = new ArrayList();
		BaseShape root = this;
		while(root != null) {
			all.add(root);
			root = root.getParent();
		}
		return all;
	}
	
	public abstract SvgWriter.SvgNode toSvgElement(SvgWriter.RenderOptions options);
 
	public int getIndex() {
		return index;
	}
	
	public  void setIndex(int i) {
		index = i;
	}

	@Override
	public  boolean equals(Object o2) {
		if(o2 == this) return true;
		// Object.equals is an identity test too, so equality here is always identity.
		return super.equals(o2);
	}

	public boolean isDescendantOf(BaseShape p) {
		BaseShape root = this;
		// Returns true when p is this shape; when p is null or not an ancestor, the walk reaches a
		// null parent and returns false.
		while(root != p) {
			root = root.getParent();
			if(root == null) {
				return false;
			}
		}
		return true;
	}
	
	protected void applyHighlight(Paint p) {
		p.setStyle(Paint.Style.STROKE);
		// For example, a hashCode of 1000 gives red 20 and green 14 + 50 = 64, with alpha 100 and
		// blue 255.
		p.setARGB(100, Math.round(hashCode() % 70), Math.round(hashCode() / 70 % 140) + 50, 255);
		p.setStrokeWidth(p.getStrokeWidth() + 8);
		p.setMaskFilter(new BlurMaskFilter(12, BlurMaskFilter.Blur.OUTER));
	}
	
	/**
	 * Returns the copy of this shape recorded in alreadyCopied, or makes one and records it.
	 */
	public BaseShape copy(HashMap alreadyCopied) {
		// A shape reached more than once through the same map is copied only once, so shared
		// children stay shared in the copy.
		if(alreadyCopied.containsKey(this)) return (BaseShape) alreadyCopied.get(this);
		BaseShape newShape = copyShape();
		alreadyCopied.put(this, newShape);
		return newShape;
	}
	public abstract BaseShape copyShape();
	
	public BaseShape getParent() {
		// A container that is not a BaseShape ends the parent chain here.
		return container instanceof BaseShape? (BaseShape) container : null;
	}

	/**
	 * @return the ancestor (or this) whose parent is owner
	 */
	public BaseShape findChildOf(BaseShape owner) {
		BaseShape p = this;
		while(p.getParent() != owner) {
			p = p.getParent();
			// When owner is not an ancestor, the walk runs past the root, the problem is logged,
			// and null is returned.
			if(p == null) {
				CrashLog.logStack(TAG, "can't find container");
				break;
			}
		}
		return p;
	}
	
	public void setContainer(BaseShape page) {
		if(page == null) container = null;
		else {
			// Making a shape its own container is ignored, and a page that is not a ShapeContainer
			// leaves container unchanged.
			if(page == this) return;
			if(page instanceof ShapeContainer) container = (ShapeContainer) page;
		}
	}
	 
	
	public String describe() {
		// For example, the third ArcShape made since clearCounts is described as "ArcShape_2".
		return getClass().getSimpleName() + "_" + instanceNumber;
	}
	@Override
	public String toString() {
		return describe();
	}
	
	public Bounds toBoundsInfo() {
		// Reads the cached field directly, without the recompute that getBounds does.
		return new Bounds(bounds);
	}
}
