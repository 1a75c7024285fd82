/*
 * Takes failure batches of type INPUT and hands their failures to the shared FailureIndexWriter.
 * isEnabled requires the persist_input_failure setting and a valid license together. The
 * configuration is read on each call instead of being kept, so a change applies to the next batch.
 */
package org.zennoren.plugins.failure.handler;

import jakarta.inject.Inject;

import org.zennoren.failure.FailureBatch;
import org.zennoren.failure.FailureHandler;
import org.zennoren.failure.FailureType;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerLicenseCheck;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfigService;

/**
 * Stores the messages that an input could not parse, when persist_input_failure is on. Without a valid licence the handler is disabled.
 */
public class EnterpriseInputFailureHandler implements FailureHandler {
    private final EnterpriseFailureHandlerConfigService configService;
    private final EnterpriseFailureHandlerLicenseCheck licenseCheck;
    private final FailureIndexWriter failureIndexWriter;

    @Inject
    public EnterpriseInputFailureHandler(EnterpriseFailureHandlerConfigService configService,
                                          EnterpriseFailureHandlerLicenseCheck licenseCheck,
                                          FailureIndexWriter failureIndexWriter) {
        this.configService = configService;
        this.licenseCheck = licenseCheck;
        this.failureIndexWriter = failureIndexWriter;
    }

    @Override
    public boolean supports(FailureBatch failureBatch) {
        // Matches only INPUT batches, by enum identity.
        return failureBatch.failureType() == FailureType.INPUT;
    }

    @Override
    public boolean isEnabled() {
        // Short-circuits: when persist_input_failure is off, the license is not consulted.
        return configService.read().persistInputFailure() && licenseCheck.isValid();
    }

    @Override
    public void handle(FailureBatch failureBatch) {
        // Makes no check of its own. The configuration read here decides whether each failed
        // message's own fields are stored.
        failureIndexWriter.write(failureBatch.failures(), configService.read());
    }
}
