/*
 * Starts one host with the files module and a 2 kb file size limit before all tests, takes its
 * FileService, and each test saves content and then reads it back, queries it by metadata or
 * deletes it. The host and the service are shared by every test, so files saved in one test stay
 * visible to the others. Each query therefore filters on a metadata entry that only its own test
 * sets, such as upload=big, owner=me or report_id=r.
 */
package org.zennoren.plugins.files;

import com.github.joschi.jadconfig.util.Size;
import com.google.inject.Key;
import com.google.inject.name.Names;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The file service as the host joins the files module: files stored in GridFS and read back. */
class GridFSFileServiceTest {
    /**
     * Static, so one directory serves the single host that all tests share, and it is removed
     * after the last test.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static FileService fileService;

    @BeforeAll
    static void startHost() {
        // The file_service_max_file_size value of 2kb is bound under that name, and the size-limit
        // test reads it back from the injector. An http_port of 0 leaves the choice of port open.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "file_service_max_file_size", "2kb")),
                List.of(new FilesModule()));
        host.start();
        // The service is fetched once after start and used by every test.
        fileService = host.getInstance(FileService.class);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Encodes as UTF-8, the same charset the read-back comparison decodes with.
     */
    private static ByteArrayInputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void storesAFileAndGivesItBack() {
        // The caller passes only temporary, but the stored metadata is expected to also carry
        // file_name and content_type taken from the save arguments.
        final String id = fileService.save(content("a,b\n1,2\n"), "table.csv", "text/csv", Map.of("temporary", true));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        fileService.loadFileStream(id, out);

        assertThat(out.toString(StandardCharsets.UTF_8)).isEqualTo("a,b\n1,2\n");
        assertThat(fileService.loadFileMetadata(id))
                .containsEntry("file_name", "table.csv")
                .containsEntry("content_type", "text/csv")
                .containsEntry("temporary", true);
    }

    @Test
    void refusesAFileOverTheSetLimitAndKeepsNothingOfIt() {
        // The limit is the injected value under the setting's name. The 3000 one-byte characters
        // below exceed 2 kb whether a kb counts 1000 or 1024 bytes.
        final Size limit = host.getInjector().getInstance(Key.get(Size.class, Names.named("file_service_max_file_size")));

        assertThatThrownBy(() -> fileService.save(content("x".repeat(3000)), "big.csv", "text/csv",
                Map.of("upload", "big"), limit))
                .isInstanceOf(SizeLimitExceededException.class);
        // Querying on the metadata the refused upload would have carried shows that no partial
        // file was left behind.
        assertThat(fileService.findAllWithMetadata(Map.of("upload", "big"))).isEmpty();
    }

    @Test
    void additionalMetadataKeepsTheOtherEntries() {
        final String id = fileService.save(content("x"), "a.zip", "application/zip", Map.of("temporary", true, "owner", "me"));

        // Merges rather than replaces: temporary is overwritten with false, and owner is kept from
        // the original save.
        fileService.setAdditionalMetadata(id, Map.of("temporary", false));

        assertThat(fileService.loadFileMetadata(id)).containsEntry("temporary", false).containsEntry("owner", "me");
        // Both entries must match. Other tests save temporary=true but never owner=me, so only
        // this file qualifies.
        assertThat(fileService.findAllWithMetadata(Map.of("owner", "me", "temporary", false))).containsExactly(id);
    }

    @Test
    void reducingToATotalSizeDeletesTheOldestFiles() throws Exception {
        final String oldest = fileService.save(content("1234567890"), "r1", "application/pdf", Map.of("report_id", "r"));
        // The pauses give the three saves distinct times, so which file counts as oldest is
        // determined.
        Thread.sleep(5);
        final String middle = fileService.save(content("1234567890"), "r2", "application/pdf", Map.of("report_id", "r"));
        Thread.sleep(5);
        final String newest = fileService.save(content("1234567890"), "r3", "application/pdf", Map.of("report_id", "r"));

        // Three 10-byte files total 30 bytes, which is over 25. Deleting the oldest leaves 20,
        // which is within the limit, so exactly one id is returned and the two newer files remain.
        assertThat(fileService.reduceToTotalSize(Set.of("report_id"), 25L)).containsExactly(oldest);
        assertThat(fileService.findAllWithMetadata(Map.of("report_id", "r"))).containsExactlyInAnyOrder(middle, newest);
    }

    @Test
    void unknownFilesAreReportedAsFileOperationFailures() {
        // A well-formed 24-hex-digit id that matches no file, and below it a malformed id, both
        // surface as FileOperationException.
        assertThatThrownBy(() -> fileService.loadFileMetadata("0123456789abcdef01234567"))
                .isInstanceOf(FileOperationException.class);
        assertThatThrownBy(() -> fileService.loadFileStream("not-an-id", new ByteArrayOutputStream()))
                .isInstanceOf(FileOperationException.class);
    }
}
