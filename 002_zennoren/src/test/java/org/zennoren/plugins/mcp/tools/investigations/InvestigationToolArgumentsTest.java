/*
 * Deserializes the create, update and list investigation Parameters from JSON through read, a thin
 * wrapper on a mapper with Joda time support. The tests pin down required fields, defaults, and
 * where an absent field differs from an explicit null or an empty value.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * How the investigation tools read the arguments of a call: what each requires, what it defaults and what it
 * leaves unset so that the tool leaves that property alone.
 */
class InvestigationToolArgumentsTest {
    /**
     * JodaModule is registered so that Joda date-time properties in the parameter records can be
     * read.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());

    private <T> T read(String json, Class<T> type) throws Exception {
        return objectMapper.readValue(json, type);
    }

    @Test
    void createNeedsNameStatusAndPriorityAndTakesAbsentEvidenceAsEmpty() throws Exception {
        final CreateInvestigationTool.Parameters parameters = read("""
                {"name": "Odd logins", "priority": 2, "status": "Open", "evidence_events": null,
                 "evidence_logs": [{"id": "m-1", "index": "logs_0"}]}""", CreateInvestigationTool.Parameters.class);

        // Absent evidence lists become empty, but evidence_events given as an explicit null stays
        // null, so absence and null are not the same here.
        assertThat(parameters.evidenceSearches()).isEmpty();
        assertThat(parameters.evidenceDashboards()).isEmpty();
        assertThat(parameters.evidenceEvents()).isNull();
        // An evidence log given with only id and index reads with a null timestamp.
        assertThat(parameters.evidenceLogs()).singleElement().satisfies(log -> {
            assertThat(log.index()).isEqualTo("logs_0");
            assertThat(log.timestamp()).isNull();
        });
        // name and priority are given, so the failure names the one missing field, status.
        assertThatThrownBy(() -> read("{\"name\": \"Odd logins\", \"priority\": 2}", CreateInvestigationTool.Parameters.class))
                .hasMessageContaining("status");
    }

    @Test
    void updateNeedsTheInvestigationAndLeavesWhatIsNotGivenUnset() throws Exception {
        final UpdateInvestigationTool.Parameters parameters = read("""
                {"investigation_id": "abc", "assigned_to": "", "evidence_searches": []}""", UpdateInvestigationTool.Parameters.class);

        // An empty assigned_to stays an empty string and an empty evidence list stays empty, both
        // distinct from the null of every field left out.
        assertThat(parameters.assignedTo()).isEmpty();
        assertThat(parameters.evidenceSearches()).isEmpty();
        assertThat(parameters.name()).isNull();
        assertThat(parameters.priority()).isNull();
        assertThat(parameters.status()).isNull();
        assertThat(parameters.archived()).isNull();
        assertThat(parameters.evidenceEvents()).isNull();
        // The message names the Java property investigationId, not the JSON key investigation_id.
        assertThatThrownBy(() -> read("{\"name\": \"renamed\"}", UpdateInvestigationTool.Parameters.class))
                .hasMessageContaining("investigationId");
    }

    @Test
    void listDefaultsToTheFirstPageOfFifteenOpenInvestigationsByUpdateTime() throws Exception {
        final ListInvestigationsTool.Parameters defaults = read("{}", ListInvestigationsTool.Parameters.class);

        assertThat(defaults.page()).isEqualTo(1);
        assertThat(defaults.perPage()).isEqualTo(15);
        assertThat(defaults.query()).isEmpty();
        assertThat(defaults.filters()).isEmpty();
        assertThat(defaults.userTimezone()).isEqualTo("UTC");
        assertThat(defaults.sort()).isEqualTo("updated_at");
        // With nothing given, results sort by updated_at in SortOrder.ASCENDING.
        assertThat(defaults.order()).isEqualTo(SortOrder.ASCENDING);
        assertThat(defaults.archived()).isFalse();

        // Setting page and is_archived leaves perPage at its default of 15; the JSON key
        // is_archived is read into archived().
        final ListInvestigationsTool.Parameters given = read("{\"page\": 3, \"is_archived\": true}", ListInvestigationsTool.Parameters.class);
        assertThat(given.page()).isEqualTo(3);
        assertThat(given.perPage()).isEqualTo(15);
        assertThat(given.archived()).isTrue();
    }
}
