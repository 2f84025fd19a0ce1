package dorriria.util;

import java.util.Collection;

public class StringUtil {

    /**
     * Pads s with spaces on the right to the given width; a longer s is returned unchanged.
     */
    public static String rpad(int width, String s) {
        StringBuilder r = new StringBuilder(s);
        while (r.length() < width) r.append(' ');
        return r.toString();
    }

    public static String join(String separator, Collection<String> items) {
        return String.join(separator, items);
    }

    /** True for null and for "". */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
