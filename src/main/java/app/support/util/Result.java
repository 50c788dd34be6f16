/*
 * Represents an outcome as a plain Object: a success is the value itself and a failure is a
 * Failure wrapping the throwable. The success, failure and exception checks all come down to an
 * instanceof Failure test.
 */
package app.support.util;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {
    public static final Companion Companion = new Companion(null);

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        return null;
    }

    public static final boolean isFailure(Object v) {
        return v instanceof Failure;
    }

    public static final boolean isSuccess(Object v) {
        // Any value that is not a Failure counts as success, null included.
        return !(v instanceof Failure);
    }

    /**
     * Successes are not wrapped; the value comes back unchanged.
     */
    public static <T> Object success(Object v) {
        return v;
    }

    public static final class Failure implements Serializable {

        public final Throwable exception;

        /**
         * A null exception is rejected by checkNotNullParameter, so exceptionOrNull returns null
         * only for successes.
         */
        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public boolean equals(Object obj) {
            // Two failures are equal when their exceptions are equal.
            return (obj instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
