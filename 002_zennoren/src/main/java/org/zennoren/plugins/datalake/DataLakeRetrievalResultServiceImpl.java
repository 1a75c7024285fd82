/*
 * Keeps DataLakeRetrievalResult records in the Mongo collection data_lake_retrieval_results.
 * Inserts, deletes and lookups by id or stream go straight to the collection and return documents
 * as stored. getRetrievals turns request filters and sort into Bson, then pages through the shared
 * pagination helper with a detail pipeline. That pipeline splits results by storage type, joins
 * streams and, for Athena, credentials to fill stream_title and source_name, then merges them
 * back. A per-stream permission predicate drops results the caller may not see.
 */
package org.zennoren.plugins.datalake;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Facet;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UnwindOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;

@Singleton
public class DataLakeRetrievalResultServiceImpl implements DataLakeRetrievalResultService {
    public static final String COLLECTION_NAME = "data_lake_retrieval_results";
    private final MongoCollection<DataLakeRetrievalResult> mongoCollection;

    private final MongoPaginationHelper<DataLakeRetrievalResult> paginationHelper;
    private final MongoUtils<DataLakeRetrievalResult> mongoUtils;

    @Inject
    public DataLakeRetrievalResultServiceImpl(final MongoCollections mongoCollections) {
        // The collection, the utils and the pagination helper are all bound to the same
        // collection, so every method works on the same documents.
        this.mongoCollection = mongoCollections.collection(COLLECTION_NAME, DataLakeRetrievalResult.class);
        this.mongoUtils = mongoCollections.utils(mongoCollection);
        this.paginationHelper = mongoCollections.paginationHelper(mongoCollection);
    }

    @Override
    public void addRetrievalResult(DataLakeRetrievalResult result) {
        mongoCollection.insertOne(result);
    }

    @Override
    public void removeRetrievalResult(DataLakeRetrievalResult result) {
        // The string id is turned into an ObjectId to match _id. A string that is not 24 hex
        // characters makes the ObjectId constructor throw IllegalArgumentException.
        mongoCollection.deleteOne(new Document("_id", new ObjectId(result.id())));
    }

    @Override
    public Optional<DataLakeRetrievalResult> getRetrievalResult(String id) {
        return mongoUtils.getById(id);
    }

    @Override
    public List<DataLakeRetrievalResult> getRetrievalResultsForStream(String streamId) {
        // This is a plain equality match on stream_id without the detail pipeline, so streamTitle
        // and sourceName come back only if they were stored.
        return mongoCollection.find(new Document(DataLakeRetrievalResult.STREAM_ID, streamId)).into(new ArrayList<>());
    }

    @Override
    public PageListResponse<DataLakeRetrievalResult> getRetrievals(Predicate<String> streamPermissionPredicate, PaginationParameters paginationParams, List<String> filters) {
        // Combines the request's filter expressions and free-text query into one Mongo filter,
        // reading field definitions from ENTITY_ATTRIBUTES.
        final Bson dbQuery = new DbQueryCreator(DataLakeRetrievalResult.STREAM_ID, DataLakeRetrievalResult.ENTITY_ATTRIBUTES).createDbQuery(filters, paginationParams.getQuery());
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(paginationParams.getSortBy());

        // The filter runs first and the detail pipeline enriches the matches before sorting. The
        // predicate is checked on each result's streamId while the page is assembled, so results
        // for streams the caller cannot read are left out.
        final PaginatedList<DataLakeRetrievalResult> retrievals =
                paginationHelper.filter(dbQuery)
                        .pipeline(createDetailPipeline())
                        .sort(dbSort)
                        .perPage(paginationParams.getPerPage())
                        .page(paginationParams.getPage(), retrieval -> streamPermissionPredicate.test(retrieval.streamId()));

        // The paginated list is copied into a plain list for the response body.
        List<DataLakeRetrievalResult> retrievalElements = new ArrayList<>();
        retrievalElements.addAll(retrievals);

        return PageListResponse.create(paginationParams.getQuery(),
                retrievals.pagination(),
                retrievals.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                retrievalElements,
                DataLakeRetrievalResult.ENTITY_ATTRIBUTES,
                DataLakeRetrievalResult.ENTITY_DEFAULTS
        );
    }

