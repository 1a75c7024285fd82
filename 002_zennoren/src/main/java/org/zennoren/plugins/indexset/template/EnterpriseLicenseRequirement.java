/*
 * Decides whether an index set template may be used. It checks for a valid enterprise license
 * first, and only when there is none does it inspect the template's config for enterprise-only
 * features. A failing Result carries TEXT as its message, and a passing one has an empty message.
 */
package org.zennoren.plugins.indexset.template;

import jakarta.inject.Inject;

import org.zennoren.plugins.archive.indexer.retention.strategies.ArchiveRetentionStrategyConfig;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.graylog2.indexer.indexset.template.IndexSetTemplate;
import org.graylog2.indexer.indexset.template.requirement.IndexSetTemplateRequirement;

public class EnterpriseLicenseRequirement implements IndexSetTemplateRequirement {
    public static final String TEXT = "This template requires an enterprise license.";
    private final LicenseManager licenseManager;

    @Inject
    public EnterpriseLicenseRequirement(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public int priority() {
        return 1;
    }

    @Override
    public Result check(IndexSetTemplate indexSetTemplate) {
        // This single passing result is returned both when the license is valid and when no
        // enterprise feature is found.
        Result requirementsFulfilled = new Result(true, "");
        if (hasValidEnterpriseLicense()) {
            return requirementsFulfilled;
        }
        return checkEnterpriseFeaturesAreUsed(indexSetTemplate, requirementsFulfilled);
    }

    /**
     * What counts as an enterprise feature depends on the rotation mode. With legacy rotation,
     * only an archive retention strategy fails. Otherwise, only a hot-warm tiering config fails,
     * and only if its warm tier is enabled or it archives before deletion. For example, hot-warm
     * with both flags false passes without a license.
     */
    private Result checkEnterpriseFeaturesAreUsed(IndexSetTemplate indexSetTemplate, Result requirementsFulfilled) {
        if (indexSetTemplate.indexSetConfig().useLegacyRotation()) {
            if (indexSetTemplate.indexSetConfig().retentionStrategyConfig() instanceof ArchiveRetentionStrategyConfig) {
                return new Result(false, TEXT);
            }
        } else {
            if (indexSetTemplate.indexSetConfig().dataTieringConfig() instanceof HotWarmDataTieringConfig hotWarmDataTieringConfig) {
                if (hotWarmDataTieringConfig.warmTierEnabled() || hotWarmDataTieringConfig.archiveBeforeDeletion()) {
                    return new Result(false, TEXT);
                }
            }
        }
        return requirementsFulfilled;
    }

    private boolean hasValidEnterpriseLicense() {
        return this.licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
