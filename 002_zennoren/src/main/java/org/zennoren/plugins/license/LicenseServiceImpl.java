/*
 * Stores signed license tokens in a MongoDB collection and rebuilds License objects from them
 * through the JWT parser whenever a lookup returns a License. Saving parses the token first,
 * stores it with the id, subject, expiry and issue date taken from the parsed license, and can
 * post a cluster-wide creation event. Removing a license deletes the document, posts a deletion
 * event and drops throttling state kept under the license id. Contract removal reuses license
 * removal for each license the contract lists.
 */
package org.zennoren.plugins.license;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Ints;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.NotFoundException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;
import org.zennoren.plugins.license.api.DailyLicense;
import org.zennoren.plugins.license.api.License;
import org.zennoren.plugins.license.api.LicenseDrawdown;
import org.zennoren.plugins.license.api.LicenseListEntity;
import org.zennoren.plugins.license.api.LicenseService;
import org.zennoren.plugins.license.api.events.LicenseCreatedEvent;
import org.zennoren.plugins.license.api.events.LicenseDeletedEvent;
import org.zennoren.plugins.license.drawdown.contract.ContractDbService;
import org.zennoren.plugins.license.drawdown.contract.ContractDto;
import org.zennoren.plugins.license.drawdown.threshold.TrafficThresholdService;
import org.zennoren.plugins.license.jwt.JwtLicenseParser;
import org.zennoren.plugins.license.mongo.LicenseDto;
import org.zennoren.plugins.traffic.TrafficEventThrottlingTracker;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Sorts.descending;
import static java.util.Objects.requireNonNull;
import static org.graylog2.shared.utilities.StringUtils.f;

