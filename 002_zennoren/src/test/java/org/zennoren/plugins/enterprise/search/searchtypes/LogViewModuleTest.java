/*
 * Checks LogViewModule once joined to a HostInjector. With the module, a widget and a search type
 * of type "logs" are read by the host's ObjectMapper as LogViewConfigDTO and LogsList. Without it,
 * the widget config falls back to UnknownWidgetConfigDTO. The LogsList cases need no host: they
 * check builder defaults and fresh ids, search-after cursor paging through applyExecutionContext,
 * and the content pack export that rewrites stream ids.
 */
package org.zennoren.plugins.enterprise.search.searchtypes;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.SearchTypeEntity;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.zennoren.plugins.enterprise.search.contentpacks.LogsListEntity;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.rest.SearchTypeExecutionState;
import org.zennoren.plugins.views.search.searchtypes.Sort;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.enterprise.search.widget.LogViewConfigDTO;
import org.zennoren.plugins.views.search.views.UnknownWidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;

import static org.assertj.core.api.Assertions.assertThat;

/** The log view module as the host joins it: the host reads "logs" search types and widgets; the log list pages by cursor. */
class LogViewModuleTest {
    /**
     * Instance field, so JUnit gives each test its own directory for the host's data_dir.
     */
    @TempDir
    Path dataDir;

    /**
     * A widget of type "logs" whose config carries a field list and a size of 100.
     */
    private static final String WIDGET = "{\"id\":\"w1\",\"type\":\"logs\",\"config\":{\"fields\":[\"timestamp\",\"message\"],\"size\":100}}";

    /**
     * Starts a host with fixed root and secret settings, the temp data dir and the given modules.
     * Callers close it through try-with-resources.
     */
    private HostInjector host(List<com.google.inject.Module> modules) {
        return new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")), modules);
    }

    @Test
    void theHostReadsALogViewWidgetWithAllItsSettings() throws Exception {
        try (HostInjector host = host(List.of(new LogViewModule()))) {
            final ObjectMapper mapper = host.getInstance(ObjectMapper.class);

            final WidgetDTO widget = mapper.readValue(WIDGET, WidgetDTO.class);

            assertThat(widget.config()).isInstanceOfSatisfying(LogViewConfigDTO.class, config ->
                    assertThat(config.settings()).containsEntry("fields", List.of("timestamp", "message")).containsEntry("size", 100));
            // Writing the widget out again must keep size in the config, so the settings survive a
            // round trip.
            assertThat(mapper.readTree(mapper.writeValueAsString(widget)).get("config").get("size").asInt()).isEqualTo(100);
        }
    }

    @Test
    void theHostReadsALogListSearchTypeWithItsDefaults() throws Exception {
        try (HostInjector host = host(List.of(new LogViewModule()))) {
            // Only type, id, timerange and streams are given; size and sort must come from
            // defaults.
            final SearchType searchType = host.getInstance(ObjectMapper.class).readValue(
                    "{\"type\":\"logs\",\"id\":\"st1\",\"timerange\":{\"type\":\"relative\",\"range\":300},\"streams\":[\"s1\"]}",
                    SearchType.class);

            assertThat(searchType).isInstanceOfSatisfying(LogsList.class, logs -> {
                assertThat(logs.id()).isEqualTo("st1");
                // 150 is the default size when the JSON has none.
                assertThat(logs.size()).isEqualTo(150);
                assertThat(logs.sort()).isEqualTo(Sort.Order.DESC);
                // timerange is an Optional whose value must be the relative range read from the
                // JSON.
                assertThat(logs.timerange()).hasValueSatisfying(range -> assertThat(range.value()).isInstanceOf(RelativeRange.class));
                assertThat(logs.streams()).containsExactly("s1");
            });
        }
    }

    @Test
    void aSearchAfterCursorPagesTheLogListAndKeepsItsId() {
        final LogsList logs = LogsList.builder().id("st1").build();

        // An execution state with only the two empty Optionals has no cursor, and the same
        // instance comes back unchanged.
        assertThat(logs.applyExecutionContext(new SearchTypeExecutionState(Optional.empty(), Optional.empty()))).isSameAs(logs);
        // The third argument is a search-after cursor: a numeric sort value and a tie-breaker.
        assertThat(logs.applyExecutionContext(new SearchTypeExecutionState(Optional.empty(), Optional.empty(), List.of(1704067200000L, "tie"))))
                .isInstanceOfSatisfying(LogsList.class, next -> {
                    // The paged copy keeps the id, so results still belong to the same search
                    // type.
                    assertThat(next.id()).isEqualTo("st1");
                    assertThat(next.after()).containsExactly(1704067200000L, "tie");
                });
    }

    @Test
    void aLogListWithoutIdGetsAFreshOne() {
        // Two builds without an id must differ, so an id is generated per build.
        assertThat(LogsList.builder().build().id()).isNotEqualTo(LogsList.builder().build().id());
    }

    @Test
    void aContentPackNamesTheStreamsByTheirContentPackIds() {
        final LogsList logs = LogsList.builder().id("st1").streams(Set.of("s1", "s2")).fields("timestamp", "message").build();

        // Only s1 has a content pack id (cp-1); s2 has no entry.
        final SearchTypeEntity entity = logs.toContentPackEntity(new EntityDescriptorIds(Map.of(new EntityDescriptor("s1", "stream"), "cp-1")));

        assertThat(entity).isInstanceOfSatisfying(LogsListEntity.class, logsEntity -> {
            // Mapped streams are replaced by their content pack id, and unmapped ones keep their
            // own id.
            assertThat(logsEntity.streams()).containsExactlyInAnyOrder("cp-1", "s2");
            assertThat(logsEntity.fields()).containsExactlyInAnyOrder("timestamp", "message");
            assertThat(logsEntity.sort()).isEqualTo(Sort.Order.DESC);
        });
    }

    @Test
    void withoutTheModuleTheWidgetIsUnknown() throws Exception {
        // Same host, but with no modules, to show that the "logs" type comes only from
        // LogViewModule.
        try (HostInjector host = host(List.of())) {
            final WidgetDTO widget = host.getInstance(ObjectMapper.class).readValue(WIDGET, WidgetDTO.class);

            assertThat(widget.config()).isInstanceOf(UnknownWidgetConfigDTO.class);
        }
    }
}
