package org.zennoren.plugins.datalake.retrieval;

/**
 * A retrieval from a data lake failed.
 */
public class DataLakeRetrievalException extends Exception {
    public DataLakeRetrievalException(String message) {
        super(message);
    }

    public DataLakeRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }
}
