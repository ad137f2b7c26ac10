package com.sollario.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.reader_sdk.component.content.IContentManager;
import com.sollario.reader_sdk.component.object.content.ContentException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records the callbacks of a content request; await runs the main looper until the first one.
 */
public class ContentResult<T> implements IContentManager.IContentListListener<T> {
    public final List<T> delivered = new CopyOnWriteArrayList<>();
    public final List<ContentException> failures = new CopyOnWriteArrayList<>();

    @Override
    public void deliverContent(T content) {
        delivered.add(content);
    }

    @Override
    public void failed(ContentException exception) {
        failures.add(exception);
    }

    /**
     * Waits for the callback, checks no second one follows, and returns the content delivered
     * (null after a failure).
     */
    public T await() {
        idleUntil(() -> delivered.size() + failures.size() > 0);
        idleFor(200);
        assertEquals("callbacks", 1, delivered.size() + failures.size());
        return delivered.isEmpty() ? null : delivered.get(0);
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(5);
        }
    }

    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
