package dorriria.core.conf;

import com.google.gson.Gson;
import dorriria.api.common.IConfiguration;
import dorriria.options.OptionsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Immutable set of configuration names, kept sorted so equal sets have equal string, JSON and
 * directory forms. A name "key=value" stands for that map entry, any other name for name=true.
 */
public class ConfMap implements IConfiguration, Iterable<String> {

    public static final ConfMap EMPTY = new ConfMap(new TreeSet<String>());

    private static final Gson GSON = new Gson();

    private final SortedSet<String> names;

    private ConfMap(SortedSet<String> names) {
        this.names = Collections.unmodifiableSortedSet(names);
    }

    /** Reads the JSON array written by asJson. */
    public static ConfMap fromJson(String json) {
        Builder b = new Builder();
        for (String name : GSON.fromJson(json, String[].class)) b.add(name);
        return b.build();
    }

    public String asJson() { return GSON.toJson(names); }

    public boolean isEmpty() { return names.isEmpty(); }

    public Iterator<String> iterator() { return names.iterator(); }

    public Collection<String> asCollection() { return names; }

    public Map<String, String> asMap() { return OptionsUtil.read(names.toArray(new String[0])); }

    /** The names joined by "+", or "[default]" for the empty set, which has no names. */
    public String asDirectoryName() { return isEmpty() ? "[default]" : join(); }

    /** "-" and the names joined by "+", or "" for the empty set. */
    public String asFileTrailingPart() { return isEmpty() ? "" : "-" + join(); }

    /** The names joined by "+". */
    public String join() { return String.join("+", names); }

    @Override
    public int hashCode() { return names.hashCode(); }

    @Override
    public boolean equals(Object obj) { return obj instanceof ConfMap && names.equals(((ConfMap) obj).names); }

    @Override
    public String toString() { return "[" + String.join(",", names) + "]"; }

    /**
     * Collects names; adding a name twice keeps one.
     */
    public static class Builder {
        private final SortedSet<String> names = new TreeSet<String>();

        public void add(String name) { names.add(name); }

        public void addAll(ConfMap confs) { names.addAll(confs.names); }

        public void removeAll(ConfMap confs) { names.removeAll(confs.names); }

        public ConfMap build() { return names.isEmpty() ? EMPTY : new ConfMap(new TreeSet<String>(names)); }
    }
}
