/*
 * Stores contracts in the "contracts" collection and looks them up by id, by token subject and by
 * date. The constructor creates a unique ascending index on the token subject, so the database
 * rejects a second contract with the same subject. Deleting a contract also removes its
 * remaining-traffic records through RemainingTrafficDbService. Live contracts are found by loading
 * every contract and filtering in memory by start and end date.
 */
package org.zennoren.plugins.license.drawdown.contract;

import com.google.common.base.Preconditions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.zennoren.plugins.license.drawdown.traffic.RemainingTrafficDbService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class ContractDbService {

    public static final String COLLECTION_NAME = "contracts";
    private final MongoUtils<ContractDto> mongoUtils;
    private final MongoCollection<ContractDto> collection;
    private final RemainingTrafficDbService remainingTrafficDbService;

    @Inject
    public ContractDbService(MongoCollections mongoCollections, RemainingTrafficDbService remainingTrafficDbService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ContractDto.class);
        this.collection.createIndex(Indexes.ascending(ContractDto.FIELD_TOKEN_SUBJECT), new IndexOptions().unique(true));
        this.mongoUtils = mongoCollections.utils(collection);
        this.remainingTrafficDbService = remainingTrafficDbService;
    }

    /**
     * Inserts the given contract and returns a copy carrying the id Mongo assigned; the argument
     * is not changed, so callers must keep the returned value for later update or delete.
     */
    public ContractDto save(@NotNull ContractDto contractDto) {
        InsertOneResult insertOneResult = this.collection.insertOne(contractDto);

        return contractDto.toBuilder()
                .id(MongoUtils.insertedIdAsString(insertOneResult))
                .build();
    }

    /**
     * Replaces the whole stored document with the matching id, so the contract must come from
     * save() or get(). The result reports write acknowledgement, not whether a document matched.
     */
    public boolean update(@NotNull ContractDto contractDto) {
        Preconditions.checkNotNull(contractDto.id());
        return this.collection.replaceOne(MongoUtils.idEq(contractDto.id()), contractDto).wasAcknowledged();
    }

    public boolean contractWithTokenSubjectExists(String subject) {
        return this.collection.find(Filters.eq(ContractDto.FIELD_TOKEN_SUBJECT, subject)).first() != null;
    }

    public Optional<ContractDto> get(String id) {
        return mongoUtils.getById(id);
    }

    public List<ContractDto> get() {
        return this.collection.find().into(new ArrayList<>());
    }

    /**
     * Returns the number of contracts removed, 0 or 1; traffic records are deleted only when a
     * contract was actually removed.
     */
    public long delete(String id) {
        DeleteResult result = this.collection.deleteOne(MongoUtils.idEq(id));
        if (result.getDeletedCount() > 0) {
            this.remainingTrafficDbService.deleteByContractId(id);
        }
        return result.getDeletedCount();
    }

    /**
     * Picks the first live contract in the order the collection returns them; no sorting is
     * applied.
     */
    public Optional<ContractDto> getActiveContract(ZonedDateTime now) {
        return getLiveContracts(now).stream().findFirst();
    }

    /**
     * Both bounds are strict, so a contract whose start or end equals now is not live. The stream
     * is closed once the list has been collected.
     */
    public Collection<ContractDto> getLiveContracts(ZonedDateTime now) {
        try (Stream<ContractDto> stream = MongoUtils.stream(this.collection.find())) {
            return stream.filter(c -> c.startDate().isBefore(now))
                    .filter(c -> c.endDate().isAfter(now))
                    .toList();
        }
    }
}
