/*
 * Migration that renames theme keys inside stored theme override documents in the
 * customization_data collection, payload.teint to payload.light and payload.noir to payload.dark.
 * Both renames go in one bulk write of two update-many operations. Each one matches only
 * theme_overrides documents that still have the old key. A marker record in cluster config is
 * written once the write is acknowledged, and later runs stop at the marker check.
 */
package org.zennoren.plugins.customization.migrations;

import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateManyModel;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V20230905130900_MigrateThemeNamesInCustomizations extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20230905130900_MigrateThemeNamesInCustomizations.class);

    public static final String PAYLOAD_KEY = "payload";
    /**
     * Dotted paths address fields nested under payload, for example payload.dark.
     */
    public static final String DARK_KEY = PAYLOAD_KEY + ".dark";
    public static final String LIGHT_KEY = PAYLOAD_KEY + ".light";
    public static final String NOIR_KEY = PAYLOAD_KEY + ".noir";
    public static final String TEINT_KEY = PAYLOAD_KEY + ".teint";
    private static final String THEME_OVERRIDES_KEY = "theme_overrides";

    private final ClusterConfigService configService;
    private final MongoCollection<Document> customizationsCollections;

    @Inject
    public V20230905130900_MigrateThemeNamesInCustomizations(ClusterConfigService configService, MongoConnection mongoConnection) {
        this.configService = configService;
        // The collection handle is resolved once at construction and reused by upgrade.
        this.customizationsCollections = mongoConnection.getMongoDatabase().getCollection("customization_data");
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-09-05T13:09:00Z");
    }

    @Override
    public void upgrade() {
        // Any stored marker means an earlier run finished, so no database work is repeated.
        if (configService.get(MigrationCompleted.class) != null) {
            LOG.debug("Migration already completed.");
            return;
        }

        final Bson themeOverridesType = Filters.eq("type", THEME_OVERRIDES_KEY);
        // Each model updates every matching document; with MongoDB's $rename, a document already
        // holding the new key has that value replaced by the old one.
        final BulkWriteResult result = customizationsCollections.bulkWrite(
                List.of(
                        new UpdateManyModel<>(
                                Filters.and(themeOverridesType, Filters.exists(TEINT_KEY)),
                                Updates.rename(TEINT_KEY, LIGHT_KEY)
                        ),
                        new UpdateManyModel<>(
                                Filters.and(themeOverridesType, Filters.exists(NOIR_KEY)),
                                Updates.rename(NOIR_KEY, DARK_KEY)
                        )
                )
        );

        // Without an acknowledgement the marker stays unset and the next startup runs again; the
        // existence filters then match only documents not yet renamed.
        if (result.wasAcknowledged()) {
            configService.write(new MigrationCompleted());
        }
    }

    /**
     * Has no fields because only its presence in cluster config matters.
     */
    public record MigrationCompleted() {
    }
}
