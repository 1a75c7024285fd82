// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db.mongodb;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.NotFoundException;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleService;

import java.util.ArrayList;
import java.util.Collection;

/** The rules kept in MongoDB; a new one gets a fresh id. */
@Singleton
public class MongoDbRuleService implements RuleService {
    public static final String COLLECTION_NAME = "pipeline_processor_rules";

    private final MongoCollection<RuleDao> collection;

    @Inject
    public MongoDbRuleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, RuleDao.class);
    }

    @Override
    public RuleDao save(RuleDao dao) {
        final RuleDao stored = dao.id() == null ? dao.toBuilder().id(new ObjectId().toHexString()).build() : dao;
        collection.replaceOne(Filters.eq("id", stored.id()), stored, new ReplaceOptions().upsert(true));
        return stored;
    }

    /**
     * The checkMutability flag is ignored in this stub, so every save goes through, unlike the
     * host server's rule service, which checks that the rule's scope allows changes when the flag
     * is true.
     */
    @Override
    public RuleDao save(RuleDao dao, boolean checkMutability) {
        return save(dao);
    }

    @Override
    public RuleDao load(String id) throws NotFoundException {
        final RuleDao found = collection.find(Filters.eq("id", id)).first();
        if (found == null) {
            throw new NotFoundException("No rules with id <" + id + ">");
        }
        return found;
    }

    @Override
    public RuleDao loadByName(String name) throws NotFoundException {
        final RuleDao found = collection.find(Filters.eq("title", name)).first();
        if (found == null) {
            throw new NotFoundException("No rules with title <" + name + ">");
        }
        return found;
    }

    @Override
    public Collection<RuleDao> loadAll() {
        return collection.find().into(new ArrayList<>());
    }

    @Override
    public void delete(String id) {
        collection.deleteOne(Filters.eq("id", id));
    }

    public long count(Bson filter) {
        return collection.countDocuments(filter);
    }

    @Override
    public Collection<RuleDao> loadAllByTitle(String regex) {
        return collection.find(Filters.regex("title", regex)).into(new ArrayList<>());
    }

    @Override
    public Collection<RuleDao> loadAllByScope(String scope) {
        return collection.find(Filters.eq("scope", scope)).into(new ArrayList<>());
    }

    @Override
    public Collection<RuleDao> loadNamed(Collection<String> ruleNames) {
        return collection.find(Filters.in("title", ruleNames)).into(new ArrayList<>());
    }
}
