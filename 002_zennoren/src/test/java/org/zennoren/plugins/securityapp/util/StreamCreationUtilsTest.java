/*
 * Checks, against a running host with no extra modules, how StreamCreationUtils creates index sets
 * and system streams and how it stores them. The host is started once in a before-all hook and
 * shared by every test. Anything stored by one test stays in place for the others, so each test
 * uses its own index prefixes. Each test gets StreamCreationUtils from the host and then reads the
 * results back through the host's own services.
 */
package org.zennoren.plugins.securityapp.util;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The index sets and system streams that the investigation migrations set up, through the host's services. */
class StreamCreationUtilsTest {
    /**
     * Because the field is static, JUnit creates one directory before the before-all hook runs,
     * and every test in the class shares it.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        // The module list is empty, so StreamCreationUtils and the index-set and stream services
        // come only from the host's own bindings.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of());
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // Runs once after all tests and shuts down the host that every test used.
        host.close();
    }

    @Test
    void anIndexSetWithTheSamePrefixIsReusedUnchanged() {
        final StreamCreationUtils utils = host.getInstance(StreamCreationUtils.class);

        final IndexSet created = utils.setupSystemIndexSet("Reused", "first", "reused_prefix", "investigation_messages");
        // This second call changes the title, description and template type but keeps the same
        // prefix. The test expects the set stored by the first call to come back with the same id.
        final IndexSet again = utils.setupSystemIndexSet("Other title", "second", "reused_prefix", null);

        assertThat(again.getConfig().id()).isEqualTo(created.getConfig().id());
        // The config is loaded from IndexSetService, not taken from the returned object, so the
        // assertions check what was actually stored. The stored values are still those of the
        // first call.
        final IndexSetConfig stored = host.getInstance(IndexSetService.class).get(created.getConfig().id()).orElseThrow();
        assertThat(stored.title()).isEqualTo("Reused");
        assertThat(stored.scope()).isEqualTo("GRAYLOG_IMMUTABLE_SCOPE");
        assertThat(stored.isRegular()).isFalse();
        // The template name is the prefix plus "-template", for example "reused_prefix" gives
        // "reused_prefix-template".
        assertThat(stored.indexTemplateName()).isEqualTo("reused_prefix-template");
        assertThat(stored.indexTemplateType()).contains("investigation_messages");
    }

    @Test
    void aPrefixThatOverlapsAnotherIndexSetsPrefixIsRefusedAndNothingIsStored() {
        final StreamCreationUtils utils = host.getInstance(StreamCreationUtils.class);
        // This stores the prefix "overlap_messages", and the set refused below then asks for
        // "overlap", which begins that prefix.
        utils.setupNonDeletableIndexSet("Messages", "messages", "overlap_messages", null);

        assertThatThrownBy(() -> utils.setupNonDeletableIndexSet("Overlap", "overlap", "overlap", null))
                .isInstanceOf(RuntimeException.class)
                .hasMessageContaining("overlap");
        // After the refusal, no config can be found under "overlap", so the failed setup leaves
        // nothing behind.
        assertThat(utils.getIndexSetConfig("overlap")).isEmpty();
    }

    @Test
    void aSystemStreamIsStoredWithItsIndexSet() throws Exception {
        final StreamCreationUtils utils = host.getInstance(StreamCreationUtils.class);
        final IndexSet indexSet = utils.setupSystemIndexSet("Events", "events", "stream_events", "events");

        final Stream stream = utils.createSystemStream("Investigation Events", "events of investigations", indexSet);

        // The stream is loaded again by its id, so the title, scope and index-set link checked
        // below are the stored ones.
        final Stream loaded = host.getInstance(StreamService.class).load(stream.getId());
        assertThat(loaded.getTitle()).isEqualTo("Investigation Events");
        assertThat(loaded.getScope()).isEqualTo("GRAYLOG_IMMUTABLE_SCOPE");
        assertThat(loaded.getIndexSetId()).isEqualTo(indexSet.getConfig().id());
        // getIndexSet resolves the stored id back to the set created above, which is why its
        // prefix is "stream_events".
        assertThat(loaded.getIndexSet().getIndexPrefix()).isEqualTo("stream_events");
    }
}
