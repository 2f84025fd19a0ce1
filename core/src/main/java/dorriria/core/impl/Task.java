package dorriria.core.impl;

/**
 * What a run does with the elements of a build plan.
 */
public enum Task {
    /** Build the release files. */
    build_release,
    /** Remove the build output and release files. */
    build_clean,
    /** Release the sources. */
    release_source,
    /** Set up the IDE projects of workspace elements. */
    eclipse_setup,
    /** Remove the IDE projects of workspace elements. */
    eclipse_unsetup
}
