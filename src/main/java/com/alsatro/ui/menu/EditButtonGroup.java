/*
 * A layout that routes touches to the child whose centre is nearest the touch-down point, within
 * three base sizes. Children are indexed by centre in a spatial hash. A child that has no width
 * yet waits in pending until the next onLayout registers it. On ACTION_DOWN the group intercepts
 * when a child is close enough and passes the gesture's events to that child's dispatchTouchEvent.
 * setup must run before views are added, removed or counted, because those calls use the index.
 */
package com.alsatro.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import com.alsatro.Workspace;

import geometry.CrashLog;

import spatial.SpatialHashSystem;

public class EditButtonGroup extends RelativeLayout {
  private SpatialHashSystem.SpatialHash index;
  /**
   * Views added before they had a width; the next onLayout registers them and then empties this
   * list.
   */
  private LinkedList pending = new LinkedList();
  private View activeView = null;
  private static boolean debug = false;

  private float centerX(View view) {
    return view.getX() + view.getWidth() / 2f;
  }

  private float centerY(View view) {
    return view.getY() + view.getHeight() / 2f;
  }

  private boolean register(View view) {
    // An unmeasured view (width 0) is not indexed; the caller queues it or logs the failure.
    if (view.getWidth() < 1) {
      return false;
    }

    SpatialHashSystem.Point2 point = new SpatialHashSystem.Point2(centerX(view), centerY(view));
    index.addToCell(point, view);
    return true;
  }

  private void unregister(View view) {
    if (!index.getCellMap().containsKey(view)) {
      return;
    }

    // For each view, the cell map holds the cell points it was added to. The view is removed from
    // each cell that still exists, and then its own entry is removed.
    Collection cellList = (Collection) index.getCellMap().get(view);
    Iterator iterator = cellList.iterator();
    while(iterator.hasNext()) {
      SpatialHashSystem.Point2 point = (SpatialHashSystem.Point2) iterator.next();
      if (index.get(point) == null) {
        continue;
      }

      ((Collection) index.get(point)).remove(view);
    }

    index.getCellMap().remove(view);
  }

  public boolean hasViews() {
    return !index.getCellMap().isEmpty() || !pending.isEmpty();
  }

  void clearActive() {
    activeView = null;
  }

  void updateView(View view) {
    if (!index.getCellMap().containsKey(view)) {
      return;
    }

    unregister(view);
    if (!register(view)) {
      CrashLog.logStack(getClass().getSimpleName(), "view updated failed");
    }
  }

  public EditButtonGroup(Context context, AttributeSet attributeset) {
    super(context, attributeset);
  }

  public void addView(View view) {
    if (index.getCellMap().containsKey(view)) {
      return;
    }

    if (pending.contains(view)) {
      return;
    }

    // A view that already has a parent is ignored, since the RelativeLayout addView call would
    // reject it.
    if (view.getParent() != null) {
      return;
    }

    super.addView(view);
    requestLayout();

    if (!register(view)) {
      pending.add(view);
    }
  }

  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (index == null) {
      return false;
    }

    // We only need down event to find active view
    if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    }

    // Find touch point
    float x = event.getX();
    float y = event.getY();
    SpatialHashSystem.Point2 point = new SpatialHashSystem.Point2(x, y);
    // The search radius and the starting best distance are both three base sizes, the same as the
    // hash cell size set in setup.
    double maxRadius = 3 * Workspace.getBaseSize();
    double activeDist = maxRadius;

    Collection nearViews = index.queryRadius(point, (float) maxRadius);
    // Reset on every touch-down, so a down with no nearby view leaves onTouchEvent forwarding
    // nothing.
    activeView = null;

    if (debug) {
      Log.d(getClass().getSimpleName(), "touch " + x + " " + y + " views: " + nearViews.size());
    }

    Iterator iterator = nearViews.iterator();
    while(iterator.hasNext()) {
      View view = (View) iterator.next();
      float vx = centerX(view);
      float vy = centerY(view);

      if (debug) {
        Log.d(getClass().getSimpleName(), "vx " + vx + " " +  vy);
      }

      double newDist = Math.hypot(vx - x, vy - y);
      // Using <= means the last of several equally distant views wins, and a view exactly at
      // maxRadius can still win.
      if (newDist <= activeDist) {
        activeDist = newDist;
        activeView = view;
      }
    }

    if (activeView != null) {
      if (debug) {
        Log.d(getClass().getSimpleName(), "new active");
      }

      return true;
    }

    if (debug) {
      Log.d(getClass().getSimpleName(), "can't find active");
    }

    return false;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    Iterator iterator = pending.iterator();
    while (iterator.hasNext()) {
      View view = (View) iterator.next();

      if (register(view)) {
        continue;
      }

      CrashLog.logStack(getClass().getSimpleName(), "view registered failed");
    }

    // Also cleared for views whose registration failed. Those are then in neither list, so
    // addView, updateView and removeView all ignore them.
    pending.clear();
  }

  public boolean onTouchEvent(MotionEvent motionEvent) {
    // forward touch events to active view
    if (activeView != null) {
      return activeView.dispatchTouchEvent(motionEvent);
    }

    return false;
  }

  public void removeView(View view) {
    if (!index.getCellMap().containsKey(view)) {
      return;
    }

    unregister(view);
    super.removeView(view);
  }

  public void setup(float maxViewSize) {
    // Creates the index that every add, remove and lookup needs; calling it again drops all
    // registrations.
    index = new SpatialHashSystem.SpatialHash(3 * Workspace.getBaseSize());
  }
}
