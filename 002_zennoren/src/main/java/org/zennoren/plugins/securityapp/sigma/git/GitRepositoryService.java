package org.zennoren.plugins.securityapp.sigma.git;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;
import jakarta.validation.constraints.NotEmpty;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.bson.types.ObjectId;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rest.CreateUpdateRepoRequest;
import org.zennoren.plugins.securityapp.sigma.rest.GitRepositoryResponse;
import org.zennoren.plugins.securityapp.sigma.rest.ImportAllRulesRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RepositoryCreateUpdateResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.security.UserContext;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.bindings.providers.ProxySelectorProvider;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ROOT;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Manages Sigma rule Git repositories: clones a repository into a local working directory, parses
 * its YAML rule files, stores the rule bytes in GridFS and the file tree in the repository
 * document, then removes the local clone.
 */
@Singleton
public class GitRepositoryService {
    private static final Logger LOG = LoggerFactory.getLogger(GitRepositoryService.class);

    private static final String[] YML_EXTENSIONS = {".yml", ".yaml"};
    private static final String SIGMAHQ_NAME = "SigmaHQ";
    private static final String SIGMAHQ_URI = "https://github.com/SigmaHQ/sigma.git";
    private static final String SIGMAHQ_BRANCH = "origin/master";
    private static final List<String> SIGMAHQ_DIRECTORIES = List.of("rules");

    private final String repositoryDir;
    private Path tempRepositoryDir;

    private final SigmaRuleParser sigmaRuleParser;
    private final GridFSFileService gridFSFileService;
    private final DBGitRepositoryService dbRepoService;
    private final DBSigmaRuleService dbRuleService;
    private final SigmaRuleService ruleService;
    private final EntitySharesService entitySharesService;
    private final ProxySelectorProvider proxySelectorProvider;
    private final EncryptedValueService encryptedValueService;
    private final URI httpProxyUri;

    @Inject
    public GitRepositoryService(DBGitRepositoryService dbRepoService,
                                SigmaRuleParser sigmaRuleParser,
                                GridFSFileService gridFSFileService,
                                DBSigmaRuleService dbRuleService,
                                SigmaRuleService ruleService,
                                EntitySharesService entitySharesService,
                                ProxySelectorProvider proxySelectorProvider,
                                EncryptedValueService encryptedValueService,
                                @Named("sigma_git_repository_dir") @Nullable String repositoryDir,
                                @Named("http_proxy_uri") @Nullable URI httpProxyUri) {
        this.dbRepoService = dbRepoService;
        this.sigmaRuleParser = sigmaRuleParser;
        this.gridFSFileService = gridFSFileService;
        this.dbRuleService = dbRuleService;
        this.ruleService = ruleService;
        this.entitySharesService = entitySharesService;
        this.proxySelectorProvider = proxySelectorProvider;
        this.encryptedValueService = encryptedValueService;
        this.repositoryDir = repositoryDir;
        this.httpProxyUri = httpProxyUri;
    }

