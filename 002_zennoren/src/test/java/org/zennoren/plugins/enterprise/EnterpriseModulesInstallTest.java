/*
 * Builds one host from a fixed settings map and nine module instances, and starts it inside
 * try-with-resources so the host is closed even when the assertion fails. The test passes only
 * when start() returns a number above zero. No request is sent and no binding is looked up, so it
 * checks only that these modules can be installed side by side and started.
 */
package org.zennoren.plugins.enterprise;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.common.metrics.MetricsModule;
import org.zennoren.plugins.contentpacks.ContentPacksEnterpriseModule;
import org.zennoren.plugins.contentstream.ContentStreamModule;
import org.zennoren.plugins.datanode.DatanodeEnterpriseModule;
import org.zennoren.plugins.enterprise.search.searchtypes.LogViewModule;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;

/** The enterprise plug-in's search, export, metrics and data node modules install together and start through the host. */
class EnterpriseModulesInstallTest {
    /**
     * JUnit gives each test method a new empty directory and deletes it afterwards, so no host
     * data is carried over from an earlier run.
     */
    @TempDir
    Path dataDir;

    @Test
    void theModulesInstallAndStartTogether() {
        // The map holds only the settings this test needs. An http_port of 0 is used by every test
        // in this package, and exporting to Prometheus is switched off here only.
        try (HostInjector host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "prometheus_exporting_enabled", "false")),
                List.of(new LicensePluginModule(), new EnterpriseExportModule(), new ParameterSubstitutionModule(),
                        new SearchAuditModule(), new LogViewModule(), new ContentPacksEnterpriseModule(),
                        new MetricsModule(), new ContentStreamModule(), new DatanodeEnterpriseModule()))) {
            // start() is the only call that can fail the test; an exception from the constructor
            // or from start() fails it as well.
            assertThat(host.start()).isPositive();
        }
    }
}
