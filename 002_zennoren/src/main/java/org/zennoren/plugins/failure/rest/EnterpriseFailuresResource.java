/*
 * Serves GET failures. It checks the paging values, builds a search over all time with an index
 * filter on the failure prefix, and returns the field map of each hit along with the limit and
 * offset. The prefix is read from the module configuration at construction, the same source the
 * failure index set migration uses, so both point at the same indices. An IllegalStateException
 * from the search becomes a 503 response.
 */
package org.zennoren.plugins.failure.rest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.failure.EnterpriseFailureHandlerModuleConfig;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.indexer.searches.Searches;
import org.graylog2.indexer.searches.SearchesConfig;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * Lists the stored failures, newest search results from the failure index set, found with an
 * optional query. The failures live on the search server; without one the list is unavailable.
 */
@Tag(name = "Failures", description = "Stored processing, indexing and input failures")
@Path("failures")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class EnterpriseFailuresResource extends RestResource implements PluginRestResource {
    /**
     * Upper bound on the page size so that one request cannot pull an unbounded number of
     * documents from the search backend.
     */
    private static final int MAX_LIMIT = 1000;

    private final Searches searches;
    private final String indexPrefix;

    @Inject
    public EnterpriseFailuresResource(Searches searches, EnterpriseFailureHandlerModuleConfig moduleConfig) {
        this.searches = searches;
        this.indexPrefix = moduleConfig.getIndexPrefix();
    }

    @GET
    @Operation(summary = "List stored failures")
    @RequiresPermissions(EnterpriseFailureHandlerRestPermissions.FAILURES_READ)
    @RequiresLicense(message = "Couldn't list failures, no valid license found!", subject = "/license/enterprise/failures")
    @NoAuditEvent("Read-only")
    public Map<String, Object> list(@Parameter(name = "query") @QueryParam("query") @DefaultValue("*") String query,
                                    @Parameter(name = "limit") @QueryParam("limit") @DefaultValue("50") int limit,
                                    @Parameter(name = "offset") @QueryParam("offset") @DefaultValue("0") int offset) {
        // Example: limit=0, limit=1001 or offset=-1 each give 400, while limit=1000 with offset=0
        // is accepted.
        if (limit < 1 || limit > MAX_LIMIT || offset < 0) {
            throw new BadRequestException("limit must be between 1 and " + MAX_LIMIT + " and offset not negative");
        }
        // The filter matches index names made of the prefix, an underscore and anything after it;
        // with a prefix of failures it covers failures_0 and failures_1. The default query of *
        // matches every document in those indices.
        final SearchesConfig config = SearchesConfig.builder()
                .query(query)
                .range(RelativeRange.allTime())
                .filter("_index:" + indexPrefix + "_*")
                .limit(limit)
                .offset(offset)
                .build();
        final List<Map<String, Object>> failures;
        try {
            // Only the field map of each result message is kept, so the response carries no index
            // name or other search metadata.
            failures = searches.search(config).getResults().stream()
                    .map(result -> result.getMessage().getFields())
                    .toList();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the search is answered with 503 carrying its message;
            // any other runtime exception propagates unchanged.
            throw new ServiceUnavailableException(e.getMessage());
        }
        // Map.of rejects null values, which cannot occur here because toList always returns a list
        // and limit and offset are boxed ints.
        return Map.of("failures", failures, "limit", limit, "offset", offset);
    }
}
