/*
 * Exercises ReportFacade's export of one fixed report without a host: a successful export that
 * swaps native ids for pack ids, and a failing one when a dashboard the report uses has no pack
 * id.
 */
package org.zennoren.plugins.report.contentpack.facet;

import com.fasterxml.jackson.databind.JsonNode;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.exceptions.ContentPackException;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.PluginVersionConstraint;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.shared.bindings.providers.ObjectMapperProvider;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.enterprise.EnterpriseMetaData;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.contentpack.PluginModelType;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ReportFacadeTest {
    /**
     * The facade gets an ObjectMapper, a plugin set holding EnterpriseMetaData, and null; JUnit
     * makes a new instance for each test.
     */
    private final ReportFacade facade = new ReportFacade(new ObjectMapperProvider().get(), Set.of(new EnterpriseMetaData()), null);

    /**
     * One widget, widget-1, taken from dashboard-1 and positioned at 1,1, so any export must also
     * know a pack id for dashboard-1.
     */
    private static final ReportConfiguration REPORT = ReportConfiguration.builder()
            .id("report-1")
            .title("Weekly")
            .description("Logins")
            .widgets(List.of(ReportWidget.create("widget-1", "dashboard-1", Optional.of("Logins"), Optional.empty(), Optional.empty())))
            .positions(List.of(ReportWidgetPosition.create("widget-1", 1, 1)))
            .delivery(ReportDelivery.create(false, List.of(), null, null, null, null))
            .timezone(Optional.empty())
            .parameterValues(Map.of())
            .build();

    @Test
    void exportUsesThePackIdsOfTheReportAndItsDashboards() {
        // Maps the report and its dashboard, each keyed by native id and model type, to their pack
        // ids.
        final EntityDescriptorIds ids = new EntityDescriptorIds(Map.of(
                EntityDescriptor.create("report-1", PluginModelType.REPORT_V1), "pack-report",
                EntityDescriptor.create("dashboard-1", ModelTypes.DASHBOARD_V2), "pack-dashboard"));

        final EntityV1 entity = (EntityV1) facade.exportNativeEntity(REPORT, ids);

        // The exported entity carries the report's pack id, not report-1.
        assertEquals(ModelId.of("pack-report"), entity.id());
        final JsonNode widget = entity.data().path("widgets").get(0);
        // The widget's dashboard_id is written as a value reference whose @value is the
        // dashboard's pack id.
        assertEquals("pack-dashboard", widget.path("dashboard_id").path("@value").asText());
        // The only constraint is the plugin version of EnterpriseMetaData.
        assertEquals(Set.of(PluginVersionConstraint.of(new EnterpriseMetaData())), entity.constraints());
    }

    @Test
    void exportFailsWhenADashboardOfTheReportIsNotInTheExport() {
        // Only the report has a pack id; dashboard-1 is absent, so export throws
        // ContentPackException.
        final EntityDescriptorIds ids = new EntityDescriptorIds(Map.of(
                EntityDescriptor.create("report-1", PluginModelType.REPORT_V1), "pack-report"));

        assertThrows(ContentPackException.class, () -> facade.exportNativeEntity(REPORT, ids));
    }
}
