/*
 * Serves REST endpoints to list, read, create, update and delete Athena connections. Every
 * response goes through withoutSecret. Create and update both run validate and then a title
 * uniqueness check against the repository, collecting every error in one ValidationResult before
 * deciding. Update keeps the stored secret when the request's secret is blank. Create and update
 * are audited as backend updates and delete as a backend delete; each endpoint needs its own read,
 * update or delete permission.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.datalake.audit.DataLakeAuditEventTypes;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentials;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials.AthenaCredentialsRepository;
import org.zennoren.plugins.datalake.rest.DataLakeRestPermissions;
import software.amazon.awssdk.regions.Region;

/**
 * Manages the Amazon Athena connections of the external data lake. Secrets are stored encrypted
 * and never sent back. An invalid connection is refused with 400 and the errors by field.
 */
@Tag(name = "DataLakes/Athena", description = "Manage Amazon Athena connections")
@Path("/data_lakes/athena/credentials")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class AthenaCredentialsResource extends RestResource implements PluginRestResource {
    private final AthenaCredentialsRepository repository;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public AthenaCredentialsResource(AthenaCredentialsRepository repository, EncryptedValueService encryptedValueService) {
        this.repository = repository;
        this.encryptedValueService = encryptedValueService;
    }

    @GET
    @Operation(summary = "Lists the Athena connections")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_READ)
    public List<AthenaCredentials> getAll() {
        return repository.findAll().stream().map(this::withoutSecret).toList();
    }

    @GET
    @Path("{id}")
    @Operation(summary = "Returns one Athena connection")
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_READ)
    public AthenaCredentials get(@Parameter(name = "id") @PathParam("id") String id) {
        // The repository returns empty for a malformed id, so such ids get 404 just like missing
        // ones.
        return repository.findById(id).map(this::withoutSecret)
                .orElseThrow(() -> new NotFoundException("Couldn't find Athena connection <" + id + ">"));
    }

    @POST
    @Operation(summary = "Creates an Athena connection")
    @AuditEvent(type = DataLakeAuditEventTypes.BACKEND_UPDATE)
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_UPDATE)
    public Response create(@Parameter(name = "credentials", required = true) @NotNull AthenaCredentialsRequest request) {
        // validate runs first, so a duplicate title is reported alongside any field errors rather
        // than on its own.
        final ValidationResult validation = validate(request, true);
        if (repository.findByTitle(request.title()).isPresent()) {
            validation.addError("title", "An Athena connection with this title already exists");
        }
        if (validation.failed()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validation).build();
        }
        // The secret is encrypted before saving, and the null id makes the repository insert.
        // Success answers 200 with the stored connection, not 201.
        final AthenaCredentials saved = repository.save(toCredentials(null, request, encryptedValueService.encrypt(request.secretAccessKey())));
        return Response.ok(withoutSecret(saved)).build();
    }

    @PUT
    @Path("{id}")
    @Operation(summary = "Updates an Athena connection")
    @AuditEvent(type = DataLakeAuditEventTypes.BACKEND_UPDATE)
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_UPDATE)
    public Response update(@Parameter(name = "id") @PathParam("id") String id,
                           @Parameter(name = "credentials", required = true) @NotNull AthenaCredentialsRequest request) {
        // The 404 for an unknown id comes before validation, so such a request never gets field
        // errors.
        final AthenaCredentials stored = repository.findById(id)
                .orElseThrow(() -> new NotFoundException("Couldn't find Athena connection <" + id + ">"));
        final ValidationResult validation = validate(request, false);
        final Optional<AthenaCredentials> sameTitle = repository.findByTitle(request.title());
        // A matching title is allowed when it belongs to this same connection; an update that
        // keeps its own title passes.
        if (sameTitle.isPresent() && !id.equals(sameTitle.get().id())) {
            validation.addError("title", "An Athena connection with this title already exists");
        }
        if (validation.failed()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(validation).build();
        }
        // An absent or blank secret keeps the stored ciphertext unchanged; a new secret is
        // encrypted.
        final EncryptedValue secret = isBlank(request.secretAccessKey())
                ? stored.secretAccessKey()
                : encryptedValueService.encrypt(request.secretAccessKey());
        return Response.ok(withoutSecret(repository.save(toCredentials(id, request, secret)))).build();
    }

    @DELETE
    @Path("{id}")
    @Operation(summary = "Deletes an Athena connection")
    @AuditEvent(type = DataLakeAuditEventTypes.BACKEND_DELETE)
    @RequiresPermissions(DataLakeRestPermissions.DATA_LAKE_BACKEND_CONFIG_DELETE)
    public AthenaCredentials delete(@Parameter(name = "id") @PathParam("id") String id) {
        return repository.delete(id).map(this::withoutSecret)
                .orElseThrow(() -> new NotFoundException("Couldn't find Athena connection <" + id + ">"));
    }

    /**
     * Title, region (one AWS knows), access key id, S3 output location (an s3:// URI) and stream
     * are required, and so is the secret on create; an endpoint, when given, must be an http(s) URI.
     */
    static ValidationResult validate(AthenaCredentialsRequest request, boolean create) {
        // Collects every error instead of stopping at the first: a request with a blank title and
        // an ftp endpoint gets two errors.
        final ValidationResult result = new ValidationResult();
        if (isBlank(request.title())) {
            result.addError("title", "Title is required");
        }
        if (isBlank(request.region())) {
            result.addError("region", "Region is required");
        } else if (!Region.regions().contains(Region.of(request.region()))) {
            result.addError("region", "Unknown AWS region: " + request.region());
        }
        if (isBlank(request.accessKeyId())) {
            result.addError("access_key_id", "Access key id is required");
        }
        if (create && isBlank(request.secretAccessKey())) {
            result.addError("secret_access_key", "Secret access key is required");
        }
        if (isBlank(request.s3OutputLocation()) || !request.s3OutputLocation().startsWith("s3://")) {
            result.addError("s3_output_location", "S3 output location must be an s3:// location");
        }
        if (isBlank(request.streamId())) {
            result.addError("stream_id", "Stream is required");
        }
        if (!isBlank(request.endpoint())) {
            try {
                final URI uri = URI.create(request.endpoint());
                if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()) || uri.getHost() == null) {
                    result.addError("endpoint", "Endpoint must be an http(s) URI");
                }
            } catch (IllegalArgumentException e) {
                // URI.create wraps syntax errors in IllegalArgumentException; an endpoint
                // containing a space lands here.
                result.addError("endpoint", "Endpoint must be an http(s) URI");
            }
        }
        return result;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static AthenaCredentials toCredentials(String id, AthenaCredentialsRequest request, EncryptedValue secret) {
        // A blank endpoint is stored as null, and a missing active flag defaults to true.
        return new AthenaCredentials(id, request.title(), request.region(), request.accessKeyId(), secret,
                request.s3OutputLocation(), request.streamId(), isBlank(request.endpoint()) ? null : request.endpoint(),
                request.active() == null || request.active());
    }

    private AthenaCredentials withoutSecret(AthenaCredentials credentials) {
        // Replaces the secret with an unset EncryptedValue, so no response carries the stored
        // ciphertext.
        return credentials.withSecretAccessKey(EncryptedValue.createUnset());
    }
}
