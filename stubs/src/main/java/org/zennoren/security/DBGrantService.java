// Stand-in for the host server's grant store: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.zennoren.grn.GRN;

import java.util.ArrayList;
import java.util.List;

/** Grants (grantee, capability, target), as GRN strings in the "grants" collection. */
@Singleton
public class DBGrantService {
    public static final String COLLECTION_NAME = "grants";

    private final MongoConnection mongoConnection;

    @Inject
    public DBGrantService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    private com.mongodb.client.MongoCollection<Document> grants() {
        return mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    public void create(GRN grantee, Capability capability, GRN target, String creatorName) {
        grants().insertOne(new Document("grantee", grantee.toString())
                .append("capability", capability.name())
                .append("target", target.toString())
                .append("created_by", creatorName));
    }

    /** Gives the grantee the capability on the target, unless it holds one there already. */
    public void ensure(GRN grantee, Capability capability, GRN target, String creatorName) {
        if (grants().find(Filters.and(Filters.eq("grantee", grantee.toString()), Filters.eq("target", target.toString()))).first() == null) {
            create(grantee, capability, target, creatorName);
        }
    }

    public int deleteForGrantee(GRN grantee) {
        return (int) grants().deleteMany(Filters.eq("grantee", grantee.toString())).getDeletedCount();
    }

    public int deleteForTarget(GRN target) {
        return (int) grants().deleteMany(Filters.eq("target", target.toString())).getDeletedCount();
    }

    /** The owners (grantees of OWN grants) of each of the targets that has one. */
    public java.util.Map<GRN, java.util.Set<GRN>> getOwnersForTargets(java.util.Collection<GRN> targets) {
        final java.util.Map<GRN, java.util.Set<GRN>> owners = new java.util.HashMap<>();
        final List<String> targetStrings = targets.stream().map(GRN::toString).toList();
        for (Document grant : grants().find(Filters.and(Filters.in("target", targetStrings), Filters.eq("capability", Capability.OWN.name())))) {
            owners.computeIfAbsent(GRN.parse(grant.getString("target")), t -> new java.util.HashSet<>())
                    .add(GRN.parse(grant.getString("grantee")));
        }
        return owners;
    }

    /** A grant as getForGrantee gives it, as a GrantDTO. */
    public static GrantDTO toGrant(Document grant) {
        return new GrantDTO(GRN.parse(grant.getString("grantee")), Capability.valueOf(grant.getString("capability")),
                GRN.parse(grant.getString("target")));
    }

    public List<GrantDTO> getForTarget(GRN target) {
        return grants().find(Filters.eq("target", target.toString())).map(DBGrantService::toGrant).into(new ArrayList<>());
    }

    /** The grants on the target of every grantee but the given one. */
    public List<GrantDTO> getForTargetExcludingGrantee(GRN target, GRN grantee) {
        return grants().find(Filters.and(Filters.eq("target", target.toString()), Filters.ne("grantee", grantee.toString())))
                .map(DBGrantService::toGrant).into(new ArrayList<>());
    }

    /** The grants of the capability held by any of the grantees or by everyone (grantee "grn::::builtin-team:everyone"). */
    public com.google.common.collect.ImmutableSet<GrantDTO> getForGranteesOrGlobalWithCapability(java.util.Set<GRN> grantees, Capability capability) {
        final List<String> names = new ArrayList<>(grantees.stream().map(GRN::toString).toList());
        names.add("grn::::builtin-team:everyone");
        return com.google.common.collect.ImmutableSet.copyOf(grants().find(Filters.and(Filters.in("grantee", names),
                Filters.eq("capability", capability.name()))).map(DBGrantService::toGrant));
    }

    /** Each grant as {grantee, capability, target} strings. */
    public List<Document> getForGrantee(GRN grantee) {
        return grants().find(Filters.eq("grantee", grantee.toString())).into(new ArrayList<>());
    }
}
