/*
 * Builds a Git repository in a temporary folder holding one valid rule file and one file that
 * can't be parsed, and commits both. The Sigma repository service then clones it by file URI. The
 * test expects the clone to report one success and one failure, the repository list to count only
 * the parsed file, and the directory listing to return that file's title, product and tags.
 */
package org.zennoren.plugins.securityapp.sigma.git;

import org.eclipse.jgit.api.Git;
import org.graylog2.host.HostInjector;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.securityapp.sigma.SigmaTestHost;
import org.zennoren.plugins.securityapp.sigma.rest.CreateUpdateRepoRequest;
import org.zennoren.plugins.securityapp.sigma.rest.GitRepositoryResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RepositoryCreateUpdateResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Cloning a Git repository of Sigma rules (a local one made in the test, reached by a file URI) and
 * listing what it holds: each rule file with its rule's title and product, files that are no rule
 * counted as failures.
 */
class GitRepositoryServiceTest {
    /**
     * Two separate directories: this one for the host's data and its clones, the next one for the
     * source repository.
     */
    @TempDir
    static Path dataDir;
    @TempDir
    static Path origin;

    private static HostInjector host;

    @BeforeAll
    static void startHost() throws Exception {
        host = SigmaTestHost.start(dataDir);
        Files.createDirectories(origin.resolve("rules/windows"));
        Files.writeString(origin.resolve("rules/windows/whoami.yml"), SigmaTestHost.RULE_SOURCE);
        // The flow sequence is never closed, so this YAML can't be parsed.
        Files.writeString(origin.resolve("rules/windows/broken.yml"), "title: [unclosed");
        // The branch is set to main and signing is turned off, so the commit doesn't depend on the
        // Git defaults of the machine running the test.
        try (Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("rules").setAuthor("test", "test@localhost").setCommitter("test", "test@localhost").setSign(false).call();
        }
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void aClonedRepositoryIsListedWithItsRuleFilesAndTheUnparseableFileCountedAsAFailure() throws Exception {
        final GitRepositoryService service = host.getInstance(GitRepositoryService.class);

        // A file URI to the local folder lets the clone run without any network access.
        final RepositoryCreateUpdateResponse cloned = service.cloneRepository(CreateUpdateRepoRequest.builder()
                .name("local-rules")
                .uri(origin.toUri().toString())
                .build(), false);
        assertThat(cloned.successCount()).isEqualTo(1);
        assertThat(cloned.failureCount()).isEqualTo(1);

        // The empty query matches all repositories, and this host holds only the one just cloned.
        final PaginatedResponse<GitRepositoryResponse> listed = service.findPaginated("", 1, 10, SortOrder.ASCENDING, "name");
        assertThat(listed.paginatedList()).singleElement().satisfies(repository -> {
            assertThat(repository.name()).isEqualTo("local-rules");
            // fileCount includes only the parsed rule, not the broken file.
            assertThat(repository.fileCount()).isEqualTo(1);
        });
        final String repositoryId = listed.paginatedList().get(0).id();
        // The directory path is relative to the repository root.
        final List<SigmaRepoFile> files = service.getFilesInDirectory(repositoryId, "rules/windows");
        assertThat(files).singleElement().satisfies(file -> {
            assertThat(file.title()).isEqualTo("Whoami Execution");
            assertThat(file.product()).isEqualTo("windows");
            // Tags come back as one string, separated by single spaces.
            assertThat(file.tags()).isEqualTo("attack.discovery attack.t1033");
        });
    }
}
