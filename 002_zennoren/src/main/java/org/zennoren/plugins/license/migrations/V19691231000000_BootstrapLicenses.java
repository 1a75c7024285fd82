/*
 * Runs once per cluster: upgrade returns at once when a MigrationCompleted marker is found in
 * cluster config, and otherwise ends by writing one that records how many tokens were saved. The
 * constructor gathers the tokens with the enterprise token first, so that license is the first
 * candidate for the cluster id. A token that fails to parse or save is logged and skipped, and the
 * remaining tokens are still tried.
 */
package org.zennoren.plugins.license.migrations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.license.BootstrapLicenseConfiguration;
import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs the licenses given in the bootstrap settings on the first start of a fresh instance,
 * before any other migration runs. Each token is parsed and verified like an uploaded license. On
 * an instance without licenses the cluster id is taken from the first bootstrap license, so the
 * license covers the new cluster.
 */
public class V19691231000000_BootstrapLicenses extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V19691231000000_BootstrapLicenses.class);

    private final LicenseService licenseService;
    private final ClusterConfigService clusterConfigService;
    private final List<String> bootstrapTokens = new ArrayList<>();

    @Inject
    public V19691231000000_BootstrapLicenses(LicenseService licenseService,
                                             ClusterConfigService clusterConfigService,
                                             @Nullable @Named(BootstrapLicenseConfiguration.BOOTSTRAP_ENTERPRISE_LICENSE) String enterpriseLicense,
                                             @Nullable @Named(BootstrapLicenseConfiguration.BOOTSTRAP_SECURITY_LICENSE) String securityLicense) {
        this.licenseService = licenseService;
        this.clusterConfigService = clusterConfigService;
        // Null and empty tokens are dropped and the rest are trimmed; a token made only of spaces
        // passes the check and is added as an empty string.
        for (String token : new String[]{enterpriseLicense, securityLicense}) {
            if (!Strings.isNullOrEmpty(token)) {
                bootstrapTokens.add(token.trim());
            }
        }
    }

    @Override
    public ZonedDateTime createdAt() {
        // This instant lies before the epoch, so the migration orders ahead of migrations with
        // later creation times.
        return ZonedDateTime.parse("1969-12-31T00:00:00Z");
    }

    @Override
    public void upgrade() {
        if (clusterConfigService.get(MigrationCompleted.class) != null) {
            LOG.debug("Migration already completed.");
            return;
        }
        if (bootstrapTokens.isEmpty()) {
            LOG.debug("No bootstrap licenses configured.");
            clusterConfigService.write(MigrationCompleted.create(0));
            return;
        }
        // Any installed license, of any kind, skips the bootstrap entirely and marks it done, so a
        // later restart does not retry these tokens.
        if (!licenseService.getLicenses().isEmpty()) {
            LOG.info("Licenses are already installed, skipping the bootstrap licenses.");
            clusterConfigService.write(MigrationCompleted.create(0));
            return;
        }

        int installed = 0;
        boolean clusterIdSet = false;
        for (String token : bootstrapTokens) {
            try {
                final License license = licenseService.parseLicense(token);
                // Only the first parsed DailyLicense with at least one cluster id sets the id;
                // when a license has several ids, the one taken is whichever the set's iterator
                // yields first.
                if (!clusterIdSet && license instanceof DailyLicense dailyLicense
                        && !dailyLicense.enterprise().clusterIds().isEmpty()) {
                    final String clusterId = dailyLicense.enterprise().clusterIds().iterator().next();
                    // Written before saveLicense, so the cluster id stays changed even if saving
                    // this token throws afterwards.
                    clusterConfigService.write(ClusterId.create(clusterId));
                    clusterIdSet = true;
                    LOG.info("Cluster id set to <{}> from bootstrap license <{}>", clusterId, license.id());
                }
                licenseService.saveLicense(token);
                // Counts only tokens that were both parsed and saved; with two tokens of which one
                // throws, the marker records 1.
                installed++;
            } catch (Exception e) {
                LOG.error("Unable to install bootstrap license", e);
            }
        }
        clusterConfigService.write(MigrationCompleted.create(installed));
    }

    /**
     * The check at the start of upgrade looks only for this record's presence in cluster config;
     * the stored count is not read there.
     */
    public record MigrationCompleted(@JsonProperty("installed_licenses") int installedLicenses) {
        @JsonCreator
        public static MigrationCompleted create(@JsonProperty("installed_licenses") int installedLicenses) {
            return new MigrationCompleted(installedLicenses);
        }
    }
}
