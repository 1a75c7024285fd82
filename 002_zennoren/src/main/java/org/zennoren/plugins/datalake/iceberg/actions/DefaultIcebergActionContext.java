/*
 * Adapts three caller-supplied functions into an IcebergActionContext, so a job can plug in its
 * own cancellation check and progress counters.
 */
package org.zennoren.plugins.datalake.iceberg.actions;

import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * Hands the action's questions and reports to the given functions.
 */
public class DefaultIcebergActionContext implements IcebergActionContext {
    private final Supplier<Boolean> cancelled;
    private final LongConsumer totalConsumer;
    private final LongConsumer doneConsumer;

    public DefaultIcebergActionContext(Supplier<Boolean> cancelled, LongConsumer totalConsumer, LongConsumer doneConsumer) {
        this.cancelled = cancelled;
        this.totalConsumer = totalConsumer;
        this.doneConsumer = doneConsumer;
    }

    @Override
    public boolean isCancelled() {
        // Boolean.TRUE.equals counts a null from the supplier as not cancelled rather than failing
        // on unboxing.
        return Boolean.TRUE.equals(cancelled.get());
    }

    @Override
    public void setTotal(long total) {
        totalConsumer.accept(total);
    }

    @Override
    public void reportDone(long done) {
        doneConsumer.accept(done);
    }
}
