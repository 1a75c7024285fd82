/*
 * Polls an S3 bucket on a scheduled executor. launch builds the client from the configuration,
 * sets a starting position one interval back and schedules poll. poll asks the client for each
 * object modified after the position and pushes every line to the input as a raw message. The
 * newest modification time the client returns becomes the next position. stop cancels the schedule
 * and closes the client, and it also works on a transport that was never launched.
 */
package org.zennoren.enterprise.integrations.generics3;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.enterprise.integrations.generics3.external.GenericS3Client;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;

/**
 * Polls the bucket for objects modified since the last poll and hands their lines to the input.
 * The position is kept while the input runs (this input stores no checkpoint); a new launch starts
 * one polling interval back.
 */
public class GenericS3Transport implements Transport {
    public static final String CK_BUCKET = "s3_bucket";
    public static final String CK_PREFIX = "s3_prefix";
    public static final String CK_REGION = "aws_region";
    public static final String CK_ENDPOINT = "s3_endpoint";
    public static final String CK_ACCESS_KEY = "aws_access_key";
    public static final String CK_SECRET_KEY = "aws_secret_key";
    public static final String CK_POLLING_INTERVAL = "polling_interval";

    private final Configuration configuration;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    private GenericS3Client client;
    /**
     * Written by the scheduler thread and read again on the next run. Only objects modified
     * strictly after it are read.
     */
    private volatile Instant position;

    @Inject
    public GenericS3Transport(@Assisted Configuration configuration, @Named("GenericS3 Executor") ScheduledExecutorService executor) {
        this.configuration = configuration;
        this.executor = executor;
    }

    @Override
    public void launch(MessageInput input) {
        // The interval is in minutes and is raised to at least 1, because scheduleWithFixedDelay
        // rejects a delay of zero or less. A configured 0 or -3 becomes 1, and a missing value
        // becomes 5.
        final int interval = Math.max(1, configuration.getInt(CK_POLLING_INTERVAL, 5));
        client = new GenericS3Client(configuration.getString(CK_REGION), configuration.getString(CK_ENDPOINT),
                configuration.getString(CK_ACCESS_KEY), configuration.getString(CK_SECRET_KEY),
                configuration.getString(CK_BUCKET), configuration.getString(CK_PREFIX));
        // With the default of 5, the first poll reads objects changed in the last 5 minutes before
        // launch. Anything older is not read.
        position = Instant.now().minus(interval, ChronoUnit.MINUTES);
        // An initial delay of 0 runs the first poll at once. The delay counts from the end of each
        // poll, so polls never overlap.
        future = executor.scheduleWithFixedDelay(() -> poll(input), 0, interval, TimeUnit.MINUTES);
    }

    void poll(MessageInput input) {
        try {
            // The position only moves when the whole listing was read. A failure part way keeps
            // the old position, and the next poll starts from it again.
            position = client.readObjectsModifiedAfter(position,
                    line -> input.processRawMessage(new RawMessage(line.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // Catching here keeps the schedule going, because an exception that escapes a
            // fixed-delay task stops all later runs. The input is marked failing instead.
            input.getFailureRecorder().setFailing(getClass(), "Reading the S3 bucket failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void stop() {
        if (future != null) {
            // Passing true interrupts a poll that is running.
            future.cancel(true);
        }
        if (client != null) {
            client.close();
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GenericS3Transport> {
        @Override
        GenericS3Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            request.addField(new TextField(CK_BUCKET, "Bucket", "", "The S3 bucket to read."));
            request.addField(new TextField(CK_PREFIX, "Key prefix", "", "Only objects under this prefix.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_REGION, "Region", "us-east-1", "The bucket's AWS region.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_ENDPOINT, "Endpoint", "", "S3 endpoint; AWS's when empty.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_ACCESS_KEY, "Access key", "", "Access key; the default AWS credentials when empty.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_SECRET_KEY, "Secret key", "", "Secret key.", ConfigurationField.Optional.OPTIONAL, TextField.Attribute.IS_PASSWORD));
            request.addField(new NumberField(CK_POLLING_INTERVAL, "Polling interval (minutes)", 5, "How often to look for new objects.", ConfigurationField.Optional.OPTIONAL));
            return request;
        }
    }
}
