package dorriria.core.impl;

import java.io.File;
import java.util.Collection;

/**
 * A named input of an assembler (the name is null for an anonymous input) and its files.
 */
public class Input {

    final String key;
    final Collection<File> files;

    public Input(String key, Collection<File> files) {
        this.key = key;
        this.files = files;
    }
}
