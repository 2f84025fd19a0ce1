package dorriria.util;

/**
 * A computation returning R that may fail with the checked exception E.
 */
public interface Callable<R, E extends Exception> {

    R run() throws E;
}
