/*
 * Holds two values in final public fields and derives equality, hashing and its text from both
 * parts.
 */
package dorriria.util.tuple;

import java.util.Objects;

/**
 * An immutable pair, equal to another pair with equal parts (nulls allowed).
 */
public class Pair<A, B> {

    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        // Any Pair matches here, subclasses included, while null and other types are unequal.
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(a, p.a) && Objects.equals(b, p.b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b);
    }

    @Override
    public String toString() {
        // A null part prints as null.
        return "(" + a + ", " + b + ")";
    }
}
