/*
 * Adds a suppressed exception, skipping self-suppression, which Throwable.addSuppressed rejects
 * with IllegalArgumentException.
 */
package app.support.util;

import kotlin.jvm.internal.Intrinsics;

class ThrowablesKt {
    public static void addSuppressed(Throwable receiver, Throwable exception) {
        Intrinsics.checkNotNullParameter(receiver, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (receiver == exception) {
            return;
        }
        receiver.addSuppressed(exception);
    }
}
