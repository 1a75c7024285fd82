package org.zennoren.plugins.telemetry.license;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.telemetry.TelemetryDataProvider;

/**
 * The enterprise part of a user's telemetry: the status of each installed license and the number
 * of teams the user belongs to.
 */
public class TelemetryEnterpriseDataProvider implements TelemetryDataProvider {
    public static final String FIELD_LICENSE = "license";
    public static final String FIELD_TEAMS_COUNT = "teams_count";

    private final TelemetryEnterpriseDataProviderImpl enterpriseData;

    @Inject
    public TelemetryEnterpriseDataProvider(TelemetryEnterpriseDataProviderImpl enterpriseData) {
        this.enterpriseData = enterpriseData;
    }

    @Override
    public Map<String, Object> provide(String userId) {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put(FIELD_LICENSE, enterpriseData.licenseStatus());
        data.put(FIELD_TEAMS_COUNT, enterpriseData.teamsCount(userId));
        return data;
    }
}
