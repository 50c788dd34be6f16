/*
 * Builds a lazy value backed by SynchronizedLazyImpl, rejecting a null initializer; mask 2 makes
 * the instance its own lock.
 */
package app.support.util;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyJvmKt {
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
