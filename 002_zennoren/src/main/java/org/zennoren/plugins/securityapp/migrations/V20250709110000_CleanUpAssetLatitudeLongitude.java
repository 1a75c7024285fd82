/*
 * Removes the latitude and longitude stored inside the details of older asset documents, using one
 * updateMany over the asset collection. The filter matches any document that has either field, and
 * the combined update unsets both. A document that holds only one of the two loses that one.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * Asset details no longer carry a location; the latitude and longitude stored with older assets
 * are removed.
 */
public class V20250709110000_CleanUpAssetLatitudeLongitude extends Migration {
    /**
     * Dotted paths into the nested details sub-document, so the unset reaches inside it instead of
     * touching a top-level field.
     */
    static final String LATITUDE = AssetDto.FIELD_DETAILS + ".latitude";
    static final String LONGITUDE = AssetDto.FIELD_DETAILS + ".longitude";

    private final MongoCollection<Document> assets;

    @Inject
    public V20250709110000_CleanUpAssetLatitudeLongitude(MongoConnection mongoConnection) {
        this.assets = mongoConnection.getMongoDatabase().getCollection(AssetDto.COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-07-09T11:00:00Z");
    }

    @Override
    public void upgrade() {
        // Running this again changes nothing, because after the first run no document matches the
        // filter.
        assets.updateMany(Filters.or(Filters.exists(LATITUDE), Filters.exists(LONGITUDE)),
                Updates.combine(Updates.unset(LATITUDE), Updates.unset(LONGITUDE)));
    }
}
