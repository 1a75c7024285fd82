/*
 * Serves REST endpoints under lookup/adapters/mongodb to list, create, update and delete the
 * entries of a MongoDB lookup data adapter, and to read its stats. Each handler first checks the
 * caller's permission on the adapter ID, then, for writes, loads the adapter definition through
 * DBDataAdapterService and refuses any adapter whose config is not a MongoDBDataAdapter.Config.
 * Storage is delegated to MongoDBDataAdapterService. When the adapter is configured for CIDR
 * lookup, each successful write is followed by a CIDR event on the ClusterEventBus, always posted
 * after the storage call returns, so listeners only hear about changes that were stored.
 */
package org.zennoren.plugins.lookup.rest;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.lookup.adapters.AllCIDREntriesDeleted;
import org.zennoren.plugins.lookup.adapters.CIDREntryAdded;
import org.zennoren.plugins.lookup.adapters.CIDREntryDeleted;
import org.zennoren.plugins.lookup.adapters.MongoDBDataAdapter;
import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;
import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterStats;
import org.zennoren.plugins.lookup.service.MongoDBDataAdapterService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.plugins.lookup.adapters.MongoDBDataAdapter.normalizeCIDRKey;
import static org.graylog2.database.utils.MongoUtils.isDuplicateKeyError;
import static org.graylog2.shared.utilities.StringUtils.f;

