/*
 * Connects the data-tiering snapshot operations to an OpenSearch 2 cluster. Readiness checks come
 * from the raw `_nodes` JSON fetched through the plain JSON API. Repository, snapshot, restore and
 * index-settings calls go through the high-level client. Most mutating calls run inside
 * `convertException`, which turns `OpenSearchException` into whatever
 * `SnapshotExceptionMapper.map` builds, while several read calls let client errors through
 * unmapped. Failed-snapshot handling asks the rollover service for candidate index names and looks
 * up a snapshot of the same name in the warm-tier repository.
 */
package org.zennoren.plugins.enterprise.os2.snapshots;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.SearchableSnapshot;
import org.zennoren.plugins.datatiering.Snapshot;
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
import org.zennoren.shaded.opensearch2.org.opensearch.OpenSearchException;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.repositories.verify.VerifyRepositoryRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.create.CreateSnapshotRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.status.SnapshotIndexStatus;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.status.SnapshotStats;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.status.SnapshotStatus;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.status.SnapshotsStatusRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.cluster.snapshots.status.SnapshotsStatusResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.client.Request;
import org.zennoren.shaded.opensearch2.org.opensearch.common.settings.Settings;
import org.zennoren.shaded.opensearch2.org.opensearch.snapshots.SnapshotInfo;
import org.zennoren.shaded.opensearch2.org.opensearch.snapshots.SnapshotState;
import org.zennoren.storage.opensearch2.OpenSearchClient;
import org.zennoren.storage.opensearch2.PlainJsonApi;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the three injected collaborators; nothing is cached, so every result
 * reflects the cluster at call time.
 */
