/*
 * Polls a Symantec EDR appliance. Each poll reads every event between the stored time and now,
 * emits each one as a JSON string, and returns a SymantecEDROffset holding now as the next start.
 * The client is built on each poll from the management URL, OAuth client and TLS setting, and it
 * logs in inside fetchEvents. Config passes the URL and credential fields to pollingRequest.
 */
package org.zennoren.enterprise.integrations.symantecedr;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.symantecedr.external.SymantecEDRClient;
import org.zennoren.enterprise.integrations.symantecedr.external.SymantecEDRClientFactory;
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
 * Reads the EDR events from the stored time up to now and stores now.
 */
public class SymantecEDRTransport extends PollingTransport<SymantecEDROffset> {
    public static final String CK_MANAGEMENT_URL = "management_url";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_DISABLE_TLS_CHECK = "disable_tls_check";

    private final SymantecEDRClientFactory clientFactory;

    @Inject
    public SymantecEDRTransport(@Assisted Configuration configuration,
                 @Named("SymantecEDR Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 SymantecEDRClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, SymantecEDROffset.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected SymantecEDROffset initialCheckpoint() {
        return SymantecEDROffset.builder().build();
    }

    @Override
    protected SymantecEDROffset poll(MessageInput input, SymantecEDROffset checkpoint) throws Exception {
        // now is taken once and serves both as the window's end and as the next start, so
        // consecutive windows meet without a gap.
        final DateTime now = Tools.nowUTC();
        // Without a stored time the window opens one polling interval back, e.g. a 10 minute
        // interval at 12:00 gives a window from 11:50 to 12:00.
        final DateTime start = checkpoint.eventsTime() != null ? checkpoint.eventsTime()
                : now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final SymantecEDRClient client = clientFactory.getClient(configuration.getString(CK_MANAGEMENT_URL), configuration.getString(CK_CLIENT_ID),
                configuration.getString(CK_CLIENT_SECRET), configuration.getBoolean(CK_DISABLE_TLS_CHECK));
        // All pages are gathered before the first emit. If the query throws, nothing is emitted
        // and no new offset is returned for this poll.
        for (com.fasterxml.jackson.databind.JsonNode event : client.fetchEvents(start, now)) {
            emit(input, event.toString());
        }
        // Built fresh rather than from the old checkpoint, which works because the events time is
        // the offset's only field.
        return SymantecEDROffset.builder().eventsTime(now).build();
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<SymantecEDRTransport> {
        @Override
        SymantecEDRTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Each field's key is the constant that poll reads back, so renaming a key here needs
            // the same change in poll.
            return pollingRequest(
                    new TextField(CK_MANAGEMENT_URL, "Management URL", "", "URL of the EDR appliance, e.g. https://edr.example.org/."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "OAuth client ID of the appliance."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "OAuth client secret.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
        }
    }
}
