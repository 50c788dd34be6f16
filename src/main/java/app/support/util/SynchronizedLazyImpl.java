/*
 * Computes a value at most once, on the first getValue, using double-checked locking. The volatile
 * _value holds the UninitializedValue sentinel until the initializer's result replaces it.
 */
package app.support.util;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    private volatile Object _value;
    private Function0<? extends T> initializer;
    /**
     * Monitor for initialization; the instance itself when no lock object is given.
     */
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object obj) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        this.lock = obj == null ? this : obj;
    }

    public boolean isInitialized() {
        return this._value != UninitializedValue.INSTANCE;
    }

    @Override
    public T getValue() {
        Object value;
        Object current = this._value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        // Fast path without locking once a value is stored.
        if (current != uninitialized) {
            return (T) current;
        }
        synchronized (this.lock) {
            // Read again under the lock, since another thread may have finished initialization
            // meanwhile.
            value = this._value;
            if (value == uninitialized) {
                Function0<? extends T> init = this.initializer;
                Intrinsics.checkNotNull(init);
                // If invoke throws, _value keeps the sentinel and the initializer stays, so the
                // next call retries.
                value = init.invoke();
                this._value = value;
                // Dropped after use so the initializer and what it captures can be collected.
                this.initializer = null;
            }
        }
        return (T) value;
    }

    public String toString() {
        // Does not trigger initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    // Bit 2 of the mask means the lock argument was omitted.
    public SynchronizedLazyImpl(Function0 initializer, Object obj, int mask, DefaultConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : obj);
    }
}
