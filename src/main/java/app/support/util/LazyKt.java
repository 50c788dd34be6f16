/*
 * Public entry point that forwards lazy to LazyJvmKt, returning a synchronized lazy value.
 */
package app.support.util;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class LazyKt extends LazyJvmKt {
    public static <T> Lazy<T> lazy(Function0<? extends T> initializer) {
        return LazyJvmKt.lazy(initializer);
    }
}
