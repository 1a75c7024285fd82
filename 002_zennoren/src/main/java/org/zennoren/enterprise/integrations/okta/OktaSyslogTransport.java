/*
 * Each poll reads the Okta System Log events from the stored start time, emits each one as a JSON
 * string, and returns a checkpoint whose start is one millisecond after the newest published time
 * seen. The first poll has no stored time and looks back one polling interval. A poll that finds
 * no event with a published time keeps the same start. One injected OktaSyslogClient makes the
 * calls, with the org URL and the token read from the configuration on each poll.
 */
package org.zennoren.enterprise.integrations.okta;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.okta.external.OktaSyslogClient;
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
 * Reads the Okta System Log events published since the stored time and stores the time after the newest one.
 */
public class OktaSyslogTransport extends PollingTransport<OktaSyslogCheckpoint> {
    public static final String CK_ORG_URL = "okta_domain";
    public static final String CK_API_TOKEN = "api_token";

    /**
     * Shared client; it is given the org URL and the token on each call instead of holding them.
     */
    private final OktaSyslogClient client;

    @Inject
    public OktaSyslogTransport(@Assisted Configuration configuration,
                 @Named("Okta Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 OktaSyslogClient client) {
        super(configuration, executor, inputStatusService, OktaSyslogCheckpoint.class);
        this.client = client;
    }

    @Override
    protected OktaSyslogCheckpoint initialCheckpoint() {
        return OktaSyslogCheckpoint.builder().build();
    }

    @Override
    protected OktaSyslogCheckpoint poll(MessageInput input, OktaSyslogCheckpoint checkpoint) throws Exception {
        final DateTime now = Tools.nowUTC();
        // First poll example: with an interval of 5 and now at 12:00, the read starts at 11:55.
        final DateTime start = checkpoint.lastEventTime() != null ? checkpoint.lastEventTime()
                : now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        // latest stays null when no event has a published time, and the returned start then equals
        // this poll's start; a newest event at 12:03:10.250 gives 12:03:10.251.
        DateTime latest = null;
        for (com.fasterxml.jackson.databind.JsonNode event : client.fetchEvents(configuration.getString(CK_ORG_URL), configuration.getString(CK_API_TOKEN), start)) {
            emit(input, event.toString());
            // An event without published is still emitted, but it does not move the checkpoint.
            if (event.hasNonNull("published")) {
                final DateTime published = DateTime.parse(event.get("published").asText());
                // Keeps the latest published time whatever order the events arrive in.
                latest = latest == null || published.isAfter(latest) ? published : latest;
            }
        }
        // "since" is inclusive: the next read starts just after the newest event read.
        return OktaSyslogCheckpoint.builder().lastEventTime(latest == null ? start : latest.plusMillis(1)).build();
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<OktaSyslogTransport> {
        @Override
        OktaSyslogTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The API token is masked as a password; poll reads both fields from the configuration
            // on each run.
            return pollingRequest(
                    new TextField(CK_ORG_URL, "Okta org URL", "", "The Okta org, e.g. https://example.okta.com."),
                    new TextField(CK_API_TOKEN, "API token", "", "An Okta API token.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
        }
    }
}
