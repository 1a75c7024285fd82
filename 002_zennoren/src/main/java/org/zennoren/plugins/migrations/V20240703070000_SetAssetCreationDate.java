/*
 * Fills the creation date of assets that lack one, working on raw documents: it first collects
 * every asset without the field, then writes each date in a separate update.
 */
package org.zennoren.plugins.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Assets stored before they had a creation date get the time their id was made, which is when
 * they were first stored.
 */
public class V20240703070000_SetAssetCreationDate extends Migration {
    private final MongoCollection<Document> assets;

    @Inject
    public V20240703070000_SetAssetCreationDate(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(AssetDto.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-07-03T07:00:00Z");
    }

    @Override
    public void upgrade() {
        // Every matching document is loaded into memory before the first write, so the query's
        // cursor is finished before any update runs.
        final List<Document> withoutDate = assets.find(Filters.exists(AssetDto.FIELD_CREATED_AT, false)).into(new ArrayList<>());
        for (Document asset : withoutDate) {
            // ObjectId.getDate returns the timestamp embedded in the id, which has only
            // whole-second precision, so the stored date carries no milliseconds.
            final Date created = asset.getObjectId("_id").getDate();
            // Each asset is updated on its own by _id; after one run no document lacks the field,
            // so a rerun matches nothing.
            assets.updateOne(Filters.eq("_id", asset.getObjectId("_id")), Updates.set(AssetDto.FIELD_CREATED_AT, created));
        }
    }
}
