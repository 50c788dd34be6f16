package app.support.util;

class ThrowablesKt {
    public static void addSuppressed(Throwable receiver, Throwable exception) {
        s7.i_2.e(receiver, "<this>");
        s7.i_2.e(exception, "exception");
        // Throwable rejects suppressing itself, so the same object is ignored.
        if (receiver == exception) {
            return;
        }
        m7.b_2.a.a(receiver, exception);
    }
}
