/*
 * Exposes REST endpoints for listing, reading, creating, updating and deleting archive backend
 * configurations, plus a check that previews an output template. Reads and writes go through the
 * backend service. Create and update first run the filesystem settings validator and turn its
 * failures, and duplicate-key errors from saving, into 400 responses. Delete refuses the backend
 * named in the current archive config. Otherwise it removes every catalog entry stored under that
 * backend, optionally deletes the archives on disk through a filesystem backend built from the
 * config, and only then deletes the configuration itself.
 */
package org.zennoren.plugins.archive.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.google.common.base.Joiner;
import com.mongodb.DuplicateKeyException;
import com.mongodb.client.model.Filters;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.nio.file.Paths;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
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

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsValidator;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.PaginatedList;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.shared.rest.resources.RestResource;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint needs an authenticated subject; most also need an archive config permission,
 * checked per method.
 */
@Api(value = "Archive/Backends", description = "Manage archive backends")
@Path("/backends")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class ArchiveBackendsResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveBackendsResource.class);

    /**
     * Stores backend configurations; used for paging, lookup, save and delete.
     */
    private final ArchiveBackendService backendService;
    /**
     * Catalog of archives; delete uses it to find and remove the entries that belong to a backend.
     */
    private final ArchiveMetadataService metadataService;
    private final FSBackendSettingsValidator backendSettingsValidator;
    /**
     * Builds a filesystem backend from a stored config so delete can remove archive data from
     * disk.
     */
    private final FSBackend.Factory backendFactory;
    private final OutputTemplate.Factory outputTemplateFactory;
    /**
     * Supplies the current archive config, whose backend id marks the active backend that must not
     * be deleted.
     */
    private final ArchiveConfigProvider archiveConfigProvider;

    @Inject
    public ArchiveBackendsResource(ArchiveBackendService backendService,
                                   ArchiveMetadataService metadataService,
                                   FSBackendSettingsValidator backendSettingsValidator,
                                   FSBackend.Factory backendFactory,
                                   OutputTemplate.Factory outputTemplateFactory,
                                   ArchiveConfigProvider archiveConfigProvider) {
        this.backendService = backendService;
        this.metadataService = metadataService;
        this.backendSettingsValidator = backendSettingsValidator;
        this.backendFactory = backendFactory;
        this.outputTemplateFactory = outputTemplateFactory;
        this.archiveConfigProvider = archiveConfigProvider;
    }

    /**
     * Returns one page of backend configs, each of which has a title field, sorted by title in the
     * requested direction.
     */
    @ApiOperation("Get backend configurations")
    @GET
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_READ)
    public BackendPage getConfigs(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                 @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                 @ApiParam(name = "sort", value = "The field to sort the result on", required = true, allowableValues = "title")
                                 @DefaultValue("created_at") @QueryParam("sort") String sort,
                                 @ApiParam(name = "order", value = "The sort direction", allowableValues = "asc, desc")
                                 @DefaultValue("asc") @QueryParam("order") String order,
                                 @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query) {

        // The sort parameter is replaced here, so ordering is always by title whatever the caller
        // sends.
        sort = "title";
        final DBSort.SortBuilder sortBuilder;
        // Only "desc", in any letter case, gives descending order; any other value, including a
        // typo, falls back to ascending.
        if ("desc".equalsIgnoreCase(order)) {
            sortBuilder = DBSort.desc(sort);
        } else {
            sortBuilder = DBSort.asc(sort);
        }

        // Page and per_page go to the service unchanged, with defaults 1 and 50 when absent.
        final PaginatedList<ArchiveBackendConfig> paginated = backendService.findPaginated(DBQuery.exists("title"), sortBuilder, page, perPage);

        // The query string is echoed back in the response page alongside the paging data.
        return new BackendPage(query, paginated);
    }

    @ApiOperation("Get backend configuration")
    @GET
    @Path("{backendId}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_READ)
    public ArchiveBackendConfig getConfig(@ApiParam(name = "backendId") @PathParam("backendId") @NotBlank String backendId) {
        // An unknown id becomes a 404 whose message names the requested id.
        return backendService.get(backendId).orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));
    }

    @ApiOperation("Create new backend config")
    @POST
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_UPDATE)
    @AuditEvent(type = "archive:archive_backend:create")
    public ArchiveBackendConfig createConfig(@ApiParam(name = "config", required = true) @NotNull @Valid ArchiveBackendConfig config) {

        // Bean validation of the body has already run; this adds the settings-specific checks, and
        // any errors are returned as a 400 with their text.
        final ValidationResult violation = backendSettingsValidator.validate(config.settings(), null);
        if (violation.failed()) {
            throw new BadRequestException(violation.getErrors().toString());
        }

        // A duplicate key reported while saving is turned into a 400 carrying the store's message
        // instead of a server error.
        try {
            return backendService.save(config);
        } catch (DuplicateKeyException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @ApiOperation("Update backend config")
    @PUT
    @Path("{backendId}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_UPDATE)
    @AuditEvent(type = "archive:archive_backend:update")
    public ArchiveBackendConfig updateConfig(@ApiParam(name = "config", required = true) @NotNull @Valid ArchiveBackendConfig newConfig,
                                            @ApiParam(name = "backendId", required = true) @PathParam("backendId") @NotBlank String backendId) {

        // The stored config must exist, because it is needed to compare the new settings against
        // the old ones.
        final ArchiveBackendConfig oldConfig = backendService.get(backendId)
                .orElseThrow(() -> new NotFoundException("Couldn't find backend <" + backendId + ">"));

        // Both the stored and the incoming settings must be filesystem settings, or the casts
        // below could not be made.
        if (!(newConfig.settings() instanceof FSBackendSettingsDTOV1) || !(oldConfig.settings() instanceof FSBackendSettingsDTOV1)) {
            throw new UnsupportedOperationException("Only filesystem backend support for now!");
        }

        final FSBackendSettingsDTOV1 oldFsSettings = (FSBackendSettingsDTOV1) oldConfig.settings();
        final FSBackendSettingsDTOV1 newFsSettings = (FSBackendSettingsDTOV1) newConfig.settings();

        // The output path is fixed once a backend exists; any change is rejected before validation
        // or saving.
        if (!newFsSettings.outputPath().equals(oldFsSettings.outputPath())) {
            throw new BadRequestException("The output_path setting cannot be modified!");
        }

        // Validation runs only after the output path check, so a changed path is reported even
        // when other settings are also invalid.
        final ValidationResult violation = backendSettingsValidator.validate(newConfig.settings(), null);
        if (violation.failed()) {
            throw new BadRequestException(violation.getErrors().toString());
        }

        // The new config is saved as sent, and its own id, not the path id, is what the service
        // receives.
        try {
            return backendService.save(newConfig);
        } catch (DuplicateKeyException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @ApiOperation("Delete backend configuration")
    @DELETE
    @Path("{id}")
    @RequiresPermissions(ArchiveRestPermissions.ARCHIVE_CONFIG_UPDATE)
    @AuditEvent(type = "archive:archive_backend:delete")
    public ArchiveBackendConfig delete(@ApiParam(name = "id", required = true) @PathParam("id") @NotBlank String backendId,
                                      @ApiParam(name = "delete_archives") @QueryParam("delete_archives") @DefaultValue("false") boolean deleteArchives) {

        // A missing backend yields a plain 404 with no message.
        final ArchiveBackendConfig config = backendService.get(backendId).orElseThrow(NotFoundException::new);
        final FSBackend backend = backendFactory.create(config);
        final ArchiveConfig archiveConfig = archiveConfigProvider.get();

        // The backend chosen in the current archive config cannot be removed; the check compares
        // the path id with that config's backend id.
        if (backendId.equals(archiveConfig.backendId())) {
            throw new BadRequestException("Active backend cannot be deleted!");
        }

        try {
            // Each catalog entry for this backend is deleted from the catalog first, and its
            // archive data on disk is removed only when delete_archives is true.
            for (CatalogEntryDTO entry : metadataService.findByQuery(Filters.eq("backend_id", backend.id()))) {
                LOG.debug("Deleting catalog entry <{}>", entry.id());
                metadataService.deleteByBackendAndArchiveId(entry.backendId(), entry.archiveId());
                if (deleteArchives) {
                    LOG.debug("Deleting archive <{}>", entry.archiveId());
                    backend.deleteArchive(entry);
                }
            }

            // The config is removed only after all entries have been handled. An
            // IllegalArgumentException from any step becomes a 400, and entries deleted before it
            // stay deleted.
            backendService.delete(backendId);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
        // Returns the config as it was loaded before deletion.
        return config;
    }

    /**
     * JSON page body: the query string, the pagination fields flattened to the top level by
     * JsonUnwrapped, and the list itself under "backends".
     */
    @JsonAutoDetect
    private static class BackendPage {
        @JsonProperty
        private final String query;
        @JsonUnwrapped
        private final PaginatedList.PaginationInfo paginationInfo;
        @JsonProperty("backends")
        private final PaginatedList<ArchiveBackendConfig> paginatedList;

        public BackendPage(@Nullable String query, PaginatedList<ArchiveBackendConfig> paginatedList) {
            this.query = query;
            this.paginationInfo = paginatedList.pagination();
            this.paginatedList = paginatedList;
        }
    }

    /**
     * Checks a template string and shows the path it would produce for a sample index archived now
     * in UTC.
     */
    @ApiOperation("Test if given output template string is valid")
    @GET
    @Path("test-output-template")
    public OutputTemplateTestResult testOutputTemplate(@ApiParam(name = "template") @QueryParam("template") String templateString) {
        // A sample archive name is derived from a fixed index name so the preview has a realistic
        // last path element.
        final String indexName = ArchiveIdGenerator.TIMESTAMP.generate("index_name_0");

        final OutputTemplate template = outputTemplateFactory.create(indexName, DateTime.now(DateTimeZone.UTC));

        // An invalid template becomes a 400 that lists every unknown variable joined by ", ".
        if (!template.isValid(templateString)) {
            final String invalid = Joiner.on(", ").join(template.getInvalidVariables(templateString));
            throw new BadRequestException("Invalid output template variables: " + invalid);
        }

        // The index name is appended as the final path element. For example, if the template
        // formats to /data/archive, the result is /data/archive/<sample name>.
        return new OutputTemplateTestResult(templateString, Paths.get(template.format(templateString)).resolve(indexName).toString());
    }

    /**
     * Response body holding the template as given under "template" and the resolved path under
     * "result".
     */
    @JsonAutoDetect
    private static class OutputTemplateTestResult {
        @JsonProperty("template")
        private final String template;
        @JsonProperty("result")
        private final String result;

        public OutputTemplateTestResult(String template, String result) {
            this.template = template;
            this.result = result;
        }
    }
}
