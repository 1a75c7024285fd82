/*
 * Builds a bundle zip in memory with a manifest, processing TOML, a CSV lookup file and two index
 * templates, then reads it through a ProductionBundleContentFactory assembled by hand from a
 * metadata reader and a processing reader. The host starts with no extra modules, only to supply
 * the ObjectMapper both readers share. Tests cover parsing of packs, pipelines, rules and lookup
 * entities, a zip without a manifest, choice of index template by search server version, and file
 * lookup by path.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.caches.CaffeineLookupCache;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** A bundle zip made here, read as an uploaded bundle is read, with the object mapper the host gives. */
class ProductionBundleContentTest {
    /**
     * One temporary directory for the class; it is the host's data directory and is also handed to
     * BundleMetadataReader.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static ProductionBundleContentFactory factory;

    /**
     * A single pack with no is_core line, which the test reads as not core.
     */
    private static final String BUNDLE_TOML = """
            spotlight_packs = []

            [bundle]
            id = "test-bundle"
            version = "6.1.0"
            title = "Test bundle"
            description = "Made by the test"

            [[packs]]
            id = "windows"
            title = "Windows"
            description = "Windows event logs"
            version = "1.2.3"
            root_pipeline_group = "windows_group"
            pipeline_groups = ["windows_group"]
            """;

    /**
     * The cache config type guava_cache is read as a CaffeineLookupCache config, and the csvfile
     * adapter's path names the CSV entry by file name only.
     */
    private static final String PROCESSING_TOML = """
            [[pipelines]]
            id = "windows_pipeline"
            title = "Windows pipeline"
            description = "Parses Windows events"
            source = 'pipeline "Windows pipeline" stage 0 match all rule "windows_rule"; end'

            [[rules]]
            id = "windows_rule"
            title = "windows_rule"
            description = "Tags Windows events"
            source = 'rule "windows_rule" when true then end'

            [[lookup_tables]]
            id = "windows_events_table"
            name = "windows-events"
            title = "Windows events"
            cache_id = "windows_events_cache"
            data_adapter_id = "windows_events_adapter"

            [[lookup_caches]]
            id = "windows_events_cache"
            name = "windows-events-cache"
            title = "Windows events cache"
            [lookup_caches.config]
            type = "guava_cache"
            max_size = 1000

            [[lookup_data_adapters]]
            id = "windows_events_adapter"
            name = "windows-events-adapter"
            title = "Windows events adapter"
            [lookup_data_adapters.config]
            type = "csvfile"
            path = "windows_events.csv"
            separator = ","
            quotechar = '"'
            key_column = "key"
            value_column = "value"
            check_interval = 60
            """;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of());
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        // Built directly instead of taken from the injector; both readers share the host's mapper.
        factory = new ProductionBundleContentFactory(new BundleMetadataReader(objectMapper, dataDir),
                new BundleProcessingContentReader(objectMapper));
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Writes one UTF-8 entry per map key in iteration order; the stream is closed before
     * toByteArray so the central directory is included.
     */
    private static byte[] zip(Map<String, String> entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each call parses a fresh zip, so tests never share content; the CSV sits under lookup/ and
     * the templates under elasticsearch/v7 and elasticsearch/v8.
     */
    private static BundleContent bundle() throws IOException {
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put("bundle.toml", BUNDLE_TOML);
        entries.put("processing-content.toml", PROCESSING_TOML);
        entries.put("lookup/windows_events.csv", "key,value\n4624,logon\n");
        entries.put("elasticsearch/v7/template.json", "{\"v\":7}");
        entries.put("elasticsearch/v8/template.json", "{\"v\":8}");
        return factory.create(zip(entries));
    }

    @Test
    void readsMetadataAndProcessingContentOfTheZip() throws Exception {
        final BundleContent content = bundle();

        final BundleMetadata metadata = content.readMetadata();
        assertThat(metadata.bundle().version()).isEqualTo("6.1.0");
        // singleElement also proves the manifest lists no pack but windows.
        assertThat(metadata.packs()).singleElement().satisfies(pack -> {
            assertThat(pack.id()).isEqualTo("windows");
            assertThat(pack.version().toString()).isEqualTo("1.2.3");
            assertThat(pack.includedInBundle()).isTrue();
            assertThat(pack.isNotCore()).isTrue();
        });

        final BundleProcessingContent processing = content.readProcessingContent();
        assertThat(processing.findPipeline("windows_pipeline")).get().extracting(PipelineDao::title).isEqualTo("Windows pipeline");
        assertThat(processing.rules()).extracting(RuleDao::id).containsExactly("windows_rule");
        assertThat(processing.findLookupTable("windows_events_table")).get()
                .extracting(LookupTableDto::dataAdapterId).isEqualTo("windows_events_adapter");
        assertThat(processing.findCache("windows_events_cache")).get()
                .extracting(CacheDto::config).isInstanceOf(CaffeineLookupCache.Config.class);
        assertThat(processing.findDataAdapter("windows_events_adapter")).get()
                .extracting(adapter -> ((CSVFileDataAdapter.Config) adapter.config()).path()).isEqualTo("windows_events.csv");
    }

    @Test
    void aZipWithoutBundleTomlHasNoMetadata() throws Exception {
        // create succeeds without bundle.toml; the failure comes only when readMetadata is called,
        // with a message naming the missing file.
        final BundleContent content = factory.create(zip(Map.of("processing-content.toml", PROCESSING_TOML)));

        assertThatThrownBy(content::readMetadata)
                .isInstanceOf(BundleContentException.class)
                .hasMessageContaining("bundle.toml");
    }

    @Test
    void indexTemplatesArePickedBySearchServer() throws Exception {
        final BundleContent content = bundle();

        // Elasticsearch 8.10.0 picks the v8 template.
        assertThat(new String(content.readIndexTemplate(SearchVersion.elasticsearch(8, 10, 0), "template.json").data(), StandardCharsets.UTF_8))
                .isEqualTo("{\"v\":8}");
        // every OpenSearch version reads the Elasticsearch 7 files
        assertThat(new String(content.readIndexTemplate(SearchVersion.opensearch(2, 19, 0), "template.json").data(), StandardCharsets.UTF_8))
                .isEqualTo("{\"v\":7}");
    }

    @Test
    void csvFilesAreReadByTheEndOfTheirPath() throws Exception {
        final BundleContent content = bundle();

        // The bare file name finds lookup/windows_events.csv because entries are matched by the
        // end of their path; the exists check below passes the full path and also succeeds.
        assertThat(content.readCSVLookupTableFile("windows_events.csv")).get()
                .extracting(file -> new String(file.data(), StandardCharsets.UTF_8))
                .isEqualTo("key,value\n4624,logon\n");
        assertThat(content.csvLookupTableFileExists("lookup/windows_events.csv")).isTrue();
    }

    @Test
    void aFileThatIsNotInTheZipDoesNotExist() throws Exception {
        final BundleContent content = bundle();

        // A name absent under an existing version folder gives false rather than an exception.
        assertThat(content.indexTemplateFileExists(SearchVersion.elasticsearch(8, 10, 0), "missing.json")).isFalse();
    }
}
