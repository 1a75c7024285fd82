// Stand-in for the host server's grantee share lists: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.PaginationParameters;
import org.zennoren.grn.GRN;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The entities shared with a grantee, with the capability held on each, one page of them. */
@Singleton
public class GranteeSharesService {
    private final DBGrantService grantService;

    @Inject
    public GranteeSharesService(DBGrantService grantService) {
        this.grantService = grantService;
    }

    /** The grants the grantee holds. */
    public List<org.zennoren.security.GrantDTO> grantsByGrantee(GRN grantee) {
        return grantService.getForGrantee(grantee).stream().map(DBGrantService::toGrant).toList();
    }

    /** The owners of each of the targets that has one. */
    public Map<GRN, java.util.Set<Grantee>> getTargetOwners(java.util.Set<GRN> targets) {
        final Map<GRN, java.util.Set<Grantee>> owners = new LinkedHashMap<>();
        grantService.getOwnersForTargets(targets).forEach((target, grantees) -> owners.put(target,
                grantees.stream().map(Grantee::of).collect(java.util.stream.Collectors.toSet())));
        return owners;
    }

    public SharesResponse getPaginatedSharesFor(GRN grantee, PaginationParameters paginationParameters,
                                                String capabilityFilter, String entityTypeFilter) {
        final List<EntityDescriptor> entities = new ArrayList<>();
        final Map<GRN, Capability> capabilities = new LinkedHashMap<>();
        for (Document grant : grantService.getForGrantee(grantee)) {
            final GRN target = GRN.parse(grant.getString("target"));
            final Capability capability = Capability.valueOf(grant.getString("capability"));
            if ((capabilityFilter == null || capabilityFilter.isBlank() || capability.name().equalsIgnoreCase(capabilityFilter))
                    && (entityTypeFilter == null || entityTypeFilter.isBlank() || target.type().equals(entityTypeFilter))) {
                entities.add(EntityDescriptor.create(target, target.entity()));
                capabilities.put(target, capability);
            }
        }
        final int page = Math.max(1, paginationParameters.getPage());
        final int perPage = paginationParameters.getPerPage();
        final int from = perPage > 0 ? Math.min(entities.size(), perPage * (page - 1)) : 0;
        final int to = perPage > 0 ? Math.min(entities.size(), from + perPage) : entities.size();
        return new SharesResponse(new PaginatedList<>(new ArrayList<>(entities.subList(from, to)), entities.size(), page, perPage), capabilities);
    }

    public record SharesResponse(PaginatedList<EntityDescriptor> paginatedEntities, Map<GRN, Capability> capabilities) {
    }
}
