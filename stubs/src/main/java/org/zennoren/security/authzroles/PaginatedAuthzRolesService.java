// Stand-in for the host server's role store: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authzroles;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The roles in the "roles" collection. */
@Singleton
public class PaginatedAuthzRolesService {
    public static final String COLLECTION_NAME = "roles";

    private final MongoCollection<AuthzRoleDTO> collection;
    private final MongoUtils<AuthzRoleDTO> mongoUtils;
    private final MongoPaginationHelper<AuthzRoleDTO> paginationHelper;

    @Inject
    public PaginatedAuthzRolesService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AuthzRoleDTO.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }

    public Optional<AuthzRoleDTO> get(String id) {
        return ObjectId.isValid(id) ? mongoUtils.getById(id) : Optional.empty();
    }

    public List<AuthzRoleDTO> findByIds(Collection<String> ids) {
        return collection.find(MongoUtils.stringIdsIn(ids.stream().filter(ObjectId::isValid).toList())).into(new ArrayList<>());
    }

    /** Role id to role name, for all roles. */
    public Map<String, String> getRolesByIdAndName() {
        return collection.find().into(new ArrayList<>()).stream().collect(Collectors.toMap(AuthzRoleDTO::id, AuthzRoleDTO::name));
    }

    public PaginatedList<AuthzRoleDTO> findPaginatedByIds(Predicate<AuthzRoleDTO> filter, SearchQuery searchQuery, int page, int perPage,
                                                          String sortField, SortOrder order, Set<String> roleIds) {
        return paginationHelper
                .filter(Filters.and(searchQuery.toBson(), MongoUtils.stringIdsIn(roleIds.stream().filter(ObjectId::isValid).toList())))
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .page(page, filter);
    }
}
