package org.zennoren.plugins.datalake.iceberg.actions;

/**
 * An Iceberg maintenance action stopped because its job was cancelled; nothing of it was committed.
 */
public class IcebergActionCancelledException extends RuntimeException {
    public IcebergActionCancelledException(String message) {
        super(message);
    }
}
