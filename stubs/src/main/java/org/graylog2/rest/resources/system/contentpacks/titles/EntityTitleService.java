// Stand-in for the host server's entity titles: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.system.contentpacks.titles;

import jakarta.inject.Inject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntitiesTitleResponse;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityIdentifier;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityTitleRequest;
import org.graylog2.rest.resources.system.contentpacks.titles.model.EntityTitleResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Titles of entities for display: each entity is read from the collection its type names, and its
 * title is its "title", "name", "full_name" or "username" field, the first one set. Entities that are
 * missing or that the user may not read (permission "TYPE:read:ID") are left out.
 */
public class EntityTitleService {
    private static final List<String> TITLE_FIELDS = List.of("title", "name", "full_name", "username");

    private final MongoConnection mongoConnection;

    @Inject
    public EntityTitleService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    public EntitiesTitleResponse getTitles(EntityTitleRequest request, SearchUser searchUser) {
        final List<EntityTitleResponse> titles = new ArrayList<>();
        for (EntityIdentifier entity : request.entities()) {
            if (entity.type() == null || !ObjectId.isValid(entity.id()) || !searchUser.isPermitted(entity.type() + ":read", entity.id())) {
                continue;
            }
            final Document document = mongoConnection.getMongoDatabase().getCollection(entity.type())
                    .find(new Document("_id", new ObjectId(entity.id()))).first();
            if (document != null) {
                final String title = TITLE_FIELDS.stream().map(document::getString).filter(t -> t != null && !t.isBlank())
                        .findFirst().orElse("");
                titles.add(new EntityTitleResponse(entity.id(), entity.type(), title));
            }
        }
        return new EntitiesTitleResponse(titles);
    }
}
