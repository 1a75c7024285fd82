// Stand-in for the host server's field type lookup: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.fieldtypes;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import jakarta.inject.Inject;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.zennoren.plugins.views.search.rest.MappedFieldTypeDTO;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The field types of the index sets behind the given streams ("streams" -> index_set_id -> "index_field_types"). */
public class MappedFieldTypesService {
    private final MongoConnection mongoConnection;

    @Inject
    public MappedFieldTypesService(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    /**
     * The time range is ignored in this stub: every field of the streams' index sets is returned,
     * while the server only looks at indices holding data within that range.
     */
    public Set<MappedFieldTypeDTO> fieldTypesByStreamIds(Collection<String> streamIds, TimeRange timeRange) {
        final MongoDatabase db = mongoConnection.getMongoDatabase();
        final Set<String> indexSetIds = new HashSet<>();
        for (String streamId : streamIds) {
            if (ObjectId.isValid(streamId)) {
                final Document stream = db.getCollection("streams").find(Filters.eq("_id", new ObjectId(streamId))).first();
                if (stream != null && stream.getString("index_set_id") != null) {
                    indexSetIds.add(stream.getString("index_set_id"));
                }
            }
        }
        final Set<MappedFieldTypeDTO> result = new HashSet<>();
        for (Document doc : db.getCollection("index_field_types").find(Filters.in("index_set_id", indexSetIds))) {
            for (Document field : doc.getList("fields", Document.class, List.of())) {
                result.add(new MappedFieldTypeDTO(field.getString("field_name"), field.getString("physical_type")));
            }
        }
        return result;
    }
}
