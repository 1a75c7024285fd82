/*
 * Takes failure batches of type PROCESSING and writes their failures through the shared
 * FailureIndexWriter. isEnabled is true only while submit_processing_failure is set and the
 * license check passes. Both isEnabled and handle read the configuration anew, so they may see
 * different settings if it changes between the two calls.
 */
package org.zennoren.plugins.failure.handler;

import jakarta.inject.Inject;

import org.zennoren.failure.FailureBatch;
import org.zennoren.failure.FailureHandler;
import org.zennoren.failure.FailureType;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerLicenseCheck;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlerConfigService;

/**
 * Stores the messages whose processing (extractors, pipeline rules) failed, when submit_processing_failure is on. Without a valid licence the handler is disabled.
 */
public class EnterpriseProcessingFailureHandler implements FailureHandler {
    private final EnterpriseFailureHandlerConfigService configService;
    private final EnterpriseFailureHandlerLicenseCheck licenseCheck;
    private final FailureIndexWriter failureIndexWriter;

    @Inject
    public EnterpriseProcessingFailureHandler(EnterpriseFailureHandlerConfigService configService,
                                          EnterpriseFailureHandlerLicenseCheck licenseCheck,
                                          FailureIndexWriter failureIndexWriter) {
        this.configService = configService;
        this.licenseCheck = licenseCheck;
        this.failureIndexWriter = failureIndexWriter;
    }

    @Override
    public boolean supports(FailureBatch failureBatch) {
        // Only PROCESSING batches are supported; the other types go to their own handlers.
        return failureBatch.failureType() == FailureType.PROCESSING;
    }

    @Override
    public boolean isEnabled() {
        // The flag is read before the license, so with the flag off no license lookup happens.
        return configService.read().submitProcessingFailure() && licenseCheck.isValid();
    }

    @Override
    public void handle(FailureBatch failureBatch) {
        // Writes the whole batch in one call. Which fields each document gets depends on the
        // configuration read here.
        failureIndexWriter.write(failureBatch.failures(), configService.read());
    }
}
