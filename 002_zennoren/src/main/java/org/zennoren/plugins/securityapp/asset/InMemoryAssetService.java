/*
 * Caches asset lookups in front of DBAssetService, and the highest priority value from
 * DBPriorityService, and drops stale entries when asset events arrive on the EventBus. A field
 * lookup first goes through fieldToIdsCache to get asset ids, then through idToAssetCache to get
 * the assets themselves. Loading a field key also fills idToAssetCache, so the second step usually
 * hits memory. Both asset caches share the same size limit and idle expiry. Saved and deleted
 * events remove id entries and every field key built from the asset's values, so a later lookup
 * reloads from the database.
 */
package org.zennoren.plugins.securityapp.asset;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.events.AssetPriorityChanged;
import org.zennoren.plugins.securityapp.asset.events.AssetSaved;
import org.zennoren.plugins.securityapp.asset.events.BulkInvalidateAssets;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.graylog2.jackson.TypeReferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class InMemoryAssetService {
    private static final Logger LOG = LoggerFactory.getLogger(InMemoryAssetService.class);
    /**
     * Prefix for properties nested under an asset's details object. It is used both when building
     * lookup keys and when flattening assets for invalidation, so the two produce matching field
     * names.
     */
    public static final String ASSET_DETAILS_KEY_PREFIX = "details.";
    /**
     * Maps a field name and value to the ids of assets holding that value. No loadAll is defined
     * for it, so getAll loads each missing key one at a time through load.
     */
    private final LoadingCache<AssetKey, Set<String>> fieldToIdsCache;
    private final LoadingCache<String, AssetDto> idToAssetCache;
    /**
     * The only key for highestPriorityCache; the loader compares keys to it by reference.
     */
    private static final Object PRIO_CACHE_KEY = new Object();
    private final LoadingCache<Object, Integer> highestPriorityCache;

    private final ObjectMapper mapper;

    @Inject
    public InMemoryAssetService(DBAssetService dbAssetService, ObjectMapper objectMapper, DBPriorityService assetDbPriorityService,
                                @Named("assets_max_cache_size") Long maxCacheSize,
                                @Named("assets_cache_time") Duration cacheTime,
                                EventBus eventBus) {
        this.fieldToIdsCache = CacheBuilder.newBuilder()
                .maximumSize(maxCacheSize)
                .expireAfterAccess(cacheTime.getQuantity(), cacheTime.getUnit())
                .build(new CacheLoader<>() {
                    @Override
                    @Nonnull
                    public Set<String> load(@Nonnull AssetKey key) {
                        // Runs only on a lookup, after the constructor has assigned
                        // idToAssetCache, so the put below can reach it. Each asset found is
                        // cached by its id, which must not be null.
                        final List<AssetDto> assets = dbAssetService.getAllByAssetField(key.fieldName(), String.valueOf(key.value()));
                        assets.forEach(asset -> idToAssetCache.put(Objects.requireNonNull(asset.id()), asset));
                        return assets.stream().map(AssetDto::id).collect(Collectors.toSet());
                    }
                });

        this.idToAssetCache = CacheBuilder.newBuilder()
                .maximumSize(maxCacheSize)
                .expireAfterAccess(cacheTime.getQuantity(), cacheTime.getUnit())
                .build(new CacheLoader<>() {
                    @Override
                    @Nonnull
                    public AssetDto load(@Nonnull String id) throws NotFoundException {
                        // A missing id throws NotFoundException, which Guava wraps;
                        // findAssetsByIds catches it and skips that id.
                        return dbAssetService.get(id).orElseThrow(NotFoundException::new);
                    }

                    @Override
                    public Map<String, AssetDto> loadAll(Iterable<? extends String> keys) throws Exception {
                        // Used by getAll to fetch all uncached ids in one query on _id. Each id is
                        // parsed as an ObjectId, so one malformed id fails the whole batch. An id
                        // with no stored asset is missing from the returned map, which also makes
                        // getAll throw. Both cases fall through to the per-id fallback in
                        // findAssetsByIds.
                        try (final Stream<AssetDto> assets = dbAssetService.streamAllByIdField("_id", StreamSupport.stream(keys.spliterator(), false)
                                .map(String::toString)
                                .map(ObjectId::new)
                                .collect(Collectors.toSet()))) {
                            return assets.collect(Collectors.toMap(AssetDto::id, Function.identity()));
                        }
                    }
                });
        // Holds one value under PRIO_CACHE_KEY; the first read more than an hour after a load
        // triggers a reload, and invalidatePriorityCache forces one sooner.
        this.highestPriorityCache = CacheBuilder.newBuilder()
                .maximumSize(1)
                .refreshAfterWrite(1, TimeUnit.HOURS)
                .build(new CacheLoader<>() {
                    @Override
                    public Integer load(final Object key) throws Exception {
                        // Any other key still loads the same value, but is logged.
                        if (PRIO_CACHE_KEY != key) {
                            LOG.warn("Unexpected cache key '" + key + "' used for loading asset priority, this is a possible bug.");
                        }
                        return assetDbPriorityService.getHighestPriority();
                    }
                });

        this.mapper = objectMapper;
        // Registration makes the @Subscribe methods below receive asset and priority events posted
        // on this bus.
        eventBus.register(this);
    }

    public Set<AssetDto> findAssetsByMessageFields(Map<String, String> gimFields) {
        final Set<AssetKey> fieldKeys = new HashSet<>();

        for (Map.Entry<String, String> gimField : gimFields.entrySet()) {
            // Only message fields that AssetFieldResolver maps to an asset field are used, each
            // keyed under the details prefix. For example, a resolved field f with value v becomes
            // AssetKey("details." + f, v).
            Optional<String> assetField = AssetFieldResolver.getAssetField(gimField.getKey());
            assetField.ifPresent(f -> fieldKeys.add(new AssetKey(ASSET_DETAILS_KEY_PREFIX + f, gimField.getValue())));
        }

        // With nothing resolved, returns an empty set without touching the caches.
        return fieldKeys.isEmpty() ? Set.of() : findAssetsByAssetFields(fieldKeys);
    }

    public Set<AssetDto> findAssetsByIds(Set<String> assetIds) {
        try {
            // Fast path: one batched load for every id not yet cached.
            return new HashSet<>(idToAssetCache.getAll(assetIds).values());
        } catch (Exception e) {
            // The batch failed, so each id is loaded on its own. An id that fails, such as one
            // with no stored asset, is left out of the result rather than failing the whole call.
            final Set<AssetDto> assets = new HashSet<>();
            for (String id : assetIds) {
                try {
                    assets.add(idToAssetCache.getUnchecked(id));
                } catch (Exception ex) {
                    //ignored
                }
            }
            return assets;
        }
    }

    public Set<AssetDto> findAssetsByAssetDetailsField(String field, String value) {
        return findAssetsByAssetFields(Set.of(new AssetKey(ASSET_DETAILS_KEY_PREFIX + field, value)));
    }

    public Set<AssetDto> findAssetsByTopLevelAssetField(String field, String value) {
        return findAssetsByAssetFields(Set.of(new AssetKey(field, value)));
    }

    @Subscribe
    public void handleAssetSaved(AssetSaved updated) {
        // Both the new asset versions and any cached old versions are invalidated. That drops
        // field keys built from old values as well as new ones; otherwise a lookup by a changed
        // old value would still return the asset.
        final List<AssetDto> assets = new ArrayList<>(updated.assets());
        assets.addAll(idToAssetCache.getAllPresent(updated.assets()
                .stream()
                .map(AssetDto::id)
                .toList()).values());
        invalidateAssets(assets);
    }

    @Subscribe
    public void bulkInvalidateAssets(BulkInvalidateAssets update) {
        // Clears only id entries; field-to-id entries stay until they expire or another event
        // removes them.
        idToAssetCache.invalidateAll(update.assetIds());
    }

    @Subscribe
    public void handleAssetDeleted(AssetDeleted deleted) {
        // Field values come from the cached copies, so only assets still in idToAssetCache have
        // their field keys invalidated here.
        final Collection<AssetDto> cachedAssets = idToAssetCache.getAllPresent(deleted.ids()).values();
        invalidateAssets(cachedAssets);
    }

    private void invalidateAssets(final Collection<AssetDto> assets) {
        // Id entries are cleared first, then every field key derived from each asset.
        idToAssetCache.invalidateAll(assets.stream().map(AssetDto::id).toList());
        invalidateFieldsForAssets(assets);
    }

    private void invalidateFieldsForAssets(final Collection<AssetDto> assets) {
        for (AssetDto asset : assets) {
            getAssetFieldMap(asset).forEach(this::invalidateFieldForAsset);
        }
    }

    private Map<String, Object> getAssetFieldMap(final AssetDto asset) {
        // Flattens an asset into cache field names through Jackson: top-level properties keep
        // their names and details properties get the prefix. For example, {name: a, details: {ip:
        // [x, y]}} becomes {name: a, details.ip: [x, y]}. Null values are filtered out because
        // Collectors.toMap rejects them.
        final Map<String, Object> assetFieldMap = mapper.convertValue(asset, TypeReferences.MAP_STRING_OBJECT);
        final Map<String, Object> assetDetailsFieldsMap = mapper.convertValue(assetFieldMap.remove("details"), TypeReferences.MAP_STRING_OBJECT);
        final Map<String, Object> convertedFieldMap = assetFieldMap.entrySet().stream()
                .filter(e -> e.getValue() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        convertedFieldMap.putAll(assetDetailsFieldsMap.entrySet()
                .stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(e -> ASSET_DETAILS_KEY_PREFIX + e.getKey(), Map.Entry::getValue)));

        return convertedFieldMap;
    }

    private void invalidateFieldForAsset(final String fieldName, final Object value) {
        // A collection value is split into one key per element, so [x, y] invalidates (field, x)
        // and (field, y); any other value is turned into a key with String.valueOf.
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> this.fieldToIdsCache.invalidate(new AssetKey(fieldName, String.valueOf(v))));
        } else {
            fieldToIdsCache.invalidate(new AssetKey(fieldName, String.valueOf(value)));
        }
    }

    @VisibleForTesting
    protected Set<AssetDto> findAssetsByAssetFields(Set<AssetKey> fieldKeys) {
        // Two steps: field keys become a union of asset ids, then those ids become assets.
        final Set<String> assetIds = findAssetIdsByFields(fieldKeys);
        return findAssetsByIds(assetIds);
    }

    private Set<String> findAssetIdsByFields(Set<AssetKey> keys) {
        try {
            return fieldToIdsCache.getAll(keys).values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        } catch (ExecutionException | UncheckedExecutionException e) {
            // If any key fails to load, the whole call returns an empty set, not a partial result.
            LOG.debug("Unable to load asset ID from cache.", e);
            return Set.of();
        }
    }

    public int getHighestPriority() {
        try {
            return highestPriorityCache.get(PRIO_CACHE_KEY);
        } catch (Exception e) {
            LOG.warn("Unable to retrieve the highest asset priority.", e);
            // Falls back to 1 when the lookup fails.
            return 1;
        }
    }

    @Subscribe
    public void invalidatePriorityCache(AssetPriorityChanged event) {
        // refresh reloads the value; until the reload finishes, reads may still return the
        // previous value.
        this.highestPriorityCache.refresh(PRIO_CACHE_KEY);
    }

    //case-insensitive fields are lowercased in the record constructor
    record AssetKey(String fieldName, String value) {
        /**
         * Record equality covers both components, so normalizing here makes lookup and
         * invalidation keys for the same value match regardless of case. Locale.ROOT keeps the
         * lowercasing independent of the default locale.
         */
        AssetKey {
            if (value != null && DBAssetService.CASE_INSENSITIVE_FIELDS.contains(fieldName)) {
                value = value.toLowerCase(Locale.ROOT);
            }
        }
    }
}
