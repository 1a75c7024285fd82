/*
 * Supplies custom notifications to the UI as plugin settings. When the license check passes, it
 * reads every stored notification and keeps only those that are both active and shown at login,
 * under the same keys the data service uses. Otherwise it returns an empty map.
 */
package org.zennoren.plugins.customization.providers;

import com.google.common.collect.Maps;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.stream.Collectors;

import org.zennoren.plugins.customization.license.CustomizationLicenseCheck;
import org.zennoren.plugins.customization.storage.CustomNotificationDataService;
import org.graylog2.web.PluginUISettingsProvider;

public class CustomNotificationDataProvider implements PluginUISettingsProvider {

    private final CustomizationLicenseCheck licenseChecker;
    private final CustomNotificationDataService customNotificationDataService;

    @Inject
    public CustomNotificationDataProvider(CustomizationLicenseCheck licenseChecker,
                                 CustomNotificationDataService customNotificationDataService) {
        this.licenseChecker = licenseChecker;
        this.customNotificationDataService = customNotificationDataService;
    }

    @Override
    public Map<String, Object> pluginSettings() {
        // Without a valid license the UI gets an empty map instead of an error, so no notification
        // is shown and nothing fails.
        if (!licenseChecker.isValid()) {
            return Maps.newHashMap();
        }

        return customNotificationDataService
                .getAll()
                .entrySet()
                .stream()
                .filter(e -> e.getValue().isActive() && e.getValue().atLogin())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
