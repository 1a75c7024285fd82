/*
 * Serves JSON REST endpoints under /collections that list, create, partly or fully update, and
 * delete collections, with storage handled by DBCollectionService. Every endpoint needs an
 * authenticated caller, and create also needs the collections:create permission through Shiro. The
 * change endpoints use the inherited ownership and permission checks on the entities and the
 * collection. The update and delete endpoints look the collection up before writing, so an unknown
 * ID gives a not-found error.
 */
package org.zennoren.plugins.security.rest;

import com.google.common.collect.ImmutableMap;

import java.util.Set;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.plugins.security.collections.CollectionDTO;
import org.zennoren.plugins.security.collections.CollectionUpdateRequest;
import org.zennoren.plugins.security.collections.DBCollectionService;
import org.zennoren.security.rest.RestResourceWithOwnerCheck;

@Path("/collections")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class CollectionsResource extends RestResourceWithOwnerCheck {
    private final DBCollectionService collectionService;
    private final GRNRegistry grnRegistry;

    @Inject
    public CollectionsResource(DBCollectionService collectionService, GRNRegistry grnRegistry) {
        this.collectionService = collectionService;
        this.grnRegistry = grnRegistry;
    }

    @GET
    public ImmutableMap<String, Set<CollectionDTO>> list() {
        return collectionService.listAll();
    }

    @POST
    @RequiresPermissions("collections:create")
    public CollectionDTO create(@Valid CollectionDTO collection) {
        return collectionService.create(collection, getCurrentUser());
    }

    @PUT
    @Path("{collectionId}")
    public CollectionDTO partialUpdate(@PathParam("collectionId") @NotBlank String collectionId,
                                       CollectionUpdateRequest request) {
        // For each added entity, the caller must pass the ownership check and hold
        // collections:edit on this collection. These checks run before the collection is loaded or
        // written.
        request.addedEntities()
                .forEach(grnString -> {
                    checkOwnership(grnString);
                    checkPermission("collections:edit", collectionId);
                });

        // Removed entities only need collections:edit on the collection, with no ownership check
        // on the entity itself.
        request.removedEntities()
                .forEach(grnString -> checkPermission("collections:edit", collectionId));

        // The stored collection, not the request, is the base that the service's update receives
        // together with the request.
        final CollectionDTO collection = collectionService.get(collectionId)
                .orElseThrow(() -> new NotFoundException("Couldn't find collection " + collectionId));

        return collectionService.update(collection.withId(collectionId), getCurrentUser(), request);
    }

    @PUT
    @Path("update/{collectionId}")
    public CollectionDTO update(@PathParam("collectionId") @NotBlank String collectionId, @Valid CollectionDTO collection) {
        // The existence check comes first, so an unknown ID is reported as not found before any
        // ownership checks run.
        assertCollectionExists(collectionId);

        // Every entity in the replacement body must pass the ownership check before anything is
        // saved.
        collection.entities().forEach(this::checkOwnership);

        // The body is tagged with the path ID through withId before saving, so the record written
        // is the one named in the URL.
        return collectionService.update(collection.withId(collectionId), getCurrentUser());
    }

    @DELETE
    @Path("{collectionId}")
    public void delete(@PathParam("collectionId") @NotBlank String collectionId) {
        assertCollectionExists(collectionId);

        collectionService.delete(collectionId);
    }

    /**
     * Throws NotFoundException when the ID is unknown. The fetched collection is not used
     * otherwise.
     */
    private void assertCollectionExists(String collectionId) {
        collectionService.get(collectionId).orElseThrow(() -> new NotFoundException("Couldn't find collection with ID " + collectionId));
    }
}
