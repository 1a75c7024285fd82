package org.zennoren.plugins.datalake.iceberg.actions;

/**
 * What a long-running Iceberg maintenance action reports to, and asks, the job that runs it.
 */
public interface IcebergActionContext {
    /**
     * Whether the job was cancelled or the node is shutting down; the action then stops.
     */
    boolean isCancelled();

    /**
     * How many units of work the action has in total, once it knows.
     */
    void setTotal(long total);

    /**
     * That the given number of units of work are done.
     */
    void reportDone(long done);
}
