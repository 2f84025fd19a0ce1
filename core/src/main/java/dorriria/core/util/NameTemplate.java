package dorriria.core.util;

import dorriria.base.DorriRiaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A file name template: literal text with optional parts "{prefix|name}", which stand for prefix
 * plus the model's value of name, or for nothing when that value is null or empty. "{name}" is
 * "{|name}". For example "core{-|version}.jar" gives "core-1.0.jar" or "core.jar".
 */
public class NameTemplate {

    private final String template;

    /** Each part is {literal, null} or {prefix, name}. */
    private final List<String[]> parts;

    private NameTemplate(String template, List<String[]> parts) {
        this.template = template;
        this.parts = parts;
    }

    public static NameTemplate parse(String template) throws DorriRiaException {
        List<String[]> parts = new ArrayList<String[]>();
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            if (open < 0) open = template.length();
            if (open > i) parts.add(new String[] { template.substring(i, open), null });
            if (open == template.length()) break;
            int close = template.indexOf('}', open);
            if (close < 0) throw DorriRiaException.newConfProblem("Unclosed '{' in name template: " + template);
            String part = template.substring(open + 1, close);
            int bar = part.indexOf('|');
            parts.add(new String[] { bar < 0 ? "" : part.substring(0, bar), part.substring(bar + 1) });
            i = close + 1;
        }
        return new NameTemplate(template, parts);
    }

    /**
     * Fills in the model's values. Every name in the template must be a key of the model.
     */
    public String apply(Map<String, String> model) throws DorriRiaException {
        StringBuilder r = new StringBuilder();
        for (String[] part : parts) {
            if (part[1] == null) {
                r.append(part[0]);
            } else if (!model.containsKey(part[1])) {
                throw DorriRiaException.newConfProblem("Unknown name '" + part[1] + "' in name template: " + template);
            } else {
                String value = model.get(part[1]);
                if (value != null && !value.isEmpty()) r.append(part[0]).append(value);
            }
        }
        return r.toString();
    }
}
