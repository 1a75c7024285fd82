/*
 * Adapts the enterprise settings to the core FailureHandlingConfiguration interface. Each method
 * reads through the config service on every call, so values follow the cached cluster config and
 * change after an update or cache expiry without a restart.
 */
package org.zennoren.plugins.failure.config;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.failure.FailureHandlingConfiguration;

@Singleton
public class EnterpriseFailureHandlingConfiguration implements FailureHandlingConfiguration {

    private final EnterpriseFailureHandlerConfigService enterpriseFailureHandlerConfigService;

    @Inject
    public EnterpriseFailureHandlingConfiguration(EnterpriseFailureHandlerConfigService enterpriseFailureHandlerConfigService) {
        this.enterpriseFailureHandlerConfigService = enterpriseFailureHandlerConfigService;
    }

    @Override
    public boolean keepFailedMessageDuplicate() {
        return this.enterpriseFailureHandlerConfigService.read().keepFailedMessageDuplicate();
    }

    @Override
    public boolean submitProcessingFailures() {
        return this.enterpriseFailureHandlerConfigService.read().submitProcessingFailure();
    }
}