@PublicCloudAPI
@Tag(name= "MongoDBDataAdapter", description = "Manage MongoDB lookup table data adapter")
@Path("lookup/adapters/mongodb")
@Produces("application/json")
@Consumes("application/json")
@RequiresAuthentication
public class MongoDBDataAdapterResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(MongoDBDataAdapterResource.class);
    /**
     * Maps the field names a user may type in a search query to stored field names, for example
     * "dataAdapterId:abc" searches data_adapter_id.
     */
    private static final ImmutableMap<String, SearchQueryField> SEARCH_FIELD_MAPPING = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("id"))
            .put("dataAdapterId", SearchQueryField.create("data_adapter_id"))
            .put("key", SearchQueryField.create("key"))
            .build();

    private final MongoDBDataAdapterService mongoDBDataAdapterEntryService;
    private final DBDataAdapterService dbDataAdapterService;
    private final SearchQueryParser searchQueryParser;

    private final ClusterEventBus clusterEventBus;

    @Inject
    public MongoDBDataAdapterResource(MongoDBDataAdapterService mongoDBDataAdapterEntryService,
                                      DBDataAdapterService dbDataAdapterService,
                                      ClusterEventBus clusterEventBus) {
        // Terms without a field prefix are matched against "key", the default field given here.
        this.searchQueryParser = new SearchQueryParser("key", SEARCH_FIELD_MAPPING);
        this.mongoDBDataAdapterEntryService = mongoDBDataAdapterEntryService;
        this.dbDataAdapterService = dbDataAdapterService;
        this.clusterEventBus = clusterEventBus;
    }

    @GET
    @Timed
    @Operation(summary = "List all entries of a MongoDB data adapter")
    @Path("/{adapterId}")
    public PaginatedResponse<MongoDBDataAdapterEntry> get(@Parameter(name = "adapterId") @PathParam("adapterId") String adapterId,
                                                          @Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                          @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                          @Parameter(name = "sort",
                                                                  description = "The field to sort the result on",
                                                                  required = true,
                                                                  schema = @Schema(allowableValues = {"id", "title", "created_at"}))
                                                          @DefaultValue("key")
                                                          @QueryParam("sort") String sortField,
                                                          @Parameter(name = "order",
                                                                  description = "The sort direction",
                                                                  schema = @Schema(allowableValues = {"asc", "desc"}))
                                                          @DefaultValue("asc")
                                                          @QueryParam("order") SortOrder order,
                                                          @Parameter(name = "query") @QueryParam("query") String query) {
        // Listing entries requires the edit permission on the adapter, while stats only requires
        // read.
        checkPermission("lookuptables:edit", adapterId);
        try {
            // Both query parsing and the paginated search may throw IllegalArgumentException,
            // which the catch below turns into a 400 response.
            final SearchQuery searchQuery = searchQueryParser.parse(query);
            final PaginatedList<MongoDBDataAdapterEntry> result = mongoDBDataAdapterEntryService
                    .searchPaginated(searchQuery, adapterId, order, sortField, page, perPage);
            // The original query string is echoed back in the response alongside the page of
            // entries.
            return PaginatedResponse.create("entries", result, query);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @POST
    @Path("/{adapterId}")
    @Operation(summary = "Create a MongoDB lookup entry")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns created entry", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "400", description = "Invalid MongoDB data adapter payload."),
            @ApiResponse(responseCode = "402", description = "No valid license found")
    })
    @AuditEvent(type = "lookup:mongodb_data_adapter_entry:create")
    @RequiresLicense(message = "Couldn't create new entry, no valid license found!", subject = "/license/enterprise/lookuptable")
    public MongoDBDataAdapterEntry create(@Parameter(name = "adapterId") @PathParam("adapterId") @NotBlank String adapterId,
                                          @RequestBody(required = true) @Valid MongoDBDataAdapterEntry body) {
        checkPermission("lookuptables:edit", adapterId);

        // An unknown adapter ID yields a 400 response rather than 404.
        final DataAdapterDto adapterDto = dbDataAdapterService.get(adapterId)
                .orElseThrow(() -> new BadRequestException(f("Unable to find data adapter with ID: <%s>", adapterId)));
        final String key = body.key();
        // Working on a builder copy of the body lets the adapter ID from the path replace whatever
        // adapter ID the body carried before saving.
        final MongoDBDataAdapterEntry.Builder entryBuilder = body.toBuilder();

        boolean updateCidrAdapters = false;
        // Only adapters with a MongoDB config enter this block; any other adapter type falls
        // through to the 400 at the end of the method.
        if (adapterDto.config() instanceof MongoDBDataAdapter.Config config) {
            if (config.isCidrLookup()) {
                // For CIDR adapters the key must pass validation before anything is stored; a
                // failing key stops the request with 400 and nothing is saved.
                if (!mongoDBDataAdapterEntryService.isValidCIDRAddress(key, entryBuilder)) {
                    throw new BadRequestException(f("Key <%s> is not a valid CIDR address to use in a CIDR lookup data adapter", key));
                }
                updateCidrAdapters = true;
            }
            try {
                // The saved entry is what the service returns, so the event and the response carry
                // the stored values, not the raw request body.
                final MongoDBDataAdapterEntry entry = mongoDBDataAdapterEntryService.saveWithTtl(entryBuilder.dataAdapterId(adapterId).build());
                // Adapters need to be notified when there is an entry created
                if (updateCidrAdapters) {
                    // Posted only after the save succeeded, so a failed save never announces an
                    // entry.
                    clusterEventBus.post(CIDREntryAdded.of(adapterId, entry));
                }
                return entry;
            } catch (Exception e) {
                // A duplicate key error from MongoDB becomes a 400 naming the key; every other
                // failure becomes a 500 whose message is taken from the root cause of the
                // exception chain.
                if (e instanceof MongoException me && isDuplicateKeyError(me)) {
                    throw new BadRequestException(f("Key <%s> already exists for data adapter <%s>", key, body.dataAdapterId()));
                }
                throw new InternalServerErrorException(Throwables.getRootCause(e).getMessage());
            }

        }
        // Reached only when the adapter's config is not a MongoDB data adapter config.
        throw new BadRequestException(f("Data adapter <%s> is not a MongoDB data adapter", adapterId));
    }

    @PUT
    @Path("/{adapterId}/{entryId}")
    @Operation(summary = "Update a MongoDB lookup entry")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns updated entry", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "400", description = "Invalid MongoDB data adapter payload."),
            @ApiResponse(responseCode = "402", description = "No valid license found")})
    @AuditEvent(type = "lookup:mongodb_data_adapter_entry:update")
    @RequiresLicense(message = "Couldn't update entry, no valid license found!", subject = "/license/enterprise/lookuptable")
    public MongoDBDataAdapterEntry update(@Parameter(name = "adapterId", required = true) @PathParam("adapterId") @NotBlank String adapterId,
                      @Parameter(name = "entryId", required = true) @PathParam("entryId") @NotBlank String entryId,
                      @RequestBody(required = true) @Valid MongoDBDataAdapterEntry body) {
        checkPermission("lookuptables:edit", adapterId);

        final DataAdapterDto adapterDto = dbDataAdapterService.get(adapterId)
                .orElseThrow(() -> new BadRequestException(f("Unable to find data adapter with ID: <%s>", adapterId)));
        final String key = body.key();
        final MongoDBDataAdapterEntry.Builder entryBuilder = body.toBuilder();
        boolean updateCidrAdapters = false;
        if (adapterDto.config() instanceof MongoDBDataAdapter.Config config) {
            if (config.isCidrLookup()) {
                if (!mongoDBDataAdapterEntryService.isValidCIDRAddress(key, entryBuilder)) {
                    throw new BadRequestException(f("Key <%s> is not a valid CIDR address to use in a CIDR lookup data adapter", key));
                }
                updateCidrAdapters = true;
            }
            try {
                // The stored key must be read before the update, because afterwards the stored
                // entry already holds the new key; it is only fetched for CIDR adapters, which are
                // the only ones that need it for events.
                String previousKey = null;
                if (updateCidrAdapters) {
                    previousKey = mongoDBDataAdapterEntryService.getByAdapterIdAndEntryId(adapterId, entryId)
                            .map(MongoDBDataAdapterEntry::key)
                            .orElse(null);
                }
                // The path adapter ID is forced into the entry before the update, as in create.
                final MongoDBDataAdapterEntry entry = mongoDBDataAdapterEntryService.update(adapterId, entryId, entryBuilder.dataAdapterId(adapterId).build());
                // Adapters need to be notified when an entry is updated
                if (updateCidrAdapters) {
                    // If the key was changed, tell the adapters that the
                    // previous entry has been removed.
                    if (previousKey != null && !normalizeCIDRKey(previousKey).equals(entry.key())) {
                        // The deletion event carries the previous key as it was stored, not its
                        // normalized form.
                        clusterEventBus.post(new CIDREntryDeleted(adapterId, previousKey));
                    }
                    // Posted after any deletion event, so listeners first drop the old key and
                    // then add the new entry; when the key is unchanged only this event is sent.
                    clusterEventBus.post(CIDREntryAdded.of(adapterId, entry));
                }
                return entry;
            } catch (Exception e) {
                if (e instanceof MongoException me && isDuplicateKeyError(me)) {
                    // Unlike create, non-duplicate failures below use the exception's own message
                    // rather than its root cause.
                    throw new BadRequestException("Key <" + body.key() + "> already exists for data adapter <" + body.dataAdapterId() + ">");
                }
                throw new InternalServerErrorException(e.getMessage());
            }
        }
        throw new BadRequestException(f("Data adapter <%s> is not a MongoDB data adapter", adapterId));
    }

    @DELETE
    @Path("/{adapterId}/{entryId}")
    @Operation(summary = "Delete a MongoDB data adapter entry")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Entry not found.")})
    @AuditEvent(type = "lookup:mongodb_data_adapter_entry:delete")
    @RequiresLicense(message = "Couldn't delete entry, no valid license found!", subject = "/license/enterprise/lookuptable")
    public void delete(@Parameter(name = "adapterId", required = true) @PathParam("adapterId") @NotBlank String adapterId,
                       @Parameter(name = "entryId", required = true) @PathParam("entryId") @NotBlank String entryId) {
        checkPermission("lookuptables:edit", adapterId);
        // The adapter is resolved first because its config decides later whether a CIDR event is
        // needed.
        final DataAdapterDto adapterDto = dbDataAdapterService.get(adapterId)
                .orElseThrow(() -> new BadRequestException(f("Unable to find data adapter with ID: <%s>", adapterId)));
        // The entry is loaded before deleting so its key is still available for the deletion
        // event; a missing entry yields a 400 and nothing is deleted.
        final MongoDBDataAdapterEntry entry = mongoDBDataAdapterEntryService.getByAdapterIdAndEntryId(adapterId, entryId)
                .orElseThrow(() -> new BadRequestException(f("No such entry <%s> to delete in adapter <%s>", entryId, adapterId)));
        mongoDBDataAdapterEntryService.deleteByAdapterIdAndEntryId(adapterId, entryId);
        // If the adapter is a CIDR adapter then notify other adapters
        if (adapterDto.config() instanceof MongoDBDataAdapter.Config config && config.isCidrLookup()) {
            clusterEventBus.post(new CIDREntryDeleted(adapterId, entry.key()));
        }
    }

    @DELETE
    @Path("/{adapterId}")
    @Operation(summary = "Delete all entries for this MongoDB data adapter")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Entry not found.")})
    @AuditEvent(type = "lookup:mongodb_data_adapter_entries:delete")
    @RequiresLicense(message = "Couldn't delete entries, no valid license found!", subject = "/license/enterprise/lookuptable")
    public void deleteAllByDataAdapterId(@Parameter(name = "adapterId", required = true) @PathParam("adapterId") @NotBlank String adapterId) {
        checkPermission("lookuptables:edit", adapterId);
        final DataAdapterDto adapterDto = dbDataAdapterService.get(adapterId)
                .orElseThrow(() -> new BadRequestException(f("Unable to find data adapter with ID: <%s>", adapterId)));
        // Removes every entry of the adapter in one call; CIDR listeners then receive a single
        // AllCIDREntriesDeleted event instead of one event per entry.
        mongoDBDataAdapterEntryService.deleteAllByAdapterId(adapterId);
        // If the adapter is a CIDR adapter then notify other adapters
        if (adapterDto.config() instanceof MongoDBDataAdapter.Config config && config.isCidrLookup()) {
            clusterEventBus.post(new AllCIDREntriesDeleted(adapterId));
        }
    }

    @GET
    @Path("/stats/{adapterId}")
    @Operation(summary = "Get stats for data adapter")
    public MongoDBDataAdapterStats stats(@Parameter(name = "adapterId", required = true) @PathParam("adapterId") @NotBlank String adapterId) {
        // Stats only need read permission and carry no license requirement, unlike the write
        // endpoints.
        checkPermission("lookuptables:read", adapterId);
        return mongoDBDataAdapterEntryService.stats(adapterId);
    }
}
