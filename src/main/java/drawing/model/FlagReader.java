/*
 * Looks up a boolean flag by string key, given a default value.
 */
package drawing.model;

public interface FlagReader {
    boolean getFlag(String key, boolean defaultValue);
}
