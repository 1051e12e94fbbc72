/*
 * Receives a float scale through its single setter.
 */
package drawing.model;

public interface ResourceProvider {
    void setScale(float scale);
}
