/*
 * Starts a host with the widget export module and checks the life cycle of a stored export request
 * through WidgetExportRequestsService. A request is saved, found by the hex id the save returns,
 * then removed. After removal it can no longer be found, and a second removal reports that nothing
 * was deleted.
 */
package org.zennoren.plugins.widgetexport.db;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.widgetexport.WidgetExportModule;
import org.zennoren.plugins.widgetexport.rest.SimpleListWidget;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.assertj.core.api.Assertions.assertThat;

/** Export requests are kept for the renderer to fetch by id, and gone once removed. */
class WidgetExportRequestsServiceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new WidgetExportModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void aStoredRequestIsFoundByItsIdUntilRemoved() {
        final WidgetExportRequestsService service = host.getInstance(WidgetExportRequestsService.class);
        // The two optional parts are left empty, so the widget carries only its type and the value
        // "table".
        final SimpleListWidget widget = new SimpleListWidget(SimpleListWidget.TYPE_NAME, "table", Optional.empty(), Optional.empty());

        // The request is saved without an id. The ObjectId returned by save, turned into its hex
        // string, is the key used for every later get and remove.
        final String id = service.save(new StoredWidgetExportRequest(null, DateTime.now(DateTimeZone.UTC), widget, null))
                .orElseThrow().toHexString();

        assertThat(service.get(id)).hasValueSatisfying(stored -> assertThat(stored.widget()).isEqualTo(widget));
        // remove returns true only while the document exists, so the same call made a second time
        // below returns false.
        assertThat(service.remove(id)).isTrue();
        assertThat(service.get(id)).isEmpty();
        assertThat(service.remove(id)).isFalse();
    }
}
