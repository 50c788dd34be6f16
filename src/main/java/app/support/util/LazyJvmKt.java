package app.support.util;

class LazyJvmKt {
    public static <T> Lazy<T> lazy(r7.a_2<? extends T> initializer) {
        s7.i_2.e(initializer, "initializer");
        // Mask 2 means no lock object is given, so the lazy locks on itself.
        return new SynchronizedLazyImpl<>(initializer, null, 2, null);
    }
}
