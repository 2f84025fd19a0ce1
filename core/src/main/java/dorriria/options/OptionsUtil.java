package dorriria.options;

import dorriria.util.CollectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Options are the public instance fields of an options object and its superclasses. Each option is
 * named by the dash-case form of its field name (noSkipping is "no-skipping"), and is given on the
 * command line as a "name=value" word. A bare "name" means "name=true", and "?" asks for the list
 * of options.
 */
public class OptionsUtil {

    static final String HELP = "?";

    public static Map<String, String> read(String[] args) {
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (String arg : args) {
            int i = arg.indexOf('=');
            if (i < 0) r.put(arg, "true");
            else r.put(arg.substring(0, i), arg.substring(i + 1));
        }
        return r;
    }

    public static boolean isPrintOptions(String[] args) {
        return Arrays.asList(args).contains(HELP);
    }

    /**
     * Lists every option with its type (the choices for an enum) and its default value.
     */
    public static String formatOptions(Class<?> optionsClass) {
        Object defaults;
        try {
            defaults = optionsClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new Error(e);
        }
        StringBuilder r = new StringBuilder("Options, given as name=value (a bare flag name means true):");
        for (Field f : displayOrder(optionsClass)) {
            Class<?> type = f.getType();
            String typeName = type.isEnum() ? Arrays.toString(type.getEnumConstants()) : type.getSimpleName();
            r.append("\n  ").append(optionName(f)).append("=<").append(typeName).append('>');
            Object dflt = get(f, defaults);
            if (dflt != null) r.append("  (default: ").append(format(dflt)).append(')');
        }
        return r.toString();
    }

    /**
     * One "name = value" line for each option the filter accepts, given its option name.
     */
    public static String formatOptionValues(Object options, CollectionUtil.Filter<String> filter) {
        List<String> lines = new ArrayList<String>();
        for (Field f : displayOrder(options.getClass())) {
            String name = optionName(f);
            if (filter.accept(name)) lines.add(name + " = " + format(get(f, options)));
        }
        return String.join("\n", lines);
    }

    /**
     * The option's value, boxed (a boolean option gives Boolean.TRUE or Boolean.FALSE).
     */
    public static Object getValue(Object options, String optionName) {
        return get(findField(options.getClass(), optionName), options);
    }

    /** The dash-case form of the field name: outputLibrary gives "output-library". */
    static String optionName(Field f) {
        return f.getName().replaceAll("([A-Z])", "-$1").toLowerCase();
    }

    /**
     * The option field with that option name or field name, or null.
     */
    static Field findField(Class<?> optionsClass, String name) {
        for (Field f : fields(optionsClass)) {
            if (optionName(f).equals(name) || f.getName().equals(name)) return f;
        }
        return null;
    }

    /** The option fields, the class's own first, then those of each superclass. */
    private static List<Field> fields(Class<?> optionsClass) {
        List<Field> r = new ArrayList<Field>();
        for (Class<?> c = optionsClass; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isFinal(m)) r.add(f);
            }
        }
        return r;
    }

    /** The option fields in the order of the class's DisplayOrder annotation. */
    private static List<Field> displayOrder(Class<?> optionsClass) {
        List<Field> rest = fields(optionsClass);
        List<Field> listed = new ArrayList<Field>();
        int restAt = 0;
        for (String name : optionsClass.getAnnotation(DisplayOrder.class).value()) {
            if (name.isEmpty()) restAt = listed.size();
            else listed.add(findField(optionsClass, name));
        }
        rest.removeAll(listed);
        listed.addAll(restAt, rest);
        return listed;
    }

    private static Object get(Field f, Object options) {
        try {
            return f.get(options);
        } catch (IllegalAccessException e) {
            throw new Error(e);
        }
    }

    private static String format(Object value) {
        return value != null && value.getClass().isArray() ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }
}
