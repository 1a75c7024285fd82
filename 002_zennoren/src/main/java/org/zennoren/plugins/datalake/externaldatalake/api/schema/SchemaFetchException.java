/*
 * Signals a failed schema lookup; both constructors put the same fixed prefix before the message.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.schema;

public class SchemaFetchException extends Exception {
    public static final String FAILED_TO_FETCH_SCHEMA_MSG = "Failed to fetch data source schema. ";
    public SchemaFetchException(String message) {
        super(FAILED_TO_FETCH_SCHEMA_MSG + message);
    }

    public SchemaFetchException(Throwable cause) {
        // A cause whose getMessage() is null yields a message ending in "null", because that is
        // how string concatenation prints null.
        super(FAILED_TO_FETCH_SCHEMA_MSG + cause.getMessage(), cause);
    }
}
