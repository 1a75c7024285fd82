package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials;

import software.amazon.awssdk.services.athena.AthenaClient;

/**
 * An open Athena client for one stored connection, with the S3 location for query results and
 * the stream that retrieved messages go to. Closing it closes the client.
 */
public record AthenaConnection(AthenaClient athenaClient, String s3OutputBucket, String streamId) implements AutoCloseable {
    @Override
    public void close() {
        athenaClient.close();
    }
}
