package dorriria.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map with prototypes. get looks at the own entries first, then asks each prototype, in the order
 * they were added, which in turn ask their own prototypes. put only changes the own entries.
 */
public class PObject<T> {

    private final Map<String, T> entries = new HashMap<String, T>();
    private final List<PObject<T>> prototypes = new ArrayList<PObject<T>>();

    public T get(String key) {
        T value = entries.get(key);
        for (int i = 0; value == null && i < prototypes.size(); i++) {
            value = prototypes.get(i).get(key);
        }
        return value;
    }

    public void put(String key, T value) {
        entries.put(key, value);
    }

    /** Adds the prototypes after those added before. */
    public void addPrototypes(PObject<T>[] prototypes) {
        this.prototypes.addAll(Arrays.asList(prototypes));
    }
}
