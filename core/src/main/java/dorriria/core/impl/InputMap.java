package dorriria.core.impl;

import dorriria.api.IInputMap;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The inputs of an assembler in the order they were put; a null key names the anonymous input.
 */
public class InputMap implements IInputMap {

    private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();

    public void put(String key, Input input) {
        inputs.put(key, input);
    }

    public Iterable<String> listKeys() { return inputs.keySet(); }

    public Collection<File> getFiles(String key) {
        Input input = inputs.get(key);
        return input == null ? null : input.files;
    }
}
