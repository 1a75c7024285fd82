// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks;

import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.types.ObjectId;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

import java.util.HashSet;
import java.util.Set;

/** The records of content pack installations that the host stores. */
@Singleton
public class ContentPackInstallationPersistenceService {
    public static final String COLLECTION_NAME = "content_packs_installations";

    private final MongoCollection<ContentPackInstallation> collection;

    @Inject
    public ContentPackInstallationPersistenceService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ContentPackInstallation.class);
    }

    /** Stores the record; gives it with its id. */
    public ContentPackInstallation insert(ContentPackInstallation installation) {
        final String id = MongoUtils.insertedIdAsString(collection.insertOne(installation));
        return collection.find(Filters.eq("_id", new ObjectId(id))).first();
    }

    public Set<ContentPackInstallation> findByContentPackId(ModelId id) {
        return collection.find(Filters.eq("content_pack_id", id.id())).into(new HashSet<>());
    }

    public long deleteById(String id) {
        return collection.deleteOne(Filters.eq("_id", new ObjectId(id))).getDeletedCount();
    }
}
