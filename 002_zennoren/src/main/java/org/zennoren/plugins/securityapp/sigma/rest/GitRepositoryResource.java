/*
 * Serves the /sigma/repositories REST endpoints on top of GitRepositoryService. It lists
 * repositories with paging, reads one repository or its files, clones a given or the default
 * repository, updates, refreshes, deletes one or many, and imports all rules from one. Most
 * endpoints that take an id first look the repository up through findRepository, which turns an
 * unknown id into a 404 before any service work. Calls that touch Git pass through git, which
 * turns GitAPIException and IOException into a 400. Some permission checks come from annotations;
 * others call checkPermission with the repository id before anything else in the method.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.sigma.audit.GitRepositoryAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.git.GitRepository;
import org.zennoren.plugins.securityapp.sigma.git.GitRepositoryService;
import org.zennoren.plugins.securityapp.sigma.git.SigmaRepoFile;
import org.zennoren.security.UserContext;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * The Git repositories that Sigma rules are imported from: clone (a given one or the default one),
 * list, browse the rule files, refresh, update, delete, and import all rules of a repository. Every
 * endpoint needs an authenticated user and a valid Security license.
 */
@Tag(name = "Sigma/Repositories", description = "Manage Git repositories of Sigma rules")
@Path("/sigma/repositories")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class GitRepositoryResource extends RestResource implements PluginRestResource {
    /**
     * The only collaborator; every endpoint hands its work to it.
     */
    private final GitRepositoryService repositoryService;

    @Inject
    public GitRepositoryResource(GitRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @GET
    @Operation(summary = "Get paginated Git repositories")
    @RequiresPermissions(SigmaRulePermissions.REPOSITORY_READ)
    public PaginatedResponse<GitRepositoryResponse> list(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                         @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                         @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                         @Parameter(name = "sort", schema = @Schema(allowableValues = {"name", "uri"}))
                                                         @DefaultValue("name") @QueryParam("sort") String sort,
                                                         @Parameter(name = "direction", schema = @Schema(allowableValues = {"asc", "desc"}))
                                                         @DefaultValue("asc") @QueryParam("direction") SortOrder order) {
        // The service takes the query first and the sort order before the sort field, unlike this
        // method's parameter order. With no parameters, a request lists page 1 of 15 repositories
        // sorted by name ascending with an empty query.
        return repositoryService.findPaginated(query, page, perPage, order, sort);
    }

    @GET
    @Path("/{id}")
    @Operation(summary = "Get a Git repository")
    @RequiresPermissions(SigmaRulePermissions.REPOSITORY_READ)
    public GitRepositoryResponse get(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        // An unknown id becomes a 404 in findRepository. The response carries only whether a token
        // is set.
        return GitRepositoryResponse.fromRepository(findRepository(id));
    }

    @GET
    @Path("/{id}/files")
    @Operation(summary = "Get the files of a directory of a Git repository, optionally only those matching a query")
    @RequiresPermissions(SigmaRulePermissions.REPOSITORY_READ)
    public List<SigmaRepoFile> files(@Parameter(name = "id", required = true) @PathParam("id") String id,
                                     @Parameter(name = "path") @QueryParam("path") @DefaultValue("") String path,
                                     @Parameter(name = "query") @QueryParam("query") @DefaultValue("") String query) {
        // The lookup is made only for its 404. The result is dropped, and the service is queried
        // by id again.
        findRepository(id);
        // A blank or whitespace-only query lists the whole directory; any other query goes to the
        // filtered lookup. An empty path is passed on unchanged.
        return StringUtils.isBlank(query)
                ? repositoryService.getFilesInDirectory(id, path)
                : repositoryService.getFilteredFilesInDirectory(id, path, query);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Clone a Git repository of Sigma rules")
    @RequiresPermissions(SigmaRulePermissions.REPOSITORY_CREATE)
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_CREATE)
    public RepositoryCreateUpdateResponse create(@Parameter(name = "JSON Body") CreateUpdateRepoRequest request) {
        // Wrapped in git, so a JGit or I/O failure while cloning comes back as a 400 carrying the
        // Git error message.
        return git(() -> repositoryService.cloneRepository(request, false));
    }

    @POST
    @Path("/default")
    @Operation(summary = "Clone the default Git repository of Sigma rules")
    @RequiresPermissions(SigmaRulePermissions.REPOSITORY_CREATE)
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_CREATE_DEFAULT)
    public RepositoryCreateUpdateResponse createDefault() {
        // Takes no body; the service decides what the default repository is. Its Git failures
        // become a 400, as in create.
        return git(repositoryService::cloneDefaultRepository);
    }

    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Update a Git repository")
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_UPDATE)
    public RepositoryCreateUpdateResponse update(@Parameter(name = "id", required = true) @PathParam("id") String id,
                                                 @Parameter(name = "JSON Body") CreateUpdateRepoRequest request) {
        // Checked with the repository id rather than by annotation, and before the lookup, so a
        // caller lacking the permission is refused even when the id does not exist.
        checkPermission(SigmaRulePermissions.REPOSITORY_EDIT, id);
        // Fails with a 404 before any Git work when the id is unknown.
        findRepository(id);
        return git(() -> repositoryService.updateRepository(id, request));
    }

    @POST
    @Path("/{id}/refresh")
    @Operation(summary = "Pull the latest rules of a Git repository")
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_REFRESH)
    public RepositoryCreateUpdateResponse refresh(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        checkPermission(SigmaRulePermissions.REPOSITORY_REFRESH, id);
        findRepository(id);
        // Same order as update: permission check, then the 404 check, then the refresh wrapped by
        // git.
        return git(() -> repositoryService.refreshRepository(id));
    }

    @DELETE
    @Path("/{id}")
    @Operation(summary = "Delete a Git repository and its stored rule files")
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_DELETE)
    public Response delete(@Parameter(name = "id", required = true) @PathParam("id") String id) {
        checkPermission(SigmaRulePermissions.REPOSITORY_DELETE, id);
        // There is no findRepository lookup here, so what happens for an unknown id depends on
        // deleteRepository alone. On return, the answer is an empty 200.
        repositoryService.deleteRepository(id);
        return Response.ok().build();
    }

    @PUT
    @Path("/bulk/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Bulk delete Git repositories")
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_DELETE_BULK)
    public Response deleteBulk(@Parameter(name = "JSON Body") BulkRuleRequest bulkRequest) {
        // All ids must pass the delete check before any repository is deleted.
        bulkRequest.ids().forEach(id -> checkPermission(SigmaRulePermissions.REPOSITORY_DELETE, id));
        // Only NotFoundException is caught and recorded; the loop then goes on, and any other
        // exception stops it with earlier repositories already deleted. For ids [a, b, c] where
        // deleting b throws NotFoundException, a and c are deleted and the reply is a 400 with b's
        // message as its one error.
        final List<String> errors = new ArrayList<>();
        for (String id : bulkRequest.ids()) {
            try {
                repositoryService.deleteRepository(id);
            } catch (NotFoundException e) {
                errors.add(e.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            // Reuses SigmaRuleValidationResponse as the 400 body, built from the collected
            // messages. Deletions that succeeded are not undone.
            return Response.status(Response.Status.BAD_REQUEST).entity(SigmaRuleValidationResponse.create(errors, false)).build();
        }
        return Response.ok().build();
    }

    @POST
    @Path("/import_all")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(summary = "Import all rules of a Git repository")
    @RequiresPermissions({SigmaRulePermissions.REPOSITORY_IMPORT_ALL, SigmaRulePermissions.SIGMA_RULES_IMPORT})
    @AuditEvent(type = GitRepositoryAuditEventTypes.REPOSITORY_IMPORT_ALL)
    public RuleImportResponse importAll(@Parameter(name = "JSON Body") ImportAllRulesRequest request,
                                        @Context UserContext userContext) {
        // Shiro requires both listed permissions. The id comes from the body, and an unknown one
        // gets a 404 before the import starts. The caller's UserContext is passed on to the
        // service.
        findRepository(request.id());
        return repositoryService.importAllRulesInRepository(request, userContext);
    }

    private GitRepository findRepository(String id) {
        // Turns an empty Optional into a 404 whose message quotes the id, e.g. "Unable to find
        // repository with ID: 'abc'".
        return repositoryService.getRepository(id)
                .orElseThrow(() -> new NotFoundException(f("Unable to find repository with ID: '%s'", id)));
    }

    /**
     * Lets the service calls be passed as lambdas even though they throw the checked
     * GitAPIException and IOException, which a Supplier could not throw.
     */
    private interface GitCall {
        RepositoryCreateUpdateResponse call() throws GitAPIException, IOException;
    }

    /** A repository that can't be cloned or read is the request's fault (wrong URI, branch or token): 400. */
    private static RepositoryCreateUpdateResponse git(GitCall call) {
        try {
            return call.call();
        } catch (GitAPIException | IOException e) {
            // Keeps the original exception as the cause and appends its message, so a failed clone
            // reads "Unable to read the Git repository: " followed by the Git or I/O message.
            throw new BadRequestException(f("Unable to read the Git repository: %s", e.getMessage()), e);
        }
    }
}
