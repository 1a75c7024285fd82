/*
 * Works on raw BSON documents in the asset import collection instead of on typed DTOs, and sets
 * config.unique_id_attribute with one updateMany per backend type. Documents of any other type are
 * not touched.
 */
package org.zennoren.plugins.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.sources.model.ADUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.DBAssetImportBackendService;

/**
 * Gives the LDAP and Active Directory user imports that were saved before users had a unique id
 * the attribute their directory keeps it in. Imports that name one keep it.
 */
public class V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute extends Migration {
    /**
     * Maps each backend type to its default attribute: LDAP imports get entryUUID, Active
     * Directory imports get objectGUID. Map.of gives no iteration order, and that does not matter
     * here because the two updates match disjoint sets of documents.
     */
    static final Map<String, String> UNIQUE_ID_ATTRIBUTES = Map.of(
            LDAPUserAssetImportBackend.NAME, "entryUUID",
            ADUserAssetImportBackend.NAME, "objectGUID");

    private final MongoCollection<Document> imports;

    @Inject
    public V20231114200000_UpdateUserAssetImportConfigUniqueIdAttribute(MongoConnection mongoConnection) {
        this.imports = mongoConnection.getMongoDatabase().getCollection(DBAssetImportBackendService.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-11-14T20:00:00Z");
    }

    @Override
    public void upgrade() {
        // Matches only documents of the given config.type that lack the field entirely. A field
        // that is present with a null value still counts as existing in MongoDB and is kept, and a
        // rerun matches nothing.
        UNIQUE_ID_ATTRIBUTES.forEach((type, attribute) -> imports.updateMany(
                Filters.and(Filters.eq("config.type", type), Filters.exists("config.unique_id_attribute", false)),
                Updates.set("config.unique_id_attribute", attribute)));
    }
}
