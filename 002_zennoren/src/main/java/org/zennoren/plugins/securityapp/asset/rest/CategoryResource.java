/*
 * Serves REST endpoints under /assets/categories to list, create, rename and delete asset
 * categories, each gated by asset read or edit permissions and a license check. Categories are
 * stored through `DBCategoryService`, while the category values held on assets are changed through
 * `AssetService`. Renaming and deleting first look up the category by id, which returns 404 if it
 * is unknown. They then pass through `replaceOnAssets`, which collects the ids of every asset
 * carrying the old value and updates each one.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;
import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.Category;
import org.zennoren.plugins.securityapp.asset.model.DBCategoryService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The asset categories. Renaming or deleting a category changes every asset that carries it.
 */
@Tag(name = "SecurityApp/Assets/Categories", description = "Manage Asset Categories")
@Path("/assets/categories")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class CategoryResource extends RestResource implements PluginRestResource {

    private final DBCategoryService dbCategoryService;
    private final AssetService assetService;

    @Inject
    public CategoryResource(DBCategoryService dbCategoryService, AssetService assetService) {
        this.dbCategoryService = dbCategoryService;
        this.assetService = assetService;
    }

    @GET
    @Operation(summary = "Get a list of asset categories")
    @RequiresPermissions(AssetPermissions.ASSET_READ)
    public PaginatedList<Category> listCategories(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                  @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                  @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                  @Parameter(name = "sort", schema = @Schema(allowableValues = {"category"})) @DefaultValue("category") @QueryParam("sort") String sort,
                                                  @Parameter(name = "direction", schema = @Schema(allowableValues = {"asc", "desc"}))
                                                  @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // Filtering and paging are left to `findPaginated`. The sort field and the direction are
        // turned into a BSON sort, with defaults of page 1, 15 per page, and category ascending.
        return dbCategoryService.findPaginated(query, page, perPage, order.toBsonSort(sort), null);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a new asset category")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.CATEGORY_CREATE)
    public Response create(@Parameter(name = "category", required = true) String value) {
        // A category value may exist only once, so creating a value that is already stored returns
        // 400 instead of adding a duplicate.
        if (dbCategoryService.getByValue(value).isPresent()) {
            throw new BadRequestException("Category " + value + " already exists.");
        }
        return Response.ok().entity(dbCategoryService.save(Category.builder().category(value).build())).build();
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Rename an asset category")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.CATEGORY_UPDATE)
    public Response update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                           @Parameter(name = "category", required = true) String value) {
        // The lookup runs first, so an unknown id answers 404 before the value is checked.
        final Category existing = get(id);
        // A match is rejected only when it belongs to a different id. Renaming category X from
        // "web" to "web" therefore passes, because the only match is X itself.
        if (dbCategoryService.getByValue(value).filter(other -> !id.equals(other.id())).isPresent()) {
            throw new BadRequestException("Category " + value + " already exists.");
        }
        // The category document is saved before the assets are updated. The assets are searched by
        // `existing.category()`, the value from before the rename.
        final Category updated = dbCategoryService.save(existing.toBuilder().category(value).build());
        replaceOnAssets(existing.category(), value);
        return Response.ok().entity(updated).build();
    }

    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete an asset category")
    @RequiresPermissions(AssetPermissions.ASSET_EDIT)
    @AuditEvent(type = AssetAuditEventTypes.CATEGORY_DELETE)
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        final Category existing = get(id);
        // Assets are updated before the category is removed, with null as the new value. A failure
        // while updating assets leaves the category in place.
        replaceOnAssets(existing.category(), null);
        dbCategoryService.delete(id);
        return Response.ok().build();
    }

    private Category get(String id) {
        return dbCategoryService.get(id).orElseThrow(() -> new NotFoundException("Unable to find category " + id));
    }

    // The asset ids are read fully first, since each update writes to the collection the cursor reads.
    private void replaceOnAssets(String oldValue, String newValue) {
        final List<String> assetIds;
        try (Stream<String> ids = assetService.streamWithCategory(oldValue)) {
            assetIds = ids.toList();
        }
        // Each asset is updated on its own, using both the old and the new value.
        assetIds.forEach(assetId -> assetService.updateCategory(assetId, oldValue, newValue));
    }
}
