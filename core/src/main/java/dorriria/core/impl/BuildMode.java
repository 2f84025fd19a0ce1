package dorriria.core.impl;

/**
 * Kind of project made for an element configuration; code is its one-letter mark in listings.
 */
public enum BuildMode {
    build('B'),
    eclipse('E');

    public final char code;

    BuildMode(char code) {
        this.code = code;
    }
}
