package de.fenvonia.callabike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.CabBackend;

/**
 * Test helper: starts the backend stand-in on a free loopback port, points the app at it with the
 * callabike.server setting, and lets the main looper run while the app's server calls finish.
 */
public class Backend extends ExternalResource {

    public CabBackend server;

    @Override
    protected void before() throws Throwable {
        server = CabBackend.start(0);
        System.setProperty("callabike.server", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("callabike.server");
        server.stop();
    }

    /** Runs the main looper (and its delayed messages) until the condition holds, at most 10 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
