package dorriria.base;

import java.util.List;

/**
 * A failure of a known kind. Instances come only from the factories, one per kind, and record the
 * Backtrace frames current at their creation.
 */
public class DorriRiaException extends Exception {

    static final String INTERNAL_ERROR = "Internal error";

    /** The kind of problem, e.g. "Configuration problem"; it heads the error report. */
    final String kind;

    final List<String> backtrace = Backtrace.snapshot();

    private DorriRiaException(String kind, String message, Throwable cause) {
        super(message, cause);
        this.kind = kind;
    }

    public static DorriRiaException newConfProblem(String message) {
        return new DorriRiaException("Configuration problem", message, null);
    }

    public static DorriRiaException newBadRequest(String message) {
        return new DorriRiaException("Bad request", message, null);
    }

    public static DorriRiaException newRepoIssue(String message, Throwable cause) {
        return new DorriRiaException("Repository issue", message, cause);
    }

    public static DorriRiaException newPluginProblem(String message) {
        return newPluginProblem(message, null);
    }

    public static DorriRiaException newPluginProblem(String message, Throwable cause) {
        return new DorriRiaException("Plugin problem", message, cause);
    }

    public static DorriRiaException newInternalError(String message) {
        return newInternalError(message, null);
    }

    public static DorriRiaException newInternalError(String message, Throwable cause) {
        return new DorriRiaException(INTERNAL_ERROR, message, cause);
    }

    /**
     * Adds context to e: the result has e's kind and e as its cause.
     */
    public static DorriRiaException wrapException(String message, DorriRiaException e) {
        return new DorriRiaException(e.kind, message, e);
    }
}
