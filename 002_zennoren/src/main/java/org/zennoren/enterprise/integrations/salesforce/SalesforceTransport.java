/*
 * Polls Salesforce event log files type by type and records, for each type, where the next read
 * should start. Each poll builds a client from the stored settings. It reads every selected event
 * type from its checkpointed time, or from one polling interval ago for a type not yet read. The
 * advanced times go back through saveCheckpoint after each type. The resulting
 * SalesforceCheckpoints, a map from event type name to start time, is returned to PollingTransport
 * and passed back in on the next poll.
 */
package org.zennoren.enterprise.integrations.salesforce;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.enterprise.integrations.salesforce.api.requests.SalesforceRequest;
import org.zennoren.enterprise.integrations.salesforce.external.SalesforceClient;
import org.zennoren.enterprise.integrations.salesforce.external.SalesforceClientFactory;
import org.zennoren.enterprise.integrations.salesforce.external.model.SalesforceContentType;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.joda.time.DateTime;

/**
 * Reads the log files of each selected event type created since the time stored for it; the client
 * hands every CSV row to the input. The next read of a type starts just after its newest file.
 */
public class SalesforceTransport extends PollingTransport<SalesforceCheckpoints> {
    /**
     * The credential and URL keys share their names with SalesforceRequest's constants, so both
     * places refer to the same stored settings.
     */
    public static final String CK_CLIENT_ID = SalesforceRequest.SALESFORCE_CLIENT_ID;
    public static final String CK_CLIENT_SECRET = SalesforceRequest.SALESFORCE_CLIENT_SECRET;
    public static final String CK_BASE_URL = SalesforceRequest.SALESFORCE_BASE_URL;
    public static final String CK_LOG_TYPES = "log_types";
    public static final String CK_ENABLE_RETRIES = "enable_retries";

    private final SalesforceClientFactory clientFactory;

    @Inject
    public SalesforceTransport(@Assisted Configuration configuration,
                               @Named("Salesforce Executor") ScheduledExecutorService executor,
                               InputStatusService inputStatusService,
                               SalesforceClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, SalesforceCheckpoints.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected SalesforceCheckpoints initialCheckpoint() {
        return SalesforceCheckpoints.builder().build();
    }

    @Override
    protected SalesforceCheckpoints poll(MessageInput input, SalesforceCheckpoints checkpoint) {
        // A new client is built on every poll from the current settings; retries default to on
        // when that setting is absent.
        final SalesforceClient client = clientFactory.getClient(configuration.getString(CK_BASE_URL),
                configuration.getString(CK_CLIENT_ID), configuration.getString(CK_CLIENT_SECRET), (SalesforceInput) input,
                configuration.getBoolean(CK_ENABLE_RETRIES, true), input.getFailureRecorder());
        // Example: with a 5-minute interval, a type with no stored time is read from five minutes
        // before now.
        final DateTime firstStart = Tools.nowUTC().minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        // Copied into a new map so the passed-in checkpoint is not changed. Types that are no
        // longer selected keep their stored times.
        final Map<String, DateTime> next = new HashMap<>(checkpoint.eventTypeTimes());
        for (SalesforceContentType type : selected(CK_LOG_TYPES, SalesforceContentType.values(), SalesforceContentType::apiString)) {
            final DateTime start = next.getOrDefault(type.apiString(), firstStart);
            final SalesforceClient.LogFileResult result = client.fetchContent(start, type.apiString());
            // Example: if the newest file read was created at 10:00:00.000, the next start for
            // that type becomes 10:00:00.001.
            if (result.latestLogTimestamp() != null) {
                // CreatedDate >= start is inclusive: start after the newest file read.
                next.put(type.apiString(), result.latestLogTimestamp().plusMillis(1));
            } else {
                // With no files the start is kept unchanged. A type read for the first time
                // therefore records its interval-window start, and the next poll reads from that
                // same point again.
                next.put(type.apiString(), start);
            }
            // The checkpoint is saved after each type rather than once at the end, so times
            // already advanced reach saveCheckpoint before the next type's fetch, which may throw.
            saveCheckpoint(input, SalesforceCheckpoints.builder().eventTypeTimes(next).build());
        }
        return SalesforceCheckpoints.builder().eventTypeTimes(next).build();
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<SalesforceTransport> {
        @Override
        SalesforceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // These fields are passed to PollingTransport's pollingRequest. The secret is masked
            // as a password field, and retries default to true.
            return pollingRequest(
                    new TextField(CK_BASE_URL, "Base URL", "", "The org's URL, e.g. https://example.my.salesforce.com."),
                    new TextField(CK_CLIENT_ID, "Consumer key", "", "Consumer key of the connected app."),
                    new TextField(CK_CLIENT_SECRET, "Consumer secret", "", "Consumer secret of the connected app.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_LOG_TYPES, "Event types", "", "Comma-separated event types, e.g. Login,Logout."),
                    new BooleanField(CK_ENABLE_RETRIES, "Retry failed requests", true, "Retry failed API requests."));
        }
    }
}
