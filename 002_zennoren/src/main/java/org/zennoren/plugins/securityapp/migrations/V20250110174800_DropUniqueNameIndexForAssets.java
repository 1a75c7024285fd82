package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Drops the unique index on the asset name: assets of different sources may share a name (a user
 * and a machine called alike, or the same host in two directories).
 */
public class V20250110174800_DropUniqueNameIndexForAssets extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20250110174800_DropUniqueNameIndexForAssets(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(AssetDto.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-01-10T17:48:00Z");
    }

    @Override
    public void upgrade() {
        for (Document index : assets.listIndexes().into(new ArrayList<>())) {
            final Document key = index.get("key", Document.class);
            if (Boolean.TRUE.equals(index.getBoolean("unique")) && key != null && key.keySet().equals(java.util.Set.of(AssetDto.FIELD_NAME))) {
                assets.dropIndex(index.getString("name"));
            }
        }
    }
}
