/*
 * Polls the 1Password Events API for each selected event type and keeps a separate read-up-to time
 * for every type in OnePasswordCheckpoints. poll receives the last checkpoint from
 * PollingTransport, builds a client for the configured endpoint and token, and reads each selected
 * type from its stored time, or from one polling interval ago the first time. It then emits each
 * event as JSON text. After each type the advanced checkpoint is saved at once, and the final
 * checkpoint is returned.
 */
package org.zennoren.enterprise.integrations.onepassword;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.onepassword.external.OnePasswordApi;
import org.zennoren.enterprise.integrations.onepassword.external.OnePasswordClient;
import org.zennoren.enterprise.integrations.onepassword.external.OnePasswordClientFactory;
import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.zennoren.enterprise.integrations.onepassword.external.model.OnePasswordContentType;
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
 * Reads each selected 1Password event type from the time stored for it up to now, and stores now as its new time.
 */
public class OnePasswordTransport extends PollingTransport<OnePasswordCheckpoints> {
    public static final String CK_API_TOKEN = "api_token";
    public static final String CK_ENDPOINT = "endpoint";
    public static final String CK_LOG_TYPES = "log_types";

    /**
     * Builds the OnePasswordClient for each poll from the management API proxy, the token, the
     * endpoint and the input's failure recorder.
     */
    private final OnePasswordClientFactory clientFactory;
    private final HTTPClientBuilder clientBuilder;

    @Inject
    public OnePasswordTransport(@Assisted Configuration configuration,
                 InputStatusService inputStatusService,
                 OnePasswordClientFactory clientFactory,
                 HTTPClientBuilder clientBuilder) {
        super(configuration, "onepassword", inputStatusService, OnePasswordCheckpoints.class);
        this.clientFactory = clientFactory;
        this.clientBuilder = clientBuilder;
    }

    @Override
    protected OnePasswordCheckpoints initialCheckpoint() {
        // All three times start null, which poll reads as "never read".
        return OnePasswordCheckpoints.builder().build();
    }

    @Override
    protected OnePasswordCheckpoints poll(MessageInput input, OnePasswordCheckpoints checkpoint) throws Exception {
        final String endpoint = configuration.getString(CK_ENDPOINT);
        final OnePasswordClient client = clientFactory.getClient(
                clientBuilder.getManagementApi(endpoint, false, OnePasswordApi.class),
                configuration.getString(CK_API_TOKEN), endpoint, input.getFailureRecorder());
        // One now is used for every type in this poll, so all types read up to the same instant
        // and store it as their new time.
        final DateTime now = Tools.nowUTC();
        // First-read window. With a 5-minute interval and now 12:00, a type with no stored time
        // starts at 11:55.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final OnePasswordCheckpoints.Builder next = OnePasswordCheckpoints.builder();
        // Copies every stored time into the new builder first, so types not selected this time
        // keep their checkpoints instead of being reset to null.
        for (OnePasswordContentType type : OnePasswordContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Only the types whose logValue is chosen in log_types are read; selected comes from
        // PollingTransport.
        for (OnePasswordContentType type : selected(CK_LOG_TYPES, OnePasswordContentType.values(), OnePasswordContentType::logValue)) {
            final DateTime last = timeOf(checkpoint, type);
            // A stored time is reused as the next start, so consecutive polls cover contiguous
            // windows.
            final DateTime start = last == null ? firstStart : last;
            for (com.fasterxml.jackson.databind.JsonNode event : client.fetchContent(type, start, now)) {
                emit(input, event.toString());
            }
            setTime(next, type, now);
            // Saving after each type means that if a later type throws, the types already read are
            // not read again on the next poll.
            saveCheckpoint(input, next.build());
        }
        return next.build();
    }

    /**
     * A switch expression, so adding a OnePasswordContentType constant fails to compile here until
     * a case is added.
     */
    static DateTime timeOf(OnePasswordCheckpoints c, OnePasswordContentType type) {
        return switch (type) {
            case AUDIT_EVENTS -> c.auditEventsTime();
            case SIGN_IN_ATTEMPTS -> c.signInAttemptsTime();
            case ITEM_USAGES -> c.itemUsagesTime();
        };
    }

    /**
     * A statement switch over an enum compiles without covering every constant, so a new constant
     * would store nothing until a case is added here.
     */
    private static void setTime(OnePasswordCheckpoints.Builder b, OnePasswordContentType type, DateTime time) {
        switch (type) {
            case AUDIT_EVENTS -> b.auditEventsTime(time);
            case SIGN_IN_ATTEMPTS -> b.signInAttemptsTime(time);
            case ITEM_USAGES -> b.itemUsagesTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<OnePasswordTransport> {
        @Override
        OnePasswordTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The token field is masked as a password. The log_types values are the logValue
            // strings also returned by OnePasswordResource's content_types.
            return pollingRequest(
                    new TextField(CK_API_TOKEN, "API token", "", "Bearer token of the Events API integration.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_ENDPOINT, "Events API URL", "", "Base URL of the Events API, e.g. https://events.1password.com/."),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
