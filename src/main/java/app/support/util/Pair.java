/*
 * Immutable, serializable holder of two values with value-based equality; component1 and
 * component2 return the same fields as the getters.
 */
package app.support.util;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A a, B b) {
        this.first = a;
        this.second = b;
    }

    public final A getFirst() {
        return this.first;
    }

    public final B getSecond() {
        return this.second;
    }

    public String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }

    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    /**
     * Equal when the other object is a Pair whose elements both match, compared null-safely with
     * Intrinsics.areEqual.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Pair) {
                Pair pair = (Pair) obj;
                if (Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Null counts as 0: Pair(1, 2) hashes to 1*31 + 2 = 33, and Pair(null, 2) to 2.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }
}
