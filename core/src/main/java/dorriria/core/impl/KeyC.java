/*
 * Pairs an element key with a configuration key so one element in one configuration can serve as a
 * map key; equality and hashing use both parts, and configurations compare by their sorted names.
 */
package dorriria.core.impl;

import dorriria.core.conf.ConfMap;

import java.util.Objects;

/**
 * Key of an element in one configuration: the element key plus the configuration subkey.
 */
public class KeyC {

    public final KeyE ekey;
    public final ConfKey subkey;

    public KeyC(KeyE ekey, ConfKey subkey) {
        this.ekey = ekey;
        this.subkey = subkey;
    }

    /**
     * Wraps conf in a ConfKey, so keys built from equal name sets are equal.
     */
    public KeyC(KeyE ekey, ConfMap conf) {
        this(ekey, new ConfKey(conf));
    }

    @Override
    public int hashCode() { return Objects.hash(ekey, subkey); }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof KeyC)) return false;
        KeyC other = (KeyC) obj;
        return Objects.equals(ekey, other.ekey) && Objects.equals(subkey, other.subkey);
    }

    /**
     * The configuration prints as its bracketed names, e.g. "[a,b]" after the element key.
     */
    @Override
    public String toString() { return ekey + " " + subkey; }
}
