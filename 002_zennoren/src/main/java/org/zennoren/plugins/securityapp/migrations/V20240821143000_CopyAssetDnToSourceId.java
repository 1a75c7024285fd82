package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Imports used to match assets by their LDAP distinguished name; they now match by the id the
 * source gives them. Assets imported before keep matching: their dn becomes their source asset id
 * where they have none yet.
 */
public class V20240821143000_CopyAssetDnToSourceId extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20240821143000_CopyAssetDnToSourceId(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(AssetDto.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-21T14:30:00Z");
    }

    @Override
    public void upgrade() {
        final List<Document> toCopy = assets.find(Filters.and(
                        Filters.exists(AssetDto.FIELD_DISTINGUISHED_NAME),
                        Filters.ne(AssetDto.FIELD_DISTINGUISHED_NAME, null),
                        Filters.exists(AssetDto.FIELD_SOURCE_ASSET_ID, false)))
                .into(new ArrayList<>());
        for (Document asset : toCopy) {
            assets.updateOne(Filters.eq("_id", asset.get("_id")),
                    Updates.set(AssetDto.FIELD_SOURCE_ASSET_ID, asset.getString(AssetDto.FIELD_DISTINGUISHED_NAME)));
        }
    }
}
