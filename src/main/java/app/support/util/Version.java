/*
 * Immutable major.minor.patch version whose ordering, equality and hash all use one packed int
 * code.
 */
package app.support.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class Version implements Comparable<Version> {
    public static final Version CURRENT;
    private final int code;
    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.code = packComponents(major, minor, patch);
    }

    // Each component must fit in one byte; they are packed into a single int.
    private final int packComponents(int major, int minor, int patch) {
        if (!(new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch))) {
            throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
        }
        // 1.8.22 packs to 65536 + 2048 + 22 = 67606.
        return (major << 16) + (minor << 8) + patch;
    }

    @Override // java.lang.Comparable
    public int compareTo(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Codes lie in 0..16777215, so the subtraction cannot overflow, and its sign gives the
        // order.
        return this.code - other.code;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Version)) {
            return false;
        }
        // The packing gives each component triple a distinct code, so comparing codes compares all
        // three parts.
        return this.code == ((Version) obj).code;
    }

    public int hashCode() {
        return this.code;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Built once, during class initialization.
        CURRENT = VersionDefaults.current();
    }
}
