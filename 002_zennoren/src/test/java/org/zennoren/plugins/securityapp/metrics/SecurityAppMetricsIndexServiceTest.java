/*
 * Checks two things about security app metrics. First, the index service sends investigation
 * metrics and security event metrics to separate target names through the writer it is given.
 * Second, a metric serialises with Jackson as one flat JSON object. A small metric subclass, which
 * fills the fields map it inherits, serves both tests.
 */
package org.zennoren.plugins.securityapp.metrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** Metric documents: where they are written and the shape the averages over them rely on. */
class SecurityAppMetricsIndexServiceTest {
    /**
     * Builds a metric purely from the inherited fields map. assigned_to is put with a null value,
     * and the second test expects it to survive serialisation as a key that is present.
     */
    static class TimeToDetect extends SecurityAppMetric {
        TimeToDetect(String investigationId, int minutes) {
            super(investigationId, EntityType.INVESTIGATION);
            fields.put("type", "action");
            fields.put("action", "time_to_detect");
            fields.put("time_to_detect", minutes);
            fields.put("assigned_to", null);
        }

        @Override
        public String metricName() {
            return "time_to_detect";
        }
    }

    @Test
    void investigationAndSecurityEventMetricsGoToTheirOwnDataStreams() {
        final List<Map.Entry<String, Set<SecurityAppMetric>>> written = new ArrayList<>();
        // The writer records each call as a pair of index name and document set, then returns
        // null. The second constructor argument names the investigation target and the third names
        // the event target.
        final SecurityAppMetricsIndexService service = new SecurityAppMetricsIndexService((index, documents) -> {
            written.add(Map.entry(index, documents));
            return null;
        }, "investigation-metrics", "event-metrics");
        final TimeToDetect investigationMetric = new TimeToDetect("inv-1", 12);
        final TimeToDetect eventMetric = new TimeToDetect("event-1", 3);

        service.indexInvestigationsMetrics(Set.of(investigationMetric));
        service.indexSecurityEventsMetrics(Set.of(eventMetric));

        // containsExactly also checks order, so the investigation write, which is made first, must
        // be recorded first.
        assertThat(written).containsExactly(
                Map.entry("investigation-metrics", Set.of(investigationMetric)),
                Map.entry("event-metrics", Set.of(eventMetric)));
    }

    @Test
    void aMetricIsWrittenWithItsFieldsAtTheTopLevel() {
        final JsonNode document = new ObjectMapper().valueToTree(new TimeToDetect("inv-1", 12));

        assertThat(document.get("entity_id").asText()).isEqualTo("inv-1");
        assertThat(document.get("entity_type").asText()).isEqualTo("investigation");
        assertThat(document.get("action").asText()).isEqualTo("time_to_detect");
        assertThat(document.get("time_to_detect").asInt()).isEqualTo(12);
        // TimeToDetect never puts a timestamp, so this value comes from the base type. Jackson's
        // has() is true for a JSON null, so the next line shows the null field is written rather
        // than dropped.
        assertThat(document.get("timestamp").isNumber()).isTrue();
        assertThat(document.has("assigned_to")).isTrue();
    }
}
