/*
 * Handles asset source backends for callers: paging, lookup, create, update, delete and connection
 * tests, over the stored sources and the stored imports. The map of source factories, keyed by
 * config type, is used twice: validate rejects a config whose type has no factory, and
 * testConnection uses the factory to build a live backend. create and update both validate before
 * saving and set the timestamps themselves. delete refuses while any import still refers to the
 * source.
 */
package org.zennoren.plugins.securityapp.asset.sources;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.plugin.rest.ValidationFailureException;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.DBAssetImportBackendService;
import org.zennoren.plugins.securityapp.asset.sources.model.DBAssetSourceBackendService;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * The asset sources: stored with a config of a registered source type, tested by connecting to
 * them, and deleted only once none of their imports is left.
 */
public class AssetSourceBackendService {
    private final DBAssetSourceBackendService dbSourceService;
    private final DBAssetImportBackendService dbImportService;
    /**
     * Factories keyed by the config type string; a config whose type is not a key here can be
     * neither saved nor tested.
     */
    private final Map<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> sourceBackendFactories;

    @Inject
    public AssetSourceBackendService(DBAssetSourceBackendService dbSourceService,
                                     DBAssetImportBackendService dbImportService,
                                     Map<String, AssetSourceBackend.Factory<? extends AssetSourceBackend>> sourceBackendFactories) {
        this.dbSourceService = dbSourceService;
        this.dbImportService = dbImportService;
        this.sourceBackendFactories = sourceBackendFactories;
    }

    public PaginatedResponse<AssetSourceBackendDto> findPaginated(String query, int page, int perPage, Bson sort) {
        // Wraps the page under the list key "asset_source_backends" for the REST reply.
        return PaginatedResponse.create("asset_source_backends", dbSourceService.findPaginated(query, page, perPage, sort));
    }

    public Optional<AssetSourceBackendDto> get(String id) {
        return dbSourceService.get(id);
    }

    public AssetSourceBackendDto create(AssetSourceBackendDto request) {
        // Validation comes first, so nothing is saved for an invalid request.
        validate(request);
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // The id is cleared so the store assigns a new one even if the request carried an id.
        // Created and updated start at the same instant.
        return dbSourceService.save(request.toBuilder().id(null).createdAt(now).updatedAt(now).build());
    }

    /**
     * The creation time stays that of the stored source.
     */
    public AssetSourceBackendDto update(String id, AssetSourceBackendDto request) {
        // Existence is checked before validation, so an unknown id reports not-found even for an
        // invalid request.
        final AssetSourceBackendDto existing = get(id).orElseThrow(() -> new NotFoundException("Unable to find asset source backend " + id));
        validate(request);
        // The id comes from the stored source, not the request, so an update cannot move the
        // source to another id.
        return dbSourceService.save(request.toBuilder()
                .id(existing.id())
                .createdAt(existing.createdAt())
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .build());
    }

    /**
     * A source that still has imports is kept: they would lose their connection.
     */
    public void delete(String id) {
        final AssetSourceBackendDto existing = get(id).orElseThrow(() -> new NotFoundException("Unable to find asset source backend " + id));
        final List<String> imports;
        // The stream is closed by try-with-resources, and only the titles are kept, for the error
        // message.
        try (Stream<AssetImportBackendDto> stream = dbImportService.streamForSource(existing.id())) {
            imports = stream.map(AssetImportBackendDto::title).toList();
        }
        if (!imports.isEmpty()) {
            // Example message: "Asset source Lab still has imports [Hosts, Servers]; delete them
            // first."
            throw new IllegalStateException(f("Asset source %s still has imports %s; delete them first.", existing.title(), imports));
        }
        dbSourceService.delete(id);
    }

    /**
     * Connects to the source that the config describes; nothing is stored.
     */
    public AssetImportResult testConnection(AssetSourceBackendDto source) {
        // An unknown type comes back as a failed result rather than being thrown, so a known or
        // unknown type both yield an AssetImportResult.
        final AssetSourceBackend.Factory<? extends AssetSourceBackend> factory = sourceBackendFactories.get(source.config().type());
        if (factory == null) {
            return AssetImportResult.createFailure("Unknown asset source type: " + source.config().type());
        }
        try {
            factory.create(source).testConnection();
            return AssetImportResult.createSuccess("Connection successful.", List.of(), List.of());
        } catch (Exception e) {
            return AssetImportResult.createFailure("Connection failed.", List.of(ExceptionUtils.formatMessageCause(e)));
        }
    }

    private void validate(AssetSourceBackendDto source) {
        final ValidationResult result = source.validate();
        // Only a present config is checked, which also keeps config().type() from being called on
        // null.
        if (source.config() != null && !sourceBackendFactories.containsKey(source.config().type())) {
            result.addError(AssetSourceBackendDto.FIELD_CONFIG, "Unknown asset source type: " + source.config().type());
        }
        // All errors are gathered before throwing, so one ValidationFailureException reports every
        // field at once.
        if (result.failed()) {
            throw new ValidationFailureException(result);
        }
    }
}
