/*
 * Serves GET /mitre/categories: a fixed list of ATT&CK Enterprise tactic ids, each paired with a
 * name from a lookup table, then filtered by an optional substring query that ignores case, and
 * returned with its count. Access needs an authenticated user and passes a license check set by
 * annotation. The lookup table service is the only state the resource holds.
 */
package org.zennoren.plugins.securityapp.mitre.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Locale;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.graylog2.lookup.LookupTable;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The MITRE ATT&CK tactics (with their names from the core lookup table) that security events can
 * be filtered and grouped by.
 */
@Tag(name = "SecurityApp/MitreCategories", description = "MITRE ATT&CK categories")
@Path("/mitre/categories")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class MitreCategoriesResource extends RestResource implements PluginRestResource {
    private final LookupTableService lookupTableService;

    @Inject
    public MitreCategoriesResource(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    /**
     * One tactic as returned, holding its id and its looked-up name, which is empty when no name
     * was found.
     */
    public record Category(String id, String name) {
    }

    /**
     * The tactics whose id or name contains the query (case does not matter). Without the lookup
     * table the names are empty.
     */
    @GET
    @Operation(summary = "List the MITRE ATT&CK tactics")
    public ListResponse<Category> tactics(@Parameter(name = "query") @QueryParam("query") String query) {
        // The table is fetched once per request and reused for every tactic; a null table is
        // handled in name().
        final LookupTable names = lookupTableService.getTable(MitreStatusServiceImpl.TACTIC_NAME_LUT_NAME);
        // A null query becomes the empty string, which every id contains, so leaving out the query
        // lists all tactics in their fixed order. A query of "TA000" matches the nine ids TA0001
        // to TA0009 by id alone.
        final String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        final List<Category> categories = MitreStatusService.ENTERPRISE_TACTIC_IDS.stream()
                .map(id -> new Category(id, name(names, id)))
                .filter(c -> c.id().toLowerCase(Locale.ROOT).contains(needle) || c.name().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        // The total is the count after filtering, not the full tactic count, because there is no
        // paging.
        return new ListResponse<>(categories.size(), categories);
    }

    private static String name(LookupTable table, String id) {
        if (table == null) {
            return "";
        }
        final LookupResult result = table.lookup(id);
        // A missing result or a null single value gives an empty name; any other value becomes
        // text through String.valueOf.
        return result == null || result.singleValue() == null ? "" : String.valueOf(result.singleValue());
    }
}
