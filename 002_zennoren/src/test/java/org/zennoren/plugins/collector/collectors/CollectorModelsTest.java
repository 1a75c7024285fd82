/*
 * Jackson mapping of what a collector reports is checked both ways. A nested JSON report is read
 * into CollectorImpl and its node details, and the test follows the metrics, log file list and
 * backend status down to their leaves. The report is then written out and read back, which must
 * give an equal object. A node-details object without an operating system must fail while it is
 * being built.
 */
package org.zennoren.plugins.collector.collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The collectors' REST models read what a collector reports; the operating system is required. */
class CollectorModelsTest {
    /**
     * Both tests share this one mapper, so reading and writing use the same configuration, which
     * the round trip at the end relies on.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JodaModule());

    @Test
    void readsACollectorReport() throws Exception {
        final CollectorImpl collector = MAPPER.readValue("""
                {"id":"c1","node_id":"n1","collector_version":"1.0","last_seen":"2024-01-01T00:00:00.000Z",
                 "node_details":{"operating_system":"Linux","tags":["web"],
                   "metrics":{"disks_75":["/var"],"cpu_idle":12.5,"load_1":0.5},
                   "log_file_list":[{"path":"/var/log/syslog","mod_time":"2024-01-01T00:00:00.000Z","size":42,"is_dir":false}],
                   "status":{"status":1,"message":"running","backends":{"filebeat":{"status":1,"message":"ok"}}}}}
                """, CollectorImpl.class);

        assertThat(collector.getNodeDetails().operatingSystem()).isEqualTo("Linux");
        assertThat(collector.getNodeDetails().metrics().disks75()).containsExactly("/var");
        // The size 42 comes straight from the JSON number in the only log file entry, which
        // getFirst() returns.
        assertThat(collector.getNodeDetails().logFileList().getFirst().size()).isEqualTo(42);
        // The JSON key "status" is read through statusList(), and its backends map is keyed by
        // backend name, here "filebeat".
        assertThat(collector.getNodeDetails().statusList().backends().get("filebeat").message()).isEqualTo("ok");
        // For the round trip to hold, every field the reader accepts must also be written under a
        // name the reader takes back.
        assertThat(MAPPER.readValue(MAPPER.writeValueAsString(collector), CollectorImpl.class)).isEqualTo(collector);
    }

    @Test
    void aReportWithoutOperatingSystemIsRefused() {
        // The root cause is a NullPointerException thrown while the object is built from a body
        // with tags but no operating_system, and Jackson wraps it in ValueInstantiationException.
        assertThatThrownBy(() -> MAPPER.readValue("{\"tags\":[\"web\"]}", CollectorNodeDetails.class))
                .isInstanceOf(ValueInstantiationException.class)
                .hasRootCauseInstanceOf(NullPointerException.class);
    }
}
