package dorriria.options;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Fills an options object (see OptionsUtil) from option name/value strings. Values are converted
 * to the field types: String, boolean ("true" or "false"), enums by constant name, arrays split at
 * the path separator, and any other type (File) through its String constructor. Problems are
 * collected and reported by verify.
 */
public class OptionsBuilder {

    private final Object optionsObj;
    private final Set<String> setOptions = new LinkedHashSet<String>();
    private final List<String> errors = new ArrayList<String>();

    public OptionsBuilder(Object optionsObj) {
        this.optionsObj = optionsObj;
    }

    public Object getOptionsObj() {
        return optionsObj;
    }

    /**
     * Sets the options of the map that are not set yet, so an earlier merge takes precedence over
     * a later one.
     */
    public void merge(Map<String, String> options) {
        for (Map.Entry<String, String> e : options.entrySet()) {
            Field f = field(e.getKey());
            if (f != null && !setOptions.contains(OptionsUtil.optionName(f)) && assign(f, e.getValue())) {
                setOptions.add(OptionsUtil.optionName(f));
            }
        }
    }

    /**
     * Sets the option unless it was set by a merge; it still does not count as set.
     */
    public void mergeDefault(String name, String value) {
        Field f = field(name);
        if (f != null && !setOptions.contains(OptionsUtil.optionName(f))) assign(f, value);
    }

    public void addError(String error) {
        errors.add(error);
    }

    /** The option names set by merges. */
    public Set<String> getSetOptions() {
        return setOptions;
    }

    /**
     * Null if there are no problems. Otherwise the problems are printed to System.err, and the
     * result renders them as a string.
     */
    public Callable<String> verify() {
        if (errors.isEmpty()) return null;
        StringBuilder r = new StringBuilder("Invalid options:");
        for (String error : errors) r.append("\n  ").append(error);
        final String report = r.toString();
        System.err.println(report);
        return new Callable<String>() {
            public String call() {
                return report;
            }
        };
    }

    private Field field(String name) {
        Field f = OptionsUtil.findField(optionsObj.getClass(), name);
        if (f == null) errors.add("Unknown option: " + name);
        return f;
    }

    private boolean assign(Field f, String value) {
        try {
            f.set(optionsObj, convert(f.getType(), value));
            return true;
        } catch (Exception e) {
            Class<?> type = f.getType();
            errors.add("Bad value for " + OptionsUtil.optionName(f) + ": '" + value + "'"
                    + (type.isEnum() ? ", expected one of " + Arrays.toString(type.getEnumConstants()) : ""));
            return false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Class<?> t, String value) throws Exception {
        if (t == String.class) return value;
        if (t == boolean.class || t == Boolean.class) {
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(value);
            }
            return Boolean.valueOf(value);
        }
        if (t.isEnum()) return Enum.valueOf((Class) t, value);
        if (t.isArray()) {
            String[] parts = value.split(File.pathSeparator);
            Object r = Array.newInstance(t.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; i++) Array.set(r, i, convert(t.getComponentType(), parts[i]));
            return r;
        }
        return t.getConstructor(String.class).newInstance(value);
    }
}
