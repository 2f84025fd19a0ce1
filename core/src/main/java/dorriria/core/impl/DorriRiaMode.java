package dorriria.core.impl;

/**
 * Where an element lives, which decides what its builds link against: workspace elements link
 * against workspace dependencies, library elements against packaged libraries.
 */
public enum DorriRiaMode {
    workspace,
    library
}
