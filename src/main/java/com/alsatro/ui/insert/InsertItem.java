/*
 * Holds an insert-panel entry's text, layout and softly cached shape. isReady needs the shape
 * still in memory and a width other than NaN, and refreshPanel redraws only when the panel lays
 * out the item.
 */
package com.alsatro.ui.insert;

import android.text.StaticLayout;

import java.lang.ref.SoftReference;

import app.shape.BaseShape;

abstract class InsertItem {
  String fileName;
  String title;
  String description;
  boolean loaded = true;

  StaticLayout layout;
  float width = Float.NaN;

  SoftReference cached;

  InsertItem(BaseShape cachedVal) {
    cached = new SoftReference(cachedVal);
  }

  abstract boolean prepare(InsertObjectPanel panel);

  void setFileName(String fileName) {
    this.fileName = fileName;
  }

  boolean isReady() {
    return cached.get() != null && !Float.isNaN(width);
  }

  void refreshPanel(InsertObjectPanel panel) {
    if (panel.layoutItem(this)) {
      panel.invalidate();
    }
  }
}
