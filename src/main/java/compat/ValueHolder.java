/*
 * Holds one object, fixed at construction and returned by getValue.
 */
package compat;

public class ValueHolder {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
