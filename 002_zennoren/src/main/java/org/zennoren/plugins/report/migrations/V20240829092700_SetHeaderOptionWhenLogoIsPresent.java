package org.zennoren.plugins.report.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.zennoren.plugins.report.api.ReportLayout;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logo is printed in the page header, which became optional. Reports that have a logo and no
 * header setting yet get the header switched on, so their logo stays visible.
 */
public class V20240829092700_SetHeaderOptionWhenLogoIsPresent extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20240829092700_SetHeaderOptionWhenLogoIsPresent.class);
    static final String REPORTS_COLLECTION_NAME = "reports";
    private static final String PRINT_HEADER_PATH = "layout." + ReportLayout.FIELD_PRINT_HEADER;

    private final MongoCollection<Document> reportsCollection;

    @Inject
    public V20240829092700_SetHeaderOptionWhenLogoIsPresent(MongoConnection mongoConnection) {
        this.reportsCollection = mongoConnection.getMongoDatabase().getCollection(REPORTS_COLLECTION_NAME);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-08-29T09:27:00Z");
    }

    @Override
    public void upgrade() {
        // Running again changes nothing: the reports touched now have the setting.
        final var result = reportsCollection.updateMany(
                Filters.and(
                        Filters.type("logo", "string"),
                        Filters.ne("logo", ""),
                        Filters.exists(PRINT_HEADER_PATH, false)),
                Updates.set(PRINT_HEADER_PATH, true));
        LOG.debug("Switched on the page header of {} reports with a logo.", result.getModifiedCount());
    }
}
