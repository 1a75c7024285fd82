package org.zennoren.plugins.report.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;

/**
 * The report system user only renders reports in the browser; what it does there must not be
 * counted as a user's activity, so telemetry is switched off in its settings.
 */
public class V20230427082300_DisableTelemetryForReportingUser extends Migration {
    static final String USERS_COLLECTION_NAME = "users";
    static final String TELEMETRY_ENABLED_PATH = "settings.telemetry_enabled";

    private final MongoCollection<Document> usersCollection;
    private final String reportUserName;

    @Inject
    public V20230427082300_DisableTelemetryForReportingUser(MongoConnection mongoConnection,
                                                             ReportPluginConfiguration pluginConfiguration) {
        this.usersCollection = mongoConnection.getMongoDatabase().getCollection(USERS_COLLECTION_NAME);
        this.reportUserName = pluginConfiguration.getUser();
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-04-27T08:23:00Z");
    }

    @Override
    public void upgrade() {
        usersCollection.updateOne(Filters.eq("username", reportUserName), Updates.set(TELEMETRY_ENABLED_PATH, false));
    }
}
