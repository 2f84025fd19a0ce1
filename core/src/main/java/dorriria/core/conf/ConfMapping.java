package dorriria.core.conf;

/**
 * Turns the configuration of a using element into the configuration of what it uses. See
 * DorriRiaUtil.parseMapping for the syntax.
 */
public interface ConfMapping {

    /** Maps every configuration to ConfMap.EMPTY. */
    ConfMapping EMPTY = conf -> ConfMap.EMPTY;

    ConfMap evaluate(ConfMap conf);
}
