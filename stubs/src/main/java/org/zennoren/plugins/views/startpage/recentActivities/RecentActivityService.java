// Stand-in for the host server's recent activity log: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.startpage.recentActivities;

import jakarta.inject.Inject;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.grn.GRNType;
import org.graylog2.plugin.database.users.User;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/** Records who created, changed or deleted an entity ("recent_activity" collection). */
public class RecentActivityService {
    public static final String COLLECTION_NAME = "recent_activity";

    private final MongoConnection mongoConnection;

    @Inject
    public RecentActivityService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public void create(String id, GRNType grnType, SearchUser searchUser) {
        record("create", id, grnType, null, searchUser);
    }

    public void update(String id, GRNType grnType, SearchUser searchUser) {
        record("update", id, grnType, null, searchUser);
    }

    public void delete(String id, GRNType grnType, String title, SearchUser searchUser) {
        record("delete", id, grnType, title, searchUser);
    }

    public void create(String id, GRNType grnType, User user) {
        record("create", id, grnType, null, user.getName());
    }

    public void update(String id, GRNType grnType, User user) {
        record("update", id, grnType, null, user.getName());
    }

    public void delete(String id, GRNType grnType, String title, User user) {
        record("delete", id, grnType, title, user.getName());
    }

    private void record(String activity, String id, GRNType grnType, String title, SearchUser searchUser) {
        record(activity, id, grnType, title, searchUser.username());
    }

    private void record(String activity, String id, GRNType grnType, String title, String userName) {
        mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME).insertOne(new Document()
                .append("activity_type", activity)
                .append("item_grn", grnType.toGRN(id).toString())
                .append("item_title", title)
                .append("user_name", userName)
                .append("timestamp", DateTime.now(DateTimeZone.UTC).toDate()));
    }
}
