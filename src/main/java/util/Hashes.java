package util;

import java.util.Arrays;

/**
 * Hash of several values together, for hashCode methods.
 */
public abstract class Hashes {

    public static int hash(Object... values) {
        // Order counts, and null values are allowed.
        return Arrays.hashCode(values);
    }
}
