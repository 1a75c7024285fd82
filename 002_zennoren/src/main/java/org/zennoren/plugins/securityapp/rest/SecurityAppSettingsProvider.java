/*
 * Supplies UI plugin settings by wrapping the injected
 * anomaly_detection_enable_full_rcf_definition_edit flag in a SecurityAppSettings; the value is
 * fixed at construction, and each pluginSettings call returns a new record carrying it.
 */
package org.zennoren.plugins.securityapp.rest;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.graylog2.web.PluginUISettingsProvider;

public class SecurityAppSettingsProvider implements PluginUISettingsProvider<SecurityAppSettings> {
    private final boolean enableFullRcfDefinitionEdit;

    /**
     * Reads the same named flag that ThresholdedRcfConfig checks before allowing creation and
     * unrestricted edits.
     */
    @Inject
    public SecurityAppSettingsProvider(@Named("anomaly_detection_enable_full_rcf_definition_edit") boolean enableFullRcfDefinitionEdit) {
        this.enableFullRcfDefinitionEdit = enableFullRcfDefinitionEdit;
    }

    @Override
    public SecurityAppSettings pluginSettings() {
        return new SecurityAppSettings(this.enableFullRcfDefinitionEdit);
    }
}