@Singleton
public class LicenseServiceImpl implements LicenseService {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseServiceImpl.class);
    public static final String COLLECTION_NAME = "licenses";

    private final JwtLicenseParser jwtLicenseParser;
    private final EventBus clusterEventBus;
    private final DbQueryCreator dbQueryCreator;

    private final MongoUtils<LicenseDto> mongoUtils;
    private final MongoCollection<LicenseDto> collection;
    private final ContractDbService contractDbService;
    private final TrafficThresholdService trafficThresholdService;
    private final TrafficEventThrottlingTracker trafficEventThrottlingTracker;

    @Inject
    public LicenseServiceImpl(MongoCollections mongoCollections,
                              ClusterEventBus clusterEventBus,
                              JwtLicenseParser jwtLicenseParser,
                              ContractDbService contractDbService,
                              TrafficThresholdService trafficThresholdService,
                              TrafficEventThrottlingTracker trafficEventThrottlingTracker) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, LicenseDto.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.clusterEventBus = requireNonNull(clusterEventBus);
        this.jwtLicenseParser = requireNonNull(jwtLicenseParser);
        this.dbQueryCreator = new DbQueryCreator("id", LicenseListEntity.ATTRIBUTES);
        this.contractDbService = contractDbService;
        this.trafficThresholdService = trafficThresholdService;
        this.trafficEventThrottlingTracker = trafficEventThrottlingTracker;

        // The unique index on the license id field makes a second insert with the same id fail in
        // insertOne; it is created at construction, before any query runs.
        collection.createIndex(Indexes.ascending("id"), new IndexOptions().unique(true));
    }

    @Override
    public Collection<License> getLicenses() {
        final ImmutableList.Builder<License> licenses = ImmutableList.builder();

        // There is no catch here, so one stored token that fails to parse aborts the whole
        // listing; getLicensesBySubject catches the failure instead.
        collection.find().forEach(licenseDto -> licenses.add(jwtLicenseParser.parse(licenseDto)));

        return licenses.build();
    }

    @Override
    public PaginatedList<License> getPaginatedLicenses(String query,
                                                       List<String> filters,
                                                       int page,
                                                       int perPage,
                                                       String sort,
                                                       String order) {

        final Bson dbQuery = dbQueryCreator.createDbQuery(filters, query);
        // Any order other than "desc" in any case, including null, sorts ascending.
        final Bson dbSort = "desc".equalsIgnoreCase(order) ? Sorts.descending(sort) : Sorts.ascending(sort);
        // Counts every match, not just this page, so the PaginatedList can report the full total.
        final long total = this.collection.countDocuments(dbQuery);
        final List<LicenseDto> singlePageOfDtos = new ArrayList<>(perPage);
        // Pages are 1-based: page 3 with perPage 20 skips 40 documents, and page 0 or a negative
        // page skips nothing, like page 1. MongoDB applies skip before limit whatever order they
        // are chained in.
        this.collection.find(dbQuery).sort(dbSort).limit(perPage).skip(perPage * Math.max(0, page - 1)).into(singlePageOfDtos);

        // A total above Integer.MAX_VALUE is clamped to Integer.MAX_VALUE rather than wrapping
        // negative.
        return new PaginatedList<>(singlePageOfDtos.stream().map(jwtLicenseParser::parse).toList(), Ints.saturatedCast(total), page, perPage);
    }

    @Override
    public Optional<License> getLicense(String licenseId) {
        // Matches the license id field stored from the token, not the MongoDB document id;
        // getLicenseByObjectId looks up by the document id.
        LicenseDto licenseDto = collection.find(eq("id", licenseId)).first();
        if (licenseDto != null) {
            return Optional.of(jwtLicenseParser.parse(licenseDto));
        }
        return Optional.empty();
    }

    @Override
    public Optional<License> getLicenseByObjectId(String id) {
        return mongoUtils.getById(id).map(jwtLicenseParser::parse);
    }

    @Override
    public Optional<String> getToken(String licenseId) {
        LicenseDto licenseDto = collection.find(eq("id", licenseId)).first();
        if (licenseDto != null) {
            // Returns the raw stored token without parsing or verifying it.
            return Optional.of(licenseDto.license());
        }
        return Optional.empty();
    }

    @Override
    public Optional<String> getTokenByObjectId(String id) {
        return mongoUtils.getById(id).map(LicenseDto::license);
    }

    @Override
    public void removeLicense(String licenseId) {
        // findOneAndDelete returns the deleted document, so the event can still be built from it;
        // when nothing matched, no event is posted and no throttling state is touched.
        final LicenseDto licenseDto = collection.findOneAndDelete(eq("id", licenseId));
        if (licenseDto != null) {
            final License license = jwtLicenseParser.parse(licenseDto);
            clusterEventBus.post(LicenseDeletedEvent.create(license));
            trafficEventThrottlingTracker.removeBySourceId(licenseId);
        }
    }

    @Override
    public void removeContract(String contractId) {
        final ContractDto contractDto = contractDbService.get(contractId).orElseThrow(() ->
                new NotFoundException(f("No contract id %s found", contractId)));
        // Threshold state and the contract's throttling entry are reset only when the contract
        // lists licenses. Each listed license then goes through removeLicense and posts its own
        // deletion event. The contract record is deleted in either case, and a missing contract
        // throws NotFoundException before anything changes.
        if (!contractDto.licenseIds().isEmpty()) {
            trafficThresholdService.deleteState();
            trafficEventThrottlingTracker.removeBySourceId(contractId);
            contractDto.licenseIds().stream().forEach(this::removeLicense);
        }
        contractDbService.delete(contractId);
    }

    @Override
    public License parseLicense(String in) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(in), "License must not be null or empty.");
        return jwtLicenseParser.parse(in);
    }

    @Override
    public License saveLicense(String in) {
        // Saves a license with no contract and always posts the creation event.
        return saveLicense(in, null, true);
    }

    @Override
    public License saveLicense(String in, String contractId, boolean postCreatedEvent) {
        // A null or empty token fails with IllegalArgumentException before it reaches the parser.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(in), "License must not be null or empty.");
        final License license = jwtLicenseParser.parse(in);
        final LicenseDto licenseDto = LicenseDto.builder()
                .licenseId(license.id())
                .subject(license.subject())
                .expirationDate(license.expirationDate())
                .issuedAt(license.issueDate())
                .license(in)
                .contractId(contractId)
                .build();

        // A duplicate license id throws here, so neither the debug log nor the creation event
        // happens for it.
        final InsertOneResult insertOneResult = collection.insertOne(licenseDto);

        LOG.debug("Saved license {} to database with id {}", licenseDto.id(), insertOneResult.getInsertedId());

        // Callers saving licenses on behalf of a contract can pass false to suppress the event.
        if (postCreatedEvent) {
            clusterEventBus.post(LicenseCreatedEvent.create(license));
        } else {
            LOG.debug("Skipping LicenseCreatedEvent for license {} (contract {})", license.id(), contractId);
        }

        return license;
    }

    /*
     * Returns the subject both without and with a trailing slash, so either form can be matched.
     */
    @Override
    public List<String> validSubjects(URI subject) {
        final String string = subject.toString();
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        if (string.endsWith("/")) {
            builder.add(string.substring(0, string.lastIndexOf("/")));
            builder.add(string);
        } else {
            builder.add(string);
            builder.add(string + "/");
        }
        return builder.build();
    }

    @Override
    @Deprecated
    public Optional<License> getActiveLicense(URI subject) {
        final List<String> subjects = ImmutableList.of(
                validSubjects(subject),
                validSubjects(subject.resolve(".")))
                .stream()
                .flatMap(Collection::stream)
                .toList();

        // The first candidate with any stored document wins, so an exact subject match is
        // preferred over the parent.
        for (String s : subjects) {
            FindIterable<LicenseDto> licenseDtos = collection.find(eq("subject", s))
                    .sort(descending("issued_at"))
                    .limit(1);
            try (MongoCursor<LicenseDto> cursor = licenseDtos.cursor()) {
                // Try the next subject if find() returned no document.
                if (!cursor.hasNext()) {
                    continue;
                }
                // Returns the document with the newest issued_at for that subject.
                return Optional.of(jwtLicenseParser.parse(licenseDtos.first()));
            }
        }
        return Optional.empty();
    }

    @Override
    public ImmutableMultimap<String, License> getLicensesBySubject() {
        final ImmutableMultimap.Builder<String, License> builder = ImmutableMultimap.builder();

        // Daily licenses are keyed by their subject, and drawdown licenses by each feature
        // entitlement name, so one drawdown license can appear under several keys. Licenses of any
        // other type are not added.
        collection.distinct("subject", String.class).forEach(subject -> {
            collection.find(eq("subject", subject)).forEach(dto -> {
                try {
                    final License license = jwtLicenseParser.parse(dto);

                    if (license instanceof DailyLicense) {
                        builder.put(String.valueOf(subject), license);
                    } else if (license instanceof LicenseDrawdown licenseDrawDown) {
                        licenseDrawDown.featureEntitlements().forEach(e -> builder.put(String.valueOf(e.name()), license));
                    }
                } catch (Exception e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.error("Unable to parse license string of license document {}", dto.id(), e);
                    }
                }
            });
        });

        return builder.build();
    }
}
