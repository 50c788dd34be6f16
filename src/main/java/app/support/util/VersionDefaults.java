/*
 * Supplies the components behind Version.CURRENT; each call builds a new Version.
 */
package app.support.util;

final class VersionDefaults {
    private VersionDefaults() {
    }

    public static final Version current() {
        return new Version(1, 8, 22);
    }
}
