/*
 * Defines a message input for forwarders that passes a no-op codec and the
 * ForwarderServiceTransport to MessageInput, and guards the input with an enterprise license
 * check. launch refuses to start without a valid license. After a successful launch it schedules a
 * license check whose callback removes this input from the input registry. stop shuts that
 * scheduler down before the input itself stops. Config pairs the transport's configuration with an
 * empty codec configuration.
 */
package org.zennoren.plugins.forwarder.input;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import javax.inject.Inject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.graylog2.plugin.InputFailureRecorder;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.codecs.NullCodec;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ForwarderServiceInput through which Graylog Forwarders communicate with a Graylog node.
 */
public class ForwarderServiceInput extends MessageInput {

    private static final Logger LOG = LoggerFactory.getLogger(ForwarderServiceInput.class);

    public static final String NAME = "Forwarder";

    /**
     * Static so that it can be passed to the superclass constructor, where instance fields are not
     * yet usable; one instance is shared by every input.
     */
    private static final NullCodec codec = new NullCodec();

    private final EnterpriseLicenseChecker licenseChecker;
    private final InputRegistry inputRegistry;

    public static final String LICENSE_SUBJECT = "/license/enterprise/forwarder";
    public static final String LICENSE_CHECK_FAILED_MESSAGE = "The Graylog Forwarder input has been stopped because a valid enterprise license was not found. A valid enterprise license is required to use this feature.";

    @AssistedInject
    public ForwarderServiceInput(@Assisted final Configuration configuration,
                                 final MetricRegistry metricRegistry,
                                 final ForwarderServiceTransport transport,
                                 final LocalMetricRegistry localRegistry,
                                 final Config config,
                                 final Descriptor descriptor,
                                 final ServerStatus serverStatus,
                                 final EnterpriseLicenseCheckerFactory licenseCheckerFactory,
                                 final InputRegistry inputRegistry) {

        super(metricRegistry, configuration, transport, localRegistry, codec, config, descriptor, serverStatus);
        // Each input gets its own checker, built for the forwarder license subject and failure
        // message, and launch and stop both use it.
        this.licenseChecker = licenseCheckerFactory.create(LICENSE_SUBJECT, LICENSE_CHECK_FAILED_MESSAGE);
        this.inputRegistry = inputRegistry;
    }

    /**
     * Assisted-inject factory: callers supply only the Configuration, and every other constructor
     * argument comes from injection.
     */
    @FactoryClass
    public interface Factory extends MessageInput.Factory<ForwarderServiceInput> {
        @Override
        ForwarderServiceInput create(final Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        public Descriptor() {
            super(NAME, false, "");
        }
    }

    @Override
    public void launch(final InputBuffer buffer, final InputFailureRecorder inputFailureRecorder) throws MisfireException {
        // Throwing MisfireException here keeps the superclass launch from running at all when no
        // valid license exists.
        if (!licenseChecker.checkLicenseStatus()) {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }
        LOG.debug("A valid Enterprise License was found.");
        super.launch(buffer, inputFailureRecorder);

        // Scheduled only after the superclass launch returned, so the callback that removes this
        // input from the registry targets a launched input.
        licenseChecker.scheduleLicenseCheck(() -> inputRegistry.remove(this));
    }

    @Override
    public void stop() {
        // The scheduler is shut down first, so no further license check is started while the
        // superclass stop runs.
        licenseChecker.shutdownLicenseCheckScheduler();
        super.stop();
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(final ForwarderServiceTransport.Factory transport) {
            // The codec part requests no fields and overrides no defaults, so every configurable
            // field comes from the transport's configuration.
            super(transport.getConfig(), new Codec.Config() {
                @Override
                public org.graylog2.plugin.configuration.ConfigurationRequest getRequestedConfiguration() {
                    return new org.graylog2.plugin.configuration.ConfigurationRequest();
                }

                @Override
                public void overrideDefaultValues(org.graylog2.plugin.configuration.@NonNull ConfigurationRequest cr) {

                }
            });
        }
    }

}
