/*
 * REST endpoint that reads the MongoDB audit log collection that MongoAuditLogAppender writes. It
 * checks the licence, then the paging parameters, then returns one page sorted newest first by
 * timestamp. Each document is reshaped for JSON: the ObjectId becomes a hex "id" and the stored
 * Date becomes an ISO-8601 string. The total count is added alongside the page.
 */
package org.zennoren.plugins.auditlog.rest;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Sorts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.bson.Document;
import org.zennoren.plugins.auditlog.license.LicenseCheck;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogAppender;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The entries of the MongoDB audit log, newest first, page by page. Needs a valid audit log
 * licence.
 */
@Tag(name = "Audit Log", description = "Audit log entries")
@RequiresAuthentication
@Path("auditlog/entries")
@Produces(MediaType.APPLICATION_JSON)
public class AuditLogEntriesResource extends RestResource implements PluginRestResource {
    /**
     * HTTP 402, "Payment Required", used when the licence is missing or invalid.
     */
    private static final int PAYMENT_REQUIRED = 402;

    private final LicenseCheck licenseCheck;
    private final MongoCollection<Document> collection;

    @Inject
    public AuditLogEntriesResource(LicenseCheck licenseCheck,
                                   @Named("auditlog_mongodb_collection_name") String collectionName,
                                   MongoConnection mongoConnection) {
        this.licenseCheck = licenseCheck;
        this.collection = mongoConnection.getMongoDatabase().getCollection(collectionName);
    }

    @GET
    @Operation(summary = "List audit log entries, newest first")
    @RequiresPermissions(AuditLogPermissions.AUDITLOG_ENTRIES_READ)
    @NoAuditEvent("Read-only")
    public Map<String, Object> list(@Parameter(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                    @Parameter(name = "per_page") @QueryParam("per_page") @DefaultValue("50") int perPage) {
        // The licence is checked before the parameters, so an invalid licence gives 402 even when
        // the paging is also wrong.
        if (!licenseCheck.isValid()) {
            throw new WebApplicationException("A valid audit log license is required to read the audit log", PAYMENT_REQUIRED);
        }
        // A zero or negative page or per_page gives 400.
        if (page < 1 || perPage < 1) {
            throw new BadRequestException("page and per_page must be at least 1");
        }
        final List<Map<String, Object>> entries = new ArrayList<>();
        // Page 3 with per_page 50 skips 100 documents and returns the 101st to 150th newest.
        for (Document document : collection.find()
                .sort(Sorts.descending(MongoAuditLogAppender.FIELD_TIMESTAMP))
                .skip((page - 1) * perPage)
                .limit(perPage)) {
            // The LinkedHashMap copy keeps the stored field order and lets the ObjectId and Date
            // be replaced by plain strings.
            final Map<String, Object> entry = new java.util.LinkedHashMap<>(document);
            entry.put("id", document.getObjectId("_id").toHexString());
            entry.remove("_id");
            entry.put(MongoAuditLogAppender.FIELD_TIMESTAMP, document.getDate(MongoAuditLogAppender.FIELD_TIMESTAMP).toInstant().toString());
            entries.add(entry);
        }
        // The total counts the whole collection, not just the page. A page past the end returns an
        // empty entries list with the total still set.
        return ImmutableMap.of(
                "total", collection.countDocuments(),
                "page", page,
                "per_page", perPage,
                "entries", entries);
    }
}
