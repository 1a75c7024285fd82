/*
 * Exposes a POST that checks the licence, stores a creating placeholder, runs the strategy's
 * creator synchronously and overwrites the placeholder with the completed result. A GET reads a
 * stored baseline back by its hex id. Both directions go through the injected ObjectMapper, which
 * turns an Aggregation into a Map-backed Document on save and turns the Document back on read, so
 * a stored document holds the same fields as the JSON form plus _id.
 */
package org.zennoren.plugins.outliers.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.rest.PluginRestResource;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.outliers.Outliers;
import org.zennoren.plugins.outliers.aggregation.Aggregation;
import org.zennoren.plugins.outliers.aggregation.AggregationCreatorFactory;
import org.zennoren.plugins.outliers.aggregation.CompletedAggregation;
import org.zennoren.plugins.outliers.aggregation.CreatingAggregation;
import org.zennoren.plugins.outliers.rest.requests.CreateAggregationCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates baselines: the command is run against the search server by its strategy's creator, and
 * the completed aggregation is kept in the baselines collection under a new id. The creators are
 * asked for only once the licence is found valid, as their retrievals need the search server's version.
 */
@RequiresAuthentication
@Tag(name = "Outliers", description = "Baselines for outlier detection")
@Path("outliers/aggregations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AggregationsResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(AggregationsResource.class);
    public static final String COLLECTION_NAME = "outliers_baselines";
    static final String FIELD_ID = "_id";

    private final Provider<AggregationCreatorFactory> aggregationCreatorFactory;
    private final LicenseManager licenseManager;
    private final ObjectMapper objectMapper;
    private final MongoCollection<Document> baselines;

    @Inject
    public AggregationsResource(Provider<AggregationCreatorFactory> aggregationCreatorFactory,
                                LicenseManager licenseManager,
                                ObjectMapper objectMapper,
                                MongoConnection mongoConnection) {
        this.aggregationCreatorFactory = aggregationCreatorFactory;
        this.licenseManager = licenseManager;
        this.objectMapper = objectMapper;
        this.baselines = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    @POST
    @Operation(summary = "Create a baseline")
    public Response create(CreateAggregationCommand command) {
        // A missing body arrives as null and becomes 400 before the licence is checked.
        if (command == null) {
            throw new BadRequestException("Missing aggregation command");
        }
        // The licence is checked before any write, so a refused request leaves no document behind;
        // the refusal is 402 Payment Required.
        if (!licenseManager.hasValidLicense(URI.create(Outliers.ANOMALY_LICENSE_SUBJECT))) {
            throw new ClientErrorException("No valid license for " + Outliers.ANOMALY_LICENSE_SUBJECT, Response.Status.PAYMENT_REQUIRED);
        }
        // The id is made here, before storage, so both saves below target the same document.
        final ObjectId id = new ObjectId();
        final CreatingAggregation creating = CreatingAggregation.create(command);
        save(id, creating);
        // The factory is resolved here, per request; its create(command) yields the creator, whose
        // create does the work in the request thread, so the response waits for the whole
        // retrieval.
        final CompletedAggregation completed = aggregationCreatorFactory.get().create(command).create(creating, command);
        // Replaces the creating placeholder under the same id.
        save(id, completed);
        LOG.debug("Baseline <{}> completed with strategy <{}>", id, command.strategy());
        // The body has the id as a 24-character hex string and the completed aggregation,
        // serialized by the same mapper.
        return Response.ok(Map.of("id", id.toHexString(), "aggregation", completed)).build();
    }

    @GET
    @Path("/{id}")
    @Operation(summary = "Get a baseline")
    public Aggregation get(@PathParam("id") String id) {
        // Malformed ids get 404 like unknown ones, instead of failing in the ObjectId constructor.
        if (!ObjectId.isValid(id)) {
            throw new NotFoundException("No baseline " + id);
        }
        final Document document = baselines.find(Filters.eq(FIELD_ID, new ObjectId(id))).first();
        if (document == null) {
            throw new NotFoundException("No baseline " + id);
        }
        // _id is stripped so that only the aggregation's own fields reach the mapper; the id is
        // not part of the returned value.
        document.remove(FIELD_ID);
        return objectMapper.convertValue(document, Aggregation.class);
    }

    private void save(ObjectId id, Aggregation aggregation) {
        // convertValue turns the aggregation into the Map that Jackson would write as JSON, so the
        // stored keys are the property names Jackson writes.
        final Document document = new Document(objectMapper.convertValue(aggregation, Map.class));
        document.put(FIELD_ID, id);
        // The upsert inserts on the first save and replaces the whole document on later ones; the
        // filter's _id and the document's own _id are the same value.
        baselines.replaceOne(Filters.eq(FIELD_ID, id), document, new com.mongodb.client.model.ReplaceOptions().upsert(true));
    }
}
