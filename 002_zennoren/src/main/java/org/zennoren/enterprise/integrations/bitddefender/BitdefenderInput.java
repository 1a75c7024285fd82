/*
 * Defines a message input that takes Bitdefender GravityZone data over an HTTP transport and
 * decodes it with the CEF codec, gated by an enterprise license. The constructor builds the
 * transport and the codec from the same configuration through their injected factories. launch
 * checks the license first and throws MisfireException on failure. Only after a pass does it
 * schedule a further license check, whose callback stops this input through the InputRegistry, and
 * then start the base input. The nested Factory, Descriptor and Config let the injection framework
 * create the input and expose the transport and codec settings together.
 */
package org.zennoren.enterprise.integrations.bitddefender;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import jakarta.inject.Inject;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.plugins.cef.codec.CEFCodec;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitdefenderInput extends MessageInput {

    private static final Logger LOG = LoggerFactory.getLogger(BitdefenderInput.class);
    private static final String NAME = "Bitdefender GravityZone";
    /**
     * Built once from the display name and reused for the initial check, the thrown exception and
     * the scheduled check, so all three report the same text.
     */
    static final String LICENSE_CHECK_FAILED_MESSAGE = EnterpriseIntegrationsLicenseChecker.formatLicenseError(NAME);
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final InputRegistry inputRegistry;

    @AssistedInject
    public BitdefenderInput(
            MetricRegistry metricRegistry,
            @Assisted Configuration configuration,
            BitdefenderTransport.Factory httpTransportFactory,
            CEFCodec.Factory codecFactory,
            LocalMetricRegistry localRegistry,
            Config config,
            Descriptor descriptor,
            ServerStatus serverStatus,
            EnterpriseIntegrationsLicenseChecker licenseChecker,
            InputRegistry inputRegistry
    ) {
        // Both factories get the same configuration object, so the transport and codec settings
        // come from one saved input configuration.
        super(metricRegistry, configuration, httpTransportFactory.create(configuration), localRegistry, codecFactory.create(configuration), config, descriptor, serverStatus);
        this.licenseChecker = licenseChecker;
        this.inputRegistry = inputRegistry;
    }

    @Override
    public void launch(InputBuffer inputBuffer, InputFailureRecorder inputFailureRecorder) throws MisfireException {
        // The check runs before any transport setup, so an unlicensed input never opens its HTTP
        // listener.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");
        // Any later license failure stops this input through the registry, not only the current
        // launch.
        licenseChecker.scheduleLicenseCheck(LICENSE_CHECK_FAILED_MESSAGE,
                () -> this.inputRegistry.stop(this));
        // Reached only after the license check passed and the later check was scheduled.
        super.launch(inputBuffer, inputFailureRecorder);
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<BitdefenderInput> {
        @Override
        BitdefenderInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        @Inject
        public Descriptor() {
            super(NAME, false, "");
        }
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(BitdefenderTransport.Factory transport, CEFCodec.Factory codec) {
            // Merges the transport's and the codec's configuration requests into the one set of
            // settings shown for this input.
            super(transport.getConfig(), codec.getConfig());
        }
    }
}
