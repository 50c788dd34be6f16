package app.support.util;

public final class LazyKt extends LazyBase {
    /**
     * Delegates to the JVM variant, which returns a synchronized lazy.
     */
    public static <T> Lazy<T> lazy(r7.a_2<? extends T> initializer) {
        return LazyJvmKt.lazy(initializer);
    }
}
