/*
 * Builds single-thread scheduled executors whose threads are named from a caller-given prefix.
 */
package org.zennoren.enterprise.integrations.services;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorFactory {

    public static ScheduledExecutorService buildExecutor(String threadNameFormat) {
        // Example: prefix "poll" names the thread "poll-0", and a replacement thread gets
        // "poll-1".
        return Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat(threadNameFormat + "-%d").build());
    }

}
