package dorriria.core.impl;

import dorriria.core.conf.ConfMap;

/**
 * The configuration part of an element C key; equal configurations give equal keys.
 */
public class ConfKey {

    /** No configuration selected beyond the element's defaults. */
    public static final ConfKey DEFAULT = new ConfKey(ConfMap.EMPTY);

    public final ConfMap conf;

    public ConfKey(ConfMap conf) {
        this.conf = conf;
    }

    /** Parses confs as DorriRiaUtil.parseConfMap does. */
    public ConfKey(String confs) {
        this(DorriRiaUtil.parseConfMap(confs));
    }

    @Override
    public int hashCode() { return conf.hashCode(); }

    @Override
    public boolean equals(Object obj) { return obj instanceof ConfKey && conf.equals(((ConfKey) obj).conf); }

    @Override
    public String toString() { return conf.toString(); }
}
