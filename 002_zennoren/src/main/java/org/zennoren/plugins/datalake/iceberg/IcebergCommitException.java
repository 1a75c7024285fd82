/*
 * Unchecked wrapper that keeps the given exception as its cause.
 */
package org.zennoren.plugins.datalake.iceberg;

public class IcebergCommitException extends RuntimeException{
    public IcebergCommitException(Exception e) {
        super(e);
    }
}
