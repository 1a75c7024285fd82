/*
 * Exposes REST endpoints to upload a CSV or XLS file through FileService, stream a stored file
 * back, read its stored metadata and report the upload size limit. Uploads are checked against a
 * media-type allow list, saved with a temporary flag and capped at the injected maximum size.
 * Downloads and metadata reads first load the file's metadata, then require lookuptables:read
 * permission on the data adapter recorded in it, and refuse files that name no adapter. Downloads
 * reuse the allow list and serve any other stored content type as application/octet-stream.
 */
package org.zennoren.plugins.lookup.rest;

import com.github.joschi.jadconfig.util.Size;
import com.google.common.base.MoreObjects;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.files.FileCreated;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.FilesConfigResponse;
import org.zennoren.plugins.files.SizeLimitExceededException;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.ApiError;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.MoreMediaTypes;
import org.graylog2.rest.RestTools;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublicCloudAPI
@Tag(name = "Cloud/DataAdapters/CSVFiles", description = "Manage CSV files for lookup adapters")
@Path("/data_adapters/csv_files")
@RequiresAuthentication
@Consumes(MediaType.APPLICATION_JSON)
public class UploadCSVFileResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(UploadCSVFileResource.class);
    public static final String DEFAULT_FILE_NAME = "csv-file";
    /**
     * Upload rejects media types outside this allow list, while download serves them as
     * application/octet-stream. Membership uses MediaType equality, which also compares
     * parameters, so a type sent with a charset matches only a constant with the same parameters.
     */
    public static Set<MediaType> ALLOWED_MEDIA_TYPES = Set.of(
            MoreMediaTypes.TEXT_CSV_TYPE,
            MoreMediaTypes.APPLICATION_XLS_TYPE
    );

    private final FileService fileService;
    /**
     * Injected size cap, applied to each upload and reported in bytes by config, so the limit
     * clients see is the one enforced.
     */
    private final Size maxFileSize;

    @Inject
    public UploadCSVFileResource(final FileService fileService, @Named("file_service_max_file_size") final Size maxFileSize) {
        this.fileService = fileService;
        this.maxFileSize = maxFileSize;
    }

    /**
     * Requires files:create. Reads the single multipart part named file in three forms: the raw
     * stream, the content disposition for the client's file name, and the body part for its
     * declared media type.
     */
    @POST
    @Operation(summary = "Upload a File")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("files:create")
    @AuditEvent(type = "lut_adapter:uploadcsvfile_file:upload")
    public Response upload(@FormDataParam("file") InputStream inputStream,
                           @FormDataParam("file") FormDataContentDisposition fileDetail,
                           @Parameter(name = "file",
                                      schema = @Schema(type = "string",
                                                       format = "binary"))
                           @FormDataParam("file") FormDataBodyPart body) {
        final var mediaType = body.getMediaType();
        // The check runs before anything is stored; a mismatch yields 415 with an ApiError naming
        // the received type and the allow list.
        if (!ALLOWED_MEDIA_TYPES.contains(mediaType)) {
            return Response.status(Response.Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(ApiError.create(StringUtils.f("Unsupported media type \"%s\". Expected one of %s",
                            mediaType,
                            ALLOWED_MEDIA_TYPES)))
                    .build();
        }

        // Every upload is stored flagged as temporary, and the service gets the media type as text
        // together with the size cap.
        final var metadata = Map.<String, Object>of("temporary", true);
        final String fileId;
        try {
            fileId = fileService.save(inputStream,
                    fileDetail.getFileName(),
                    Objects.toString(mediaType, null),
                    metadata,
                    maxFileSize);
        } catch (SizeLimitExceededException e) {
            // Exceeding the cap is treated as a client error (400 with the service's message),
            // while any other storage failure becomes a 500.
            return Response.status(Response.Status.BAD_REQUEST).entity(ApiError.create(e.getMessage())).build();
        } catch (FileOperationException e) {
            throw new InternalServerErrorException("Unable to save file", e);
        }
        // The reply pairs the new id from the service with the client's original file name.
        final var fileCreated = FileCreated.builder()
                .id(fileId)
                .fileName(fileDetail.getFileName())
                .build();

        return Response.ok().entity(fileCreated).build();
    }

    /**
     * No RequiresPermissions annotation here: access is decided by the adapter check after the
     * metadata loads, and any failure to load metadata is reported as 404.
     */
    @GET
    @Path("/{fileId}")
    @Operation(summary = "Download a file")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success"),
            @ApiResponse(responseCode = "404", description = "Could not find File")
    })
    public Response download(@Parameter(name = "fileId", required = true)
                                               @PathParam("fileId") String fileId) {
        final Map<String, Object> metadata;
        try {
            metadata = fileService.loadFileMetadata(fileId);
        } catch (FileOperationException e) {
            throw new NotFoundException("Could not find file metadata", e);
        }
        checkDataAdapterReadPermission(fileId, metadata);

        // A missing file name falls back to csv-file; a non-string value is turned into text with
        // toString.
        final var fileName = MoreObjects.firstNonNull(metadata.get(FileService.FILE_NAME), DEFAULT_FILE_NAME).toString();
        final var contentType = (String) metadata.get(FileService.CONTENT_TYPE);

        MediaType mediaType;
        try {
            mediaType = MediaType.valueOf(contentType);
        } catch (IllegalArgumentException e) {
            mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
            LOG.warn("Failed to parse content type [{}] for file [{}/{}]. Using default.",
                    contentType,
                    fileId,
                    fileName);
        }
        // Together with the parse fallback above, this limits the response type to the allow list
        // plus octet-stream, e.g. a stored text/html is served as application/octet-stream.
        if (!ALLOWED_MEDIA_TYPES.contains(mediaType)) {
            LOG.warn("Encountered prohibited media type \"{}\" for file [{}/{}]. Using \"{}\" instead.",
                    mediaType,
                    fileId,
                    fileName,
                    MediaType.APPLICATION_OCTET_STREAM);
            mediaType = MediaType.APPLICATION_OCTET_STREAM_TYPE;
        }

        // The lambda runs when JAX-RS writes the response body, after this method returns, so file
        // bytes stream straight into the response and read failures surface while writing.
        StreamingOutput streamingOutput = outputStream -> fileService.loadFileStream(fileId, outputStream);
        return RestTools.respondWithFile(fileName, streamingOutput)
                .type(mediaType)
                .build();
    }

    @GET
    @Path("/{fileId}/metadata")
    @Operation(summary = "Get file metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Could not find file metadata")
    })
    public Map<String, Object> metadata(@Parameter(name = "fileId", required = true)
                                             @PathParam("fileId") String fileId) {
        // Returns the whole stored metadata map unchanged, after the same adapter permission check
        // as download.
        final Map<String, Object> metadata;
        try {
            metadata = fileService.loadFileMetadata(fileId);
        } catch (FileOperationException e) {
            throw new NotFoundException("Could not find file metadata", e);
        }
        checkDataAdapterReadPermission(fileId, metadata);

        return metadata;
    }

    /**
     * Needs only authentication; reports the same cap that upload enforces, as a byte count.
     */
    @GET
    @Path("/config")
    @Operation(summary = "Get configuration metadata")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Success", useReturnTypeSchema = true),
            @ApiResponse(responseCode = "404", description = "Could not find file metadata")
    })
    public FilesConfigResponse config() {
        return FilesConfigResponse.create(maxFileSize.toBytes());
    }

    /**
     * Throws 403 for any file whose metadata lacks dataAdapterId, whatever the caller's
     * permissions; otherwise delegates to the inherited checkPermission with lookuptables:read
     * scoped to that adapter id as text.
     */
    private void checkDataAdapterReadPermission(String fileId, Map<String, Object> fileMetadata) {
        final var dataAdapterId = fileMetadata.get("dataAdapterId");
        if (dataAdapterId == null) {
            throw new ForbiddenException(StringUtils.f("Not authorized to access resource id <%s>", fileId));
        }
        checkPermission("lookuptables:read", dataAdapterId.toString());
    }
}
