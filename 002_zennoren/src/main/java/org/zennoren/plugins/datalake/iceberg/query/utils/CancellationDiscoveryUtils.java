/*
 * Decides whether a failure came from cancellation or interruption by walking its cause chain.
 */
package org.zennoren.plugins.datalake.iceberg.query.utils;

import java.nio.channels.ClosedByInterruptException;
import java.util.List;
import java.util.concurrent.CancellationException;

import software.amazon.awssdk.core.exception.AbortedException;

public class CancellationDiscoveryUtils {
    static final List<Class<? extends Throwable>> CANCELLATION_EXCEPTIONS = List.of(
            InterruptedException.class,
            CancellationException.class,
            AbortedException.class,
            ClosedByInterruptException.class);

    public static boolean isCancellationException(Throwable throwable) {
        Throwable ex = throwable;
        while (ex != null) {
            Class<? extends Throwable> exceptionClass = ex.getClass();
            // isAssignableFrom also matches subclasses; e.g. a RuntimeException whose cause is an
            // InterruptedException returns true on the second step, while a chain that ends in
            // null without a match returns false.
            if (CANCELLATION_EXCEPTIONS.stream().anyMatch(cex -> cex.isAssignableFrom(exceptionClass))) {
                return true;
            } else {
                ex = ex.getCause();
            }
        }
        return false;
    }
}
