package org.zennoren.enterprise.integrations.crowdstrike;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Executors of the CrowdStrike reader pool. Each stream reader blocks on its stream, so the pool
 * has several threads, one for each of the few feeds a CrowdStrike account offers.
 */
public final class CrowdStrikeExecutorFactory {
    static final int THREADS = 4;

    private CrowdStrikeExecutorFactory() {
    }

    public static ScheduledExecutorService buildExecutor(String threadNameFormat) {
        return Executors.newScheduledThreadPool(THREADS,
                new ThreadFactoryBuilder().setNameFormat(threadNameFormat + "-%d").setDaemon(true).build());
    }
}
