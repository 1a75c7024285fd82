/*
 * Hands a CrowdStrike input's reading to a reader pool. launch creates the pool for the input and
 * initializes it, stop shuts it down, and Config declares the client ID, secret and API base URL
 * fields. Stop is a no-op when no pool was created.
 */
package org.zennoren.enterprise.integrations.crowdstrike;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.crowdstrike.api.requests.CrowdStrikeRequest;
import org.zennoren.enterprise.integrations.crowdstrike.external.ResourceStreamReaderPool;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.ThrottleableTransport2;
import org.graylog2.plugin.inputs.transports.Transport;

/**
 * Reads the CrowdStrike event streams through a pool of stream readers, one per datafeed; the
 * pool stores each stream's offset so a restart resumes where it stopped.
 */
public class CrowdStrikeTransport extends ThrottleableTransport2 {
    private final ResourceStreamReaderPool.Factory poolFactory;
    /**
     * Set only by launch; stays null until then.
     */
    private ResourceStreamReaderPool pool;

    @Inject
    public CrowdStrikeTransport(@Assisted Configuration configuration, ResourceStreamReaderPool.Factory poolFactory) {
        this.poolFactory = poolFactory;
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        // The pool gets the input, its failure recorder and this transport, so it can emit events
        // and report failures for this input.
        pool = poolFactory.create(input, input.getFailureRecorder(), this);
        // Creation and initialization are separate steps, and launch runs both before returning.
        pool.initialize();
    }

    @Override
    public void stop() {
        // Covers a stop that comes before any launch.
        if (pool != null) {
            pool.shutdown();
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<CrowdStrikeTransport> {
        @Override
        CrowdStrikeTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            // Defaults to empty; the text field is required unless marked optional.
            request.addField(new TextField(CrowdStrikeRequest.CLIENT_ID, "Client ID", "", "ID of the CrowdStrike API client."));
            // Required and marked as a password, so the form masks it.
            request.addField(new TextField(CrowdStrikeRequest.CLIENT_SECRET, "Client secret", "", "Secret of the CrowdStrike API client.",
                    ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD));
            // Defaults to the base URL shown, which can be changed for another CrowdStrike cloud.
            request.addField(new TextField(CrowdStrikeRequest.API_BASE_URL, "API base URL", "https://api.crowdstrike.com",
                    "Base URL of the account's CrowdStrike cloud."));
            return request;
        }
    }
}
