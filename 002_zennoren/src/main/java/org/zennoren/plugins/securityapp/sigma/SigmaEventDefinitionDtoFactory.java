/*
 * Builds an EventDefinitionDto from a stored Sigma rule, either fresh through create or by
 * rebuilding an existing definition through createFromExisting. Both paths switch on the parsed
 * rule's type string. A "detection" rule gets a SigmaEventProcessorConfig carrying its streams,
 * filters and scheduling. A "correlation" rule is split again by correlation type: event and value
 * counts get an aggregation-style config, and temporal-ordered rules get a
 * SigmaCorrelationEventProcessorConfig. Correlation builds look up the referenced rules in
 * DBSigmaRuleService, and temporal-ordered builds also load those rules' event definitions from
 * DBEventDefinitionService. Those rules and definitions must therefore be stored before the
 * correlation is built. Invalid rules are rejected with IllegalArgumentException.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.zennoren.events.conditions.BooleanExpression;
import org.zennoren.events.conditions.Expr;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.aggregation.AggregationConditions;
import org.zennoren.plugins.events.processor.correlation.CorrelationRule;
import org.zennoren.plugins.events.processor.correlation.CorrelationSource;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.Condition;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.shared.utilities.StringUtils;

public class SigmaEventDefinitionDtoFactory {
    public static final String DEFAULT_DESCRIPTION = "Event definition for a Sigma rule.";
    public static final int DEFAULT_PRIORITY = 2;
    public static final String SIGMA_TITLE_PREFIX = "Sigma: ";
    /**
     * These are series id prefixes. EVENT_COUNT uses "count-" alone, while VALUE_COUNT appends the
     * condition field. For example, field "user" gives "card-user".
     */
    private static final String COUNT_ = "count-";
    private static final String CARDINALITY_ = "card-";

    private final DBSigmaRuleService dbSigmaRuleService;
    private final DBEventDefinitionService dbEventDefinitionService;

    @Inject
    public SigmaEventDefinitionDtoFactory(final DBSigmaRuleService dbSigmaRuleService,
                                          final DBEventDefinitionService dbEventDefinitionService) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbEventDefinitionService = dbEventDefinitionService;
    }

    /**
     * Each notification id is wrapped in a Config that has only its id set. Because the input is a
     * Set, the list holds no duplicate ids.
     */
    public EventDefinitionDto create(final SigmaRuleDto ruleDto, final Set<String> notifications) {
        final List<EventNotificationHandler.Config> notificationList = ImmutableList.copyOf(notifications.stream()
                .map(n -> EventNotificationHandler.Config.builder().notificationId(n).build())
                .toList());
        return create(ruleDto,  notificationList);
    }

    public EventDefinitionDto create(final SigmaRuleDto ruleDto, final List<EventNotificationHandler.Config> notificationList) {
        // The rule type is a plain string. Any value other than "detection" or "correlation"
        // throws, so a new rule type needs a new case here and in createFromExisting.
        return switch (ruleDto.parsedRule().type()) {
            case "detection" -> createForDetection(ruleDto, notificationList);
            case "correlation" -> createForCorrelation(ruleDto, notificationList);
            default -> throw new IllegalArgumentException("Cannot create event definition for unknown Sigma rule type: " + ruleDto.parsedRule().type());
        };
    }

    public EventDefinitionDto createForCorrelation(final SigmaRuleDto ruleDto, final List<EventNotificationHandler.Config> notifications) {
        // The cast assumes a "correlation" rule parses to SigmaCorrelationRule. This method is
        // public, so calling it directly with a detection rule fails with a ClassCastException.
        final SigmaCorrelationRule correlationRule = (SigmaCorrelationRule) ruleDto.parsedRule();
        final CorrelationType type = correlationRule.correlation().type();
        // Config is deliberately not set here. The helpers chosen below add it to this same
        // builder before build is called.
        final EventDefinitionDto.Builder eventDefBuilder = EventDefinitionDto.builder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .eventProcedureId(ruleDto.eventProcedureId())
                .keySpec(ImmutableList.of())
                .eventSummaryTemplate(ruleDto.eventSummaryTemplate());

        // An unsupported correlation type throws before build, so no definition without a config
        // is produced.
        switch (type) {
            case EVENT_COUNT, VALUE_COUNT ->
                    addEventOrValueCountConfig(ruleDto, correlationRule, eventDefBuilder, type);

            case TEMPORAL_ORDERED -> addTemporalOrderedConfig(ruleDto, correlationRule, eventDefBuilder);

            default -> throw new IllegalArgumentException("Unsupported Sigma correlation type: " + type);
        }

        // A grace period and backlog of 0 are fixed for every new Sigma definition, matching the
        // detection path.
        return eventDefBuilder
                .notificationSettings(EventNotificationSettings.builder().gracePeriodMs(0).backlogSize(0).build())
                .notifications(ImmutableList.copyOf(notifications))
                .build();
    }

    /**
     * Handles both EVENT_COUNT and VALUE_COUNT. It resolves the single correlated rule, validates
     * group-by and the condition, then sets an aggregation config whose series id is also the
     * reference used in the condition.
     */
    private void addEventOrValueCountConfig(final SigmaRuleDto ruleDto, final SigmaCorrelationRule correlationRule,
                                            final EventDefinitionDto.Builder builder, final CorrelationType type) {

        // Only the first entry of the correlation's rule list is looked up, and a list with more
        // entries throws below. An empty list or a first entry that matches no stored rule leaves
        // null and throws below.
        final SigmaRuleDto correlatedRule =
                correlationRule.correlation().rules().stream().findFirst()
                        .map(dbSigmaRuleService::getByRuleIdOrName)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .orElse(null);
        // The lookup of the first entry runs before this size check. A list such as [a, b]
        // therefore still queries the service for a and then throws.
        if (correlatedRule == null || correlationRule.correlation().rules().size() > 1) {
            throw new IllegalArgumentException(type + " correlations can only have one correlated rule.");
        }

        // Only non-empty group-by sets pass. Null and empty both throw.
        final Set<String> groupByFields = correlationRule.correlation().groupBy();
        if (groupByFields == null || groupByFields.isEmpty()) {
            // Only group-by fields of the correlation rule itself are accepted here.
            throw new IllegalArgumentException(type + " correlations must have at least one group-by field.");
        }

        final Condition condition = correlationRule.correlation().condition();
        if (condition == null) {
            throw new IllegalArgumentException("Correlation rules must have a condition.");
        }

        // VALUE_COUNT needs a field to count distinct values of. A whitespace-only field such as "
        // " is rejected because it is trimmed before the empty check.
        if (type == CorrelationType.VALUE_COUNT) {
            if (condition.field() == null || condition.field().trim().isEmpty()) {
                throw new IllegalArgumentException(
                        CorrelationType.VALUE_COUNT + " correlations must have a field included in the condition.");
            }
        }
        // EVENT_COUNT uses the id "count-" for a Count series. VALUE_COUNT with field "user" uses
        // "card-user" for a Cardinality series over "user". The same string feeds
        // getAggregationConditions, so the condition compares that series' value.
        final String aggregationRef = type == CorrelationType.EVENT_COUNT ? COUNT_ : (CARDINALITY_ + condition.field());
        final List<SeriesSpec> series = type == CorrelationType.EVENT_COUNT
                ? List.of(Count.builder().id(aggregationRef).build())
                : List.of(Cardinality.builder().id(aggregationRef).field(condition.field()).build());

        // The correlated rule is referenced by its stored id, even when the correlation listed it
        // by name. Group-by fields are copied into a list in the Set's iteration order.
        builder.config(sigmaConfigWithScheduling(ruleDto)
                .correlatedRuleId(correlatedRule.id())
                .groupBy(List.copyOf(groupByFields))
                .conditions(getAggregationConditions(condition, aggregationRef))
                .series(series)
                .build());
    }

    /**
     * Builds the {@link AggregationConditions} for a correlation from the rule's {@link Condition}.
     * <p>
     * Each comparison of the condition (lt, lte, gt, gte, eq) becomes an expression that compares the series value
     * referenced by {@code reference} with the condition's number. Two expressions are combined with AND.
     *
     * @param condition The condition of the rule to build the expression from
     * @param reference The ID of the {@link SeriesSpec series} whose value is compared
     * @return the aggregation conditions holding the built expression
     */
    private AggregationConditions getAggregationConditions(final Condition condition, final String reference) {
        // The checks run in the fixed order lt, lte, gt, gte, eq, which decides operand order in
        // the AND. For example, gt 5 with lt 10 gives And(Lesser(ref, 10), Greater(ref, 5)).
        final List<BooleanExpression> expressions = new ArrayList<>();
        if (condition.lt() != null) {
            // Each threshold is converted to a double before comparison.
            expressions.add(Expr.Lesser.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.lt().doubleValue())));
        }
        if (condition.lte() != null) {
            expressions.add(Expr.LesserEqual.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.lte().doubleValue())));
        }
        if (condition.gt() != null) {
            expressions.add(Expr.Greater.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.gt().doubleValue())));
        }
        if (condition.gte() != null) {
            expressions.add(Expr.GreaterEqual.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.gte().doubleValue())));
        }
        if (condition.eq() != null) {
            expressions.add(Expr.Equal.create(Expr.NumberReference.create(reference), Expr.NumberValue.create(condition.eq().doubleValue())));
        }

        // A condition with no comparison set gives zero expressions and throws, as do three or
        // more. Only one or two comparisons are accepted.
        final BooleanExpression expression;
        if (expressions.size() == 1) {
            expression = expressions.get(0);
        } else if (expressions.size() == 2) {
            expression = Expr.And.create(expressions.get(0), expressions.get(1));
        } else {
            throw new IllegalArgumentException("Correlation rules can have at most 2 condition expressions.");
        }
        return AggregationConditions.builder()
                .expression(expression)
                .build();
    }

    /**
     * Resolves every referenced rule and then each rule's event definition. It builds one
     * correlation source and one correlation rule per definition, in the order the rules are
     * listed.
     */
    private void addTemporalOrderedConfig(final SigmaRuleDto ruleDto, final SigmaCorrelationRule correlationRule,
                                          final EventDefinitionDto.Builder builder) {
        final List<String> correlatedRuleIdentifiers = correlationRule.correlation().rules();
        // Identifiers with no stored rule are dropped here, so comparing list sizes below detects
        // any that could not be resolved.
        final List<SigmaRuleDto> correlatedRules = correlatedRuleIdentifiers.stream()
                .map(dbSigmaRuleService::getByRuleIdOrName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        if (correlatedRuleIdentifiers.size() != correlatedRules.size()) {
            // An identifier counts as resolved if it equals a found rule's id or, for detection
            // rules only, the rule's name. The identifiers left over are reported in the
            // exception.
            Set<String> missingRules = correlatedRuleIdentifiers.stream()
                    .filter(identifier -> correlatedRules.stream()
                            .filter(ruleDTO -> identifier.equals(ruleDTO.id()) || (ruleDTO.parsedRule() instanceof SigmaDetectionRule detectionRule && identifier.equals(detectionRule.name())))
                            .findFirst().isEmpty())
                    .collect(Collectors.toSet());
            throw new IllegalArgumentException(StringUtils.f("Missing correlated rules [%s]", String.join(", ", missingRules)));
        }
        // Rules whose event definition cannot be loaded are dropped, so the size check below
        // catches them.
        final List<EventDefinitionDto> eventDefinitions = correlatedRules.stream()
                .map(dto -> dbEventDefinitionService.get(dto.eventDefinitionId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();

        // A stored rule is reported as missing when no loaded definition has an id equal to its
        // eventDefinitionId. Definitions with a null id never match.
        if (eventDefinitions.size() != correlatedRules.size()) {
            // We can assume that a failure here is caused by missing event definitions
            Set<String> missingEventDefinitions = correlatedRules.stream()
                    .map(SigmaRuleDto::eventDefinitionId)
                    .filter(eventDefinitionId -> eventDefinitions.stream()
                            .map(EventDefinitionDto::id)
                            .filter(Objects::nonNull)
                            .filter(id -> id.equals(eventDefinitionId))
                            .findFirst().isEmpty())
                    .collect(Collectors.toSet());
            throw new IllegalArgumentException(StringUtils.f("Missing event definitions [%s]", String.join(", ", missingEventDefinitions)));
        }

        // Each source records the definition's title, its config type and its id.
        final List<CorrelationSource> correlationSources = eventDefinitions.stream()
                .map(eventDefinition -> CorrelationSource.create(eventDefinition.title(), eventDefinition.config().type(), eventDefinition.id()))
                .toList();
        // Each rule matches events created by one definition, with occurrence 1. A fresh random
        // UUID is generated on every build, so rebuilding the same correlation yields new rule
        // ids.
        final List<CorrelationRule> correlationRules = eventDefinitions.stream()
                .map(eventDefinition -> CorrelationRule.builder()
                        .id(UUID.randomUUID().toString())
                        .eventCreatorEquals(eventDefinition.id())
                        .occurrence(1)
                        .build())
                .toList();

        // Unlike the count path, this config takes the group-by Set as is and carries no streams,
        // stream categories or filters. The source id comes from the correlation rule itself.
        final var temporalConfig = SigmaCorrelationEventProcessorConfig.builder()
                .sigmaRuleId(ruleDto.id())
                .sigmaRuleSourceId(correlationRule.id())
                .groupBy(correlationRule.correlation().groupBy())
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .sources(correlationSources)
                .rules(correlationRules)
                .build();
        builder.config(temporalConfig);
    }

    /**
     * Holds the scheduling and scope fields shared with the count correlations. The caller adds
     * the correlation-specific fields and calls build.
     */
    private org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig.Builder sigmaConfigWithScheduling(SigmaRuleDto ruleDto) {
        return SigmaEventProcessorConfig.builder()
                .sigmaRuleId(ruleDto.id())
                .sigmaRuleSourceId(ruleDto.parsedRule().id())
                .streams(ruleDto.streams())
                .streamCategories(ruleDto.streamCategories())
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .filters(ruleDto.filters());
    }

    /**
     * Sets the same processor fields as sigmaConfigWithScheduling, but builds the config inline. A
     * field added to one should also be considered for the other and for
     * createDetectionFromExisting.
     */
    public EventDefinitionDto createForDetection(final SigmaRuleDto ruleDto, final List<EventNotificationHandler.Config> notificationList) {
        return EventDefinitionDto.builder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .sigmaRuleSourceId(ruleDto.parsedRule().id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .filters(ruleDto.filters())
                        .build())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .keySpec(ImmutableList.of())
                .notificationSettings(EventNotificationSettings.builder()
                        .gracePeriodMs(0)
                        .backlogSize(0)
                        .build())
                .notifications(ImmutableList.copyOf(notificationList))
                .eventProcedureId(ruleDto.eventProcedureId())
                .eventSummaryTemplate(ruleDto.eventSummaryTemplate())
                .build();
    }

    /**
     * Merges notifications into the existing ones. With existing [A, B] and requested {B, C}, the
     * result is [B, C] when retainExistingNotifications is false and [A, B, C] when it is true.
     * Kept entries are reused as they are, and new ones are appended with only their id.
     */
    public EventDefinitionDto createFromExisting(final SigmaRuleDto ruleDto,
                                                 final EventDefinitionDto eventDefinitionDto,
                                                 final Set<String> notifications,
                                                 final boolean retainExistingNotifications) {

        final var notificationList = eventDefinitionDto.notifications().stream()
                .filter(n -> retainExistingNotifications || notifications.contains(n.notificationId()))
                .collect(Collectors.toCollection(ArrayList::new));

        // A requested id is appended only if no kept entry already has it, so the merged list
        // holds each id at most once.
        notificationList.addAll(notifications.stream()
                .filter(rn -> notificationList.stream()
                        .filter(en -> en.notificationId().equals(rn))
                        .findFirst()
                        .isEmpty())
                .map(n -> EventNotificationHandler.Config.builder().notificationId(n).build())
                .toList());

        return switch (ruleDto.parsedRule().type()) {
            case "detection" -> createDetectionFromExisting(ruleDto, eventDefinitionDto, notificationList);
            case "correlation" ->
                    createCorrelationFromExisting(ruleDto, eventDefinitionDto, notificationList);
            default ->
                    throw new IllegalArgumentException("Cannot create event definition for unknown Sigma rule type: " + ruleDto.parsedRule().type());
        };
    }

    /**
     * Starting from the existing definition's builder means fields not set here keep their stored
     * values. These include alert, keySpec and notification settings.
     */
    private EventDefinitionDto createDetectionFromExisting(final SigmaRuleDto ruleDto,
                                                           final EventDefinitionDto eventDefinitionDto,
                                                           ArrayList<EventNotificationHandler.Config> notificationList) {
        return eventDefinitionDto.toBuilder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .sigmaRuleSourceId(ruleDto.parsedRule().id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .filters(ruleDto.filters())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .build())
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .notifications(ImmutableList.copyOf(notificationList))
                .eventProcedureId(ruleDto.eventProcedureId())
                .eventSummaryTemplate(ruleDto.eventSummaryTemplate())
                .build();
    }

    private EventDefinitionDto createCorrelationFromExisting(final SigmaRuleDto ruleDto,
                                                             final EventDefinitionDto eventDefinitionDto,
                                                             ArrayList<EventNotificationHandler.Config> notificationList) {
        final SigmaCorrelationRule correlationRule = (SigmaCorrelationRule) ruleDto.parsedRule();
        final CorrelationType type = correlationRule.correlation().type();
        // Alert is reset to false and keySpec to empty, but the existing notification settings are
        // kept because only notifications are replaced at build time.
        final EventDefinitionDto.Builder eventDefBuilder = eventDefinitionDto.toBuilder()
                .id(ruleDto.eventDefinitionId())
                .scope(ruleDto.scope())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .eventProcedureId(ruleDto.eventProcedureId())
                .keySpec(ImmutableList.of())
                .eventSummaryTemplate(ruleDto.eventSummaryTemplate());

        switch (type) {
            case EVENT_COUNT, VALUE_COUNT ->
                    addEventOrValueCountConfig(ruleDto, correlationRule, eventDefBuilder, type);

            case TEMPORAL_ORDERED -> addTemporalOrderedConfig(ruleDto, correlationRule, eventDefBuilder);

            default -> throw new IllegalArgumentException("Unsupported Sigma correlation type: " + type);
        }

        return eventDefBuilder
                .notifications(ImmutableList.copyOf(notificationList))
                .build();
    }

    /**
     * Maps INFORMATIONAL and LOW to 1, MEDIUM to 2, and HIGH and CRITICAL to 3. A null level or
     * any other Level value gives DEFAULT_PRIORITY (2).
     */
    int resolvePriority(final Level level) {
        if (level == null) {
            return DEFAULT_PRIORITY;
        }

        return switch (level) {
            case INFORMATIONAL, LOW -> 1;
            case MEDIUM -> 2;
            case HIGH, CRITICAL -> 3;
            default -> DEFAULT_PRIORITY;
        };
    }

    private String resolveDescription(final SigmaRuleDto ruleDto) {
        // A rule without a description gets DEFAULT_DESCRIPTION instead of null.
        return MoreObjects.firstNonNull(ruleDto.parsedRule().description(), DEFAULT_DESCRIPTION);
    }
}
