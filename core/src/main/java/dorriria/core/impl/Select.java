package dorriria.core.impl;

/**
 * One element selected for a release run: where to take it from (null to guess), its key and
 * the artifact wanted (null for the first one).
 */
public class Select {

    public final String source;
    public final KeyC key;
    public final String artifact;

    public Select(String source, KeyC key, String artifact) {
        this.source = source;
        this.key = key;
        this.artifact = artifact;
    }

    @Override
    public String toString() {
        return key + " (source " + source + ", artifact " + artifact + ")";
    }
}
