/*
 * Manages Sigma rules together with the event definitions that run them: a stored rule keeps the
 * id of its event definition, and create, update, enable, disable, delete and stream-deletion
 * handling keep the two records in step, recreating the definition when the stored id no longer
 * resolves. A write request is validated first, the rule source is parsed, the rule is saved, and
 * then the event definition is created or updated, its id is written back to the rule, and the
 * rule is reread for the response. Bulk actions, imports of stored files and uploads of YAML files
 * or zip archives handle rules one at a time and collect per-rule error messages rather than
 * stopping at the first failure. Lookups pass results through an optional search-filter refetch,
 * and summaries add a query string built from the mapped detection fields and the rule's filters.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.util.Duration;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleEntity;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleUploadConfiguration;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleFilterOptionsSummary;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleZipValidationResponse;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.db.UsedSearchFiltersToQueryStringsMapper;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.scheduler.schedule.CronUtils;
import org.zennoren.security.entities.EntityRegistrar;
import org.zennoren.security.shares.EntityShareRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.entities.source.EntitySourceService;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.streams.StreamService;
import org.graylog2.streams.events.StreamDeletedEvent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * One instance holds no per-request state, so the bulk, import and upload methods keep their
 * counters and error lists in local variables.
 */
@Singleton
public class SigmaRuleService {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleService.class);
    /**
     * File name given to the archive when more than one rule is downloaded.
     */
    private static final String SIGMA_RULES_ZIP_NAME = "sigma-rules.zip";
    /**
     * Compared with an uploaded part's media type to decide whether the part is read as a zip
     * archive.
     */
    private static final MediaType ZIP_MEDIA_TYPE = MediaType.valueOf("application/zip");
    /**
     * Zip entries whose names start with this prefix are skipped in validateZip and upload, so
     * archive metadata folders are not parsed as rules.
     */
    private static final String MACOS_METADATA_DIR = "__MACOSX/";
    // Media types accepted for single uploaded rule files
    private static final List<MediaType> YAML_MEDIA_TYPES = Arrays.asList(
            MediaType.valueOf("application/yaml"),
            MediaType.valueOf("application/yml"),
            MediaType.valueOf("application/x-yaml"),
            MediaType.valueOf("application/x-yml"),
            MediaType.valueOf("text/yaml"));

    private final DBSigmaRuleService dbRuleService;
    private final SigmaRuleParser sigmaRuleParser;
    private final SigmaFieldMapper sigmaFieldMapper;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final GridFSFileService gridFSFileService;
    private final DBNotificationService dbNotificationService;
    private final StreamService streamService;
    private final EntityRegistrar entityRegistrar;
    /**
     * Held as a provider and resolved only when an uploaded rule carries a share request, in
     * createRule.
     */
    private final Provider<EntitySharesService> entitySharesServiceProvider;
    private final EntitySourceService entitySourceService;
    private final SearchFiltersReFetcher searchFiltersRefetcher;
    private final UsedSearchFiltersToQueryStringsMapper usedSearchFiltersToQueryStringsMapper;
    private final SigmaEventDefinitionDtoFactory eventDefinitionDtoFactory;
    /**
     * Upper bound, in milliseconds once converted, for a request's searchWithinMs; checked in
     * validateTimes.
     */
    private final Duration maxSearchInterval;
    /**
     * Lower bound, in milliseconds once converted, for a request's executeEveryMs; checked in
     * validateTimes.
     */
    private final Duration minExecutionInterval;

    /**
     * Registration comes after every field is assigned, because a StreamDeletedEvent delivered to
     * handleStreamDeleted uses the rule service, the event definition services and the factory.
     */
    @Inject
    public SigmaRuleService(ClusterEventBus eventBus,
                            DBSigmaRuleService dbRuleService,
                            SigmaRuleParser sigmaRuleParser,
                            SigmaFieldMapper sigmaFieldMapper,
                            DBEventDefinitionService dbEventDefinitionService,
                            EventDefinitionHandler eventDefinitionHandler,
                            GridFSFileService gridFSFileService,
                            DBNotificationService dbNotificationService,
                            StreamService streamService,
                            SearchFiltersReFetcher searchFiltersRefetcher,
                            UsedSearchFiltersToQueryStringsMapper usedSearchFiltersToQueryStringsMapper,
                            EntityRegistrar entityRegistrar,
                            Provider<EntitySharesService> entitySharesServiceProvider,
                            SigmaEventDefinitionDtoFactory eventDefinitionDtoFactory,
                            EntitySourceService entitySourceService,
                            @Named("sigma_max_search_interval") Duration maxSearchInterval,
                            @Named("sigma_min_execution_interval") Duration minExecutionInterval) {
        this.dbRuleService = dbRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
        this.sigmaFieldMapper = sigmaFieldMapper;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.gridFSFileService = gridFSFileService;
        this.dbNotificationService = dbNotificationService;
        this.streamService = streamService;
        this.entityRegistrar = entityRegistrar;
        this.entitySharesServiceProvider = entitySharesServiceProvider;
        this.searchFiltersRefetcher = searchFiltersRefetcher;
        this.usedSearchFiltersToQueryStringsMapper = usedSearchFiltersToQueryStringsMapper;
        this.eventDefinitionDtoFactory = eventDefinitionDtoFactory;
        this.entitySourceService = entitySourceService;
        this.maxSearchInterval = maxSearchInterval;
        this.minExecutionInterval = minExecutionInterval;
        // Depends on setting this.eventDefinitionDtoFactory
        eventBus.registerClusterEventSubscriber(this);
    }

    /**
     * Creates a rule from a request. Validation runs first and throws BadRequestException with all
     * problems joined, so nothing is parsed or saved for an invalid request. The response is built
     * from the rule as reread after the event definition id has been stored, with notification ids
     * taken from the created event definition.
     */
    public RuleRequestResponse create(RuleRequestResponse request, User user) throws SigmaRuleParsingException {
        // Passing false means the parser does not check optional fields here, whereas update
        // passes true.
        validateRuleRequest(request, false);

        SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        // Blank notification ids are dropped, so a request with ["n1", " "] stores only ["n1"],
        // and the same filtered list feeds the event definition.
        final List<String> notifications = request.notifications().stream()
                .filter(n -> !n.trim().isEmpty())
                .toList();

        SigmaRuleDto.Builder builder = SigmaRuleDto.builder();
        builder
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .eventProcedureId(Strings.emptyToNull(request.eventProcedureId()))
                .notifications(notifications)
                .eventSummaryTemplate(request.eventSummaryTemplate().map(StringUtils::trimToNull).orElse(null));

        final SigmaRuleDto savedRule;
        try {
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", rule.title(), rule.id());
        } catch (MongoException e) {
            // A duplicate-key error from the database is turned into DuplicateRuleException
            // carrying the parsed rule's title and id; any other database error is rethrown
            // unchanged.
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(rule.title(), rule.id(), e);
            } else {
                throw e;
            }
        }

        // Registration happens only after a successful save, so it uses the id the database
        // assigned.
        entityRegistrar.registerNewEntity(savedRule.id(), user, SigmaGRNTypes.SIGMA_RULE);

        // The event definition is created without a schedule, because the last argument to
        // createEventDefinition is false; it is scheduled later by enable.
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, ImmutableSet.copyOf(notifications)), user, false);

        return setEventDefinitionForSigmaRule(savedRule, eventDefinitionDto);
    }


    /**
     * Creates a rule from a content-pack entity. Values held as references are resolved against
     * the given parameters, streams and notifications arrive already resolved, and no user is
     * involved, so no entity registration takes place and the event definition is created with an
     * empty user.
     */
    public SigmaRuleDto createEntity(SigmaRuleEntity sigmaRuleEntity,
                                                  Set<Stream> streams,
                                                  Map<String, ValueReference> parameters,
                                                  ImmutableList<EventNotificationHandler.Config> notificationList,
                                                  List<UsedSearchFilter> filterList,
                                                  String eventProcedureId)

            throws SigmaRuleParsingException {
        SigmaRule parsedRule = sigmaRuleParser.parse(new ByteArrayInputStream(sigmaRuleEntity.ruleSource().asString().getBytes(StandardCharsets.UTF_8)));
        ValueReference remediationSteps = sigmaRuleEntity.remediationSteps();
        final boolean useCronScheduling = sigmaRuleEntity.useCronScheduling().asBoolean(parameters);
        // Only read when cron scheduling is on; both cron fields are stored as null when it is
        // off.
        final String cronTimezone = sigmaRuleEntity.cronTimezone().isPresent() ?
                sigmaRuleEntity.cronTimezone().get().asString() : null;

        final SigmaRuleDto ruleDto = SigmaRuleDto.builder()
                .scope(Objects.requireNonNull(sigmaRuleEntity.scope()).asString())
                .parsedRule(parsedRule)
                .ruleSource(sigmaRuleEntity.ruleSource().asString())
                .remediationSteps(remediationSteps != null ? remediationSteps.asString() : null)
                .streams(streams.stream().map(Stream::getId).collect(Collectors.toSet()))
                .streamCategories(sigmaRuleEntity.streamCategories().stream().map(ValueReference::asString).collect(Collectors.toSet()))
                .searchWithinMs(sigmaRuleEntity.searchWithinMs().asLong(parameters))
                .executeEveryMs(sigmaRuleEntity.executeEveryMs().asLong(parameters))
                .useCronScheduling(useCronScheduling)
                .cronExpression(useCronScheduling ? sigmaRuleEntity.cronExpression().orElse(ValueReference.of("")).asString() : null)
                .cronTimezone(useCronScheduling ? cronTimezone : null)
                .filters(filterList)
                .notifications(notificationList.stream().map(EventNotificationHandler.Config::notificationId).toList())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .eventSummaryTemplate(sigmaRuleEntity.eventSummaryTemplate().map(template -> template.asString(parameters)).orElse(null))
                .eventProcedureId(eventProcedureId)
                .build();

        final SigmaRuleDto savedRule;
        try {
            savedRule = dbRuleService.save(ruleDto);
            LOG.debug("Sigma rule [{}/{}] saved successfully.", ruleDto.title(), ruleDto.id());
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(ruleDto.title(), ruleDto.id(), e);
            } else {
                throw e;
            }
        }

        // Created without a schedule, the same as in create.
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, notificationList), null, false);

        dbRuleService.setEventDefinitionId(savedRule.id(), eventDefinitionDto.id());
        // The rule is reread so the returned copy holds the event definition id just written.
        return dbRuleService.get(savedRule.id())
                .orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));
    }

    /**
     * Public updates check mutability by default; the four-argument form lets callers skip that
     * check.
     */
    public RuleRequestResponse update(String id, RuleRequestResponse request, User user) throws SigmaRuleParsingException {
        return update(id, request, user, true);
    }

    /**
     * Updates an existing rule. get throws a 404 NotFoundException for an unknown id before
     * anything is parsed, and the builder starts from the stored rule, so fields the request does
     * not carry, such as id, creation time, enabled state and event definition id, are kept.
     */
    public RuleRequestResponse update(String id, RuleRequestResponse request, User user, boolean checkMutability) throws SigmaRuleParsingException {
        // Unlike create, optional fields are validated here.
        validateRuleRequest(request, true);

        final SigmaRuleDto sigmaRuleDto = get(id);
        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        final List<String> notifications = request.notifications().stream()
                .filter(n -> !n.trim().isEmpty())
                .toList();

        final SigmaRuleDto.Builder builder = sigmaRuleDto.toBuilder()
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .eventProcedureId(Strings.emptyToNull(request.eventProcedureId()))
                .notifications(notifications)
                .eventSummaryTemplate(request.eventSummaryTemplate().orElse(null));

        final SigmaRuleDto savedRule;

        try {
            // checkMutability is passed to the store so the same flag governs both the rule save
            // and the event definition update.
            savedRule = dbRuleService.save(builder.build(), checkMutability);
            LOG.debug("Sigma rule [{}/{}] saved successfully.", savedRule.title(), savedRule.id());
        } catch (MongoException e) {
            if (MongoUtils.isDuplicateKeyError(e)) {
                throw new DuplicateRuleException(rule.title(), rule.id(), e);
            }
            // propagate other errors
            throw e;
        }

        return updateEventDefinition(user, savedRule, ImmutableSet.copyOf(notifications), checkMutability);
    }

    /**
     * Convenience form that checks mutability.
     */
    public RuleRequestResponse updateEventDefinition(User user, SigmaRuleDto savedRule, ImmutableSet<String> notifications) {
        return updateEventDefinition(user, savedRule, notifications, true);
    }
    /**
     * Brings the rule's event definition in line with the saved rule. If the stored id resolves,
     * the existing definition is rebuilt from the rule and updated, scheduled or not according to
     * the rule's enabled flag; otherwise a new definition is created, scheduled only when the rule
     * is enabled, and its id is then written back by setEventDefinitionForSigmaRule.
     */
    public RuleRequestResponse updateEventDefinition(User user, SigmaRuleDto savedRule, ImmutableSet<String> notifications, boolean checkMutability) {
        final var existingEventDefinition = dbEventDefinitionService.get(savedRule.eventDefinitionId());
        final EventDefinitionDto resolvedEventDefinition;
        if (existingEventDefinition.isPresent()) {
            resolvedEventDefinition = eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(savedRule, existingEventDefinition.get(), notifications, false), savedRule.enabled(), checkMutability);
            LOG.debug("Updated event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), savedRule.title(), savedRule.id());
        } else {
            LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...", savedRule.title(), savedRule.id());
            resolvedEventDefinition = createEventDefinition(eventDefinitionDtoFactory.create(savedRule, notifications), user, savedRule.enabled());
        }

        return setEventDefinitionForSigmaRule(savedRule, resolvedEventDefinition);
    }

    /**
     * Receives StreamDeletedEvent from the cluster event bus registered in the constructor.
     */
    @Subscribe
    public void handleStreamDeleted(StreamDeletedEvent streamDeletedEvent) {
        // Affected rules are loaded before the stream is removed from the store, because
        // afterwards no rule would match the stream id.
        List<SigmaRuleDto> rulesWithStream = dbRuleService.getWithStream(streamDeletedEvent.streamId());

        if (rulesWithStream.isEmpty()) {
            return;
        }

        // One store call strips the stream from every stored rule; the copies loaded above still
        // list it, so they are corrected in memory next.
        dbRuleService.removeStreamFromAll(streamDeletedEvent.streamId());

        List<SigmaRuleDto> updatedRules = rulesWithStream.stream().map(r -> removeStream(r, streamDeletedEvent.streamId())).toList();

        // Each rule's event definition is rebuilt from the corrected copy; rules whose event
        // definition cannot be found are skipped without a log entry.
        updatedRules.forEach(rule -> {
            var existingEventDefinition = dbEventDefinitionService.get(rule.eventDefinitionId());
            if (existingEventDefinition.isPresent()) {
                eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(rule, existingEventDefinition.get(), Set.of(), true), rule.enabled());
                LOG.debug("Removed deleted Stream from event definition [{}] for Sigma rule [{}/{}].", existingEventDefinition.get().id(), rule.title(), rule.id());
            }
        });
    }

    /**
     * Returns a copy of the rule without the given stream. The stream set is copied first because
     * the rule's own set may not be modifiable; an absent id leaves the set unchanged.
     */
    private SigmaRuleDto removeStream(SigmaRuleDto rule, String streamId) {
        Set<String> streams = new HashSet<>(rule.streams());
        streams.remove(streamId);
        return rule.toBuilder().streams(streams).build();
    }

    /**
     * Stores the event definition id on the rule, then rereads the rule so the response reflects
     * what was saved; a rule that vanished in between ends in RuntimeException.
     */
    private RuleRequestResponse setEventDefinitionForSigmaRule(SigmaRuleDto ruleDto, EventDefinitionDto eventDefinitionDto) {
        dbRuleService.setEventDefinitionId(ruleDto.id(), eventDefinitionDto.id());

        final SigmaRuleDto savedRule = dbRuleService.get(ruleDto.id())
                .orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));

        return buildRequestResponseObject(savedRule, getNotificationIds(eventDefinitionDto));
    }

    /**
     * The store returns a stream that has to be closed, hence the try-with-resources; the ids are
     * collected before it closes.
     */
    public List<String> getRuleIdsByEventDefinitionId(String eventDefinitionId) {
        try (final java.util.stream.Stream<SigmaRuleDto> stream = dbRuleService.getByEventDefinitionId(eventDefinitionId)) {
            return stream.map(SigmaRuleDto::id).toList();
        }
    }

    /**
     * Null or empty stream lists give an empty set; otherwise blank ids are dropped and duplicates
     * collapse, so ["a", " ", "a"] becomes {"a"}.
     */
    private static Set<String> getStreams(RuleRequestResponse request) {
        return (CollectionUtils.isEmpty(request.streams()))
                ? Collections.emptySet()
                : request.streams().stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Same handling as getStreams, applied to stream categories.
     */
    private static Set<String> getStreamCategories(RuleRequestResponse request) {
        return (CollectionUtils.isEmpty(request.streamCategories()))
                ? Collections.emptySet()
                : request.streamCategories().stream().filter(s -> !s.trim().isEmpty()).collect(Collectors.toSet());
    }

    /**
     * A rule whose event definition cannot be found reports no notifications rather than failing.
     */
    public Set<String> getNotificationIdsForRule(SigmaRuleDto ruleDto) {
        final Optional<EventDefinitionDto> eventDefinition = dbEventDefinitionService.get(ruleDto.eventDefinitionId());
        return eventDefinition.isPresent() ? getNotificationIds(eventDefinition.get()) : Set.of();
    }

    private static Set<String> getNotificationIds(EventDefinitionDto eventDefinitionDto) {
        return eventDefinitionDto.notifications().stream().map(EventNotificationHandler.Config::notificationId).collect(Collectors.toSet());
    }

    /**
     * Enables a rule and schedules its event definition. An already enabled rule is returned
     * unchanged with a warning. If the event definition is missing it is first recreated without a
     * schedule and with no notifications, and its id is stored, so scheduling below always has a
     * definition to act on.
     */
    public SigmaRuleDto enable(String id, User user) {
        final SigmaRuleDto sigmaRuleDto = find(id);

        if (sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already enabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }

        SigmaRuleDto savedRule;
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma event [{}/{}] is missing an event definition. Fixing...", sigmaRuleDto.title(), sigmaRuleDto.id());

            final EventDefinitionDto unsavedEventDefinition = eventDefinitionDtoFactory.create(sigmaRuleDto, Set.of());

            final EventDefinitionDto eventDefinitionDto = createEventDefinition(unsavedEventDefinition, user, false);
            dbRuleService.setEventDefinitionId(id, eventDefinitionDto.id());
            savedRule = dbRuleService.get(id).orElseThrow(() -> new RuntimeException("An unexpected error occurred when attempting to find Sigma rule"));
        } else {
            savedRule = sigmaRuleDto;
        }

        // Scheduling happens before the enabled flag is saved; if scheduling throws, the rule
        // stays disabled in the store.
        eventDefinitionHandler.schedule(savedRule.eventDefinitionId());
        final SigmaRuleDto updatedRule = savedRule.toBuilder().updatedAt(DateTime.now(DateTimeZone.UTC)).enabled(true).build();
        return dbRuleService.save(updatedRule);
    }

    /**
     * Disables a rule. An already disabled rule is returned unchanged; a missing event definition
     * only produces a warning, and the rule is still saved as disabled.
     */
    public SigmaRuleDto disable(String id) {
        final SigmaRuleDto sigmaRuleDto = find(id);

        if (!sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already disabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }

        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            eventDefinitionHandler.unschedule(sigmaRuleDto.eventDefinitionId());
        }

        final SigmaRuleDto.Builder updatedBuilder = sigmaRuleDto.toBuilder().updatedAt(DateTime.now(DateTimeZone.UTC)).enabled(false);
        return dbRuleService.save(updatedBuilder.build());
    }

    /**
     * Chooses between a scheduled and an unscheduled create; a null user becomes an empty
     * Optional.
     */
    private EventDefinitionDto createEventDefinition(EventDefinitionDto unsavedEventDefinition, User user, boolean enabled) {
        final EventDefinitionDto eventDefinitionDto;
        if (enabled) {
            eventDefinitionDto = eventDefinitionHandler.create(unsavedEventDefinition, Optional.ofNullable(user));
        } else {
            eventDefinitionDto = eventDefinitionHandler.createWithoutSchedule(unsavedEventDefinition, Optional.ofNullable(user));
        }

        LOG.debug("Created event definition [{}] for Sigma rule.", eventDefinitionDto.id());

        return eventDefinitionDto;
    }

    /**
     * The returned stream is backed by the store and must be closed by the caller, as the
     * annotation demands.
     */
    @MustBeClosed
    public java.util.stream.Stream<SigmaRuleDto> streamAll() {
        return dbRuleService.streamAll();
    }

    /**
     * Fetches one page of rules matching the query and predicate, then turns each into a summary
     * with refetched filters, notification ids and a generated query. The page keeps the store's
     * total count, and the grand total falls back to 0 when the store gives none.
     */
    public PaginatedResponse<SigmaRuleSummary> findPaginated(String query,
                                                             DateTimeZone queryTimeZone,
                                                             int page, int perPage,
                                                             SortOrder order, String sort,
                                                             Predicate<SigmaRuleDto> filter) {
        final PaginatedList<SigmaRuleDto> paginatedList = dbRuleService.allFiltered(query, queryTimeZone, page, perPage, order.toBsonSort(sort), filter);

        final List<SigmaRuleSummary> listItems = paginatedList.stream()
                .map(this::getSigmaRuleWithRefetchedFilters)
                .map(this::buildRuleSummary)
                .toList();

        final var paginatedListItems = new PaginatedList<>(listItems, paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));

        return PaginatedResponse.create("sigma_rules", paginatedListItems);
    }

    /**
     * Builds the summary shown in lists and single lookups. When query creation fails the error is
     * logged and the summary is still returned, only without a query set.
     */
    private SigmaRuleSummary buildRuleSummary(SigmaRuleDto dto) {
        SigmaRuleSummary.Builder itemBuilder = SigmaRuleSummary.fromDto(dto);
        itemBuilder.notifications(getNotificationIdsForRule(dto));
        try {
            // Only detection rules are translated into a query; any other rule gets an empty one
            if (dto.parsedRule() instanceof SigmaDetectionRule detectionRule) {
                final String mappedQuery = sigmaFieldMapper.getQueryStringWithMappedFields(detectionRule);
                final Set<String> filterQueries = usedSearchFiltersToQueryStringsMapper.map(dto.filters());

                itemBuilder.query(appendFiltersToQuery(mappedQuery, filterQueries));
            } else {
                itemBuilder.query("");
            }
        } catch (SigmaQueryCreationException e) {
            LOG.error("Error creating query for Sigma rule [{}]", dto.title(), e);
        }
        return itemBuilder.build();
    }

    /**
     * Combines the rule's query with its filter queries. Blank filters are dropped and each
     * remaining one is wrapped in parentheses and joined with AND. Example: base "a:1" with
     * filters {"b:2", " "} gives "(a:1) AND (b:2)"; a blank base with {"b:2"} gives "(b:2)"; no
     * usable filters return the base unchanged. Filter order follows the set's iteration order.
     */
    private String appendFiltersToQuery(String baseQuery, Set<String> filterQueries) {
        if (filterQueries == null || filterQueries.isEmpty()) {
            return baseQuery;
        }

        String combinedFilters = filterQueries.stream()
                .filter(StringUtils::isNotBlank)
                .map(filter -> "(" + filter + ")")
                .collect(Collectors.joining(" AND "));

        if (combinedFilters.isEmpty()) {
            return baseQuery;
        }

        if (StringUtils.isBlank(baseQuery)) {
            return combinedFilters;
        }

        return "(" + baseQuery + ") AND " + combinedFilters;
    }

    /**
     * Deletes a rule. get runs first so an unknown id fails with 404 before anything is
     * unregistered or removed. The event definition id is read from the copy loaded beforehand,
     * since the rule record is gone once the store delete runs.
     */
    public void delete(String id) {
        final SigmaRuleDto sigmaRuleDto = get(id);
        entityRegistrar.unregisterEntity(id, SigmaGRNTypes.SIGMA_RULE);
        dbRuleService.delete(id);

        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to delete.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            eventDefinitionHandler.delete(sigmaRuleDto.eventDefinitionId());
        }
    }

    /**
     * Applies one action to each id in turn. A failure for one id, including an unknown id, is
     * logged and recorded as a message, and the remaining ids are still processed; an empty list
     * means every id succeeded.
     */
    public List<String> performBulkAction(BulkAction action, List<String> ids, User user) {
        final List<String> errors = new ArrayList<>();

        ids.forEach(id -> {
            try {
                switch (action) {
                    case ENABLE -> enable(id, user);
                    case DISABLE -> disable(id);
                    case DELETE -> delete(id);
                }
            } catch (Exception e) {
                final String error = f("An error occurred attempting to %s sigma rule [%s]: %s", action.toString().toLowerCase(Locale.ROOT), id, ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });
        return errors;
    }

    /**
     * Adds the requested notifications to the event definitions of several rules. Notification ids
     * are validated once up front, and the whole request is rejected with BadRequestException if
     * any is unknown.
     */
    public BulkConfigUpdateResponse performBulkConfigUpdate(BulkConfigUpdateRequest request, User user) {
        validateConfigUpdateRequest(request);

        final List<String> errors = new ArrayList<>();
        final AtomicInteger successCount = new AtomicInteger();

        // Rules are looked up in the stream's map step, outside the try block, so an unknown id
        // throws out of the method instead of becoming an entry in the error list.
        request.ids().stream().map(this::get).forEach(dto -> {
            try {
                final var existingEventDefinition = dbEventDefinitionService.get(dto.eventDefinitionId());
                final EventDefinitionDto resolvedEventDefinition;
                if (existingEventDefinition.isPresent()) {
                    // Existing definitions are rebuilt from the rule with the requested
                    // notifications; a missing definition is recreated with them, scheduled only
                    // when the rule is enabled.
                    resolvedEventDefinition = eventDefinitionHandler.update(eventDefinitionDtoFactory.createFromExisting(dto, existingEventDefinition.get(), request.notifications(), true), dto.enabled());
                    LOG.debug("Added notifications to event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), dto.title(), dto.id());
                } else {
                    LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...", dto.title(), dto.id());
                    resolvedEventDefinition = createEventDefinition(eventDefinitionDtoFactory.create(dto, request.notifications()), user, dto.enabled());
                }

                setEventDefinitionForSigmaRule(dto, resolvedEventDefinition);
                // The rule is then saved once more with the resolved event definition id and a new
                // update time; this save uses the copy loaded at the start.
                dbRuleService.save(dto.toBuilder().eventDefinitionId(resolvedEventDefinition.id()).updatedAt(DateTime.now(DateTimeZone.UTC)).build());

                successCount.incrementAndGet();
            } catch (Exception e) {
                final String error = f("An error occurred attempting to add notifications for sigma rule [%s]: %s", dto.title(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });

        LOG.debug("Finished adding notifications to Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        return BulkConfigUpdateResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Same as find: throws a 404 NotFoundException for an unknown id and applies the filter
     * refetch.
     */
    public SigmaRuleDto get(String id) {
        return find(id);
    }

    public SigmaRuleSummary getRule(String id) {
        return buildRuleSummary(find(id));
    }

    /**
     * Copies the stored rule's settings into the API shape; notifications come from the caller
     * because the rule alone is not used as their source here.
     */
    private static RuleRequestResponse buildRequestResponseObject(SigmaRuleDto ruleDto, Set<String> notifications) {
        return RuleRequestResponse.builder()
                .id(ruleDto.id())
                .remediationSteps(ruleDto.remediationSteps())
                .streams(ruleDto.streams())
                .streamCategories(ruleDto.streamCategories())
                .notifications(notifications)
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .ruleSource(ruleDto.ruleSource())
                .filters(ruleDto.filters())
                .eventProcedureId(ruleDto.eventProcedureId())
                .eventSummaryTemplate(ruleDto.eventSummaryTemplate())
                .build();
    }

    /**
     * Gathers parser errors, time bounds, notification and stream existence checks and, only with
     * cron scheduling on, the cron check, then throws once with all messages joined by ", ".
     * Example: an unknown notification and a bad stream give "Sigma rule validation failed:
     * Notification with ID [x] does not exist., Stream with ID [y] does not exist."
     */
    private void validateRuleRequest(RuleRequestResponse request, boolean validateOptionalFields) throws BadRequestException {
        final List<String> errors = new ArrayList<>(sigmaRuleParser.validate(request.ruleSource(), validateOptionalFields).errors());
        errors.addAll(validateTimes(request));
        errors.addAll(validateNotifications(request.notifications()));
        errors.addAll(validateStreams(request.streams()));

        if (request.useCronScheduling()) {
            final String cronValidationError = validateCronExpression(request.cronExpression());
            if (cronValidationError != null) {
                errors.add(cronValidationError);
            }
        }

        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    private void validateConfigUpdateRequest(BulkConfigUpdateRequest request) {
        final List<String> errors = new ArrayList<>(validateNotifications(request.notifications()));

        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * Validates rule source alone, including optional fields, without storing anything.
     */
    public SigmaRuleValidationResponse validate(String source) {
        return sigmaRuleParser.validate(source, true);
    }

    /**
     * Validates every rule file in an uploaded zip without storing anything. Directories and
     * metadata folder entries are skipped; each other entry yields one result with its name,
     * parser errors and temporal flag. Failing to read the archive turns into BadRequestException.
     */
    public SigmaRuleZipValidationResponse validateZip(FormDataBodyPart file) {
        final var zipValidation = SigmaRuleZipValidationResponse.builder();

        final List<SigmaRuleZipValidationResponse.FileValidation> fileValidations = new ArrayList<>();
        try (ZipInputStream zipStream = new ZipInputStream(file.getEntityAs(InputStream.class))) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                    // Reading from the zip stream stops at the end of the current entry, so each
                    // call gets exactly one file's content, decoded with the platform default
                    // charset.
                    final SigmaRuleValidationResponse validation = sigmaRuleParser.validate(IOUtils.toString(zipStream, Charset.defaultCharset()), true);
                    fileValidations.add(SigmaRuleZipValidationResponse.FileValidation.builder()
                            .fileName(entry.getName())
                            .errors(validation.errors())
                            .isTemporal(validation.isTemporal())
                            .build());
                }
            }
        } catch (IOException e) {
            throw new BadRequestException(f("Failed to open zip file: %s", ExceptionUtils.formatMessageCause(e)), e);
        }

        return zipValidation.results(fileValidations).build();
    }

    /**
     * Each bound is checked on its own, so one value can produce two messages. Example: with a
     * minimum execution interval of one minute, executeEveryMs of 0 fails both the positive check
     * and the minimum check; searchWithinMs must lie in 1 up to the maximum interval in
     * milliseconds.
     */
    private List<String> validateTimes(RuleRequestResponse request) {
        final List<String> errors = new ArrayList<>();
        // search within the last
        if (request.searchWithinMs() <= 0) {
            errors.add(f("The supplied 'Search within the last' time [%d]ms cannot be 0 or negative.", request.searchWithinMs()));
        }
        if (request.searchWithinMs() > maxSearchInterval.toMilliseconds()) {
            errors.add(f("'Search within the last' time cannot be greater than max search interval %s.", maxSearchInterval.toString()));
        }
        // execute every
        if (request.executeEveryMs() <= 0) {
            errors.add(f("The supplied 'Execute every' time [%d]ms cannot be 0 or negative.", request.executeEveryMs()));
        }
        if (request.executeEveryMs() < minExecutionInterval.toMilliseconds()) {
            errors.add(f("'Execute every' time cannot be less than minimum execution interval of %s.", minExecutionInterval.toString()));
        }
        return errors;
    }

    /**
     * Blank ids are ignored; each remaining id that the notification store cannot find gives one
     * message.
     */
    private List<String> validateNotifications(Collection<String> notificationsIds) {
        return notificationsIds.stream()
                .filter(n -> !n.trim().isEmpty())
                .filter(n -> dbNotificationService.get(n).isEmpty())
                .map(n -> f("Notification with ID [%s] does not exist.", n))
                .toList();
    }

    /**
     * Existence is checked by loading each stream and catching the store's NotFoundException;
     * blank ids are skipped and each missing id adds one message.
     */
    private List<String> validateStreams(Collection<String> streamIds) {
        final List<String> errors = new ArrayList<>();
        streamIds.forEach(s -> {
            try {
                if (!s.trim().isEmpty()) {
                    streamService.load(s);
                }
            } catch (NotFoundException e) {
                errors.add(f("Stream with ID [%s] does not exist.", s));
            }
        });
        return errors;
    }

    /**
     * Returns null for a valid expression, otherwise the validator's message, so the caller can
     * add it to the error list.
     */
    private String validateCronExpression(String expression) {
        try {
            CronUtils.validateExpression(expression);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Unlike get, returns an empty Optional for an unknown id and skips the filter refetch.
     */
    public Optional<SigmaRuleDto> getAsOptional(String id) {
        return dbRuleService.get(id);
    }

    /**
     * Throws the REST NotFoundException so callers surface a 404, and returns the rule with
     * filters refetched when refetching is on.
     */
    private SigmaRuleDto find(String id) {
        final Optional<SigmaRuleDto> sigmaRuleDtoOptional = dbRuleService.get(id);
        if (sigmaRuleDtoOptional.isEmpty()) {
            throw new jakarta.ws.rs.NotFoundException("Could not find Sigma rule " + id);
        }

        return getSigmaRuleWithRefetchedFilters(sigmaRuleDtoOptional.get());
    }

    /**
     * Imports rules whose sources are stored as files keyed by the import entry's id. The rules
     * are created one by one through create, with the given share request applied after each
     * success; failures are logged and collected, and the counts plus messages are returned.
     */
    public RuleImportResponse importRules(EntitySharesService entitySharesService, Optional<EntityShareRequest> shareRequest, RuleImportRequest request, User user) {
        LOG.info("Beginning to import [{}] sigma rules.", request.rules().size());
        final List<String> errors = new ArrayList<>();
        final AtomicInteger successCount = new AtomicInteger();
        // One buffer is reused for every rule to hold the loaded file content.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        request.rules().forEach(rule -> {
            // The file load runs outside the try block, so a failure there is not turned into a
            // per-rule error.
            gridFSFileService.loadFileStream(rule.id(), outputStream);
            try {
                final RuleRequestResponse created = create(RuleRequestResponse.builder()
                        .remediationSteps(rule.remediationSteps())
                        .streams(rule.streams())
                        .streamCategories(rule.streamCategories())
                        .notifications(rule.notifications())
                        .searchWithinMs((rule.searchWithinMs()))
                        .executeEveryMs(rule.executeEveryMs())
                        .useCronScheduling(rule.useCronScheduling())
                        .cronExpression(rule.cronExpression())
                        .cronTimezone(rule.cronTimezone())
                        .ruleSource(outputStream.toString(StandardCharsets.UTF_8))
                        .filters(rule.filters())
                        .eventProcedureId(rule.eventProcedureId())
                        .eventSummaryTemplate(rule.eventSummaryTemplate().orElse(null))
                        .build(), user);
                shareRequest.ifPresent(theShareRequest -> entitySharesService.updateEntityShares(SigmaGRNTypes.SIGMA_RULE, created.id(), theShareRequest, user));
                successCount.incrementAndGet();
            } catch (Exception e) {
                final String error = f("Failed to create Sigma rule [%s]: [%s]", rule.id(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            } finally {
                // Clearing the buffer in finally keeps one rule's source from being prefixed to
                // the next rule's, whether or not creation succeeded.
                outputStream.reset();
            }
        });

        LOG.info("Finished importing Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        return RuleImportResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Returns null when none of the ids match, the raw YAML source for a single rule, and a zip of
     * all rules otherwise. Writing happens lazily when the response body is streamed.
     */
    public FileResponse downloadRules(Set<String> ruleIds) {
        final List<SigmaRuleDto> ruleList;
        // The rules are collected while the store stream is open, because the output lambdas run
        // after this method returns.
        try (java.util.stream.Stream<SigmaRuleDto> sigmaRuleDtoStream = dbRuleService.streamByIds(ruleIds)) {
            ruleList = sigmaRuleDtoStream.toList();
        }

        if (ruleList.isEmpty()) {
            return null;
        } else if (ruleList.size() == 1) {
            final var rule = ruleList.get(0);
            final var fileName = prepareRuleFileName(rule.title());
            final var output = (StreamingOutput) os ->
                    os.write(rule.ruleSource().getBytes(StandardCharsets.UTF_8));
            return new FileResponse(fileName, output);
        } else {
            final var output = (StreamingOutput) os -> {
                final var out = new ZipOutputStream(os);
                ruleList.forEach(r -> {
                    // Entry names come from titles, so two titles that reduce to the same name
                    // make putNextEntry throw a ZipException, which is an IOException; that rule
                    // is logged and skipped.
                    ZipEntry e = new ZipEntry(prepareRuleFileName(r.title()));
                    try {
                        out.putNextEntry(e);
                        byte[] data = r.ruleSource().getBytes(StandardCharsets.UTF_8);
                        out.write(data, 0, data.length);
                        out.closeEntry();
                    } catch (IOException ex) {
                        LOG.error("Failed to add rule [{}] to the zip file. Skipping...", r.title());
                    }
                });
                // Closing the zip stream writes the archive's central directory, without which the
                // download would not open as a zip.
                out.close();
            };
            return new FileResponse(SIGMA_RULES_ZIP_NAME, output);
        }
    }

    /**
     * Removes every run of non-word characters and adds ".yml"; for example "Suspicious Login -
     * Admin!" becomes "SuspiciousLoginAdmin.yml", and an all-symbol title becomes ".yml".
     */
    private static String prepareRuleFileName(String title) {
        return title.replaceAll("\\W+", "").concat(".yml");
    }

    /**
     * Creates rules from uploaded parts, each paired with a configuration keyed by the part's file
     * name. A zip part yields one rule per file entry, a YAML part yields one rule, and other
     * media types are reported as errors; every rule uses the settings and share request of its
     * part's configuration.
     */
    public RuleImportResponse upload(Map<String, RuleUploadConfiguration> fileConfigMap,
                                     List<FormDataBodyPart> files, User user) {
        int ruleSize = fileConfigMap.size();

        LOG.debug("Beginning to upload [{}] sigma rules.", ruleSize);

        // A count mismatch is only logged; processing continues and parts without a matching
        // configuration are reported one by one below.
        if (ruleSize != files.size()) {
            LOG.error("Did not receive equal number of body.rules [{}] and file objects [{}]. One of each must be provided.",
                    ruleSize, files.size());
        }

        final List<String> errors = new ArrayList<>();
        int successCount = 0;

        for (FormDataBodyPart filePart : files) {
            final String fileName = filePart.getContentDisposition().getFileName();

            // Look up the upload configuration by the file's name
            final var config = fileConfigMap.get(fileName);

            if (config == null) {
                final String error = f("Did not receive a configuration for file [%s].", fileName);
                errors.add(error);
                continue;
            }

            final var shareRequest = Optional.ofNullable(config.shareRequest());

            // MediaType equality compares type, subtype and parameters, so a zip part sent with
            // extra parameters falls through to the later branches.
            if (filePart.getMediaType().equals(ZIP_MEDIA_TYPE)) {
                LOG.debug("Processing zip file [{}]...", fileName);
                try (ZipInputStream zipStream = new ZipInputStream(filePart.getEntityAs(InputStream.class))) {
                    ZipEntry entry;
                    while ((entry = zipStream.getNextEntry()) != null) {
                        if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                            LOG.debug("Processing zip file entry [{}]...", entry.getName());
                            successCount = createRule(shareRequest, entry.getName(), config, zipStream, successCount, user, errors);
                        }
                    }
                } catch (IOException e) {
                    String error = f("Failed to open zip file [%s]: %s", fileName, ExceptionUtils.formatMessageCause(e));
                    errors.add(error);
                    LOG.error(error, e);
                }
            } else if (YAML_MEDIA_TYPES.contains(filePart.getMediaType())) {
                successCount = createRule(shareRequest, fileName, config, filePart.getEntityAs(InputStream.class), successCount, user, errors);
            } else {
                final String error = f("File [%s] had an unsupported media type: %s.", fileName, filePart.getMediaType());
                errors.add(error);
                LOG.error(error);
            }
        }

        LOG.debug("Finished uploading Sigma rules. Successes [{}] Failures [{}].", successCount, errors.size());
        return RuleImportResponse.builder()
                .successCount(successCount)
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Reads one rule's source from the stream and creates it with the upload configuration. The
     * running success count is passed in and returned, incremented on success, since the caller's
     * int cannot be changed from here. A read failure is logged and returns the count unchanged
     * without adding to the error list.
     */
    private int createRule(Optional<EntityShareRequest> shareRequest, String fileName, RuleUploadConfiguration config,
                           InputStream fileStream, int successCount, User user, List<String> errors) {
        String ruleSource;
        try {
            ruleSource = IOUtils.toString(fileStream, Charset.defaultCharset());
        } catch (IOException e) {
            LOG.error("Failed to read data for file [{}]. Skipping...", fileName);
            return successCount;
        }
        try {
            final RuleRequestResponse created = create(RuleRequestResponse.builder()
                    .remediationSteps(config.remediationSteps())
                    .streams(config.streams())
                    .streamCategories(config.streamCategories())
                    .notifications(config.notifications())
                    .searchWithinMs((config.searchWithinMs()))
                    .executeEveryMs(config.executeEveryMs())
                    .useCronScheduling(config.useCronScheduling())
                    .cronExpression(config.cronExpression())
                    .cronTimezone(config.cronTimezone())
                    .ruleSource(ruleSource)
                    .filters(config.filters())
                    .eventProcedureId(config.eventProcedureId())
                    .eventSummaryTemplate(config.eventSummaryTemplate().orElse(null))
                    .build(), user);
            // The shares service is obtained from the provider only here, when a share request is
            // present.
            shareRequest.ifPresent(theShareRequest -> entitySharesServiceProvider.get().updateEntityShares(SigmaGRNTypes.SIGMA_RULE, created.id(), theShareRequest, user));
            successCount++;
        } catch (Exception e) {
            final String error = f("Failed to upload Sigma rule [%s]: %s", fileName, ExceptionUtils.formatMessageCause(e));
            errors.add(error);
            LOG.error(error, e);
        }
        return successCount;
    }

    /**
     * When refetching is on, the stored filters are replaced by their refetched versions in a
     * copy; otherwise the rule is returned as is.
     */
    private SigmaRuleDto getSigmaRuleWithRefetchedFilters(SigmaRuleDto sigmaRule) {
        if (searchFiltersRefetcher.turnedOn()) {
            return sigmaRule.toBuilder().filters(searchFiltersRefetcher.reFetch(sigmaRule.filters())).build();
        }
        return sigmaRule;
    }

    /**
     * Builds the filter option lists for the requested fields. A null result from the store gives
     * the empty summary; lists for fields not requested are null, and levels and statuses are
     * lower-cased names, for example a level named HIGH becomes "high".
     */
    public SigmaRuleFilterOptionsSummary filterOptions(List<String> fields) {
        final var options = dbRuleService.distinctFieldValues(fields);
        if (options == null) {
            return SigmaRuleFilterOptionsSummary.emptyFilterOptions();
        }

        final Set<Level> levels = new HashSet<>();
        final Set<Status> statuses = new HashSet<>();

        if (options.level() != null) {
            levels.addAll(options.level());
        }

        if (options.status() != null) {
            statuses.addAll(options.status());
        }

        final Set<String> sources;
        if (fields.contains("source")) {
            // The source options always include "USER_DEFINED" and add a second value only when
            // the entity source service reports one for this type.
            sources = entitySourceService.existsForTypeAndSource("sigma_rule", "ILLUMINATE") ? Set.of("USER_DEFINED", "ILLUMINATE") : Set.of("USER_DEFINED");
        } else {
            sources = null;
        }

        return new SigmaRuleFilterOptionsSummary(null,
                !fields.contains("level") ? null : levels.stream().map(l -> l.name().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()),
                !fields.contains("status") ? null : statuses.stream().map(s -> s.name().toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()),
                options.enabled(),
                sources);
    }

    /**
     * Actions accepted by performBulkAction; each maps to enable, disable or delete of one rule.
     */
    public enum BulkAction {
        ENABLE,
        DISABLE,
        DELETE
    }

    /**
     * Pairs the download file name with the writer that streams the file body.
     */
    public record FileResponse(String fileName, StreamingOutput output) {}
}
