/*
 * Plain JVM tests of the support utilities: Version range checks and ordering, the Result success
 * and failure encoding, Lazy's run-once initializer, Pair equality and hashing, and addSuppressed.
 * Each test builds its own values and shares no state with the others.
 */
package app.support.util;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {

    @Test
    public void versionChecksEachComponentAndOrdersByMajorMinorPatch() {
        assertEquals("1.8.22", Version.CURRENT.toString());
        // Minor is compared before patch, so 1.9.0 ranks above 1.8.255 even though 255 is far
        // larger than 0; 255 is also accepted as a component.
        assertTrue(new Version(1, 9, 0).compareTo(new Version(1, 8, 255)) > 0);
        assertEquals(new Version(0, 0, 0), new Version(0, 0, 0));
        // Each triple puts exactly one component out of range (256 over the top, -1 below zero),
        // so every rejection comes from the check on that one component.
        for (int[] bad : new int[][]{{256, 0, 0}, {0, -1, 0}, {0, 0, 256}}) {
            try {
                new Version(bad[0], bad[1], bad[2]);
                fail("accepted " + bad[0] + "." + bad[1] + "." + bad[2]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void resultFailureRethrowsTheOriginalCheckedException() {
        IOException cause = new IOException("disk");
        // A failure is carried as a plain Object, which isFailure and exceptionOrNull inspect.
        Object failure = ResultKt.createFailure(cause);
        assertTrue(Result.isFailure(failure));
        assertSame(cause, Result.exceptionOrNull(failure));
        // A null value still counts as success, and exceptionOrNull then gives null, not an
        // exception.
        Object success = Result.success(null);
        assertTrue(Result.isSuccess(success));
        assertNull(Result.exceptionOrNull(success));
        ResultKt.throwOnFailure(success);
        try {
            ResultKt.throwOnFailure(failure);
            fail("no exception");
        } catch (Throwable thrown) {
            assertSame(cause, thrown);
        }
    }

    @Test
    public void lazyRunsItsInitializerOnce() {
        AtomicInteger calls = new AtomicInteger();
        kotlin.Lazy<String> lazy = LazyKt.lazy(() -> "v" + calls.incrementAndGet());
        // toString before the first getValue reports the uninitialized state without running the
        // initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        // Two reads and a counter of 1 show the second read returned the cached "v1".
        assertEquals(1, calls.get());
    }

    @Test
    public void pairComparesComponentsWithNulls() {
        // Null components compare equal to null, so both pairs match.
        assertEquals(new Pair<>(null, "b"), new Pair<>(null, "b"));
        assertNotEquals(new Pair<>("a", null), new Pair<>("a", "b"));
        // Hash is 31 times the first component's hash plus the second's; Integer hashes are their
        // values, so 2 * 31 + 3 = 65.
        assertEquals(2 * 31 + 3, new Pair<>(2, 3).hashCode());
    }

    @Test
    public void addSuppressedIgnoresTheThrowableItself() {
        Exception main = new Exception("main");
        Exception other = new Exception("other");
        // Suppressing a throwable into itself is ignored rather than thrown, so only "other" ends
        // up recorded.
        ThrowablesKt.addSuppressed(main, main);
        ThrowablesKt.addSuppressed(main, other);
        assertEquals(1, main.getSuppressed().length);
        assertSame(other, main.getSuppressed()[0]);
    }
}