    /**
     * Clones the repository and records its rule files. With refresh set, it replaces the file
     * list of the repository already stored under the same name. Order matters: rule files are
     * saved to GridFS as temporary, then the repository document is saved, then the files are
     * marked permanent, and only then are the previous files deleted. If the database step fails,
     * the new files stay temporary and the old ones stay referenced.
     */
    public RepositoryCreateUpdateResponse cloneRepository(CreateUpdateRepoRequest request, boolean refresh) throws GitAPIException, MongoException, IOException {
        List<SigmaRepoFile> previousFiles = new ArrayList<>();
        File repoDir = resolveRepoDir(request.name());

        // use the configured proxy selector while cloning, the previous default is restored afterwards
        ProxySelector existingProxySelector = ProxySelector.getDefault();
        // This swaps the JVM-wide default selector, so other threads see the configured proxy
        // until the finally block restores it. Nothing changes when no proxy URI is configured.
        if (httpProxyUri != null) {
            ProxySelector.setDefault(proxySelectorProvider.get());
        }

        // prepare clone command
        CloneCommand cloneCommand = new CloneCommand()
                .setURI(request.uri())
                .setDirectory(repoDir)
                .setDepth(1);

        // With explicit directories nothing is checked out at clone time; only the listed paths
        // are checked out below.
        if (!request.directories().isEmpty()) {
            cloneCommand.setNoCheckout(true);
        }

        // The stored token stays encrypted; only the decrypted copy goes to the credentials
        // provider, and the encrypted value is what gets persisted.
        final String accessToken = request.accessToken() != null ? encryptedValueService.decrypt(request.accessToken()) : null;
        if (accessToken != null) {
            cloneCommand.setCredentialsProvider(
                    new UsernamePasswordCredentialsProvider(getTokenUsername(request.uri()), accessToken));
        }

        // clone repository
        try (Git git = cloneCommand.call()) {

            if (!request.directories().isEmpty()) {
                // The start point is the requested branch as given, a remote ref such as
                // "origin/master", or else the remote-tracking ref of the cloned default branch.
                CheckoutCommand checkoutCommand = git.checkout()
                        .setName("HEAD^") // detached checkout
                        .setStartPoint(Strings.isNullOrEmpty(request.branch()) ? "origin/" + git.getRepository().getBranch() : request.branch());

                for (String dir : request.directories()) {
                    checkoutCommand.addPath(dir);
                }
                checkoutCommand.call();
            }

            GitRepository.Builder repoBuilder;
            if (!refresh) {
                repoBuilder = GitRepository.builder()
                        .uri(request.uri())
                        .branch(request.branch())
                        .name(request.name())
                        .files(new ArrayList<>())
                        .directories(request.directories())
                        .accessToken(request.accessToken());
            } else {
                // A refresh requires an existing repository with this exact name; a missing one
                // fails with 404 before anything is saved.
                GitRepository existingRepo = dbRepoService.getByName(request.name())
                        .orElseThrow(() -> new NotFoundException(f("Unable to find repository with name [%s] to refresh.", request.name())));
                previousFiles = existingRepo.files();

                // Keeps the stored ID, URI and name; only branch, directories, token and the file
                // list are replaced.
                repoBuilder = existingRepo.toBuilder()
                        .branch(request.branch())
                        .directories(request.directories())
                        .files(new ArrayList<>())
                        .accessToken(request.accessToken());
            }
            // Must run before build() because it sets the file list on the builder.
            RepositoryCreateUpdateResponse response = populateFiles(repoDir, repoBuilder, refresh);
            GitRepository repo = repoBuilder.build();
            if (!refresh) {
                // save with access token
                repo = dbRepoService.save(repo);
            } else {
                // a refresh updates the existing repository document
                dbRepoService.update(repo);
            }

            // mark temp files as permanent
            repo.files().stream().filter(file -> file.type().equals("file"))
                    .forEach(file -> gridFSFileService.setAdditionalMetadata(file.id(), ImmutableMap.of("temporary", false)));

            // delete previous files from GridFS
            if (refresh) {
                // Old GridFS files are deleted only after the new list has been stored, so a
                // failure earlier never leaves the document pointing at deleted files.
                previousFiles.stream().filter(file -> file.type().equals("file"))
                        .map(SigmaRepoFile::id).forEach(gridFSFileService::delete);
            }
            return response;

        } catch (GitAPIException e) {
            final String error = f("Error cloning Git repository at '%s': %s", request.uri(), e.getMessage());
            LOG.error(error, e);
            throw e;

        } catch (MongoException me) {
            final String error = f("Error saving Git repository metadata to DB: %s", me.getMessage());
            LOG.error(error, me);
            throw me;

        } finally {
            // The local clone is always removed, whether cloning, parsing or saving succeeded or
            // not.
            deleteDirIfExists(request.name(), repoDir);
            if (httpProxyUri != null) {
                ProxySelector.setDefault(existingProxySelector);
            }
        }
    }

    /*
     * Find repositories
     */