public class SnapshotsAdapterOS2 implements SnapshotsAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotsAdapterOS2.class);

    /**
     * Compared with the type parsed from a failed put-repository error; only this type causes the
     * just-registered repository to be removed again.
     */
    private static final String REPOSITORY_VERIFICATION_EXCEPTION_TYPE = "repository_verification_exception";

    private final OpenSearchClient client;
    private final PlainJsonApi jsonApi;
    private final RolloverService rolloverService;

    @Inject
    public SnapshotsAdapterOS2(OpenSearchClient openSearchClient, PlainJsonApi jsonApi, RolloverService rolloverService) {
        this.client = openSearchClient;
        this.jsonApi = jsonApi;
        this.rolloverService = rolloverService;
    }

    @Override
    public ClusterReadinessChecks checkReadiness() {
        JsonNode nodes = fetchNodes();
        final Set<String> supportedRepositoryTypes = new HashSet<>();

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
        return new ClusterReadinessChecks(ready, new ClusterReadinessChecks.Details(true, supportedRepositoryTypes, restoredSnapshotsAssignable));
    }

    /**
     * `path` returns a missing node rather than null, so when the response has no `nodes` field
     * the callers iterate zero nodes and every check comes out empty or false. Iterating the
     * `nodes` object yields its per-node values, not the node ids.
     */
    private JsonNode fetchNodes() {
        final JsonNode response = jsonApi.perform(new Request("GET", "/_nodes"), "Couldn't query OpenSearch _nodes API!");
        return response.path("nodes");
    }

    /**
     * Collects each element of every node's `settings.path.repo` array as text and takes the union
     * across nodes, so a path shared by several nodes appears once. Nodes without that setting
     * contribute nothing.
     */
    private Set<String> fsRepositoryPaths(JsonNode nodes) {
        return StreamSupport.stream(nodes.spliterator(), false)
                .map(n -> n.path("settings").path("path").path("repo"))
                .map(repo -> StreamSupport.stream(repo.spliterator(), false).map(JsonNode::asText).collect(Collectors.toSet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private boolean nodeWithSearchRolePresent(JsonNode nodes) {
        // `textValue` is null for non-text role entries, and `"search".equals(null)` is false, so
        // such entries never match.
        return StreamSupport.stream(nodes.spliterator(), false)
                .anyMatch(node -> StreamSupport.stream(node.path("roles").spliterator(), false)
                        .anyMatch(r -> "search".equals(r.textValue()))
                );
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
        // True when any node lists a plugin whose `name` equals the given string exactly; plugins
        // without a text name never match.
        return StreamSupport.stream(nodes.spliterator(), false)
                .anyMatch(node -> StreamSupport.stream(node.path("plugins").spliterator(), false)
                        .anyMatch(p -> repository.equals(p.path("name").textValue()))
                );
    }

    @Override
    public void saveRepository(Repository repository) {
        convertException(() -> {
            try {
                final PutRepositoryRequest request = new PutRepositoryRequest()
                        .name(repository.name())
                        .type(repository.type())
                        .verify(true) // make sure the repository gets created successfully
                        .settings(getRepositorySettings(repository));
                client.execute((c, requestOptions) -> c.snapshot().createRepository(request, requestOptions));
            } catch (OpenSearchException e) {
                LOG.warn("Failed saving repository {}", repository, e);
                // remove the bogus repository if its verification failed
                try {
                    // If parsing yields nothing, `orElseThrow` throws `e`, which the inner catch
                    // rethrows unchanged. A null cause or a failing delete also ends in the inner
                    // catch, so the caller always sees the original put error.
                    final var parsedException = SnapshotExceptionMapper.pareException(e.getCause().getMessage())
                            .orElseThrow(() -> e);
                    if (REPOSITORY_VERIFICATION_EXCEPTION_TYPE.equals(parsedException.type())) {
                        deleteRepository(repository.name());
                    }
                } catch (Exception exception) {
                    throw e;
                }
                throw e;
            }
        });
    }

    @Override
    public void deleteRepository(String name) {
        convertException(() -> {
            client.execute((c, requestOptions) -> c.snapshot().deleteRepository(new DeleteRepositoryRequest().name(name), requestOptions));
        });
    }

    @Override
    public Optional<Repository> getRepository(String name) {
        final GetRepositoriesRequest request = new GetRepositoriesRequest().repositories(new String[]{name});
        final GetRepositoriesResponse response = client.execute((client, requestOptions) -> client.snapshot().getRepository(request, requestOptions));
        return toRepositoriesStream(response).findFirst();
    }

    @Override
    public List<Repository> getRepositories() {
        // Lists every repository the cluster reports, keeping only the types that
        // `toRepositoriesStream` converts.
        final GetRepositoriesResponse response = client.execute((client, requestOptions) -> client.snapshot().getRepository(new GetRepositoriesRequest(), requestOptions));
        return toRepositoriesStream(response).toList();
    }

    @Override
    public boolean isRepositoryEmpty(String repository) {
        final GetSnapshotsResponse response = client.execute((client, requestOptions) -> client.snapshot().get(new GetSnapshotsRequest(repository), requestOptions));
        return response.getSnapshots().isEmpty();
    }

    @Override
    public List<RepositoryState> getRepositoryStates() {
        return getRepositories().stream()
                .map(this::getRepositoryState)
                .toList();
    }

    @Override
    public Optional<RepositoryState> getRepositoryState(String repository) {
        return getRepositoryStates().stream()
                .filter(r -> r.repository().name().equals(repository))
                .findFirst();
    }

    /**
     * A successful verify yields an available state with no message. An `OpenSearchException`
     * yields an unavailable state carrying the mapped error text. Any other exception propagates
     * to the caller.
     */
    private RepositoryState getRepositoryState(Repository r) {
        final VerifyRepositoryRequest request = new VerifyRepositoryRequest().name(r.name());

        try {
            client.execute((v, requestOptions) -> v.snapshot().verifyRepository(request, requestOptions));
            return new RepositoryState(r, true, null);
        } catch (OpenSearchException e) {
            return new RepositoryState(r, false, SnapshotExceptionMapper.getErrorMessage(e));
        }
    }

    @Override
    public boolean repositoryExists(String name) {
        List<String> repositoryNames = getRepositories().stream()
                .map(Repository::name).toList();
        return repositoryNames.contains(name);
    }

    @Override
    public Set<String> fsRepositoryPaths() {
        JsonNode nodes = fetchNodes();
        return fsRepositoryPaths(nodes);
    }

    @Nonnull
    private Stream<Repository> toRepositoriesStream(GetRepositoriesResponse response) {
        return response.repositories().stream().flatMap(repository -> switch (repository.type()) {
            case "fs" -> Stream.of(new FsRepository(
                    repository.name(),
                    repository.settings().get("location")
            ));
            case "s3" -> Stream.of(new S3Repository(
                    repository.name(),
                    repository.settings().get("bucket"),
                    repository.settings().get("base_path")
            ));
            case "gcs" -> Stream.of(new GcsRepository(
                    repository.name(),
                    repository.settings().get("bucket"),
                    repository.settings().get("base_path")
            ));
            case "hdfs" -> Stream.of(new HdfsRepository(
                    repository.name(),
                    repository.settings().get("uri"),
                    repository.settings().get("path"),
                    repository.settings().get("load_defaults"),
                    toMap(repository.settings().getByPrefix("conf"))
            ));
            case "azure" -> Stream.of(new AzureBlobRepository(
                    repository.name(),
                    repository.settings().get("container"),
                    repository.settings().get("base_path")
            ));
            default -> Stream.empty();
        });
    }

    @Nonnull
    private static Map<String, String> toMap(Settings settings) {
        return settings.keySet().stream().collect(Collectors.toMap(k -> k, settings::get));
    }

    @Override
    public void createSnapshot(String repositoryName, String snapshotName, String indexName) {
        convertException(() -> {
            final CreateSnapshotRequest request = new CreateSnapshotRequest(repositoryName, snapshotName)
                    .indices(indexName)
                    .includeGlobalState(false);
            client.execute((c, requestOptions) -> c.snapshot().create(request, requestOptions));
        });
    }

    @Override
    public Optional<Snapshot> getSnapshot(String repositoryName, String snapshotName) {
        final GetSnapshotsRequest request = new GetSnapshotsRequest(repositoryName, new String[]{snapshotName});
        try {
            Optional<SnapshotInfo> optionalSnapshotInfo = client.execute((c, requestOptions) -> c.snapshot().get(request, requestOptions))
                    .getSnapshots().stream().findFirst();
            return optionalSnapshotInfo.map(snapshotInfo ->
                    createSnapshot(repositoryName, snapshotInfo));
        } catch (OpenSearchException exception) {
            return Optional.empty();
        }
    }

    /**
     * Copies the snapshot info into the domain snapshot. It turns the version into a string, maps
     * the state through `mapSnapshotState`, and reduces each shard failure to its shard id and
     * reason.
     */
    private SnapshotOS2 createSnapshot(String repositoryName, SnapshotInfo snapshotInfo) {
        return new SnapshotOS2(repositoryName,
                snapshotInfo.snapshotId().getName(),
                snapshotInfo.indices(),
                mapSnapshotState(snapshotInfo.state()),
                snapshotInfo.version().toString(),
                snapshotInfo.reason(),
                snapshotInfo.shardFailures().stream().map(f -> new Snapshot.ShardFailureReason(f.shardId(), f.reason())).toList()
        );
    }

    @Override
    public Optional<? extends org.zennoren.plugins.datatiering.SnapshotStatus> getSnapshotStatus(String repository, String snapshot) {
        return convertException(() -> {
            final SnapshotsStatusRequest snapshotsStatusRequest = new SnapshotsStatusRequest(repository, new String[]{snapshot});
            final SnapshotsStatusResponse response = client.execute((c, requestOptions) -> c.snapshot().status(snapshotsStatusRequest, requestOptions));
            return response.getSnapshots().stream()
                    .map(status -> getSnapshot(repository, snapshot)
                            .map(s -> toStatus(status, s.state(), s.failureReason(), s.shardFailureReasons()))
                            .orElseGet(() -> toStatus(status, Snapshot.State.IN_PROGRESS, null, List.of())))
                    .findFirst();
        });
    }

    @Override
    public List<? extends org.zennoren.plugins.datatiering.SnapshotStatus> getRunningSnapshots() {
        final SnapshotsStatusResponse response = client.execute((c, requestOptions) -> c.snapshot().status(new SnapshotsStatusRequest(), requestOptions));
        return response.getSnapshots().stream()
                .map(status -> toStatus(status, Snapshot.State.IN_PROGRESS, null, List.of()))
                .toList();
    }

    @Override
    public void restoreSnapshot(String repositoryName, String snapshotName, String indexName, String restoredIndexName) {
        convertException(() -> {
            final RestoreSnapshotRequest request = new RestoreSnapshotRequest(repositoryName, snapshotName)
                    .indices(indexName)
                    .renamePattern(indexName)
                    .renameReplacement(restoredIndexName)
                    .indexSettings(Settings.builder().put("index.number_of_replicas", 0).build())
                    .storageType(RestoreSnapshotRequest.StorageType.REMOTE_SNAPSHOT);

            client.execute((c, requestOptions) -> c.snapshot().restore(request, requestOptions));
        });
    }

    @Override
    public boolean isSearchableSnapshot(String index) {
        var getSettingsRequest = new GetSettingsRequest().indices(index);
        GetSettingsResponse settingsResponse = client.execute((c, requestOptions) -> c.indices().getSettings(getSettingsRequest, requestOptions));

        String storageType = settingsResponse.getSetting(index, "index.store.type");
        return isStorageTypeRemoteSnapshot(storageType);
    }

    @Override
    public List<SearchableSnapshot> getSearchableSnapshots(String indexWildcard) {
        var getSettingsRequest = new GetSettingsRequest().indices(indexWildcard);
        GetSettingsResponse settingsResponse = client.execute((c, requestOptions) -> c.indices().getSettings(getSettingsRequest, requestOptions));

        final Map<String, Settings> indexToSettings = settingsResponse.getIndexToSettings();

        final ArrayList<SearchableSnapshot> searchableSnapshots = new ArrayList<>();
        indexToSettings.forEach((index, settings) -> {
            String storageType = settings.get("index.store.type", "");
            if (isStorageTypeRemoteSnapshot(storageType)) {
                searchableSnapshots.add(mapIndexSettingsToSearchableSnapshot(index, settings));
            }
        });

        return searchableSnapshots;
    }

    @Override
    public boolean deleteSnapshot(String repository, String snapshot) {
        return convertException(() -> client.execute((c, requestOptions) -> c.snapshot().delete(new DeleteSnapshotRequest(repository, snapshot), requestOptions)).isAcknowledged());
    }

    @Override
    public void deleteSnapshots(String repository) {
        final GetSnapshotsResponse response = client.execute((c, requestOptions) -> c.snapshot().get(new GetSnapshotsRequest(repository), requestOptions));
        response.getSnapshots().forEach(s -> deleteSnapshot(repository, s.snapshotId().getName()));
    }

    /**
     * Looks up the snapshots of the rollover candidates whose state is PARTIAL or FAILED.
     *
     * @return the failed snapshots; 0 or 1 are expected
     */
    @Override
    public Collection<Snapshot> getFailedSnapshots(IndexSet indexSet, HotWarmDataTieringConfig hotWarmDataTieringConfig) {

        // Each rollover candidate's index name is used as the snapshot name in the warm-tier
        // repository. Candidates without a snapshot, or whose lookup fails, are skipped.
        final List<Snapshot> snapshots = rolloverService.getRolloverCandidates(indexSet, hotWarmDataTieringConfig).stream()
                .map(indexName ->
                        getSnapshot(hotWarmDataTieringConfig.warmTierRepositoryName(), indexName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(snapshot -> snapshot.state().equals(Snapshot.State.PARTIAL)
                        || snapshot.state().equals(Snapshot.State.FAILED))
                .toList();

        // More than one match is only logged; all of them are still returned.
        if (snapshots.size() > 1) {
            LOG.warn("Retrieved {} failed snapshots for {} - expecting 0 or 1.", snapshots.size(), indexSet.getIndexPrefix());
        }

        return snapshots;
    }

    @Override
    public boolean deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig) {
        // At most one failed snapshot is deleted per call, the first in candidate order. The
        // result is the delete acknowledgement.
        if (indexSetConfig.dataTieringConfig() instanceof HotWarmDataTieringConfig hotWarmDataTieringConfig) {
            final Optional<Snapshot> optSnapshot = getFailedSnapshots(indexSet, hotWarmDataTieringConfig).stream()
                    .findFirst();

            if (optSnapshot.isPresent()) {
                final Snapshot snapshot = optSnapshot.get();
                boolean success = deleteSnapshot(snapshot.repositoryName(), snapshot.name());
                if (success) {
                    LOG.info("Successfully deleted failed snapshot <{}>", snapshot.name());
                } else {
                    LOG.warn("Unable to delete failed snapshot <{}>.", snapshot.name());
                }
                return success;
            }
        }

        return true; // no hot/warm data tiering or there was nothing to delete
    }

    private SearchableSnapshot mapIndexSettingsToSearchableSnapshot(String index, Settings settings) {
        // `getAsSettings` narrows the settings to the `index.searchable_snapshot` group, so
        // `repository` and `snapshot_id.name` are read relative to that prefix.
        final String initialIndexName = settings.get("index.provided_name");
        final Settings searchableSnapshotSettings = settings.getAsSettings("index.searchable_snapshot");
        final String repository = searchableSnapshotSettings.get("repository");
        final String snapshotName = searchableSnapshotSettings.get("snapshot_id.name");

        return new SearchableSnapshot(index, initialIndexName, repository, snapshotName);
    }

    private boolean isStorageTypeRemoteSnapshot(String storageType) {
        return "remote_snapshot".equals(storageType);
    }

    /**
     * Gives empty when the status response has no snapshot or the snapshot does not contain the
     * index, because the map lookup returns null and `Optional.map` turns that into empty. Client
     * errors are not mapped here.
     */
    public Optional<SnapshotStats> getSnapshotIndexStats(String repository, String snapshot, String index) {
        final SnapshotsStatusRequest request = new SnapshotsStatusRequest(repository, new String[]{snapshot});
        final List<SnapshotStatus> snapshotStatusList = client.execute((c, requestOptions) -> c.snapshot().status(request, requestOptions)
                .getSnapshots());
        return snapshotStatusList.stream()
                .findFirst()
                .map(snap -> snap.getIndices().get(index))
                .map(SnapshotIndexStatus::getStats);
    }

    /**
     * Value-returning overload. Only `OpenSearchException` is translated; any other runtime
     * exception passes through unchanged.
     */
    private <T> T convertException(Supplier<T> action) {
        try {
            return action.get();
        } catch (OpenSearchException e) {
            throw SnapshotExceptionMapper.map(e);
        }
    }

    /**
     * Overload for actions without a result, chosen for block lambdas that return nothing.
     */
    private void convertException(Runnable action) {
        try {
            action.run();
        } catch (OpenSearchException e) {
            throw SnapshotExceptionMapper.map(e);
        }
    }

    @Nonnull
    private SnapshotStatusOS2 toStatus(SnapshotStatus status, Snapshot.State state, String failureReason, List<Snapshot.ShardFailureReason> shardFailureReasons) {
        return new SnapshotStatusOS2(
                new SnapshotOS2(status.getSnapshot().getRepository(),
                        status.getSnapshot().getSnapshotId().getName(),
                        List.copyOf(status.getIndices().keySet()),
                        state,
                        "", // the snapshot status carries no version
                        failureReason,
                        shardFailureReasons),
                status.getStats().getTotalSize(),
                status.getStats().getProcessedSize()
        );
    }


    private Snapshot.State mapSnapshotState(SnapshotState state) {
        // Maps each cluster snapshot state to the domain state of the same name. The switch covers
        // every constant, so no default branch is needed.
        return switch (state) {
            case IN_PROGRESS -> Snapshot.State.IN_PROGRESS;
            case SUCCESS -> Snapshot.State.SUCCESS;
            case PARTIAL -> Snapshot.State.PARTIAL;
            case FAILED -> Snapshot.State.FAILED;
            case INCOMPATIBLE -> Snapshot.State.INCOMPATIBLE;
        };
    }

    private Settings getRepositorySettings(Repository repositoryRequest) {
        // Copies each key and value of the domain repository's settings into an OpenSearch
        // `Settings` object for the put request.
        final Settings.Builder builder = Settings.builder();
        repositoryRequest.settings().forEach(builder::put);
        return builder.build();
    }
}
