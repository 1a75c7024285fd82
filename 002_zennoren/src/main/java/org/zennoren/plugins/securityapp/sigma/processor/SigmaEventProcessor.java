/*
 * Turns one Sigma event definition into events by running rule queries through MoreSearch's scroll
 * search over the config's streams and filters. createEvents first checks the license, then loads
 * the stored rule and, for count correlations, the correlated rule whose query is used; results
 * arrive in batches through the private search helper. Detection runs emit each batch as it
 * arrives, while correlations gather every batch before grouping and counting.
 * sourceMessagesForEvent reruns the same query for the window ending at an event's timestamp and
 * keeps only messages matching the event's group-by values.
 */
package org.zennoren.plugins.securityapp.sigma.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.fields.FieldValue;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.events.search.MoreSearch;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.sigma.SigmaFieldMapper;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Runs the event definition of a Sigma rule. A detection rule becomes a search query (its fields
 * mapped by SigmaFieldMapper); every message the query finds in the run's time range becomes one
 * event. An event or value count correlation searches with the query of its correlated rule, groups
 * the messages by the group-by fields, and makes one event per group whose series values meet the
 * conditions. Each event carries the rule's tags as sigma_rule_tag_N fields.
 */
public class SigmaEventProcessor implements EventProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaEventProcessor.class);
    public static final String FIELD_SIGMA_RULE_TAG_PREFIX = "sigma_rule_tag_";

    /**
     * Assisted-inject factory: the event definition is passed on each call, and the other
     * constructor arguments come from injection.
     */
    public interface Factory extends EventProcessor.Factory<SigmaEventProcessor> {
        @Override
        SigmaEventProcessor create(EventDefinition eventDefinition);
    }

    /**
     * All fields are fixed at construction; the stored rules are looked up again on every
     * createEvents and sourceMessagesForEvent call, so edits to a stored rule apply from the next
     * call.
     */
    private final EventDefinition eventDefinition;
    private final SigmaEventProcessorConfig config;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaFieldMapper sigmaFieldMapper;
    private final MoreSearch moreSearch;
    private final SecurityLicenseChecker licenseChecker;

    @Inject
    public SigmaEventProcessor(@Assisted EventDefinition eventDefinition,
                               DBSigmaRuleService dbSigmaRuleService,
                               SigmaFieldMapper sigmaFieldMapper,
                               MoreSearch moreSearch,
                               SecurityLicenseChecker licenseChecker) {
        this.eventDefinition = eventDefinition;
        // The cast throws ClassCastException unless the definition's config is a
        // SigmaEventProcessorConfig.
        this.config = (SigmaEventProcessorConfig) eventDefinition.config();
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaFieldMapper = sigmaFieldMapper;
        this.moreSearch = moreSearch;
        this.licenseChecker = licenseChecker;
    }

    @Override
    public void createEvents(EventFactory eventFactory, EventProcessorParameters processorParameters,
                             EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        // The cast assumes the caller passes SigmaEventProcessorParameters, which supply the time
        // range and batch size used below.
        final SigmaEventProcessorParameters parameters = (SigmaEventProcessorParameters) processorParameters;
        // Checked before any rule lookup or search, so an unlicensed run fails with a precondition
        // exception and produces no events.
        if (!licenseChecker.hasValidLicense()) {
            throw new EventProcessorPreconditionException("A valid Security license was not found.", eventDefinition);
        }
        // The definition's own rule supplies the title and tags of every event, also for
        // correlations.
        final SigmaRuleDto ruleDto = lookupRule(config.sigmaRuleId());
        // A correlation has no query of its own (createQuery throws for it), so the query comes
        // from the correlated rule; if that rule is not found, the run fails here as a
        // precondition.
        final String query = createQuery(config.isCountCorrelation() ? lookupRule(config.correlatedRuleId()) : ruleDto);
        LOG.debug("Creating Sigma events for definition=[{}/{}] query=<{}> parameters={}",
                eventDefinition.title(), eventDefinition.id(), query, parameters);

        if (config.isCountCorrelation()) {
            // All batches are gathered first because one group's messages can arrive in different
            // scroll batches, and counting per batch would split the group.
            final List<Message> messages = new ArrayList<>();
            search(query, parameters.timerange(), parameters.batchSize(), messages::addAll);
            final List<EventWithContext> events = new ArrayList<>();
            for (Map.Entry<Map<String, String>, List<Message>> group : groupMessages(messages, config.groupBy()).entrySet()) {
                final Map<String, Double> values = seriesValues(config.series(), group.getValue());
                // A group passes when there are no conditions or no expression; otherwise the
                // expression reads each series value from values by its series id.
                if (config.conditions() == null || config.conditions().expression() == null
                        || config.conditions().expression().accept(values::get)) {
                    // The event time is the end of the searched range, not a message time, since
                    // the event stands for the whole group; sourceMessagesForEvent later searches
                    // back searchWithinMs from this time.
                    final Event event = eventFactory.createEvent(eventDefinition, parameters.timerange().getTo(), ruleDto.parsedRule().title());
                    // The group key is stored both as the event's group-by fields, which
                    // sourceMessagesForEvent matches messages against, and as plain string fields
                    // on the event.
                    event.setGroupByFields(group.getKey());
                    group.getKey().forEach((field, value) -> event.setField(field, FieldValue.string(value)));
                    addSigmaFieldsToEvent(ruleDto.parsedRule(), event);
                    events.add(EventWithContext.create(event));
                }
            }
            // An empty list is never passed on, so a run where no group qualifies sends nothing to
            // the consumer.
            if (!events.isEmpty()) {
                eventsConsumer.accept(events);
            }
        } else {
            // Detection events are built and sent per batch, so only one batch of messages is held
            // at a time.
            search(query, parameters.timerange(), parameters.batchSize(), messages -> {
                final List<EventWithContext> events = new ArrayList<>(messages.size());
                for (Message message : messages) {
                    // Each event takes its message's timestamp and keeps that message as its
                    // context.
                    final Event event = eventFactory.createEvent(eventDefinition, message.getTimestamp(), ruleDto.parsedRule().title());
                    addSigmaFieldsToEvent(ruleDto.parsedRule(), event);
                    events.add(EventWithContext.create(event, message));
                }
                if (!events.isEmpty()) {
                    eventsConsumer.accept(events);
                }
            });
        }
    }

    @Override
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) throws EventProcessorException {
        // Messages come from the rule whose query found them: the correlated rule for
        // correlations, otherwise the definition's own rule.
        final SigmaRuleDto ruleDto = lookupRule(config.isCountCorrelation() ? config.correlatedRuleId() : config.sigmaRuleId());
        final DateTime eventTime = event.getEventTimestamp();
        // Example: an event at 12:00:00 with searchWithinMs 300000 searches from 11:55:00 to
        // 12:00:00.
        final TimeRange timeRange = AbsoluteRange.create(eventTime.minus(config.searchWithinMs()), eventTime);
        final Map<String, String> groupByFields = event.getGroupByFields();
        // The limit is clamped to int range (5000000000 becomes 2147483647) and kept in a
        // one-element array so the lambda can lower it across batches; its first value is also the
        // scroll batch size.
        final int[] left = {(int) Math.min(Integer.MAX_VALUE, limit)};
        search(createQuery(ruleDto), timeRange, left[0], messages -> {
            final List<MessageSummary> summaries = messages.stream()
                    .filter(message -> groupByFields.entrySet().stream().allMatch(entry -> {
                        final Object value = message.getField(entry.getKey());
                        return value != null && value.toString().equals(entry.getValue());
                    }))
                    .limit(left[0])
                    .map(message -> new MessageSummary(null, message))
                    .toList();
            // Each batch is capped at what is left, so the total passed on never exceeds the
            // limit; once it reaches 0, later batches give empty lists.
            left[0] -= summaries.size();
            messageConsumer.accept(summaries);
        });
    }

    /** The query of a detection rule with its fields mapped; other rule types have none of their own. */
    String createQuery(SigmaRuleDto ruleDto) throws EventProcessorException {
        // Only detection rules carry a query; a correlation must go through its correlated rule,
        // as createEvents and sourceMessagesForEvent do.
        if (!(ruleDto.parsedRule() instanceof SigmaDetectionRule detectionRule)) {
            throw new EventProcessorException(f("Sigma rule [%s] is not a detection rule and has no query", ruleDto.id()), true, eventDefinition);
        }
        // Query creation errors are rethrown as EventProcessorException with the rule id and the
        // original cause.
        try {
            return sigmaFieldMapper.getQueryStringWithMappedFields(detectionRule);
        } catch (SigmaQueryCreationException e) {
            throw new EventProcessorException(f("Failed to create the query of Sigma rule [%s]", ruleDto.id()), true, eventDefinition, e);
        }
    }

    /** Adds the rule's tags to the event as sigma_rule_tag_0, sigma_rule_tag_1, ... */
    public static void addSigmaFieldsToEvent(SigmaRule rule, Event event) {
        // Null tags count as none. Example: tags ["a", "b"] give sigma_rule_tag_0 = "a" and
        // sigma_rule_tag_1 = "b".
        final List<String> tags = rule.tags() == null ? List.of() : rule.tags();
        for (int i = 0; i < tags.size(); i++) {
            event.setField(FIELD_SIGMA_RULE_TAG_PREFIX + i, FieldValue.string(tags.get(i)));
        }
    }

    /** The messages grouped by the values of the group-by fields; messages without one of them are left out. */
    static Map<Map<String, String>, List<Message>> groupMessages(List<Message> messages, List<String> groupBy) {
        // LinkedHashMap keeps groups in the order of their first message; keys are maps, so two
        // messages share a group when their field-to-value maps are equal.
        final Map<Map<String, String>, List<Message>> groups = new LinkedHashMap<>();
        for (Message message : messages) {
            final Map<String, String> key = new LinkedHashMap<>();
            for (String field : groupBy) {
                final Object value = message.getField(field);
                if (value == null) {
                    // Stops at the first absent field; the size check below then drops the
                    // message.
                    break;
                }
                key.put(field, value.toString());
            }
            // Example: with groupBy [host, user], a message with host=web1 but no user gets key
            // {host=web1} of size 1 and is dropped. With an empty groupBy, every message gets the
            // empty key and all of them form one group.
            if (key.size() == groupBy.size()) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
            }
        }
        return groups;
    }

    /** Count series give the number of messages, cardinality series the number of distinct values of their field. */
    static Map<String, Double> seriesValues(List<SeriesSpec> series, List<Message> messages) {
        final Map<String, Double> values = new HashMap<>();
        for (SeriesSpec spec : series) {
            // Any series type other than cardinality is counted as the number of messages.
            if (Cardinality.NAME.equals(spec.type())) {
                // Null field values are skipped, and distinct values are compared with equals, so
                // for users a, a, b and one absent the cardinality is 2 while the count is 4.
                final Set<Object> distinct = messages.stream()
                        .map(message -> message.getField(spec.field()))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toCollection(HashSet::new));
                values.put(spec.id(), (double) distinct.size());
            } else {
                values.put(spec.id(), (double) messages.size());
            }
        }
        return values;
    }

    /**
     * Both createEvents and sourceMessagesForEvent go through here, so a rule that is not found
     * makes either fail with a precondition exception naming the id.
     */
    private SigmaRuleDto lookupRule(String id) throws EventProcessorPreconditionException {
        return dbSigmaRuleService.get(id)
                .orElseThrow(() -> new EventProcessorPreconditionException(f("Failed to look up corresponding sigma rule [%s]", id), eventDefinition));
    }

    /**
     * Lets the search callbacks throw the checked EventProcessorException, which
     * java.util.function.Consumer cannot declare.
     */
    private interface MessagesConsumer {
        void accept(List<Message> messages) throws EventProcessorException;
    }

    private void search(String query, TimeRange timeRange, int batchSize, MessagesConsumer consumer) throws EventProcessorException {
        // Streams and filters always come from this definition's config, whichever rule the query
        // was built from; each scroll batch is unwrapped to its messages before it reaches the
        // consumer.
        moreSearch.scrollQuery(query, config.streams(), config.filters(), Set.of(), timeRange, batchSize,
                (results, continueScrolling) -> consumer.accept(results.stream().map(ResultMessage::getMessage).toList()));
    }
}
