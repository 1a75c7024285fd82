/*
 * Serves the REST endpoints under datatiering/repositories that list, check, create and delete the
 * warm tier's snapshot repositories, each of them delegating to SnapshotsAdapter. Reads need
 * indexsets:read, while creation and deletion need the create and delete permissions and are
 * audited. Creation checks the name, turns the polymorphic request into a Repository, checks its
 * type against the cluster's readiness report and rejects a name already in use before saving.
 * Deletion either removes an empty repository directly or, with with_snapshots, posts an event and
 * leaves the work to a listener.
 */
package org.zennoren.plugins.datatiering.repository.rest;

import com.google.common.eventbus.EventBus;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.SnapshotsEventListener;
import org.zennoren.plugins.datatiering.auditlog.DataTieringAuditEventTypes;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The snapshot repositories that hold the warm tier. A repository can only be created for a type
 * the search cluster supports, and only deleted while it holds no snapshots.
 */
@Tag(name = "DataTiering/WarmTierRepositories", description = "Manage warm tier repositories")
@RequiresAuthentication
@Path("datatiering/repositories")
@Produces(MediaType.APPLICATION_JSON)
public class WarmTierRepositoryResource extends RestResource implements PluginRestResource {
    private final SnapshotsAdapter snapshotsAdapter;
    private final EventBus eventBus;

    @Inject
    public WarmTierRepositoryResource(SnapshotsAdapter snapshotsAdapter, EventBus eventBus) {
        this.snapshotsAdapter = snapshotsAdapter;
        this.eventBus = eventBus;
    }

    @GET
    @Operation(summary = "List the warm tier repositories with their state")
    @RequiresPermissions("indexsets:read")
    @NoAuditEvent("only reads")
    public List<RepositoryState> list() {
        return snapshotsAdapter.getRepositoryStates();
    }

    @GET
    @Path("readiness")
    @Operation(summary = "Whether the search cluster can hold a warm tier")
    @RequiresPermissions("indexsets:read")
    @NoAuditEvent("only reads")
    public ClusterReadinessChecks readiness() {
        return snapshotsAdapter.checkReadiness();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Create a warm tier repository")
    @RequiresPermissions("indexsets:create")
    @AuditEvent(type = DataTieringAuditEventTypes.WARM_TIER_REPOSITORY_CREATE)
    public Repository create(RepositoryRequest request) {
        // A missing body, a null name and a blank name all get HTTP 400 before any call to the
        // cluster.
        if (request == null || request.name() == null || request.name().isBlank()) {
            throw new BadRequestException("A repository needs a name");
        }
        final Repository repository = request.toRepository();
        // The type check comes before the existence check, so an unsupported type is reported even
        // when the name is already taken.
        final ClusterReadinessChecks readiness = snapshotsAdapter.checkReadiness();
        if (!readiness.details().supportedRepositoryTypes().contains(repository.type())) {
            throw new BadRequestException("The search cluster does not support repositories of type <" + repository.type() + ">");
        }
        if (snapshotsAdapter.repositoryExists(repository.name())) {
            throw new BadRequestException("Repository <" + repository.name() + "> exists already");
        }
        snapshotsAdapter.saveRepository(repository);
        // Reads the repository back so the response shows what the cluster stored. If that lookup
        // finds nothing, the request's own repository is returned instead.
        return snapshotsAdapter.getRepository(repository.name()).orElse(repository);
    }

    @DELETE
    @Path("{name}")
    @Operation(summary = "Delete an empty warm tier repository")
    @RequiresPermissions("indexsets:delete")
    @AuditEvent(type = DataTieringAuditEventTypes.WARM_TIER_REPOSITORY_DELETE)
    public void delete(@PathParam("name") @NotBlank String name,
                       @QueryParam("with_snapshots") @DefaultValue("false") boolean withSnapshots) {
        // An unknown name yields 404 in both modes, before with_snapshots is looked at.
        if (!snapshotsAdapter.repositoryExists(name)) {
            throw new NotFoundException("Repository <" + name + "> not found");
        }
        // The response does not carry the listener's outcome, so a 204 here does not mean the
        // repository is already gone.
        if (withSnapshots) {
            // SnapshotsEventListener removes the snapshots first, then the repository
            eventBus.post(new SnapshotsEventListener.RepositoryDeletionRequested(name));
            return;
        }
        // Without with_snapshots a repository that still holds snapshots is refused with 400, so
        // this path never removes snapshots.
        if (!snapshotsAdapter.isRepositoryEmpty(name)) {
            throw new BadRequestException("Repository <" + name + "> still holds snapshots");
        }
        snapshotsAdapter.deleteRepository(name);
    }
}
