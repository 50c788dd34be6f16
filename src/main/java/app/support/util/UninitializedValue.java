/*
 * One shared marker object; the private constructor keeps INSTANCE the only instance.
 */
package app.support.util;

/**
 * The one marker a lazy holds until its value is computed.
 */
final class UninitializedValue {
    static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
