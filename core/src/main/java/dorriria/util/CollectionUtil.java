package dorriria.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class CollectionUtil {

    public static final List EMPTY_LIST = Collections.EMPTY_LIST;

    public static final Set EMPTY_SET = Collections.EMPTY_SET;

    public interface Filter<T> {
        boolean accept(T t);
    }

    /** An insertion-ordered set of the items. */
    @SafeVarargs
    public static <T> Set<T> newSet(T... items) {
        return new LinkedHashSet<T>(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * Keys and values alternate: key1, value1, key2, value2, ... The map keeps that order.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keysAndValues) {
        Map<K, V> r = new LinkedHashMap<K, V>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return r;
    }

    public static <T> List<T> singletonList(T item) {
        return Collections.singletonList(item);
    }

    /**
     * Yields every item of first, then every item of second, without removing duplicates. Both are
     * read lazily, on each iteration.
     */
    public static <T> Iterable<T> concat(final Iterable<T> first, final Iterable<T> second) {
        return () -> Stream.concat(
                StreamSupport.stream(first.spliterator(), false),
                StreamSupport.stream(second.spliterator(), false)).iterator();
    }
}
