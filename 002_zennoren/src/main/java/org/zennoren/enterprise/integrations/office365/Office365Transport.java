/*
 * Polls the Office 365 Management Activity API for each selected content type and emits every
 * event to the input as a JSON string. Each poll builds an O365Client from the configured URLs and
 * credentials, then copies every stored time into the next checkpoint, so types that are not
 * selected keep theirs. For each selected type it reads from its stored time, or from one polling
 * interval ago on its first read, up to now. It then records now for that type and calls
 * saveCheckpoint before moving to the next type, so progress is handed over type by type rather
 * than only at the end.
 */
package org.zennoren.enterprise.integrations.office365;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.office365.external.O365Client;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.office365.external.model.O365ContentType;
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
 * Reads each selected Office 365 content type from the time stored for it up to now, and stores now as its new time. A content type read for the first time has its subscription started.
 */
public class Office365Transport extends PollingTransport<O365Checkpoints> {
    /**
     * Configuration keys; CK_BASE_URL and CK_LOGIN_URL may be left blank, and the client factory
     * then uses its default URLs.
     */
    public static final String CK_TENANT_ID = "tenant_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_BASE_URL = "api_base_url";
    public static final String CK_LOGIN_URL = "login_url";
    /**
     * Comma-separated setting passed to selected(), with apiString as the name taken for each
     * content type.
     */
    public static final String CK_LOG_TYPES = "log_types";

    private final O365ClientFactory clientFactory;

    @Inject
    public Office365Transport(@Assisted Configuration configuration,
                 @Named("O365 Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 O365ClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, O365Checkpoints.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected O365Checkpoints initialCheckpoint() {
        // All times are null, so every content type counts as never read: its first poll starts
        // its subscription and looks back one polling interval.
        return O365Checkpoints.builder().build();
    }

    @Override
    protected O365Checkpoints poll(MessageInput input, O365Checkpoints checkpoint) throws Exception {
        // Built on each poll from the current configuration; null or blank URLs fall back to the
        // factory defaults.
        final O365Client client = clientFactory.getClient(configuration.getString(CK_BASE_URL), configuration.getString(CK_LOGIN_URL),
                configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID), configuration.getString(CK_CLIENT_SECRET));
        final DateTime now = Tools.nowUTC();
        // Start of the first window for a type with no stored time: with a 5-minute interval and
        // now at 12:00:00, the read starts at 11:55:00.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final O365Checkpoints.Builder next = O365Checkpoints.builder();
        // Copies every stored time before reading, so a type left out of the selection keeps its
        // time and resumes from it when it is selected again.
        for (O365ContentType type : O365ContentType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        for (O365ContentType type : selected(CK_LOG_TYPES, O365ContentType.values(), O365ContentType::apiString)) {
            final DateTime last = timeOf(checkpoint, type);
            // Windows chain from poll to poll: a poll that ends at 12:05 stores 12:05, so the next
            // poll reads 12:05 to 12:10.
            final DateTime start = last == null ? firstStart : last;
            // The subscription is started only for a type with no stored time; a type already read
            // is not subscribed again.
            if (last == null) {
                client.startSubscription(type);
            }
            // All events of the window are fetched into memory before any is emitted; if fetching
            // throws, poll exits before this type's time is set to now, so any checkpoint saved so
            // far keeps its old time.
            for (com.fasterxml.jackson.databind.JsonNode event : client.fetchEvents(type, start, now)) {
                emit(input, event.toString());
            }
            // This type's time moves to now only after every event of its window has been emitted.
            setTime(next, type, now);
            // Saves after each type, so the times of types already read are handed over even if a
            // later type throws.
            saveCheckpoint(input, next.build());
        }
        // Returns now for each selected type and the copied time for every other type.
        return next.build();
    }

    /**
     * Maps a content type to its checkpoint field; the switch expression lists every constant, so
     * a new constant fails to compile here until it gets a field.
     */
    static DateTime timeOf(O365Checkpoints c, O365ContentType type) {
        return switch (type) {
            case AZURE_ACTIVE_DIRECTORY -> c.azureActiveDirectoryTime();
            case EXCHANGE -> c.exchangeTime();
            case SHAREPOINT -> c.sharePointTime();
            case GENERAL -> c.generalTime();
            case DLP -> c.dlpTime();
        };
    }

    /**
     * Counterpart of timeOf and kept in step with it; a null time marks that type as never read.
     */
    private static void setTime(O365Checkpoints.Builder b, O365ContentType type, DateTime time) {
        switch (type) {
            case AZURE_ACTIVE_DIRECTORY -> b.azureActiveDirectoryTime(time);
            case EXCHANGE -> b.exchangeTime(time);
            case SHAREPOINT -> b.sharePointTime(time);
            case GENERAL -> b.generalTime(time);
            case DLP -> b.dlpTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<Office365Transport> {
        @Override
        Office365Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The client secret is the only field masked as a password; the two URL fields are
            // optional and fall back to the factory defaults when left empty.
            return pollingRequest(
                    new TextField(CK_TENANT_ID, "Tenant ID", "", "The Azure tenant."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "The application (client) ID."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "The application secret.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_BASE_URL, "API URL", "", "Management API URL; https://manage.office.com when empty.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_LOGIN_URL, "Sign-in URL", "", "Sign-in URL; https://login.microsoftonline.com/ when empty.", ConfigurationField.Optional.OPTIONAL),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
