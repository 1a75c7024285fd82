/*
 * Manages Sigma rules together with the event definitions that run them. Incoming requests are
 * validated, their source is parsed, and the result is stored through the rule database service;
 * each newly created rule then gets one event definition, whose id is written back onto the rule.
 * Enabling and disabling keep the event definition's schedule in step with the rule's enabled
 * flag, and enabling creates a definition if the referenced one is missing. Bulk actions and
 * GitHub imports loop over ids or keys, calling the single-rule methods and collecting one error
 * message per failed item instead of stopping.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.Inject;
import com.mongodb.DuplicateKeyException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rest.CreateUpdateRuleRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Provides persistence and management for sigma rules via the Database via {@link DBSigmaRuleService}
 */
public class SigmaRuleService {

    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleService.class);
    private final DBSigmaRuleService dbRuleService;
    private final SigmaRuleParser sigmaRuleParser;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final GithubSigmaImportClient importClient;
    /**
     * Converted to milliseconds and used as the search window for every rule created by
     * importRules.
     */
    private final Duration importSearchInterval;
    /**
     * Converted to milliseconds and used as the execution period for every rule created by
     * importRules.
     */
    private final Duration importExecutionInterval;

    @Inject
    public SigmaRuleService(
            DBSigmaRuleService dbRuleService,
            SigmaRuleParser sigmaRuleParser,
            DBEventDefinitionService dbEventDefinitionService,
            EventDefinitionHandler eventDefinitionHandler,
            GithubSigmaImportClient importClient,
            @Named("sigma_github_import_search_interval") Duration importSearchInterval,
            @Named("sigma_github_import_execution_interval") Duration importExecutionInterval) {

        this.dbRuleService = dbRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.importClient = importClient;
        this.importSearchInterval = importSearchInterval;
        this.importExecutionInterval = importExecutionInterval;
    }

    /**
     * Validation runs before parsing, so an invalid source or a non-positive time fails with
     * BadRequestException before anything is stored.
     */
    public SigmaRuleDto create(CreateUpdateRuleRequest request, User user) throws SigmaRuleParsingException {
        validateRuleRequest(request);

        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes()));
        final SigmaRuleDto.Builder builder = SigmaRuleDto.builder();

        // save the sigma rule
        builder.createdAt(DateTime.now())
                .updatedAt(DateTime.now())
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .streams(getStreams(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs());

        final SigmaRuleDto savedRule;

        try {
            // The rule is stored before its event definition exists, because the definition
            // factory is given the saved DTO. A DuplicateKeyException from the store is rethrown
            // as DuplicateRuleException carrying the parsed rule's title and id.
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", rule.title(), savedRule.id());
        } catch (DuplicateKeyException e) {
            // When this is thrown, nothing else has been written, so no event definition is left
            // behind for the rejected rule.
            throw new DuplicateRuleException(rule.title(), rule.id(), e);
        }

        // create and save a new event definition
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(savedRule, user, false);

        // update the sigma rule with new event definition id in order to associate them
        dbRuleService.setEventDefinitionId(savedRule.id(), eventDefinitionDto.id());

        // ensure we return the Dto with the newly set event definition id
        return dbRuleService.get(savedRule.id()).orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));
    }

    /**
     * Throws NotFoundException if the id is unknown, and BadRequestException for an invalid
     * request, before the stored rule is touched.
     */
    public SigmaRuleDto update(String id, CreateUpdateRuleRequest request, User user) throws SigmaRuleParsingException {
        // validate rule source and search/execute times
        validateRuleRequest(request);

        // The stored DTO is the starting point, so its id, enabled flag and event definition id
        // carry over; only the fields set on the builder below change.
        SigmaRuleDto sigmaRuleDto = get(id);

        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes()));

        // Save the sigma rule
        final SigmaRuleDto.Builder builder = sigmaRuleDto.toBuilder()
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .streams(getStreams(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs());

        final SigmaRuleDto savedRule;

        try {
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", rule.title(), savedRule.id());
        } catch (DuplicateKeyException e) {
            throw new DuplicateRuleException(rule.title(), rule.id(), e);
        }

        // update its existing event definition
        final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId());
        final EventDefinitionDto resolvedEventDefinition;

        if (existingEventDefinition.isPresent()) {
            final EventDefinitionDto eventDefinitionDto = SigmaEventDefinitionDtoFactory.createFromExisting(savedRule, existingEventDefinition.get());
            // The stored rule's current enabled flag is passed along with the rebuilt definition,
            // so the update does not itself switch the rule on or off.
            resolvedEventDefinition = eventDefinitionHandler.update(eventDefinitionDto, sigmaRuleDto.enabled());
            LOG.debug("Updated event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), savedRule.title(), savedRule.id());
        } else {
            // create a new definition as the sigma rule has it referenced but it doesn't actually exist
            LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...", sigmaRuleDto.title(), sigmaRuleDto.id());
            // A rule that references a missing definition gets a new one, scheduled right away
            // only if the saved rule is enabled.
            resolvedEventDefinition = createEventDefinition(savedRule, user, savedRule.enabled());

        }

        // update the sigma rule with new event definition id in order to associate them
        dbRuleService.setEventDefinitionId(savedRule.id(), resolvedEventDefinition.id());

        // ensure we return the Dto with the newly set event definition id
        return dbRuleService.get(savedRule.id()).orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));
    }

    /**
     * A null or empty stream set becomes an empty set, so the saved DTO never holds null streams.
     */
    private static Set<String> getStreams(CreateUpdateRuleRequest request) {
        return CollectionUtils.isEmpty(request.streams()) ? Collections.emptySet() : request.streams();
    }

    /**
     * Throws NotFoundException for an unknown id. A rule that is already enabled is returned as
     * stored, without scheduling anything or changing updatedAt.
     */
    public SigmaRuleDto enable(String id, User user) {
        SigmaRuleDto sigmaRuleDto = find(id);

        if (sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already enabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }

        // ensure we have an associated event definition
        final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId());
        if (existingEventDefinition.isEmpty()) {
            // no event definition, we should create one
            LOG.warn("Sigma event [{}/{}] is missing an event definition. Fixing...", sigmaRuleDto.title(), sigmaRuleDto.id());

            // The definition is created unscheduled here because the schedule call below schedules
            // it in either branch.
            final EventDefinitionDto eventDefinitionDto = createEventDefinition(sigmaRuleDto, user, false);

            // The in-memory DTO still has the old reference after this write, which is why it is
            // read again from the store below.
            dbRuleService.setEventDefinitionId(id, eventDefinitionDto.id());

            // ensure we return the Dto with the newly set event definition id
            sigmaRuleDto = dbRuleService.get(id).orElseThrow(() -> new RuntimeException("An unexpected error occurred when attempting to find Sigma rule"));
        }

        // schedule its event definition
        eventDefinitionHandler.schedule(sigmaRuleDto.eventDefinitionId());

        // update its state
        SigmaRuleDto.Builder updatedBuilder = sigmaRuleDto.toBuilder()
                .updatedAt(DateTime.now())
                .enabled(true);

        // save its state
        return dbRuleService.save(updatedBuilder.build());
    }

    /**
     * Throws NotFoundException for an unknown id. An already disabled rule is returned unchanged.
     */
    public SigmaRuleDto disable(String id) {
        SigmaRuleDto sigmaRuleDto = find(id);

        if (!sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already disabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }

        // unschedule its event definition
        final Optional<EventDefinitionDto> eventDefinitionDtoOptional = dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId());
        if (eventDefinitionDtoOptional.isEmpty()) {
            // A missing definition is only logged; the rule is still saved as disabled below.
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            // there is an associated event definition to unschedule
            eventDefinitionHandler.unschedule(sigmaRuleDto.eventDefinitionId());
        }

        // update its state
        SigmaRuleDto.Builder updatedBuilder = sigmaRuleDto.toBuilder()
                .updatedAt(DateTime.now())
                .enabled(false);

        // save its state
        return dbRuleService.save(updatedBuilder.build());
    }

    /**
     * The enabled flag picks between creating a scheduled definition and one without a schedule.
     * The user is wrapped with Optional.of, so a null user fails with NullPointerException.
     */
    private EventDefinitionDto createEventDefinition(SigmaRuleDto savedRule, User user, boolean enabled) {
        // create an unsaved event definition using the newly saved sigma rule
        EventDefinitionDto unsavedEventDefinition = SigmaEventDefinitionDtoFactory.create(savedRule);
        final EventDefinitionDto eventDefinitionDto;

        // create and save the new event definition
        if (enabled) {
            eventDefinitionDto = eventDefinitionHandler.create(unsavedEventDefinition, Optional.of(user));
        } else {
            // if not setting to enabled, we create the event definition without setting a schedule
            eventDefinitionDto = eventDefinitionHandler.createWithoutSchedule(unsavedEventDefinition, Optional.of(user));
        }
        LOG.debug("Created event definition [{}] for Sigma rule [{}/{}].", eventDefinitionDto.id(), savedRule.title(), savedRule.id());
        return eventDefinitionDto;
    }

    /**
     * Filtering, sorting and paging are done by the rule database service. Each DTO is turned into
     * a list item, and the original total and grand total are kept, with an absent grand total
     * reported as 0.
     */
    public PaginatedResponse<SigmaRuleListItem> findPaginated(String query, int page, int perPage, String order, String sort, Predicate<SigmaRuleDto> filter) {
        final PaginatedList<SigmaRuleDto> paginatedList = dbRuleService.allFiltered(query, page, perPage, order, sort, filter);

        final List<SigmaRuleListItem> listItems = paginatedList.delegate().stream()
                .map(SigmaRuleListItem::fromDto)
                .collect(Collectors.toList());

        final PaginatedList<SigmaRuleListItem> paginatedListItems = new PaginatedList<>(
                listItems,
                paginatedList.pagination().total(),
                page,
                perPage,
                paginatedList.grandTotal().orElse(0L)
        );
        // "sigma_rules" is the key under which the items appear in the paginated response.
        return PaginatedResponse.create("sigma_rules", paginatedListItems);
    }

    /**
     * Throws NotFoundException for an unknown id. The event definition is deleted before the rule,
     * so if that deletion throws, the rule is kept.
     */
    public void delete(String id) {
        final SigmaRuleDto sigmaRuleDto = get(id);

        final Optional<EventDefinitionDto> eventDefinitionDtoOptional = dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId());
        if (eventDefinitionDtoOptional.isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            // there is an associated event definition to unschedule and delete as it's about to be deleted
            eventDefinitionHandler.delete(sigmaRuleDto.eventDefinitionId());
        }
        // This runs whether or not an event definition existed.
        dbRuleService.delete(id);
    }

    /**
     * The actions supported by performBulkAction, each handled by the matching single-rule method.
     */
    public enum BulkAction {
        ENABLE, DISABLE, DELETE
    }

    /**
     * Each id is handled on its own: a failure on one id is logged and recorded, and the loop
     * moves on. Only errors are returned, so an empty list means every id succeeded, and an empty
     * id list also gives an empty result.
     */
    public List<String> performBulkAction(BulkAction action, List<String> ids, User user) {
        final List<String> errors = new ArrayList<>();

        ids.forEach(id -> {
            try {
                switch (action) {
                    case ENABLE:
                        enable(id, user);
                        break;
                    case DISABLE:
                        disable(id);
                        break;
                    case DELETE:
                        delete(id);
                        break;
                    default:
                        // no op
                }
            } catch (Exception e) {
                // Example: DISABLE on id "abc" that throws NotFoundException gives "An error
                // occurred attempting to disable sigma rule [abc]: " followed by the formatted
                // cause.
                final String error = f("An error occurred attempting to %s sigma rule [%s]: %s",
                        action.toString().toLowerCase(), id, ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });
        // return the errors list
        return errors;
    }

    /**
     * Public lookup that throws NotFoundException instead of returning an empty Optional.
     */
    public SigmaRuleDto get(String id) {
        return find(id);
    }

    /**
     * Parser errors and time errors are merged, so one request can report several problems in a
     * single exception. The time errors are appended to the list the parser returns.
     */
    private void validateRuleRequest(CreateUpdateRuleRequest request) throws BadRequestException {
        // determine if the rule source validates
        List<String> errors = sigmaRuleParser.validate(request.ruleSource());

        // validate search/execute times
        errors.addAll(validateTimes(request));

        if (!errors.isEmpty()) {
            // Example: valid source with searchWithinMs 0 and executeEveryMs -5 gives both time
            // messages, joined by ", ".
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * Checks only the rule source; unlike the create and update path, it does not check the search
     * and execute times.
     */
    public List<String> validate(String source) {
        return sigmaRuleParser.validate(source);
    }

    private List<String> validateTimes(CreateUpdateRuleRequest request) {
        List<String> errors = new ArrayList<>();

        // Zero counts as invalid as well as negative values. The two times are checked
        // independently, so both can be reported at once.
        if (request.searchWithinMs() <= 0) {
            errors.add(f("The supplied 'Search within the last' time [%d]ms cannot be 0 or negative.", request.searchWithinMs()));
        }
        if (request.executeEveryMs() <= 0) {
            errors.add(f("The supplied 'Execute every' time [%d]ms cannot be 0 or negative.", request.executeEveryMs()));
        }

        return errors;
    }

    /**
     * JAX-RS maps NotFoundException to a 404 response when it reaches a resource method.
     */
    private SigmaRuleDto find(String id) {
        Optional<SigmaRuleDto> SigmaRuleDtoOptional = dbRuleService.get(id);

        return SigmaRuleDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Sigma rule " + id));
    }

    /**
     * Keys are processed one after another. Each failed key, whether GitHub returned nothing or
     * create threw, adds exactly one error, so failureCount equals the number of failed keys.
     */
    public RuleImportResponse importRules(RuleImportRequest request, User user) {
        // the final list of errors to present to the client
        final List<String> errors = new ArrayList<>();

        // number of successful rule imports
        final AtomicInteger successCount = new AtomicInteger();

        // the number of rules requested for import
        LOG.info("Beginning to import [{}] sigma rules.", request.keys().size());

        // import rules by github key
        for (String key : request.keys()) {

            // An empty Optional is treated as a fetch failure for this key only.
            final Optional<String> response = importClient.getRule(key);

            if (response.isEmpty()) {
                // there was an error getting response from git hub
                errors.add(f("Received an empty response from GitHub for rule [%s]", key));
                // No exception is raised here, so the key counts as a failure without an error
                // being logged.
                continue;
            }

            try {
                // Goes through the full create path (validation, parsing, duplicate check and an
                // unscheduled event definition), with no streams and the configured intervals. For
                // example, a rule already imported under the same unique key fails here with
                // DuplicateRuleException.
                create(CreateUpdateRuleRequest
                        .builder()
                        .streams(Collections.emptySet())
                        .searchWithinMs(importSearchInterval.toMilliseconds())
                        .executeEveryMs(importExecutionInterval.toMilliseconds())
                        .ruleSource(response.get())
                        .build(), user);
                // Counted only after create returns, so a rule that fails at any step is never
                // counted as a success.
                successCount.incrementAndGet();
            } catch (Exception e) {
                // there was an error creating rule, collect error for the response and continue processing
                final String error = f("Failed to create Sigma rule [%s]: [%s]", key, ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        }

        // build the import response from successes and errors
        LOG.info("Finished importing Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        // The error messages are returned to the caller in the same order as the keys.
        return RuleImportResponse
                .builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }
}
