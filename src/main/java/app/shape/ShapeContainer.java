package app.shape;

import app.shape2.ShapeState;

import java.util.Collection;

/**
 * interface for shapes that can contain other shapes
 */
public interface ShapeContainer {

  Collection getChildren2();

  boolean addShape(BaseShape sub);

  ShapeState getBounds2();

  boolean removeShape(BaseShape sub);

}
