/*
 * Polls Microsoft Defender for Endpoint alerts for one input and advances one stored creation
 * time. Each poll picks a start from the checkpoint, or one polling interval before now when none
 * is stored, builds a client from the tenant, credentials, deployment type and retry setting,
 * emits each alert in the response's value array as raw JSON, and returns a checkpoint just after
 * the newest creation time seen. initialCheckpoint gives the empty checkpoint whose null time
 * selects the first-poll window.
 */
package org.zennoren.enterprise.integrations.microsoftdefender;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import com.fasterxml.jackson.databind.JsonNode;

import org.zennoren.enterprise.integrations.microsoftdefender.external.DefenderClient;
import org.zennoren.enterprise.integrations.microsoftdefender.external.DefenderClientFactory;
import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;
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
 * Reads the Defender alerts created since the stored time and stores the time after the newest one.
 */
public class DefenderTransport extends PollingTransport<DefenderCheckpoints> {
    /**
     * Configuration keys; the same tenant, client, secret and deployment names appear in the JSON
     * body of DefenderResource.checkCredentials.
     */
    public static final String CK_TENANT_ID = "tenant_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_CLIENT_SECRET = "client_secret";
    public static final String CK_DEPLOYMENT_TYPE = "deployment_type";
    public static final String CK_ENABLE_RETRIES = "enable_retries";

    /**
     * Builds a new client on every poll from the settings current at that time.
     */
    private final DefenderClientFactory clientFactory;

    @Inject
    public DefenderTransport(@Assisted Configuration configuration,
                 @Named("Defender Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 DefenderClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, DefenderCheckpoints.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected DefenderCheckpoints initialCheckpoint() {
        // The null alertsTime makes the first poll start one polling interval before now.
        return DefenderCheckpoints.builder().build();
    }

    @Override
    protected DefenderCheckpoints poll(MessageInput input, DefenderCheckpoints checkpoint) throws Exception {
        final DateTime now = Tools.nowUTC();
        // With no stored time and an interval of 5 minutes (or the default when unset), a poll at
        // 12:00 UTC starts at 11:55.
        final DateTime start = checkpoint.alertsTime() != null ? checkpoint.alertsTime()
                : now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final String deploymentType = configuration.getString(CK_DEPLOYMENT_TYPE);
        // A null or blank deployment type becomes GLOBAL; any other value goes to valueOf
        // untrimmed, so a name that is not an exact constant name throws IllegalArgumentException
        // and the poll fails. Retries default to on when enable_retries is unset.
        final DefenderClient client = clientFactory.getClient(configuration.getString(CK_TENANT_ID), configuration.getString(CK_CLIENT_ID),
                configuration.getString(CK_CLIENT_SECRET), MSDeploymentType.valueOf(deploymentType == null || deploymentType.trim().isEmpty() ? "GLOBAL" : deploymentType),
                configuration.getBoolean(CK_ENABLE_RETRIES, true), input.getFailureRecorder());
        // A null response emits nothing and leaves the checkpoint at start.
        final JsonNode response = client.fetchContent(start);
        // Tracks the newest creation time: alerts created at 12:01:00.000 and 12:03:10.250 leave
        // it at 12:03:10.250, so the returned time is 12:03:10.251; with no usable times the
        // returned time is start itself.
        DateTime latest = null;
        if (response != null) {
            // path yields a missing node when there is no value field, and iterating it gives no
            // alerts.
            for (JsonNode alert : response.path("value")) {
                // The alert is emitted before its time is read, so an alert without a usable time
                // is still forwarded.
                emit(input, alert.toString());
                final JsonNode created = alert.path("alertCreationTime");
                // Alerts with no textual alertCreationTime never move the checkpoint; unparsable
                // text makes DateTime.parse throw after earlier alerts have already been emitted.
                if (created.isTextual()) {
                    final DateTime time = DateTime.parse(created.asText());
                    // Keeps the maximum; an equal time leaves latest unchanged.
                    latest = latest == null || time.isAfter(latest) ? time : latest;
                }
            }
        }
        // The filter keeps alerts created at or after the start, so the next read starts just
        // after the newest alert read.
        return DefenderCheckpoints.builder().alertsTime(latest == null ? start : latest.plusMillis(1)).build();
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<DefenderTransport> {
        @Override
        DefenderTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The secret is shown as a password field and only the deployment type is optional;
            // enable_retries is not among the fields listed here, and poll reads it with true as
            // the default.
            return pollingRequest(
                    new TextField(CK_TENANT_ID, "Tenant ID", "", "The Azure tenant."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "The application (client) ID."),
                    new TextField(CK_CLIENT_SECRET, "Client secret", "", "The application secret.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_DEPLOYMENT_TYPE, "Deployment type", "", "GLOBAL, US_GOV or US_DOD.", ConfigurationField.Optional.OPTIONAL));
        }
    }
}
