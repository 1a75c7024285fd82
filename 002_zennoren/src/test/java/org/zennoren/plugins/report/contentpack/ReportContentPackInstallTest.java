/*
 * Starts a host with the license, files, report and widget export modules, installs report content
 * packs through ContentPackService, and reads the resulting reports back with ReportService. Each
 * pack is read from JSON by the host's ObjectMapper, installed with a parameter map, and checked
 * by loading the report whose native id the installation records. The tests cover parameter
 * resolution and removal with the pack, a legacy frequency-based delivery, and the timezone and
 * widget hiding settings.
 */
package org.zennoren.plugins.report.contentpack;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.widgetexport.WidgetExportModule;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** A content pack holding a report, installed and removed through the host's content pack service with the report module joined. */
class ReportContentPackInstallTest {
    /**
     * Per-class temporary directory passed to the host as data_dir.
     */
    @TempDir
    static Path dataDir;

    /**
     * Built and started once; all three tests install into the same host and its stored data, each
     * with its own pack id.
     */
    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new FilesModule(), new ReportModule(), new WidgetExportModule()));
        // Started before the tests so the content pack service and report storage are usable.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void installsTheReportOfAPackWithTheReportFacadeAndRemovesItWithThePack() throws Exception {
        // The report's title is a parameter reference to TITLE, while its other values are typed
        // literals; the pack also lists a lookup_table entity with empty data.
        final ContentPackV1 pack = host.getInstance(ObjectMapper.class).readValue("""
                {"v": "1", "id": "pack-1", "rev": 1, "name": "Reports", "constraints": [], "entities": [
                  {"v": "1", "id": "pack-report", "type": {"name": "report", "version": "1"}, "constraints": [], "data": {
                    "title": {"@type": "parameter", "@value": "TITLE"}, "subtitle": {"@type": "string", "@value": ""},
                    "logo": "", "description": {"@type": "string", "@value": "Logins"}, "widgets": [], "positions": [],
                    "delivery": {"active": {"@type": "boolean", "@value": false}, "delivery_configuration": []}}},
                  {"v": "1", "id": "pack-table", "type": {"name": "lookup_table", "version": "1"}, "data": {}}]}
                """, ContentPackV1.class);
        final ContentPackService contentPacks = host.getInstance(ContentPackService.class);
        final ReportService reports = host.getInstance(ReportService.class);

        // The TITLE parameter is bound here to the string Weekly logins; the other arguments are a
        // comment, the installing user and null.
        final ContentPackInstallation installation = contentPacks.installContentPack(pack,
                Map.of("TITLE", ValueReference.of("Weekly logins")), "test", "admin", null);

        // Of the two entities in the pack, the installation is expected to record one.
        assertThat(installation.entities()).hasSize(1);
        final NativeEntityDescriptor made = installation.entities().iterator().next();
        // The recorded descriptor links the created report to its pack entity id.
        assertThat(made.contentPackEntityId().id()).isEqualTo("pack-report");
        // Loading by the native id shows the parameter was resolved into the title.
        assertThat(reports.load(made.id().id()).title()).isEqualTo("Weekly logins");

        // Uninstalling the pack with its installation record must delete the report, so loading
        // returns null.
        contentPacks.uninstallContentPack(pack, installation);
        assertThat(reports.load(made.id().id())).isNull();
    }

    @Test
    void aLegacyScheduleOfAPackIsInstalledOnce() throws Exception {
        // This delivery uses the frequency and frequency_configuration form, a DAILY schedule at
        // 10:00, instead of a delivery_configuration list.
        final ContentPackV1 pack = host.getInstance(ObjectMapper.class).readValue("""
                {"v": "1", "id": "pack-2", "rev": 1, "name": "Reports", "constraints": [], "entities": [
                  {"v": "1", "id": "pack-legacy-report", "type": {"name": "report", "version": "1"}, "constraints": [], "data": {
                    "title": {"@type": "string", "@value": "Daily logins"}, "subtitle": {"@type": "string", "@value": ""},
                    "logo": "", "description": {"@type": "string", "@value": "Logins"}, "widgets": [], "positions": [],
                    "delivery": {"active": {"@type": "boolean", "@value": false}, "frequency": {"@type": "string", "@value": "DAILY"},
                      "frequency_configuration": {"time": {"@type": "string", "@value": "10:00"}}}}}]}
                """, ContentPackV1.class);

        // The pack declares no parameters, so the map is empty.
        final ContentPackInstallation installation = host.getInstance(ContentPackService.class)
                .installContentPack(pack, Map.of(), "test", "admin", null);

        final NativeEntityDescriptor made = installation.entities().iterator().next();
        // The one legacy schedule must become exactly one delivery configuration.
        assertThat(host.getInstance(ReportService.class).load(made.id().id()).delivery().deliveryConfiguration()).hasSize(1);
    }

    @Test
    void theTimezoneAndHideWidgetSettingsOfAPackAreInstalled() throws Exception {
        // The timezone is a plain string while the two hide flags are typed boolean value
        // references.
        final ContentPackV1 pack = host.getInstance(ObjectMapper.class).readValue("""
                {"v": "1", "id": "pack-3", "rev": 1, "name": "Reports", "constraints": [], "entities": [
                  {"v": "1", "id": "pack-zoned-report", "type": {"name": "report", "version": "1"}, "constraints": [], "data": {
                    "title": {"@type": "string", "@value": "Zoned"}, "subtitle": {"@type": "string", "@value": ""},
                    "logo": "", "description": {"@type": "string", "@value": "Logins"}, "widgets": [], "positions": [],
                    "delivery": {"active": {"@type": "boolean", "@value": false}, "delivery_configuration": []},
                    "timezone": "Europe/Berlin", "hide_widget_description": {"@type": "boolean", "@value": true},
                    "hide_widget_query": {"@type": "boolean", "@value": true}}}]}
                """, ContentPackV1.class);

        final ContentPackInstallation installation = host.getInstance(ContentPackService.class)
                .installContentPack(pack, Map.of(), "test", "admin", null);

        final ReportConfiguration report = host.getInstance(ReportService.class).load(installation.entities().iterator().next().id().id());
        // The timezone comes back as an optional holding the Europe/Berlin zone.
        assertThat(report.timezone()).contains(DateTimeZone.forID("Europe/Berlin"));
        assertThat(report.hideWidgetDescription()).isTrue();
        assertThat(report.hideWidgetQuery()).isTrue();
    }
}
