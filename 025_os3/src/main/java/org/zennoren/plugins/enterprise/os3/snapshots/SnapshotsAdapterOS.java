/*
 * Adapts the data-tiering snapshot operations to an OpenSearch 3 cluster: it checks readiness,
 * manages snapshot repositories, creates, inspects, restores and deletes snapshots, and finds
 * indices restored as searchable snapshots. Node information, repository listings and index
 * settings come through generic requests whose JSON is read by hand, while snapshot calls go
 * through the typed client obtained from syncWithoutErrorMapping. Server errors that arrive as
 * ResponseException are rebuilt into OpenSearchException by toOpenSearchException. The
 * convertException wrappers then pass each OpenSearchException to SnapshotExceptionMapper.map
 * before it leaves the adapter. The only state is the three final collaborators set in the
 * constructor, so calls need no particular order.
 */
package org.zennoren.plugins.enterprise.os3.snapshots;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.zafarkhaja.semver.Version;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.Strings;
import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.SearchableSnapshot;
import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotStatus;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.AzureBlobRepository;
import org.zennoren.plugins.datatiering.repository.FsRepository;
import org.zennoren.plugins.datatiering.repository.GcsRepository;
import org.zennoren.plugins.datatiering.repository.HdfsRepository;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.S3Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.zennoren.plugins.datatiering.rollover.RolloverService;
import org.zennoren.storage.opensearch3.OSSerializationUtils;
import org.zennoren.storage.opensearch3.OfficialOpensearchClient;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.opensearch.client.opensearch._types.ErrorResponse;
import org.opensearch.client.opensearch._types.OpenSearchException;
import org.opensearch.client.opensearch.generic.Requests;
import org.opensearch.client.opensearch.snapshot.FileCountSnapshotStats;
import org.opensearch.client.opensearch.snapshot.GetSnapshotResponse;
import org.opensearch.client.opensearch.snapshot.SnapshotInfo;
import org.opensearch.client.opensearch.snapshot.SnapshotStats;
import org.opensearch.client.opensearch.snapshot.SnapshotStatusResponse;
import org.opensearch.client.transport.httpclient5.ResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotsAdapterOS implements SnapshotsAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotsAdapterOS.class);
    /**
     * Error type that saveRepository compares with the server's error to decide whether the
     * repository it just tried to register should be removed again.
     */
    private static final String REPOSITORY_VERIFICATION_EXCEPTION_TYPE = "repository_verification_exception";

    private final OfficialOpensearchClient openSearchClient;
    private final RolloverService rolloverService;
    private final ObjectMapper objectMapper;

    @Inject
    public SnapshotsAdapterOS(OfficialOpensearchClient openSearchClient,
                              RolloverService rolloverService,
                              ObjectMapper objectMapper) {
        this.openSearchClient = openSearchClient;
        this.rolloverService = rolloverService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ClusterReadinessChecks checkReadiness() {
        final JsonNode nodes = fetchNodes();

        final Set<String> supportedRepositoryTypes = new HashSet<>();
        // fs is offered when any node declares at least one path.repo entry, since the check is on
        // the collected paths, not on a plugin.
        if (!fsRepositoryPaths(nodes).isEmpty()) {
            supportedRepositoryTypes.add("fs");
        }
        if (nodeWithS3PluginPresent(nodes)) {
            supportedRepositoryTypes.add("s3");
        }
        if (nodeWithGcsPluginPresent(nodes)) {
            supportedRepositoryTypes.add("gcs");
        }
        if (nodeWithHdfsPluginPresent(nodes)) {
            supportedRepositoryTypes.add("hdfs");
        }
        if (nodeWithAzureBlobPluginPresent(nodes)) {
            supportedRepositoryTypes.add("azure");
        }

        final boolean restoredSnapshotsAssignable = nodeWithSearchRolePresent(nodes);
        final boolean ready = !supportedRepositoryTypes.isEmpty() && restoredSnapshotsAssignable;

        return new ClusterReadinessChecks(ready,
                new ClusterReadinessChecks.Details(true, supportedRepositoryTypes, restoredSnapshotsAssignable));
    }

    private JsonNode fetchNodes() {
        // path rather than get, so a response without "nodes" gives a missing node whose stream is
        // empty, and every check below then reports false.
        return openSearchClient.performRequest(
                Requests.builder().method("GET").endpoint("/_nodes").build(),
                        "Couldn't query OpenSearch _nodes API!").path("nodes");
    }

    private Set<String> fsRepositoryPaths(JsonNode nodes) {
        // Path entries from all nodes merge into one set, so duplicates collapse: nodes with
        // ["/snap"] and ["/snap", "/b"] give {"/snap", "/b"}.
        return StreamSupport.stream(nodes.spliterator(), false)
                .map(node -> node.path("settings").path("path").path("repo"))
                .map(repo -> StreamSupport.stream(repo.spliterator(), false).map(JsonNode::asText).collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private boolean nodeWithSearchRolePresent(JsonNode nodes) {
        // One qualifying node is enough; nodes are checked independently, each against the role
        // name its own version expects.
        return StreamSupport.stream(nodes.spliterator(), false)
                .anyMatch(SnapshotsAdapterOS::nodeHasSnapshotsRole);
    }

    private static boolean nodeHasSnapshotsRole(final JsonNode node) {
        // A node with no "version" field yields an empty Optional and so never qualifies, whatever
        // roles it lists.
        return nodeVersion(node)
                .map(SnapshotsAdapterOS::versionSpecificRole)
                .filter(role -> nodeHasRole(node, role))
                .isPresent();
    }

    private static boolean nodeHasRole(final JsonNode node, final String role) {
        return nodeRoles(node).anyMatch(role::equals);
    }

    @Nonnull
    private static Optional<Version> nodeVersion(final JsonNode node) {
        return Optional.ofNullable(node.get("version"))
                .map(JsonNode::asText)
                .map(Version::parse);
    }

    @Nonnull
    private static String versionSpecificRole(final Version version) {
        // The role that marks a node able to hold restored snapshots depends on the node version:
        // "2.19.1" gives "search", while "3.0.0" or later gives "warm".
        if (version.satisfies("<3.0.0")) {
            return "search";
        } else {
            return "warm";
        }
    }

    @Nonnull
    private static Stream<String> nodeRoles(final JsonNode node) {
        // textValue is null for non-text entries, and role::equals on null is false, so such
        // entries never match.
        return StreamSupport.stream(node.path("roles").spliterator(), false)
                .map(JsonNode::textValue);
    }

    private boolean nodeWithS3PluginPresent(JsonNode nodes) {
        return pluginPresent(nodes, "repository-s3");
    }

    private boolean nodeWithGcsPluginPresent(JsonNode nodes) {
        return pluginPresent(nodes, "repository-gcs");
    }

    private boolean nodeWithHdfsPluginPresent(JsonNode nodes) {
        return pluginPresent(nodes, "repository-hdfs");
    }

    private boolean nodeWithAzureBlobPluginPresent(JsonNode nodes) {
        return pluginPresent(nodes, "repository-azure");
    }

    private boolean pluginPresent(JsonNode nodes, String repository) {
        // Matches the exact plugin name; a plugin on any single node is enough to list the
        // repository type.
        return StreamSupport.stream(nodes.spliterator(), false)
                .anyMatch(node -> StreamSupport.stream(node.path("plugins").spliterator(), false)
                        .anyMatch(plugin -> repository.equals(plugin.path("name").textValue())));
    }

    @Override
    public void saveRepository(Repository repository) {
        convertException(() -> {
            try {
                // Map.of rejects null values, so a null type or settings throws here; the catch
                // below wraps it in a RuntimeException.
                final Map<String, Object> data = Map.of("type", repository.type(), "settings", repository.settings());

                openSearchClient.syncWithoutErrorMapping().generic().execute(
                        Requests.builder()
                                .endpoint("/_snapshot/" + repository.name())
                                .method("PUT")
                                .query(Map.of("verify", "true"))
                                .json(objectMapper.writeValueAsString(data))
                                .build());
            } catch (Exception ex) {
                LOG.warn("Failed saving repository {}", repository, ex);

                OpenSearchException e = null;
                // Server errors can surface either as OpenSearchException or as ResponseException;
                // both are brought to one OpenSearchException so the error type can be read.
                if (ex instanceof OpenSearchException openSearchException) {
                    e = openSearchException;
                } else if (ex instanceof ResponseException re) {
                    e = toOpenSearchException(re);
                }

                // Try deleting the repository if the exception was a verification exception
                try {
                    // Only a verification failure triggers the delete; other errors, such as bad
                    // settings, leave the cluster as it is.
                    if (e != null && REPOSITORY_VERIFICATION_EXCEPTION_TYPE.equals(e.error().type())) {
                        deleteRepository(repository.name());
                    }
                } catch (Exception exception) {
                    // the original exception is rethrown below
                }

                // An OpenSearchException leaves the lambda as is and is mapped by
                // convertException; anything else is wrapped unmapped.
                throw e != null ? e : new RuntimeException(ex);
            }
        });
    }

    private OpenSearchException toOpenSearchException(ResponseException e) {
        // Precondition: the message holds the JSON error body on its second line. The body is
        // parsed with the client's ErrorResponse deserializer so it carries the same error type
        // and reason as a normal server error.
        final String json = e.getMessage().split("\n")[1];
        return new OpenSearchException(OSSerializationUtils.fromJson(json, ErrorResponse._DESERIALIZER));
    }

    @Override
    public void deleteRepository(String name) {
        convertException(() -> {
            try {
                openSearchClient.syncWithoutErrorMapping().snapshot().deleteRepository(r -> r.name(name));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Optional<Repository> getRepository(String name) {
        // The response is an object keyed by repository name; findFirst takes that single entry,
        // or nothing when its type is not one of the five handled.
        final JsonNode repos = openSearchClient.performRequest(
                Requests.builder()
                        .endpoint("/_snapshot/" + name)
                        .method("GET")
                        .build(),
                        "Error reading repository " + name);
        return toRepositoriesStream(repos).findFirst();
    }

    @Override
    public List<Repository> getRepositories() {
        // Lists every registered repository; those of unhandled types are dropped by
        // toRepositoriesStream.
        final JsonNode repos = openSearchClient.performRequest(
                Requests.builder()
                        .endpoint("/_snapshot/")
                        .method("GET")
                        .build(),
                        "Error reading repositories");
        return toRepositoriesStream(repos).toList();
    }

    @Override
    public boolean isRepositoryEmpty(String repository) {
        try {
            // "_all" lists every snapshot in the repository, so true means it holds none at all,
            // finished or not.
            return openSearchClient.syncWithoutErrorMapping().snapshot()
                    .get(r -> r.repository(repository).snapshot("_all")).snapshots().isEmpty();
        } catch (ResponseException e) {
            throw toOpenSearchException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<RepositoryState> getRepositoryStates() {
        // Issues one verify request per repository, so the cost grows with the number of
        // repositories.
        return getRepositories().stream().map(this::getRepositoryState).toList();
    }

    @Override
    public Optional<RepositoryState> getRepositoryState(String repository) {
        // Builds, and so verifies, the state of every repository and then picks the one with the
        // matching name; an unknown name gives an empty Optional.
        return getRepositoryStates().stream().filter(repositoryState -> repositoryState.repository().name().equals(repository)).findFirst();
    }

    private RepositoryState getRepositoryState(Repository repository) {
        // A successful verify marks the repository usable with a null message. A server-side
        // failure of either exception type marks it unusable, with the mapped message. Other I/O
        // errors are thrown.
        try {
            openSearchClient.syncWithoutErrorMapping().snapshot().verifyRepository(r -> r.repository(repository.name()));
            return new RepositoryState(repository, true, null);
        } catch (OpenSearchException e) {
            return new RepositoryState(repository, false, SnapshotExceptionMapper.getErrorMessage(e));
        } catch (ResponseException e) {
            return new RepositoryState(repository, false, SnapshotExceptionMapper.getErrorMessage(toOpenSearchException(e)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public boolean repositoryExists(String name) {
        // Built from getRepositories, so a registered repository of an unhandled type reports
        // false here.
        final List<String> repositoryNames = getRepositories().stream().map(Repository::name).toList();
        return repositoryNames.contains(name);
    }

    @Override
    public Set<String> fsRepositoryPaths() {
        return fsRepositoryPaths(fetchNodes());
    }

    @Nonnull
    private Stream<Repository> toRepositoriesStream(JsonNode repositories) {
        // Field names of the response are repository names, kept in response order; each entry's
        // type picks the Repository subtype and which settings are read.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(repositories.fieldNames(), Spliterator.ORDERED), false)
                .<Repository>map(repoName -> {
                    final JsonNode repo = repositories.get(repoName);
                    String type = repo.get("type").textValue();
                    final JsonNode settings = repo.get("settings");

                    return switch (type) {
                        case "fs" ->
                                new FsRepository(repoName, parseSetting(settings.get("location")));
                        // A missing setting, such as an S3 repository without base_path, arrives
                        // as null through parseSetting rather than failing.
                        case "s3" ->
                                new S3Repository(repoName, parseSetting(settings.get("bucket")), parseSetting(settings.get("base_path")));
                        case "gcs" ->
                                new GcsRepository(repoName, parseSetting(settings.get("bucket")), parseSetting(settings.get("base_path")));
                        // The remaining HDFS settings that start with "conf" are passed along as a
                        // map with their full names.
                        case "hdfs" ->
                                new HdfsRepository(repoName, parseSetting(settings.get("uri")), parseSetting(settings.get("path")),
                                        parseSetting(settings.get("load_defaults")), toMapByPrefix(settings, "conf"));
                        case "azure" ->
                                new AzureBlobRepository(repoName, parseSetting(settings.get("container")), parseSetting(settings.get("base_path")));
                        // Repository types other than the five handled produce a null element,
                        // which is filtered out of the stream.
                        default -> null;
                    };
                })
                .filter(Objects::nonNull);
    }

    private String parseSetting(final JsonNode setting) {
        // Absent settings give null; present non-text values are rendered as text, so
        // load_defaults true becomes "true".
        return Optional.ofNullable(setting).map(JsonNode::asText).orElse(null);
    }

    @Nonnull
    private static Map<String, String> toMapByPrefix(final JsonNode settings, String prefix) {
        final Map<String, String> result = new HashMap<>();
        settings.fieldNames().forEachRemaining(fieldName -> {
            if (fieldName.startsWith(prefix)) {
                result.put(fieldName, settings.get(fieldName).asText());
            }
        });
        return result;
    }

    @Override
    public void createSnapshot(String repositoryName, String snapshotName, String indexName) {
        convertException(() -> {
            try {
                openSearchClient.syncWithoutErrorMapping().snapshot().create(
                        r -> r
                                .repository(repositoryName)
                                .snapshot(snapshotName)
                                .indices(indexName)
                                .includeGlobalState(false)
                );
            } catch (ResponseException e) {
                throw toOpenSearchException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public Optional<Snapshot> getSnapshot(String repositoryName, String snapshotName) {
        // Every failure, including a missing snapshot and an unknown state string, ends as an
        // empty Optional, so callers cannot tell "absent" from "lookup failed".
        try {
            final GetSnapshotResponse response = openSearchClient.syncWithoutErrorMapping()
                    .snapshot()
                    .get(r -> r.repository(repositoryName).snapshot(snapshotName));
            return response.snapshots().stream()
                    .findFirst()
                    .map(snapshotInfo -> createSnapshot(repositoryName, snapshotInfo));
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    private SnapshotOS createSnapshot(String repositoryName, SnapshotInfo snapshotInfo) {
        // The state text is matched case-insensitively by mapSnapshotState, and each shard failure
        // is reduced to its shard and reason text.
        return new SnapshotOS(
                repositoryName,
                snapshotInfo.snapshot(),
                snapshotInfo.indices(),
                mapSnapshotState(snapshotInfo.state()),
                snapshotInfo.version(),
                snapshotInfo.reason(),
                snapshotInfo.shards().failures().stream().map(f -> new Snapshot.ShardFailureReason(f.shard(), f.reason().reason())).toList()
        );
    }

    @Override
    public Optional<? extends SnapshotStatus> getSnapshotStatus(String repository, String snapshot) {
        // Needs two requests. The status call supplies byte progress, and getSnapshot supplies
        // state and failure details. If that second lookup yields nothing, the status is reported
        // as IN_PROGRESS with no failures.
        return convertException(() -> {
            try {
                final SnapshotStatusResponse response = openSearchClient.syncWithoutErrorMapping().snapshot()
                        .status(s -> s.repository(repository).snapshot(snapshot));

                return response.snapshots().stream()
                        .map(status -> getSnapshot(repository, snapshot)
                                .map(s -> toStatus(status, s.state(), s.failureReason(), s.shardFailureReasons()))
                                .orElseGet(() -> toStatus(status, Snapshot.State.IN_PROGRESS, null, List.of()))
                        ).findFirst();
            } catch (ResponseException e) {
                throw toOpenSearchException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public List<? extends SnapshotStatus> getRunningSnapshots() {
        try {
            // A status request with no repository or snapshot returns only the snapshots currently
            // running, so each is marked IN_PROGRESS without asking for its state.
            return openSearchClient.syncWithoutErrorMapping().snapshot().status()
                    .snapshots()
                    .stream().map(status -> toStatus(status, Snapshot.State.IN_PROGRESS, null, List.of()))
                    .toList();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void restoreSnapshot(String repositoryName, String snapshotName, String indexName, String restoredIndexName) {
        convertException(() -> {
            try {
                // The index name serves as the rename pattern and the new name as replacement, so
                // "gl_7" restored with "gl_7_warm" becomes "gl_7_warm". remote_snapshot keeps the
                // data in the repository instead of copying it locally, and zero replicas means no
                // extra copies are allocated.
                openSearchClient.syncWithoutErrorMapping().snapshot().restore(
                        r -> r
                                .repository(repositoryName)
                                .snapshot(snapshotName)
                                .indices(indexName)
                                .renamePattern(indexName)
                                .renameReplacement(restoredIndexName)
                                .indexSettings(s -> s.numberOfReplicas(0))
                                .storageType("remote_snapshot")
                );
            } catch (ResponseException e) {
                throw toOpenSearchException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public boolean isSearchableSnapshot(String index) {
        final JsonNode jsonNode = openSearchClient.performRequest(
                Requests.builder()
                        .endpoint("/" + index + "/_settings")
                        .method("GET")
                        .build(),
                "Error getting searchable snapshots");
        // at returns a missing node when the setting is absent, and its asText is empty, so an
        // ordinary index gives false.
        String storageType = jsonNode.get(index).at("/settings/index/store/type").asText();
        return isStorageTypeRemoteSnapshot(storageType);
    }

    @Override
    public List<SearchableSnapshot> getSearchableSnapshots(String indexWildcard) {
        // A wildcard can match many indices; the response is keyed by concrete index name, and
        // only those stored as remote_snapshot are turned into results.
        final JsonNode jsonNode = openSearchClient.performRequest(
                Requests.builder()
                        .endpoint("/" + indexWildcard + "/_settings")
                        .method("GET")
                        .build(),
                "Error getting searchable snapshots");
        List<SearchableSnapshot> searchableSnapshots = new ArrayList<>();
        jsonNode.fieldNames().forEachRemaining(index -> {
            JsonNode indexSettings = jsonNode.get(index).get("settings");
            if (isStorageTypeRemoteSnapshot(indexSettings.at("/index/store/type").asText())) {
                searchableSnapshots.add(mapIndexSettingsToSearchableSnapshot(index, indexSettings));
            }
        });
        return searchableSnapshots;
    }

    @Override
    public boolean deleteSnapshot(String repository, String snapshot) {
        return convertException(() -> {
            try {
                // Returns the server's acknowledgement; errors are rebuilt and mapped like the
                // other snapshot calls.
                return openSearchClient.syncWithoutErrorMapping().snapshot()
                        .delete(r -> r
                                .repository(repository)
                                .snapshot(snapshot))
                        .acknowledged();
            } catch (ResponseException e) {
                throw toOpenSearchException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void deleteSnapshots(String repository) {
        try {
            // Deletes one snapshot at a time; acknowledgement results are ignored, and an
            // exception from one deletion ends the loop with later snapshots left in place.
            openSearchClient.syncWithoutErrorMapping().snapshot().get(r -> r.repository(repository).snapshot("_all")).snapshots()
                    .forEach(snapshot -> deleteSnapshot(repository, snapshot.snapshot()));
        } catch (ResponseException e) {
            throw toOpenSearchException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<Snapshot> getFailedSnapshots(IndexSet indexSet, HotWarmDataTieringConfig hotWarmDataTieringConfig) {
        // Snapshots in the warm-tier repository carry the name of the index they hold. Candidates
        // whose lookup fails or finds nothing are skipped, and only PARTIAL or FAILED ones are
        // kept.
        var snapshots = this.rolloverService.getRolloverCandidates(indexSet, hotWarmDataTieringConfig).stream()
                .map(indexName -> getSnapshot(hotWarmDataTieringConfig.warmTierRepositoryName(), indexName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(snapshot -> snapshot.state().equals(Snapshot.State.PARTIAL) || snapshot.state().equals(Snapshot.State.FAILED))
                .toList();

        // More than one is logged as unexpected but all are still returned.
        if (snapshots.size() > 1) {
            LOG.warn("Retrieved {} failed snapshots for {} - expecting 0 or 1.", snapshots.size(), indexSet.getIndexPrefix());
        }

        return snapshots;
    }

    @Override
    public boolean deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig) {
        // Only hot-warm configurations are checked, and at most the first failed snapshot is
        // deleted per call. The result is the delete acknowledgement. With no such snapshot or
        // another tiering config, true is returned.
        if (indexSetConfig.dataTieringConfig() instanceof HotWarmDataTieringConfig hotWarmDataTieringConfig) {
            var optSnapshot = getFailedSnapshots(indexSet, hotWarmDataTieringConfig).stream().findFirst();
            if (optSnapshot.isPresent()) {
                var snapshot = optSnapshot.get();
                var success = deleteSnapshot(snapshot.repositoryName(), snapshot.name());
                if (success) {
                    LOG.info("Successfully deleted failed snapshot <{}>", snapshot.name());
                } else {
                    LOG.warn("Unable to delete failed snapshot <{}>.", snapshot.name());
                }
                return success;
            }
        }

        // Nothing to do, there is no failed snapshot to delete
        return true;
    }


    private SearchableSnapshot mapIndexSettingsToSearchableSnapshot(final String index, final JsonNode settings) {
        // Reads index.provided_name and, from index.searchable_snapshot, the repository and the
        // snapshot_id name.
        String initialIndexName = settings.at("/index/provided_name").asText();
        JsonNode searchableSnapshotSettings = settings.at("/index/searchable_snapshot");
        String repository = searchableSnapshotSettings.get("repository").asText();
        String snapshotName = searchableSnapshotSettings.at("/snapshot_id/name").asText();
        return new SearchableSnapshot(index, initialIndexName, repository, snapshotName);
    }
    private boolean isStorageTypeRemoteSnapshot(String storageType) {
        // Constant-first equals so that a null storage type gives false instead of throwing.
        return "remote_snapshot".equals(storageType);
    }


    @VisibleForTesting
    Optional<SnapshotStats> getSnapshotIndexStats(final String repository, final String snapshot, final String index) {
        try {
            final SnapshotStatusResponse response = openSearchClient.syncWithoutErrorMapping().snapshot().status(r -> r.repository(repository).snapshot(snapshot));
            return response.snapshots()
                    .stream()
                    .findFirst()
                    .map(snap -> snap.indices().get(index).stats());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only OpenSearchException is passed through SnapshotExceptionMapper; other runtime exceptions
     * leave unchanged. The two overloads let both value-returning and void lambdas be wrapped.
     */
    private <T> T convertException(Supplier<T> action) {
        try {
            return action.get();
        } catch (OpenSearchException e) {
            throw SnapshotExceptionMapper.map(e);
        }
    }

    private void convertException(Runnable action) {
        try {
            action.run();
        } catch (OpenSearchException e) {
            throw SnapshotExceptionMapper.map(e);
        }
    }

    private SnapshotStatusOS toStatus(org.opensearch.client.opensearch.snapshot.SnapshotStatus status, Snapshot.State state, String failureReason, List<Snapshot.ShardFailureReason> shardFailureReasons) {
        // Either byte count falls back to 0 when the stats section or its size is missing, so a
        // snapshot with no totals yet reports 0 of 0. The indices come from the keys of the status
        // map, and the version is left as an empty string.
        FileCountSnapshotStats total = status.stats().total();
        FileCountSnapshotStats processed = status.stats().processed();
        return new SnapshotStatusOS(
                new SnapshotOS(
                        status.repository(),
                        status.snapshot(),
                        List.copyOf(status.indices().keySet()),
                        state,
                        "",
                        failureReason,
                        shardFailureReasons),
                total == null || total.sizeInBytes() == null ? 0L : total.sizeInBytes(),
                processed == null || processed.sizeInBytes() == null ? 0L : processed.sizeInBytes()
        );
    }

    private Snapshot.State mapSnapshotState(String state) {
        // Case-insensitive match against the enum names, so "partial" gives PARTIAL; null or an
        // unknown state throws IllegalStateException, which getSnapshot turns into an empty
        // result.
        return Arrays.stream(Snapshot.State.values())
                .filter(s -> Strings.CI.equals(s.name(), state))
                .findFirst()
                .orElseThrow(IllegalStateException::new);
    }
}
