/*
 * Passes stored theme overrides to the UI as plugin settings: the data service's map if the
 * license check passes, an empty map otherwise.
 */
package org.zennoren.plugins.customization.providers;

import com.google.common.collect.Maps;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.plugins.customization.license.CustomizationLicenseCheck;
import org.zennoren.plugins.customization.storage.ThemeOverrideDataService;
import org.graylog2.web.PluginUISettingsProvider;

public class ThemeDataProvider implements PluginUISettingsProvider {

    private final CustomizationLicenseCheck licenseChecker;
    private final ThemeOverrideDataService themeOverrideDataService;

    @Inject
    public ThemeDataProvider(CustomizationLicenseCheck licenseChecker,
                             ThemeOverrideDataService themeOverrideDataService) {
        this.licenseChecker = licenseChecker;
        this.themeOverrideDataService = themeOverrideDataService;
    }

    @Override
    public Map<String, Object> pluginSettings() {
        // The service's map is returned unchanged, so the UI sees exactly what get() yields.
        if (licenseChecker.isValid()) {
            return themeOverrideDataService.get();
        }

        // A fresh empty map is returned on each unlicensed call, so the UI applies no overrides at
        // all.
        return Maps.newHashMap();
    }
}
