package dorriria.core.impl;

import java.io.File;
import java.util.Collection;

/**
 * The files of a named input of an assembler.
 */
public class Input {

    final Collection<File> files;

    /**
     * @param key the input's name (null for an anonymous input); the {@link InputMap} the input is
     *   put in holds it
     */
    public Input(String key, Collection<File> files) {
        this.files = files;
    }
}
