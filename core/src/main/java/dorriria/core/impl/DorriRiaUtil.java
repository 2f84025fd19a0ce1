package dorriria.core.impl;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.xml.CmnXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing of configuration lists, expressions and mappings, and conversions from meta file values.
 *
 * <p>A configuration list names configurations separated by commas or white space.
 *
 * <p>A configuration expression holds for a configuration: a name holds when the configuration
 * contains it, "*" always holds, "!e" negates, "a&amp;b" needs both, "a|b" and "a,b" need either,
 * and parentheses group. An absent or blank expression always holds.
 *
 * <p>A mapping is a list of rules separated by ";". A rule "expr->names" adds the names when the
 * expression holds for the input configuration, where an empty expression always holds and the
 * name "*" stands for all input configurations; so "->*" passes the input through. A rule
 * without "->" keeps those of its names the input contains.
 */
public class DorriRiaUtil {

    private DorriRiaUtil() {
    }

    private static List<String> names(String list) {
        List<String> r = new ArrayList<String>();
        for (String name : list.trim().split("[\\s,]+")) {
            if (!name.isEmpty()) r.add(name);
        }
        return r;
    }

    /** Null or blank gives ConfMap.EMPTY. */
    public static ConfMap parseConfMap(String list) {
        if (list == null) return ConfMap.EMPTY;
        ConfMap.Builder b = new ConfMap.Builder();
        for (String name : names(list)) b.add(name);
        return b.build();
    }

    public static ConfExpr parseConfExpr(String expr) throws DorriRiaException {
        if (expr == null || expr.trim().isEmpty()) return ConfExpr.TRUE;
        ExprParser p = new ExprParser(expr);
        ConfExpr r = p.or();
        if (p.peek() != 0) throw p.problem();
        return r;
    }

    public static boolean evaluateExpr(String expr, ConfMap conf) throws DorriRiaException {
        return parseConfExpr(expr).evaluate(conf);
    }

    /** Recursive descent over the expression syntax described above. */
    private static class ExprParser {
        private final String s;
        private int pos = 0;

        ExprParser(String s) {
            this.s = s;
        }

        /** The next character after white space, 0 at the end. */
        char peek() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        boolean eat(char c) {
            if (peek() != c) return false;
            pos++;
            return true;
        }

        DorriRiaException problem() {
            return DorriRiaException.newConfProblem("Bad configuration expression at " + pos + ": " + s);
        }

        ConfExpr or() throws DorriRiaException {
            ConfExpr r = and();
            while (eat('|') || eat(',')) {
                final ConfExpr a = r, b = and();
                r = conf -> a.evaluate(conf) || b.evaluate(conf);
            }
            return r;
        }

        ConfExpr and() throws DorriRiaException {
            ConfExpr r = not();
            while (eat('&')) {
                final ConfExpr a = r, b = not();
                r = conf -> a.evaluate(conf) && b.evaluate(conf);
            }
            return r;
        }

        ConfExpr not() throws DorriRiaException {
            if (eat('!')) {
                final ConfExpr a = not();
                return conf -> !a.evaluate(conf);
            }
            if (eat('(')) {
                ConfExpr r = or();
                if (!eat(')')) throw problem();
                return r;
            }
            int start = pos;
            while (pos < s.length() && "|,&!() \t\r\n".indexOf(s.charAt(pos)) < 0) pos++;
            if (pos == start) throw problem();
            final String name = s.substring(start, pos);
            if ("*".equals(name)) return ConfExpr.TRUE;
            return conf -> conf.asCollection().contains(name);
        }
    }

    /** A null mapping gives ConfMapping.EMPTY. */
    public static ConfMapping parseMapping(String mapping) throws DorriRiaException {
        return parseMapping(mapping, ConfMapping.EMPTY);
    }

    public static ConfMapping parseMapping(String mapping, ConfMapping dflt) throws DorriRiaException {
        if (mapping == null) return dflt;
        final List<ConfExpr> conds = new ArrayList<ConfExpr>();
        final List<List<String>> targets = new ArrayList<List<String>>();
        for (String rule : mapping.split(";")) {
            int arrow = rule.indexOf("->");
            if (arrow < 0) {
                for (String name : names(rule)) {
                    conds.add(parseConfExpr(name));
                    targets.add(List.of(name));
                }
            } else {
                conds.add(parseConfExpr(rule.substring(0, arrow)));
                targets.add(names(rule.substring(arrow + 2)));
            }
        }
        return conf -> {
            ConfMap.Builder b = new ConfMap.Builder();
            for (int i = 0; i < conds.size(); i++) {
                if (!conds.get(i).evaluate(conf)) continue;
                for (String name : targets.get(i)) {
                    if ("*".equals(name)) b.addAll(conf);
                    else b.add(name);
                }
            }
            return b.build();
        };
    }

    /** A null mapping maps to ConfMap.EMPTY. */
    public static ConfMap evaluateMapping(String mapping, ConfMap conf) throws DorriRiaException {
        return parseMapping(mapping, ConfMapping.EMPTY).evaluate(conf);
    }

    /** The mapping that gives confs whatever its input. */
    public static ConfMapping newMapping(final ConfMap confs) {
        return conf -> confs;
    }

    /**
     * A tag gives a tag version, otherwise a given branch and/or revision gives a revision version
     * with the other part left for withDefault; nothing given gives null.
     */
    public static Version asVersion(CmnXml.Versioned xml) {
        if (xml.tag != null) return Version.newTag(xml.tag);
        if (xml.branch == null && xml.revision == null) return null;
        return Version.newRevision(xml.branch, xml.revision);
    }

    /** As asVersion(xml), with unspecified parts taken from dflt. */
    public static Version asVersion(CmnXml.Versioned xml, Version dflt) {
        Version v = asVersion(xml);
        return v == null ? dflt : v.withDefault(dflt);
    }

    /** A null name gives dflt; an unknown name is a configuration problem. */
    public static Scope getScope(String name, Scope dflt) throws DorriRiaException {
        if (name == null) return dflt;
        Scope r = Scope.get(name);
        if (r == null) throw DorriRiaException.newConfProblem("Unknown scope: " + name);
        return r;
    }

    /**
     * The type of the element whose meta file the project's meta directory holds, product before
     * module, or null when it holds neither.
     */
    public static ElementType getElementType(File projectDir) {
        File meta = new File(projectDir, "meta");
        if (new File(meta, MetaType.PRODUCT.name).exists()) return ElementType.product;
        if (new File(meta, MetaType.MODULE.name).exists()) return ElementType.module;
        return null;
    }

    /**
     * The values for name templates: "confs" (the configuration names joined by "+") and "version",
     * each null when absent.
     */
    public static Map<String, String> newNameTemplateModel(Version version, ConfMap confs) {
        Map<String, String> r = new HashMap<String, String>();
        r.put("confs", confs.isEmpty() ? null : confs.join());
        r.put("version", version == null ? null : version.toString());
        return r;
    }
}
