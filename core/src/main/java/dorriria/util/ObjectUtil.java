package dorriria.util;

import java.util.Objects;

/**
 * Null-safe equality and hashing: two nulls are equal, and null hashes to 0.
 */
public class ObjectUtil {

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hashOf(Object o) {
        return Objects.hashCode(o);
    }
}
