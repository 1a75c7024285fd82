/*
 * Reads Security Lake through SecurityLakeClient on a scheduled executor. launch() builds the
 * client from the input's settings and schedules a poll that hands each record to the input as
 * UTF-8 bytes. stop() cancels that schedule and closes the client. Config declares the form fields
 * under the CK_ keys, and launch() reads the same keys, so the two must stay in step.
 */
package org.zennoren.enterprise.integrations.awssecuritylake;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zennoren.enterprise.integrations.awssecuritylake.external.SecurityLakeClient;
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
 * Polls the Security Lake subscriber queue; the queue keeps what is not yet read, so this input
 * stores no checkpoint.
 */
public class SecurityLakeTransport implements Transport {
    public static final String CK_REGION = "aws_region";
    public static final String CK_QUEUE_URL = "sqs_queue_url";
    public static final String CK_ENDPOINT = "aws_endpoint";
    public static final String CK_ACCESS_KEY = "aws_access_key";
    public static final String CK_SECRET_KEY = "aws_secret_key";
    public static final String CK_POLLING_INTERVAL = "polling_interval";

    private final Configuration configuration;
    private final ScheduledExecutorService executor;
    private final ObjectMapper objectMapper;
    /**
     * Set by launch() and read by the scheduled task and by stop(); it stays null until launch()
     * runs.
     */
    private SecurityLakeClient client;
    /**
     * Handle of the scheduled poll, kept so that stop() can cancel it.
     */
    private ScheduledFuture<?> future;

    @Inject
    public SecurityLakeTransport(@Assisted Configuration configuration,
                                 @Named("AWSSecurityLake Executor") ScheduledExecutorService executor,
                                 ObjectMapper objectMapper) {
        this.configuration = configuration;
        this.executor = executor;
        this.objectMapper = objectMapper;
    }

    @Override
    public void launch(MessageInput input) {
        client = new SecurityLakeClient(objectMapper, configuration.getString(CK_REGION), configuration.getString(CK_ENDPOINT),
                configuration.getString(CK_ACCESS_KEY), configuration.getString(CK_SECRET_KEY), configuration.getString(CK_QUEUE_URL));
        // The first poll runs at once, and each later one starts an interval after the previous
        // one finished, so polls never overlap. The interval is max(1, polling_interval) minutes
        // with 1 when unset, so 0 or -3 gives 1 minute and 5 gives 5.
        future = executor.scheduleWithFixedDelay(() -> {
            try {
                // Each record string becomes one RawMessage of its UTF-8 bytes.
                client.poll(record -> input.processRawMessage(new RawMessage(record.getBytes(StandardCharsets.UTF_8))));
            } catch (Exception e) {
                // Catching here keeps the schedule alive, since a scheduled task that throws gets
                // no later runs. The failure is recorded on the input instead, and the next
                // interval tries again.
                input.getFailureRecorder().setFailing(getClass(), "Reading Security Lake failed: " + e.getMessage(), e);
            }
        }, 0, Math.max(1, configuration.getInt(CK_POLLING_INTERVAL, 1)), TimeUnit.MINUTES);
    }

    @Override
    public void stop() {
        // The null checks let stop() run before launch(), or after a launch() whose client
        // construction threw.
        if (future != null) {
            // Passing true interrupts a poll that is already running, and stop() does not wait for
            // it to end.
            future.cancel(true);
        }
        if (client != null) {
            client.close();
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<SecurityLakeTransport> {
        @Override
        SecurityLakeTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Without an Optional argument, this field is required in the form.
            request.addField(new TextField(CK_QUEUE_URL, "SQS queue URL", "", "The Security Lake subscriber's queue."));
            request.addField(new TextField(CK_REGION, "Region", "us-east-1", "The AWS region of the queue and lake.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_ENDPOINT, "Endpoint", "", "AWS endpoint; AWS's when empty.", ConfigurationField.Optional.OPTIONAL));
            request.addField(new TextField(CK_ACCESS_KEY, "Access key", "", "Access key; the default AWS credentials when empty.", ConfigurationField.Optional.OPTIONAL));
            // IS_PASSWORD marks the field as a password in the form.
            request.addField(new TextField(CK_SECRET_KEY, "Secret key", "", "Secret key.", ConfigurationField.Optional.OPTIONAL, TextField.Attribute.IS_PASSWORD));
            // The field's default of 1 matches the fallback launch() uses when the value is
            // absent.
            request.addField(new NumberField(CK_POLLING_INTERVAL, "Polling interval (minutes)", 1, "How often to read the queue.", ConfigurationField.Optional.OPTIONAL));
            return request;
        }
    }
}