    public PaginatedResponse<GitRepositoryResponse> findPaginated(String query, int page, int perPage, SortOrder order, String sort) {
        final PaginatedList<GitRepository> paginatedList = dbRepoService.allFiltered(query, page, perPage, order, sort, null);
        final List<GitRepositoryResponse> listItems = paginatedList.stream()
                .map(GitRepositoryResponse::fromRepository)
                .collect(Collectors.toList());

        // Rebuilds the page around the mapped items, keeping the total counts; a missing grand
        // total becomes 0.
        final PaginatedList<GitRepositoryResponse> paginatedListItems = new PaginatedList<>(listItems,
                paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));

        return PaginatedResponse.create("sigma_git_repositories", paginatedListItems);
    }

    public Optional<GitRepository> getRepository(String id) {
        return dbRepoService.get(id);
    }

    public void deleteRepository(String id) {
        final Optional<GitRepository> repoOpt = dbRepoService.get(id);
        if (repoOpt.isEmpty()) {
            throw new NotFoundException(f("Unable to find repository with ID: '%s'", id));
        }

        final GitRepository repo = repoOpt.get();
        // delete file from GridFS
        repo.files()
                .stream()
                .filter(file -> file.type().equals("file"))
                .forEach(file -> {
                    try {
                        gridFSFileService.delete(file.id());
                    } catch (FileOperationException foe) {
                        LOG.error("Error deleting Sigma repository file '{}' with ID '{}' from GridFS", file.name(), file.id(), foe);
                    }
                });

        // delete from DB
        dbRepoService.delete(id);
    }

    /**
     * Returns the direct children of a directory. Example: "/rules/windows" becomes
     * "rules/windows/"; "rules/windows/a.yml" with name "a.yml" matches, while
     * "rules/windows/sub/a.yml" does not, because the remainder "sub/a.yml" differs from the name.
     * An empty path or "/" returns entries whose path has no slash.
     */
    public List<SigmaRepoFile> getFilesInDirectory(String repoId, String path) {
        final GitRepository repo = getRepository(repoId)
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", repoId)));

        // no path or top-level path - get rules and directories that are top level
        if (path.isEmpty() || path.equals("/")) {
            return repo.files().stream()
                    .filter(file -> !file.path().contains("/"))
                    .collect(Collectors.toList());
        }

        // need to strip leading slash for path comparison
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // make sure path ends with a slash, so we search _in_ the supplied path only
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // regex can have leading ^ to limit to start pos and parts to find
        final String startsWithRegex = "^" + Pattern.quote(path);
        final Pattern startsWithPattern = Pattern.compile(startsWithRegex);

        // filter for paths that start with the given path
        return repo.files().stream()
                // filter for paths in the current directory - file and path names should be the same
                .filter(file -> startsWithPattern.matcher(file.path()).find()
                        && file.path().replaceFirst(startsWithRegex, "").equals(file.name()))
                .sorted(Comparator.comparing(SigmaRepoFile::title))
                .collect(Collectors.toList());
    }

    /**
     * Returns the direct children of the path that match the query themselves, or directories
     * holding at least one matching file at any depth below them.
     */
    public List<SigmaRepoFile> getFilteredFilesInDirectory(String repoId, String path, @NotEmpty String query) {
        final GitRepository repo = getRepository(repoId)
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", repoId)));

        List<SigmaRepoFile> rulesMatchingPath;
        // get rules that are in path
        if (!path.isEmpty() && !path.equals("/")) {
            // need to strip leading slash for path comparison
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // make sure path ends with a slash, so we search _in_ the supplied path only
            if (!path.endsWith("/")) {
                path = path + "/";
            }

            // regex can have leading ^ to limit to start pos and parts to find
            final String startsWithRegex = "^" + Pattern.quote(path);
            final Pattern startsWithPattern = Pattern.compile(startsWithRegex);

            // filter for paths that start with the given path
            rulesMatchingPath = repo.files().stream()
                    // filter for paths in the current directory - file and path names should be the same
                    .filter(file -> startsWithPattern.matcher(file.path()).find()
                            && file.path().replaceFirst(startsWithRegex, "").equals(file.name()))
                    .collect(Collectors.toList());
        } else {
            // top-level path - get rules and directories that are top level
            rulesMatchingPath = repo.files().stream()
                    .filter(file -> !file.path().contains("/"))
                    .collect(Collectors.toList());
        }

        // get rules that match the query
        final List<SigmaRepoFile> rulesMatchingQuery = repo.files().stream()
                .filter(file -> filteredFile(file, query))
                .collect(Collectors.toList());

        // return the rules that match both filters and any directories that contain them
        return rulesMatchingPath.stream()
                .filter(ruleMatchingPath -> rulesMatchingQuery.contains(ruleMatchingPath)
                        || (ruleMatchingPath.type().equals("dir") && dirContainsMatchingFile(ruleMatchingPath, rulesMatchingQuery)))
                .sorted(Comparator.comparing(SigmaRepoFile::title))
                .collect(Collectors.toList());
    }

    /**
     * @param dir               Potential parent directory to look for matching files under
     * @param rulesMatchingQuery Files to check if they are or are under {@code dir}
     * @return true if any of the {@code rulesMatchingQuery} are in {@code dir}, false otherwise
     */
    private boolean dirContainsMatchingFile(SigmaRepoFile dir, List<SigmaRepoFile> rulesMatchingQuery) {
        // regex can have leading ^ to limit to start pos and parts to find
        final String startsWithRegex = "^" + Pattern.quote(dir.path() + "/");
        final Pattern startsWithPattern = Pattern.compile(startsWithRegex);

        for (SigmaRepoFile queryFile : rulesMatchingQuery) {
            // check if query file is under the dir
            if (startsWithPattern.matcher(queryFile.path()).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Case-insensitive substring match using the ROOT locale, so results do not depend on the
     * server locale. Title and name are expected to be non-null; missing tags or product simply do
     * not match.
     */
    private boolean filteredFile(SigmaRepoFile file, String query) {
        query = query.toLowerCase(ROOT);
        return file.title().toLowerCase(ROOT).contains(query)
                || file.name().toLowerCase(ROOT).contains(query)
                || (file.tags() != null && file.tags().toLowerCase(ROOT).contains(query))
                || (file.product() != null && file.product().toLowerCase(ROOT).contains(query));
    }

    /**
     * Re-clones with the stored URI, branch, directories and encrypted token, and updates the
     * existing repository by name.
     */
    public RepositoryCreateUpdateResponse refreshRepository(String id) throws GitAPIException, MongoException, IOException {
        final GitRepository repoToRefresh = getRepository(id)
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", id)));

        // delete existing cloned repo directory, if it exists
        File repoRoot = resolveRepoDir(repoToRefresh.name());
        deleteDirIfExists(id, repoRoot);

        return cloneRepository(CreateUpdateRepoRequest.builder()
                .name(repoToRefresh.name())
                .uri(repoToRefresh.uri())
                .directories(repoToRefresh.directories())
                .branch(repoToRefresh.branch())
                .accessToken(repoToRefresh.accessToken()) // encrypted, no concerns
                .build(), true);
    }

    /**
     * The URI is never changed here; only name, branch, directories and token are taken from the
     * request. The clone runs under the old name so the refresh finds the stored repository, and
     * the rename happens only after the clone succeeded.
     */
    public RepositoryCreateUpdateResponse updateRepository(String id, CreateUpdateRepoRequest request) throws GitAPIException, MongoException, IOException {
        final GitRepository repoToUpdate = getRepository(id)
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", id)));

        // delete existing cloned repo directory, if it exists
        File repoRoot = resolveRepoDir(repoToUpdate.name());
        deleteDirIfExists(id, repoRoot);

        final boolean nameHasChanged = !repoToUpdate.name().equals(request.name());
        // only clone if the branch, directories, or access token have changed - name can be changed without this
        // otherwise it should just update
        final boolean repoNeedsRefresh = !repoToUpdate.branch().equals(request.branch())
                || !repoToUpdate.directories().equals(request.directories())
                || accessTokenChanged(repoToUpdate.accessToken(), request.accessToken());

        final RepositoryCreateUpdateResponse result;
        if (repoNeedsRefresh) {
            result = cloneRepository(CreateUpdateRepoRequest.builder()
                            .uri(repoToUpdate.uri())
                            .name(repoToUpdate.name())
                            .directories(request.directories())
                            .branch(request.branch())
                            .accessToken(request.accessToken())
                            .build(),
                    true);

            if (nameHasChanged) {
                deleteDirIfExists(id, repoRoot);
                // only update name if cloning succeeded
                dbRepoService.updateName(id, request.name());
            }

        } else {
            // only change name
            dbRepoService.updateName(id, request.name());
            // A rename alone processes no files, so all counts are zero.
            result = RepositoryCreateUpdateResponse.builder()
                    .successCount(0)
                    .failureCount(0)
                    .errors(new ArrayList<>())
                    .build();
        }

        return result;
    }

    public RuleImportResponse importAllRulesInRepository(ImportAllRulesRequest request, UserContext userContext) {
        final GitRepository repository = getRepository(request.id())
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", request.id())));

        // Only rule files have GridFS IDs worth importing; directory entries are skipped.
        final Set<String> ruleIds = repository.files().stream()
                .filter(file -> file.type().equals("file"))
                .map(SigmaRepoFile::id)
                .collect(Collectors.toSet());

        return ruleService.importRules(entitySharesService, request.shareRequest(),
                convertImportAllRequest(request, ruleIds), userContext.getUser());
    }

    /**
     * Compares old and new access tokens to determine if they have changed.
     *
     * @param oldVal      previous (old) access token
     * @param newVal      incoming access token
     * @return false if both are null, true if only one is null, false if incoming is the "keep value" sentinel,
     * true if it is the "delete value" sentinel, otherwise whether value or salt differ
     */
    private boolean accessTokenChanged(EncryptedValue oldVal, EncryptedValue newVal) {
        if (oldVal == null && newVal == null) {
            return false;
        } else if (oldVal == null || newVal == null) {
            return true;
        } else if (newVal.isKeepValue()) {
            // keepValue is when we know the value has been set but it's not returned in JSON for security
            // so we ignore it and keep the old value (stored in DB)
            return false;
        } else if (newVal.isDeleteValue()) {
            return true;
        } else {
            return !oldVal.value().equals(newVal.value()) || !oldVal.salt().equals(newVal.salt());
        }
    }

    /**
     * Any IOException while deleting becomes a 500 response; the id is used only in the message.
     */
    private void deleteDirIfExists(String id, File rootDir) {
        // if it exists, delete cloned repo directory
        if (rootDir.exists()) {
            try {
                FileUtils.deleteDirectory(rootDir);
            } catch (IOException e) {
                String error = f("Error deleting existing Git repository [%s]", id);
                LOG.error(error, e);
                throw new InternalServerErrorException(error, e);
            }
        }
    }

    /**
     * Creates the SigmaHQ repository as a new entry, checking out only its "rules" directory.
     */
    public RepositoryCreateUpdateResponse cloneDefaultRepository() throws GitAPIException, MongoException, IOException {
        final CreateUpdateRepoRequest request = CreateUpdateRepoRequest.builder()
                .name(SIGMAHQ_NAME)
                .uri(SIGMAHQ_URI)
                .branch(SIGMAHQ_BRANCH)
                .directories(SIGMAHQ_DIRECTORIES)
                .build();

        return cloneRepository(request, false);
    }

    /**
     * Walks the repository file tree and creates {@link SigmaRepoFile} entries for each file under the {@code repoPath},
     * optionally looking up additional information to update existing rules if {@code refresh} is {@code true}.
     *
     * @param repoPath    The local repository directory from which to read file contents
     * @param repoBuilder A {@link GitRepository.Builder} to set the list of {@link SigmaRepoFile}s on
     * @param refresh     True if an existing repository is refreshed (pulled again, yielding updated file contents)
     * @return the counts of successfully and unsuccessfully processed rule files and the errors encountered
     */
    private RepositoryCreateUpdateResponse populateFiles(File repoPath, GitRepository.Builder repoBuilder, boolean refresh) {
        // Paths are stored relative to the clone root, e.g. "/tmp/base/SigmaHQ/rules/a.yml"
        // becomes "rules/a.yml"; this relies on "/" as the separator.
        final String repoDir = repoPath.getAbsolutePath();
        final List<SigmaRepoFile> files = new ArrayList<>();
        Set<SigmaRuleDto> installedRules = new HashSet<>();
        final DateTime updateTime = DateTime.now(DateTimeZone.UTC);
        if (refresh) {
            // On refresh all installed rules are loaded once and matched per file; the try block
            // closes the database stream.
            try (Stream<SigmaRuleDto> sigmaRuleDtoStream = dbRuleService.streamAll()) {
                installedRules = sigmaRuleDtoStream.collect(Collectors.toSet());
            }

        }
        int successCount = 0;
        int failureCount = 0;
        List<String> errors = new ArrayList<>();

        // Files are kept only with a ".yml" or ".yaml" suffix in any case. The result also
        // contains the root directory itself, which is skipped below.
        Iterator<File> fileIterator = FileUtils.listFilesAndDirs(repoPath, new SuffixFileFilter(YML_EXTENSIONS, IOCase.INSENSITIVE), GitDirectoryFileFilter.INSTANCE)
                .iterator();
        while (fileIterator.hasNext()) {
            File file = fileIterator.next();
            String absolutePath = file.getAbsolutePath();
            if (absolutePath.equals(repoDir)) {
                continue;
            }

            // temporary id, to be changed when actual file ID available
            String fileId = ObjectId.get().toString();
            boolean isDirectory = file.isDirectory();
            String fileName = file.getName();
            SigmaRepoFile.Builder fileBuilder = SigmaRepoFile.builder()
                    .id(fileId)
                    .name(fileName)
                    .title(fileName)
                    .type(isDirectory ? "dir" : "file")
                    .path(absolutePath.replace(repoDir + "/", ""))
                    // directories keep an empty description, rule files overwrite it below if they have one
                    .ruleDescription("");

            // A file that cannot be read, parsed or stored is counted as a failure and left out of
            // the file list, while the rest of the repository is still saved. Parsing happens
            // before the upload, so unparseable files never reach GridFS.
            if (!isDirectory) {
                try {
                    // the bytes are used both for parsing and for the GridFS upload
                    byte[] fileBytes = FileUtils.readFileToByteArray(file);
                    final SigmaRule newRule = sigmaRuleParser.parse(new ByteArrayInputStream(fileBytes));
                    fileBuilder.title(newRule.title());

                    final String product;
                    // get the actual product, if any, or a placeholder for correlation and other rules
                    if (newRule instanceof SigmaDetectionRule detectionRule) {
                        product = detectionRule.logSource().product();
                    } else if (newRule instanceof SigmaCorrelationRule) {
                        product = "correlation";
                    } else {
                        product = "unknown";
                    }
                    fileBuilder.product(product);

                    if (newRule.description() != null) {
                        fileBuilder.ruleDescription(newRule.description());
                    }

                    if (newRule.tags() != null) {
                        fileBuilder.tags(String.join(" ", newRule.tags()));
                    }

                    // store the rule in GridFS marked as temporary until the repository has been saved
                    String id = gridFSFileService.save(new ByteArrayInputStream(fileBytes), fileName, "application/json",
                            ImmutableMap.of("temporary", true));
                    fileBuilder.id(id);

                    if (refresh) {
                        // On refresh, a matching installed rule gets the new source; rules with no
                        // match are not touched or created.
                        refreshExistingRule(installedRules, newRule, updateTime, fileBytes);
                    }
                    successCount++;
                } catch (IOException e) {
                    String error = f("Error opening '%s' to parse Sigma rule source file.", fileName);
                    LOG.error(error, e);
                    errors.add(error);
                    failureCount++;
                    continue;
                } catch (SigmaRuleParsingException srpe) {
                    String error = f("Error parsing '%s': %s", fileName, srpe.getMessage());
                    LOG.error(error, srpe);
                    errors.add(error);
                    failureCount++;
                    continue;
                }
            }

            files.add(fileBuilder.build());
        }
        repoBuilder.files(files);

        return RepositoryCreateUpdateResponse.builder()
                .successCount(successCount)
                .failureCount(failureCount)
                .errors(errors)
                .build();
    }

    /**
     * @param existingRuleDtos All the installed {@link SigmaRuleDto}s
     * @param newRule          Newly cloned {@link SigmaRule} from the repository
     * @param updateTime       Time when the repository is refreshed
     * @param fileBytes        Bytes from the rule file we got from the repository
     */
    private void refreshExistingRule(Set<SigmaRuleDto> existingRuleDtos, SigmaRule newRule, DateTime updateTime, byte[] fileBytes) {
        // A stored rule matches when titles are equal and either both IDs are null or both are
        // equal. A new rule with an ID never matches a stored rule without one, and the reverse
        // also holds. Only the first match is updated.
        final Optional<SigmaRuleDto> optionalRuleDto = existingRuleDtos.stream()
                // incoming rule may not have an ID, compare titles when they are both null
                .filter(dto -> {
                    SigmaRule existingRule = dto.parsedRule();
                    boolean titlesMatch = existingRule.title().equals(newRule.title());
                    boolean idsAreNull = existingRule.id() == null && newRule.id() == null;
                    boolean idsMatch = idsAreNull || (existingRule.id() != null && existingRule.id().equals(newRule.id()));

                    return titlesMatch && idsMatch;
                })
                .findFirst();

        if (optionalRuleDto.isPresent()) {
            // update and save
            final SigmaRuleDto existingDto = optionalRuleDto.get();
            // The source is stored as UTF-8 text decoded from the same bytes saved to GridFS.
            dbRuleService.updateRuleSource(existingDto.id(), newRule, new String(fileBytes, UTF_8),
                    updateTime);
        }
    }

    /**
     * Every rule receives the same settings from the request; the set collapses duplicate IDs.
     */
    private RuleImportRequest convertImportAllRequest(ImportAllRulesRequest request, Set<String> ruleIds) {
        final Set<RuleImportRequest.RuleConfiguration> ruleConfigurations = ruleIds.stream()
                .map(id -> RuleImportRequest.RuleConfiguration.builder()
                        .id(id)
                        .remediationSteps(request.remediationSteps())
                        .streams(request.streams())
                        .streamCategories(request.streamCategories())
                        .executeEveryMs(request.executeEveryMs())
                        .searchWithinMs(request.searchWithinMs())
                        .useCronScheduling(request.useCronScheduling())
                        .cronExpression(request.cronExpression())
                        .cronTimezone(request.cronTimezone())
                        .filters(request.filters())
                        .notifications(request.notifications())
                        .build()
                ).collect(Collectors.toSet());


        return RuleImportRequest.builder()
                .rules(ruleConfigurations)
                .build();
    }

    /**
     * Rejects names that resolve outside the base directory or to the base itself. Example: with
     * base "/data/repos", "../etc" normalizes to "/data/etc" and "." or "" to "/data/repos"; all
     * three give 400.
     */
    private File resolveRepoDir(String name) throws IOException {
        final Path baseDir = getRepoDir().toAbsolutePath().normalize();
        final Path repoDir = baseDir.resolve(name).normalize();
        if (!repoDir.startsWith(baseDir) || repoDir.equals(baseDir)) {
            throw new BadRequestException(f("Invalid repository name [%s]", name));
        }
        return repoDir.toFile();
    }

    /**
     * Without a configured directory, a temporary directory under java.io.tmpdir is created on
     * the first call and reused as the base by later calls.
     */
    private synchronized Path getRepoDir() throws IOException {
        if (Strings.isNullOrEmpty(repositoryDir)) {
            if (tempRepositoryDir == null) {
                tempRepositoryDir = Files.createTempDirectory(Path.of(System.getProperty("java.io.tmpdir")), "sigma-repositories");
            }
            return tempRepositoryDir;
        }
        return Path.of(repositoryDir);
    }

    @VisibleForTesting
    String getTokenUsername(String repoUri) {
        if (repoUri.contains("bitbucket")) {
            return "x-token-auth";
        }

        return "git";
    }
}
