package dorriria.core.impl;

import dorriria.xml.CmnXml;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Immutable predicate telling which element keys are excluded, e.g. from the dependencies of a
 * dependency.
 */
public abstract class Exclude {

    /** Excludes nothing. */
    public static final Exclude NONE = new Rules(new Rule[0]);

    /** Excludes everything. */
    public static final Exclude ALL = new Exclude() {
        public boolean match(KeyE key) { return true; }
    };

    public abstract boolean match(KeyE key);

    /** Excludes the keys matched by any of the rules; no rules give NONE. */
    public static Exclude newExclude(Rule... rules) {
        return rules.length == 0 ? NONE : new Rules(rules);
    }

    /** The exclude elements of a meta file; none give NONE. */
    public static Exclude newExclude(List<CmnXml.Exclude> excludes) {
        Rule[] rules = new Rule[excludes.size()];
        for (int i = 0; i < rules.length; i++) {
            CmnXml.Exclude x = excludes.get(i);
            rules[i] = new Rule(x.org, x.name, x.tag, x.branch, x.revision);
        }
        return newExclude(rules);
    }

    /** Excludes only what both a and b exclude. */
    public static Exclude intersection(final Exclude a, final Exclude b) {
        if (a == ALL || b == NONE) return b;
        if (b == ALL || a == NONE) return a;
        return new Exclude() {
            public boolean match(KeyE key) { return a.match(key) && b.match(key); }
        };
    }

    private static class Rules extends Exclude {
        private final Rule[] rules;

        Rules(Rule[] rules) {
            this.rules = rules;
        }

        public boolean match(KeyE key) {
            for (Rule rule : rules) {
                if (rule.match(key)) return true;
            }
            return false;
        }
    }

    /**
     * Matches a key when each given regular expression matches the whole of its part of the key:
     * org, name, and the version's tag, branch and revision. A null expression matches anything.
     */
    public static class Rule {
        private final Pattern org, name, tag, branch, revision;

        public Rule(String org, String name, String tag, String branch, String revision) {
            this.org = compile(org);
            this.name = compile(name);
            this.tag = compile(tag);
            this.branch = compile(branch);
            this.revision = compile(revision);
        }

        private static Pattern compile(String regex) { return regex == null ? null : Pattern.compile(regex); }

        private static boolean matches(Pattern p, String s) { return p == null || (s != null && p.matcher(s).matches()); }

        boolean match(KeyE key) {
            Version v = key.version;
            return matches(org, key.org) && matches(name, key.name)
                    && matches(tag, v == null ? null : v.getTag())
                    && matches(branch, v == null ? null : v.getBranch())
                    && matches(revision, v == null ? null : v.getRevision());
        }
    }
}
