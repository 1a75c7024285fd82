/*
 * Polls Sophos Central SIEM feeds for an input. Each poll builds and connects a client, reads
 * every selected feed from its stored time, emits each item as a JSON string, and moves that
 * feed's time to the moment the poll began. The offset is carried between polls as a SophosOffset,
 * and timeOf and setTime map each content type to its field on the offset and on its builder.
 * Config lists the credential and URL settings whose keys poll reads back.
 */
package org.zennoren.enterprise.integrations.sophos;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.sophos.external.SophosClient;
import org.zennoren.enterprise.integrations.sophos.external.SophosClientFactory;
import org.zennoren.enterprise.integrations.sophos.external.model.SophosContentType;
import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.joda.time.DateTime;

/**
 * Reads each selected Sophos SIEM feed from the time stored for it up to now, and stores now as its new time.
 */
public class SophosTransport extends PollingTransport<SophosOffset> {
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_TOKEN_URL = "token_url";
    public static final String CK_WHOAMI_URL = "whoami_url";
    public static final String CK_LOG_TYPES = "log_types";

    private final SophosClientFactory clientFactory;

    @Inject
    public SophosTransport(@Assisted Configuration configuration,
                 @Named("Sophos Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 SophosClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, SophosOffset.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected SophosOffset initialCheckpoint() {
        return SophosOffset.builder().build();
    }

    @Override
    protected SophosOffset poll(MessageInput input, SophosOffset checkpoint) throws Exception {
        // A new client is built and connected on every poll. connect throws an IOException when
        // the token or whoami call fails, so for that poll nothing is read or saved.
        final SophosClient client = clientFactory.getClient(configuration.getString(CK_TOKEN_URL), configuration.getString(CK_WHOAMI_URL),
                configuration.getString(CK_CLIENT_ID), configuration.getString(CK_CLIENT_SECRET));
        client.connect();
        final DateTime now = Tools.nowUTC();
        // This start is used for a feed with no stored time: with a 5 minute interval and now at
        // 12:00, the first read starts at 11:55.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final SophosOffset.Builder next = SophosOffset.builder();
        // Copies both stored times first, so feeds left out of the log-types setting keep their
        // time instead of being reset to null.
        for (SophosContentType type : SophosContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Only the types that selected returns for the log-types setting, matched through their
        // logValue, are read.
        for (SophosContentType type : selected(CK_LOG_TYPES, SophosContentType.values(), SophosContentType::logValue)) {
            final DateTime last = timeOf(checkpoint, type);
            final DateTime start = last == null ? firstStart : last;
            for (com.fasterxml.jackson.databind.JsonNode item : client.fetch(type, start)) {
                emit(input, item.toString());
            }
            // The next start is this poll's now, which was taken before any feed was read.
            setTime(next, type, now);
            // Saves after each feed, so each saved offset holds the new times of the feeds
            // finished so far and the copied times of the rest.
            saveCheckpoint(input, next.build());
        }
        return next.build();
    }

    /**
     * A switch expression over the enum must cover every constant, so a new content type fails to
     * compile here until it is mapped.
     */
    static DateTime timeOf(SophosOffset c, SophosContentType type) {
        return switch (type) {
            case EVENTS -> c.eventsTime();
            case ALERTS -> c.alertsTime();
        };
    }

    /**
     * This switch statement does not have to cover every constant, so a new content type needs its
     * own case here or its time is never set.
     */
    private static void setTime(SophosOffset.Builder b, SophosContentType type, DateTime time) {
        switch (type) {
            case EVENTS -> b.eventsTime(time);
            case ALERTS -> b.alertsTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<SophosTransport> {
        @Override
        SophosTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return pollingRequest(
                    new TextField(CK_CLIENT_ID, "Client ID", "", "ID of the Sophos Central API credential."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "Secret of the API credential.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_TOKEN_URL, "Token URL", "", "Sophos ID token URL; the public one when empty.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_WHOAMI_URL, "Whoami URL", "", "Sophos Central whoami URL; the public one when empty.", ConfigurationField.Optional.OPTIONAL),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
