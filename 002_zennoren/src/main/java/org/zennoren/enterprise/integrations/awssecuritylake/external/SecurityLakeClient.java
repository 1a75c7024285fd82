/*
 * Consumes Security Lake notifications. poll takes up to ten queue messages, fetches the S3 object
 * each one names, reads it as Parquet from memory, hands every row to a callback as JSON and then
 * deletes the message. The constructor builds one SQS client and one S3 client that share region,
 * credentials and an optional endpoint, and close releases both, so an instance is only usable
 * between construction and close. checkAccess is the light probe that the credentials check calls.
 */
package org.zennoren.enterprise.integrations.awssecuritylake.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;
import org.zennoren.enterprise.integrations.awssecuritylake.external.model.SQSMessage;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;

/**
 * Reads Security Lake: the queue tells of each new Parquet object (an S3 "Object Created" event in
 * "detail"); every row of that object is handed on as OCSF JSON, then the notice is deleted.
 */
public class SecurityLakeClient implements AutoCloseable {
    private final ObjectMapper objectMapper;
    private final SqsClient sqs;
    private final S3Client s3;
    private final String queueUrl;

    public SecurityLakeClient(ObjectMapper objectMapper, String region, String endpoint, String accessKey, String secretKey, String queueUrl) {
        this.objectMapper = objectMapper;
        this.queueUrl = queueUrl;
        // A missing or blank access key switches to the SDK's default provider chain; otherwise
        // the key pair is used as static credentials, so the secret only matters when an access
        // key is given.
        final AwsCredentialsProvider credentials = accessKey == null || accessKey.isBlank()
                ? DefaultCredentialsProvider.create()
                : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
        final Region awsRegion = Region.of(region == null || region.isBlank() ? "us-east-1" : region);
        final SqsClientBuilder sqsBuilder = SqsClient.builder().region(awsRegion).credentialsProvider(credentials);
        final S3ClientBuilder s3Builder = S3Client.builder().region(awsRegion).credentialsProvider(credentials);
        if (endpoint != null && !endpoint.isBlank()) {
            sqsBuilder.endpointOverride(URI.create(endpoint));
            // Both services go to the same overridden endpoint. Path-style addressing puts the
            // bucket name in the request path instead of the host name, as a single fixed host
            // requires.
            s3Builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }
        this.sqs = sqsBuilder.build();
        this.s3 = s3Builder.build();
    }

    /** Reads the notices waiting in the queue; gives how many objects were read. */
    public int poll(Consumer<String> recordHandler) throws IOException {
        // Ten is the largest batch SQS returns per call, and the one-second wait keeps an empty
        // queue from answering at once without blocking for long.
        final List<Message> messages = sqs.receiveMessage(ReceiveMessageRequest.builder().queueUrl(queueUrl)
                .maxNumberOfMessages(10).waitTimeSeconds(1).build()).messages();
        int objects = 0;
        for (Message message : messages) {
            // If parsing or reading the object throws, the loop stops before the delete below, so
            // this message and the rest of the batch stay in the queue and come back after their
            // visibility timeout.
            final SQSMessage notice = objectMapper.readValue(message.body(), SQSMessage.class);
            if (notice.detail != null && notice.detail.has("object")) {
                readObject(notice.detail.path("bucket").path("name").asText(), notice.detail.path("object").path("key").asText(), recordHandler);
                objects++;
            }
            // Notices without an object are deleted too, but are not counted; for three messages
            // of which two name objects, poll deletes three and returns 2.
            sqs.deleteMessage(DeleteMessageRequest.builder().queueUrl(queueUrl).receiptHandle(message.receiptHandle()).build());
        }
        return objects;
    }

    void readObject(String bucket, String key, Consumer<String> recordHandler) throws IOException {
        // The whole object is loaded into memory, because the Parquet reader below works on this
        // byte array.
        final byte[] data = s3.getObjectAsBytes(GetObjectRequest.builder().bucket(bucket).key(key).build()).asByteArray();
        try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(new BytesInputFile(data)).build()) {
            GenericRecord record;
            while ((record = reader.read()) != null) {
                // Each row's Avro text form is parsed with Jackson and written back out, so the
                // handler receives compact JSON. A row that does not parse throws and ends the
                // read of this object.
                final JsonNode json = objectMapper.readTree(record.toString());
                recordHandler.accept(json.toString());
            }
        }
    }

    /** Fails when the queue cannot be read with these credentials. */
    public void checkAccess() {
        // No attribute names are requested; the call only shows that the queue URL and credentials
        // are accepted, and on failure the SDK's exception carries the reason.
        sqs.getQueueAttributes(GetQueueAttributesRequest.builder().queueUrl(queueUrl).build());
    }

    @Override
    public void close() {
        sqs.close();
        s3.close();
    }

    /** A Parquet file held in memory. */
    private static final class BytesInputFile implements InputFile {
        private final byte[] data;

        BytesInputFile(byte[] data) {
            this.data = data;
        }

        @Override
        public long getLength() {
            return data.length;
        }

        @Override
        public SeekableInputStream newStream() {
            // Each new stream gets its own cursor starting at zero, so separate reads of the same
            // file do not move each other's position.
            final SeekableBytes bytes = new SeekableBytes(data);
            return new DelegatingSeekableInputStream(bytes) {
                @Override
                public long getPos() {
                    return bytes.position();
                }

                @Override
                public void seek(long newPos) {
                    bytes.seek(newPos);
                }
            };
        }
    }

    /**
     * Exposes ByteArrayInputStream's protected cursor, so the Parquet stream can report its
     * position and move it.
     */
    private static final class SeekableBytes extends ByteArrayInputStream {
        SeekableBytes(byte[] data) {
            super(data);
        }

        long position() {
            return pos;
        }

        void seek(long position) {
            pos = (int) position;
        }
    }
}