    /**
     * Iceberg branch: stream_id is converted with $toObjectId so it can match streams._id. A
     * stream_id that is not a valid ObjectId string makes the aggregation fail.
     * preserveNullAndEmptyArrays keeps results whose stream no longer exists; they then get no
     * stream_title or source_name. The stream title also serves as the source name.
     */
    private static Facet addDetailsForIceberg() {
        final String iceberg = "iceberg";
        final String stream = "stream";
        final String streamTitle = "stream_title";
        final String sourceName = "source_name";
        final String referenceObjId = "referenceObjId";

        return new Facet(iceberg, List.of(
                Aggregates.match(Filters.eq(DataLakeRetrievalResult.TYPE, DataLakeStorageType.ICEBERG)),
                Aggregates.addFields(new Field<>(referenceObjId, new Document("$toObjectId", "$" + DataLakeRetrievalResult.STREAM_ID))),
                Aggregates.lookup("streams", referenceObjId, "_id", stream),
                Aggregates.unwind("$" + stream, new UnwindOptions().preserveNullAndEmptyArrays(true)),

                Aggregates.addFields(
                        new Field<>(streamTitle, "$" + stream + ".title"),
                        new Field<>(sourceName, "$" + stream + ".title") // For Iceberg use stream title as data sink name
                ),

                // Remove unwanted fields from the output
                Aggregates.project(Projections.exclude(stream)),
                Aggregates.project(Projections.exclude(referenceObjId))
        ));
    }

    /**
     * Athena branch: like the Iceberg branch, it joins streams for the title. It also joins
     * athena_credentials on the stream_id string, with no ObjectId conversion, and takes the
     * source name from data_lake_name. If several credentials documents share a stream_id,
     * unwinding emits one copy of the result for each of them.
     */
    private static Facet addDetailsForAthena() {

        final String athena = "athena";
        final String stream = "stream";
        final String streamTitle = "stream_title";
        final String athenaConnection = "athena_connection";
        final String sourceName = "source_name";
        return new Facet(athena, List.of(
                Aggregates.match(Filters.eq(DataLakeRetrievalResult.TYPE, DataLakeStorageType.ATHENA)),
                Aggregates.addFields(new Field<>("referenceObjId", new Document("$toObjectId", "$" + DataLakeRetrievalResult.STREAM_ID))),
                Aggregates.lookup("streams", "referenceObjId", "_id", stream),
                Aggregates.unwind("$" + stream, new UnwindOptions().preserveNullAndEmptyArrays(true)),

                Aggregates.lookup("athena_credentials", "stream_id", "stream_id", athenaConnection),
                Aggregates.unwind("$" + athenaConnection, new UnwindOptions().preserveNullAndEmptyArrays(true)),
                Aggregates.addFields(
                        new Field<>(streamTitle, "$" + stream + ".title"),
                        new Field<>(sourceName, "$" + athenaConnection + ".data_lake_name")
                ),

                Aggregates.project(Projections.exclude(stream, athenaConnection)),
                Aggregates.project(Projections.exclude("referenceObjId"))
        ));
    }

    /**
     * The facet turns the matched documents into a single document holding two arrays. These are
     * concatenated, unwound and promoted back to top level. For example, 3 Iceberg and 2 Athena
     * matches give {iceberg:[3], athena:[2]}, then merged holds 5, which yields 5 result
     * documents. A result whose type is neither ICEBERG nor ATHENA matches no facet and drops out.
     */
    private static List<Bson> createDetailPipeline() {
        return List.of(
                Aggregates.facet(addDetailsForIceberg(), addDetailsForAthena()),
                Aggregates.project(new Document("merged", new Document("$concatArrays", List.of("$" + "iceberg", "$" + "athena")))),
                Aggregates.unwind("$merged"),
                Aggregates.replaceRoot("$merged")
        );
    }
}
