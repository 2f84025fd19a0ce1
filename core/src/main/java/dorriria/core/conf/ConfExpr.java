package dorriria.core.conf;

/**
 * A condition over a configuration, such as the conf attribute of a dependency. See
 * DorriRiaUtil.parseConfExpr for the syntax.
 */
public interface ConfExpr {

    /** Holds for every configuration. */
    ConfExpr TRUE = conf -> true;

    boolean evaluate(ConfMap conf);
}
